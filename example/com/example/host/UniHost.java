/*
 * Builds the page under Robolectric: a HostActivity, a UniSDKInstance that prints global events,
 * and one instance of each registered module and component. It then acts on text lines one at a
 * time. A line either plays an Android or device event through Robolectric's shadows or reaches a
 * plug-in's annotated JS method or property by reflection, and each line ends in step. step runs
 * the main looper and drains what Robolectric recorded, starting the plug-in's own activities and
 * services and printing the rest to stdout and output, which settle and last read.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.cyrinia.shared_component.MapSharedView;
import com.example.ocr.OcrServer;
import com.example.shared_permission.SharedPermission;
import com.example.shared_permission.motion.MotionAudioModule;
import com.example.shared_permission.scan.IDCardModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The example host: it plays the uni-app runtime for the plug-in, and Android's and the device's
 * part, under Robolectric. Each line it is given is one call:
 * <pre>
 *   Module.method ARGS        a module's JS method; ARGS are comma-separated JSON values
 *   &lt;map&gt;.method ARGS         a component's JS method
 *   &lt;map&gt;.prop=VALUE          a component property
 *   &#64;grant PERMISSION ...    the user has granted these permissions
 *   &#64;allow | &#64;deny          the user answers the last permission request (denied twice: for good)
 *   &#64;pick FILE               the last activity started for a result (gallery, camera) answers with FILE
 *   &#64;cancel                  that activity is backed out of
 *   &#64;screen off | on         the screen turns off or on
 *   &#64;steps N                 the step counter reads N
 *   &#64;ocr KEY SECRET          starts the OCR service's stand-in for KEY and SECRET
 * </pre>
 * It prints each callback, global event, toast, started activity and service.
 */
public class UniHost {

