/*
 * Robolectric tests of the SharedPermission module, driven through the host. A call is sent by
 * name, and the host's "@" commands stand in for the user or the device: granting, allowing or
 * denying permissions, step readings and screen switches. Answers are read back from the host's
 * output lines. code sends a call and returns the "code" of that method's latest callback. count
 * tells how many lines with a prefix were written, which shows whether a call answered at all.
 * tearDown ends any step run, so a run does not carry into the next test.
 */
package com.example.shared_permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.example.host.UniHost;
import com.example.shared_permission.onepixel.OnePixelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedPermissionTest {

    private UniHost host;

    @Before
    public void setUp() throws Exception {
        // A fresh host per test keeps grants, output lines and services separate.
        host = new UniHost();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including tests that never started a run.
        host.call("SharedPermission.endRun");
    }

    private String code(String call) throws Exception {
        host.call(call);
        // The callback is named by the text before the first space: "SharedPermission.toast
        // \"hello\"" yields "SharedPermission.toast".
        return host.last("callback " + call.split(" ")[0]).getString("code");
    }

    private long count(String prefix) {
        return host.output.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void sensorStateFollowsTheActivityRecognitionPermission() throws Exception {
        // Before API 29 there is no such permission to grant: steps are counted without it.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 28 to reach the branch without the permission. The finally
        // block restores it even if the assertion fails, so the checks below see the runner's
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("1", code("SharedPermission.getSensorState"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // At the runner's level the permission is required, so without a grant the state is "0".
        assertEquals("0", code("SharedPermission.getSensorState"));
        host.call("@grant android.permission.ACTIVITY_RECOGNITION");
        assertEquals("1", code("SharedPermission.getSensorState"));
    }

    @Test
    public void gpsStateTellsNoneCoarseAndFine() throws Exception {
        // "0" with no location permission, "1" with coarse only, "2" once fine is granted too.
        assertEquals("0", code("SharedPermission.getGpsPermissionState"));
        host.call("@grant android.permission.ACCESS_COARSE_LOCATION");
        assertEquals("1", code("SharedPermission.getGpsPermissionState"));
        host.call("@grant android.permission.ACCESS_FINE_LOCATION");
        assertEquals("2", code("SharedPermission.getGpsPermissionState"));
    }

    @Test
    public void permissionRequestsAnswerWithTheUsersChoice() throws Exception {
        // Denied once, the step permission is asked for again.
        host.call("SharedPermission.setSensor");
        // A denial answers "1". Calling again must issue a fresh request with request code 1
        // rather than reuse the earlier denial. "@allow" then answers "0", the opposite convention
        // to getSensorState, where "1" means granted.
        host.call("@deny");
        assertEquals("1", host.last("callback SharedPermission.setSensor").getString("code"));
        host.call("SharedPermission.setSensor");
        assertEquals("permission request 1 android.permission.ACTIVITY_RECOGNITION", host.output.get(host.output.size() - 1));
        host.call("@allow");
        assertEquals("0", host.last("callback SharedPermission.setSensor").getString("code"));
        assertEquals("1", code("SharedPermission.getSensorState"));

        // Foreground location alone, which Android 11 on grants; denied twice, it is asked no more.
        host.call("SharedPermission.setGpsPermission");
        // Request code 3 asks for coarse and fine location together, with no background location.
        assertEquals("permission request 3 android.permission.ACCESS_COARSE_LOCATION,android.permission.ACCESS_FINE_LOCATION", host.output.get(host.output.size() - 1));
        host.call("@deny");
        assertEquals("1", host.last("callback SharedPermission.setGpsPermission").getString("code"));
        host.call("SharedPermission.setGpsPermission");
        assertTrue(host.output.get(host.output.size() - 1).startsWith("permission request 3"));
        host.call("@deny");
        // After the second denial the answer becomes "2", meaning the module asks no more.
        assertEquals("2", host.last("callback SharedPermission.setGpsPermission").getString("code"));
        // The two setGpsPermission calls together must have produced exactly four callbacks.
        assertEquals(4, count("callback SharedPermission.setGpsPermission"));
    }

    @Test
    public void aRunCountsStepsFromItsFirstReading() throws Exception {
        host.call("SharedPermission.startRun");
        // The first reading becomes the baseline, so the count starts at 0. The next reading of
        // 12345 gives 12345 - 12000 = 345.
        host.call("@steps 12000");
        assertEquals(Integer.valueOf(0), host.last("callback SharedPermission.startRun").getInteger("StepCount"));
        host.call("@steps 12345");
        assertEquals(345, host.last("callback SharedPermission.startRun").getIntValue("StepCount"));
        host.call("SharedPermission.getRunStepCount");
        assertEquals(345, host.last("callback SharedPermission.getRunStepCount").getIntValue("StepCount"));
        // endRun reports the final 345, after which getRunStepCount is back to 0.
        host.call("SharedPermission.endRun");
        assertEquals(345, host.last("callback SharedPermission.endRun").getIntValue("StepCount"));
        host.call("SharedPermission.getRunStepCount");
        assertEquals(0, host.last("callback SharedPermission.getRunStepCount").getIntValue("StepCount"));

        // The ended run hears no more readings, and a run started twice counts each reading once.
        long answers = count("callback SharedPermission.startRun");
        // No startRun callback may follow a reading once the run has ended.
        host.call("@steps 13000");
        assertEquals(answers, count("callback SharedPermission.startRun"));
        // Two startRun calls and one reading must add exactly one callback, so the second start
        // must not add a second listener.
        host.call("SharedPermission.startRun");
        host.call("SharedPermission.startRun");
        host.call("@steps 13100");
        assertEquals(answers + 1, count("callback SharedPermission.startRun"));
    }

    @Test
    public void aDeviceWithoutStepCounterSaysSo() throws Exception {
        // With the step counter sensor removed, startRun answers "1".
        shadowOf((SensorManager) host.application.getSystemService(Context.SENSOR_SERVICE)).removeSensor(host.stepCounter);
        assertEquals("1", code("SharedPermission.startRun"));
    }

    @Test
    public void wakeLockKeepsTheServiceInTheForegroundUntilReleased() throws Exception {
        // The lock is acquired twice, yet the single release below must free it and stop the
        // service.
        host.call("SharedPermission.acquireWakeLock");
        host.call("SharedPermission.acquireWakeLock");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        // Masking with the level bits ignores extra flags and checks only that the lock is
        // partial.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
        // host.services maps a class name to a reference to the running service.
        KeepAliveService service = (KeepAliveService) host.services.get(KeepAliveService.class.getName()).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        host.call("SharedPermission.releaseWakeLock");
        assertFalse(lock.isHeld());
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void screenOffShowsTheOnePixelActivityUntilScreenOn() throws Exception {
        host.call("SharedPermission.registerScreenReceiver");
        // Screen off starts OnePixelActivity with a window 1 pixel wide; screen on must finish it.
        host.call("@screen off");
        OnePixelActivity onePixel = (OnePixelActivity) host.activities.keySet().iterator().next();
        assertEquals(1, onePixel.getWindow().getAttributes().width);
        host.call("@screen on");
        assertTrue(onePixel.isFinishing());
        assertTrue(host.activities.isEmpty());

        // After unregistering, screen-off events start nothing.
        host.call("SharedPermission.unregisterScreenReceiver");
        host.call("@screen off");
        assertTrue(host.activities.isEmpty());
    }

    @Test
    public void settingsScreensOpenForTheApp() throws Exception {
        host.call("SharedPermission.gotoAppDetailsSetting");
        // Each settings call writes its intent as the last output line, and the test looks for the
        // action there.
        assertTrue(host.output.get(host.output.size() - 1).contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        host.call("SharedPermission.setIgnoringBattery");
        assertTrue(host.output.get(host.output.size() - 1).contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        host.call("SharedPermission.setFloatingState");
        assertTrue(host.output.get(host.output.size() - 1).contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }

    @Test
    public void batteryAndOverlayStates() throws Exception {
        // "1" while battery optimizations still apply to the package, "0" once it is exempted.
        assertEquals("1", code("SharedPermission.getIgnoringBatteryState"));
        shadowOf((PowerManager) host.application.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.application.getPackageName(), true);
        assertEquals("0", code("SharedPermission.getIgnoringBatteryState"));
        assertEquals("1", code("SharedPermission.getFloatingState"));
    }

    @Test
    public void onePixelWindowIsAddedAndRemoved() throws Exception {
        ShadowWindowManagerImpl windowManager = Shadow.extract(host.activity.getSystemService(Context.WINDOW_SERVICE));
        // Windows may already exist, so the counts below are relative to this number.
        int before = windowManager.getViews().size();
        // Removing before anything was opened must not fail; removing a second time at the end is
        // also run.
        host.call("SharedPermission.remoOnePixelActivity");
        host.call("SharedPermission.openOnePixelActivity");
        assertEquals(before + 1, windowManager.getViews().size());
        assertEquals(1, windowManager.getViews().get(before).getLayoutParams().width);
        host.call("SharedPermission.remoOnePixelActivity");
        assertEquals(before, windowManager.getViews().size());
        host.call("SharedPermission.remoOnePixelActivity");
    }

    @Test
    public void autoStartSettingsFollowTheBrand() throws Exception {
        // One vendor brand opens that vendor's security center package; any other brand, such as
        // "generic", falls back to the app details settings.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        host.call("SharedPermission.getBackgroundRun");
        assertTrue(host.output.get(host.output.size() - 1).contains("com.miui.securitycenter"));
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        host.call("SharedPermission.getBackgroundRun");
        assertTrue(host.output.get(host.output.size() - 1).contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
    }

    @Test
    public void toastShowsTheText() throws Exception {
        host.call("SharedPermission.toast \"hello\"");
        // The toast text carries the "taost:" prefix, and toast sends no callback.
        assertEquals("toast taost:hello", host.output.get(host.output.size() - 1));
        assertNull(host.last("callback SharedPermission.toast"));
    }
}