    /** The plug-in's registration, as uni-app's plug-in list gives it: name to class. */
    static final Map<String, Class<? extends UniModule>> MODULES = new LinkedHashMap<>();
    static final Map<String, Class<? extends UniVContainer<?>>> COMPONENTS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so modules are created, and later told of activity events by
        // HostActivity, in this order.
        MODULES.put("SharedPermission", SharedPermission.class);
        MODULES.put("IDCardModule", IDCardModule.class);
        MODULES.put("MotionAudioModule", MotionAudioModule.class);
        COMPONENTS.put("map", MapSharedView.class);
    }

    /**
     * Every printed line in order; settle compares its size to notice quiet, and last searches it
     * from the end.
     */
    public final List<String> output = new ArrayList<>();
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    public final Map<String, UniVContainer<?>> components = new LinkedHashMap<>();
    public final HostActivity activity;
    /** The page's activity as Android drives it: close() destroys it, as closing the page does. */
    public final ActivityController<HostActivity> page;
    public final UniSDKInstance instance;
    public final Application application = RuntimeEnvironment.getApplication();
    public final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    /** The plug-in's activities and services that are running, with the request that started each. */
    public final Map<Activity, ShadowActivity.IntentForResult> activities = new LinkedHashMap<>();
    /**
     * Keyed by the service's full class name, which is how a stop intent finds the controller to
     * destroy.
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.IntentForResult pendingResult;
    private Activity pendingCaller;
    /**
     * getLastRequestedPermission keeps returning the same request on each step, so a request is
     * printed only when it is first added here.
     */
    private final java.util.Set<ShadowActivity.PermissionsRequest> permissionRequests = new java.util.HashSet<>();
    private int toastsSeen;
    private final Map<String, Integer> denials = new HashMap<>();
    private OcrServer ocrServer;

    public UniHost() throws Exception {
        // Each host is a new app process: FileProvider's cache of roots must not outlive the last one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(stepCounter);
        // setup takes the activity through create, start and resume while its host is still null,
        // which is why HostActivity.onResume checks for null.
        page = Robolectric.buildActivity(HostActivity.class).setup();
        activity = page.get();
        activity.host = this;
        // Global events the plug-in fires are printed as event NAME JSON.
        instance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("event " + eventName + " " + JSON.toJSONString(params));
            }
        };
        for (Map.Entry<String, Class<? extends UniModule>> entry : MODULES.entrySet()) {
            UniModule module = entry.getValue().getConstructor().newInstance();
            module.mUniSDKInstance = instance;
            modules.put(entry.getKey(), module);
        }
        for (Map.Entry<String, Class<? extends UniVContainer<?>>> entry : COMPONENTS.entrySet()) {
            UniVContainer<?> component = entry.getValue()
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(instance, null, new AbsComponentData());
            activity.setContentView(component.getHostView());
            components.put(entry.getKey(), component);
        }
        // Drains what the activity setup and the constructors queued, so the first call starts
        // from empty queues.
        step();
    }

    /** Carries out one line; see the class comment. */
    public void call(String line) throws Exception {
        line = line.trim();
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "@grant":
                shadowOf(application).grantPermissions(java.util.Arrays.copyOfRange(words, 1, words.length));
                break;
            case "@allow":
            case "@deny":
                answerPermissions(words[0].equals("@allow"));
                break;
            case "@pick":
                answerActivity(Activity.RESULT_OK, new File(words[1]).getAbsoluteFile());
                break;
            case "@cancel":
                answerActivity(Activity.RESULT_CANCELED, null);
                break;
            case "@screen":
                // Delivered to registered receivers, such as KeepProgressAliveManager's, when step
                // runs the looper.
                application.sendBroadcast(new Intent(words[1].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
                break;
            case "@steps":
                // The step counter reports one value, the total count: @steps 120 delivers
                // values[0] = 120.0.
                SensorEvent event = SensorEventBuilder.newBuilder(stepCounter, new float[]{Float.parseFloat(words[1])}).build();
                shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(event);
                break;
            case "@ocr":
                ocrServer = new OcrServer(words[1], words[2]);
                // IDCardRecognizeManager reads this property on every request, so recognitions
                // from here on go to this server.
                System.setProperty("idcard.ocr.url", ocrServer.url());
                break;
            default:
                callPlugin(line);
        }
        step();
    }

    /**
     * Splits the line at its first space into target and arguments, and the target at its last dot
     * into name and member. For example, <map>.zoom=15 would give name <map>, looked up in
     * components as map, and member zoom=15, which sets a property. Unknown names, properties and
     * methods throw IllegalArgumentException.
     */
    private void callPlugin(String line) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        int dot = target.lastIndexOf('.');
        String name = target.substring(0, dot);
        String member = target.substring(dot + 1);
        Object plugin = name.startsWith("<") ? components.get(name.substring(1, name.length() - 1)) : modules.get(name);
        if (plugin == null) {
            throw new IllegalArgumentException("not registered: " + name);
        }
        // A member containing = sets a property: the text after = is passed as a raw String,
        // unparsed, to the first public method whose UniComponentProp name matches.
        if (member.contains("=")) {
            String prop = member.substring(0, member.indexOf('='));
            for (Method method : plugin.getClass().getMethods()) {
                UniComponentProp annotation = method.getAnnotation(UniComponentProp.class);
                if (annotation != null && annotation.name().equals(prop)) {
                    method.invoke(plugin, member.substring(member.indexOf('=') + 1));
                    return;
                }
            }
            throw new IllegalArgumentException("no property " + prop);
        }
        // Wrapping the rest in brackets parses comma-separated values as one JSON array; with no
        // arguments it is empty.
        JSONArray args = JSON.parseArray("[" + rest + "]");
        for (Method method : plugin.getClass().getMethods()) {
            // The first public method with this name and UniJSMethod is used; parameter lists are
            // not compared.
            if (method.getName().equals(member) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    // Callback parameters take no argument; they print callback TARGET JSON each
                    // time the plug-in invokes them.
                    if (types[i] == UniJSCallback.class) {
                        values[i] = (UniJSCallback) data -> print("callback " + target + " " + JSON.toJSONString(data));
                    } else if (types[i] == String.class && next < args.size() && !(args.get(next) instanceof String)) {
                        // A String parameter given a non-string value receives its JSON text, so
                        // {"a":1} arrives as the string {"a":1}.
                        values[i] = JSON.toJSONString(args.get(next++));
                    } else {
                        // Other parameters are converted by fastjson to their declared type;
                        // parameters past the last argument get null.
                        values[i] = next < args.size() ? args.getObject(next++, types[i]) : null;
                    }
                }
                method.invoke(plugin, values);
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + target);
    }

    /**
     * Answers the top activity's last permission request with one result for all its permissions,
     * and delivers it directly as the system dialog would.
     */
    private void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        // merge returns the new count. A first denial gives 1 and rationale true, and a second
        // gives 2 and false, which the plug-in reads as a denial for good. A grant sets false and
        // keeps the count.
        for (String permission : request.requestedPermissions) {
            // As from Android 11: after one denial the app may explain and ask again; after a
            // second the system asks no more.
            shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                    !granted && denials.merge(permission, 1, Integer::sum) == 1);
        }
        // For the page this is HostActivity, which hands the result on to every module.
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A photo goes to the camera's EXTRA_OUTPUT; a picked file comes back as the result's data. */
    private void answerActivity(int resultCode, File file) throws Exception {
        // This needs a request recorded by step since the last answer; it is cleared afterwards,
        // so each request is answered once.
        Uri output = pendingResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        // In the camera case the file's bytes are written into the content Uri the caller asked
        // for, and the result carries an empty Intent.
        if (resultCode == Activity.RESULT_OK && output != null) {
            try (OutputStream out = application.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
            data = new Intent();
        } else if (resultCode == Activity.RESULT_OK) {
            data = new Intent().setData(Uri.fromFile(file));
        }
        // The result goes to the activity that was on top when the request was made, not
        // necessarily the current top.
        shadowOf(pendingCaller).receiveResult(pendingResult.intent, resultCode, data);
        pendingResult = null;
    }

    /**
     * Returns the most recently launched plug-in activity still running, since activities keeps
     * insertion order, or the page when none runs.
     */
    private Activity top() {
        Activity top = activity;
        for (Activity running : activities.keySet()) {
            top = running;
        }
        return top;
    }

    /** Runs the main looper and plays Android's part once. */
    public void step() {
        // Runs queued tasks and moves the looper clock on 100 ms, so posts delayed by up to that
        // much also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Every start is recorded here, with request code -1 when no result is wanted.
        for (ShadowActivity.IntentForResult request; (request = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            Activity caller = top();
            // Permission intents are not printed as activities, since requests are reported below;
            // launch starts the plug-in's own activities and prints them itself.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()) || launch(request)) {
                continue;
            }
            print("activity " + request.intent);
            // Request code -1 means no result is wanted, so only other requests wait for @pick or
            // @cancel.
            if (request.requestCode >= 0) {
                pendingResult = request;
                pendingCaller = caller;
            }
        }
        for (Activity running : new ArrayList<>(activities.keySet())) {
            if (running.isFinishing()) {
                ShadowActivity.IntentForResult request = activities.remove(running);
                print("activity finished " + running.getClass().getSimpleName());
                // Once the finished activity is removed, top() is the activity below it, which
                // receives the finished activity's result code and intent.
                if (request.requestCode >= 0) {
                    shadowOf(top()).receiveResult(request.intent, shadowOf(running).getResultCode(), shadowOf(running).getResultIntent());
                }
            }
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            print("service started " + intent.getComponent().getShortClassName());
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(application).getNextStoppedService()) != null; ) {
            print("service stopped " + intent.getComponent().getShortClassName());
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request != null && permissionRequests.add(request)) {
            print("permission request " + request.requestCode + " " + String.join(",", request.requestedPermissions));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Steps until done holds, or until nothing new has been printed for a while when done is null. */
    public void settle(BooleanSupplier done) throws InterruptedException {
        long start = System.currentTimeMillis();
        long quietSince = start;
        int seen = output.size();
        // Either way the loop ends after 60 s of wall time; with a condition it runs until the
        // condition holds.
        while (System.currentTimeMillis() - start < 60_000 && (done == null || !done.getAsBoolean())) {
            step();
            if (output.size() != seen) {
                seen = output.size();
                quietSince = System.currentTimeMillis();
            } else if (done == null && System.currentTimeMillis() - quietSince > 1500) {
                // With 20 ms sleeps, 1.5 s of quiet is about 75 steps at most, each moving the
                // looper clock 100 ms.
                return;
            }
            // The real-time pause lets work on other threads, such as the recognition pool,
            // progress between steps.
            Thread.sleep(20);
        }
    }

    /** Starts the plug-in's own activities, as Android would; other apps' activities only are recorded. */
    @SuppressWarnings("unchecked")
    private boolean launch(ShadowActivity.IntentForResult request) {
        Intent intent = request.intent;
        // Implicit intents and other packages' activities, such as a camera or gallery, are left
        // to step to record.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(application.getPackageName())) {
            return false;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives the plug-in activity through create, start and resume; its request is
            // kept so that its result can go back when it finishes.
            activities.put(Robolectric.buildActivity(type, intent).setup().get(), request);
            print("activity started " + type.getSimpleName());
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.put(type.getName(), Robolectric.buildService(type, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    /** The JSON of the last printed line that starts with prefix, or null. */
    public com.alibaba.fastjson.JSONObject last(String prefix) {
        for (int i = output.size() - 1; i >= 0; i--) {
            // The prefix must be followed by one space, so after callback M.m {"code":0},
            // last("callback M.m") returns {"code":0}; a rest that is not a JSON object fails to
            // parse.
            if (output.get(i).startsWith(prefix + " ")) {
                return JSON.parseObject(output.get(i).substring(prefix.length() + 1));
            }
        }
        return null;
    }

    public void close() {
        // Destroying the page makes HostActivity pass onActivityDestroy to every component and
        // module.
        page.pause().stop().destroy();
        if (ocrServer != null) {
            ocrServer.close();
        }
    }
}
