/*
 * Exposes a uni-app module to script for a running app. It reports and requests step-counter,
 * location, battery-optimization and overlay permissions, counts the steps of one run, and tries
 * to keep the process alive with a wake lock, a foreground service, a one-pixel overlay window and
 * device-specific auto-start settings screens. setSensor and setGpsPermission store their callback
 * in a field and answer later from onRequestPermissionsResult, keyed by request codes 1 and 3. A
 * run goes startRun, then any number of getRunStepCount calls, then endRun; the step baseline and
 * latest reading are static, so every module instance shares one run. Each method defines its own
 * meaning for the "code" field of its fastjson reply.
 */
package com.example.shared_permission;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.example.shared_permission.onepixel.KeepProgressAliveManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Each method marked UniJSMethod can be called from script; its uiThread flag decides whether it
 * runs on the main thread, which the methods that touch views, activities or permission dialogs
 * use.
 */
public class SharedPermission  extends UniModule {

    private static String TAG = "SharedPermission";
    /**
     * Compared with the OS brand string read by reflection in isHarmonyOS; only an exact lowercase
     * match counts.
     */
    private static final String HARMONY_OS = "harmony";

    private SensorManager mSensorManager;//传感器管理器对象
    private Sensor stepCounter;//计步传感器或计步检测传感器
    /**
     * Kept so a later startRun or endRun can unregister it; null whenever no run is being counted.
     */
    private SensorEventListener stepListener;//当前跑步的计步监听者
    /**
     * Static and volatile because the sensor listener writes these on the main thread while
     * getRunStepCount and endRun, which run off it, read and reset them; a startSteps of 0 means
     * no baseline has been taken yet.
     */
    private static volatile float startSteps = 0;//计步传感器返回初始步数
    private static volatile float endSteps = 0;//计步传感器返回结束步数

    private static int HMS_REQUEST_CODE = 1000;

    private PowerManager.WakeLock mWakeLock = null;//申明PowerManager.WakeLock

    /**
     * Callbacks held between a request and its later answer; a new request overwrites the field,
     * so only the latest caller hears the result.
     */
    private UniJSCallback SensorCallback;
    private UniJSCallback BatteryCallback;
    private UniJSCallback gpsCallback;
    private UniJSCallback hmsAuthCallback;

    /**
     * Static so the one-pixel view and its window manager outlive this module instance, and
     * remoOnePixelActivity finds the view an earlier call added.
     */
    private static FrameLayout frameLayout;
    private static WindowManager windowManager;

    @UniJSMethod(uiThread = true)
    public void toast(String text,UniJSCallback callback) {
        Log.e(TAG, "<<插件被调用>>toast：" + text);
        Toast.makeText(mUniSDKInstance.getContext(), "taost:"+text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 通过回调返回计步传感器权限状态
     */
    @UniJSMethod(uiThread = false)
    public void getSensorState(UniJSCallback callback) {
        Log.e(TAG, "<<插件被调用>> 获取计步传感器状态 startRun：");
        // ACTIVITY_RECOGNITION exists and is checked only on API 29 and above. Below that, code 1
        // (enabled) is always returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "[权限]ACTIVITY_RECOGNITION 未获得");
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED) {

                if(callback!=null){
                    JSONObject ret = new JSONObject();
                    ret.put("code","0");
                    ret.put("str","计步权限未开启");
                    callback.invoke(ret);
                }
            }else{
                Log.d(TAG, "[权限]ACTIVITY_RECOGNITION ready");
                if(callback!=null){
                    JSONObject ret = new JSONObject();
                    ret.put("code","1");
                    ret.put("str","计步权限已开启");
                    callback.invoke(ret);
                }
            }
        }else{
            if(callback!=null){
                JSONObject ret = new JSONObject();
                ret.put("code","1");
                ret.put("str","计步权限已开启");
                callback.invoke(ret);
            }
        }
    }

    /**
     * 华为等特殊系统单独开启计步权限
     */
    @UniJSMethod(uiThread = true)
    public void setSensor(UniJSCallback callback) {
        SensorCallback = callback;
        // The request is always made: a user who denied once may be asked again, and whether the
        // system will not ask again shows only in the answer, in onRequestPermissionsResult with
        // request code 1. The context must be an Activity or the cast throws.
        ActivityCompat.requestPermissions(((Activity) mUniSDKInstance.getContext()), new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 1);
        Log.d(TAG, "[权限]ACTIVITY_RECOGNITION 请求用户同意");
    }

    /**
     * 通过回调返回GPS权限状态
     */
    @UniJSMethod(uiThread = false)
    public void getGpsPermissionState(UniJSCallback callback) {
        Log.d(TAG, "[权限]ACCESS_FINE_LOCATION 未获得");
        // Coarse access is checked first, so without it the answer is code 0 whatever the fine
        // state. Coarse without fine gives 1 and both give 2; e.g. a user who picked approximate
        // location in the system dialog gets 1.
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if(callback!=null){
                JSONObject ret = new JSONObject();
                ret.put("code","0");
                ret.put("str","应用GPS权限未开启");
                callback.invoke(ret);
            }
            return;
        }
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if(callback!=null){
                JSONObject ret = new JSONObject();
                ret.put("code","1");
                ret.put("str","应用GPS权限开启，但当前为模糊模式，经度误差较高");
                callback.invoke(ret);
            }
        }else{
            Log.d(TAG, "[权限]ACCESS_FINE_LOCATION ready");
            if(callback!=null){
                JSONObject ret = new JSONObject();
                ret.put("code","2");
                ret.put("str","应用GPS权限已开启");
                callback.invoke(ret);
            }
        }
    }
    /**
     * 华为等特殊系统单独开启GPS权限入口
     */
    @UniJSMethod(uiThread = true)
    public void setGpsPermission(UniJSCallback callback) {
        gpsCallback = callback;
        // As in setSensor the request is always made. The result comes back through
        // onRequestPermissionsResult with code 3. From Android 11 on, the system refuses a request
        // that asks for background location together with foreground location, so only the
        // foreground ones are asked for there.
        ActivityCompat.requestPermissions(((Activity) mUniSDKInstance.getContext()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}
                        : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        Log.d(TAG, "[权限]ACCESS_FINE_LOCATION 请求用户同意");
    }

    /**
     * 开始跑步，算开始记录步数
     */
    @UniJSMethod(uiThread = false)
    public void startRun(UniJSCallback callback) throws Exception {
        Log.e(TAG, "<<插件被调用>> 开始跑步 startRun：");
        // The callback is invoked from each sensor event during the run, not once, so the caller
        // hears from it repeatedly until endRun.
        startRunAndroid(callback);
    }

    /**
     * 保活方法 主动申请唤醒锁
     */
    @UniJSMethod(uiThread = false)
    public void acquireWakeLock() {
        try {
            // The lock is not reference-counted, so one releaseWakeLock frees it however often it
            // was acquired. No timeout is given, so the lock is held until releaseWakeLock.
            if (mWakeLock != null) {
                mWakeLock.acquire();//锁定唤醒锁
            } else {
                //CPU为PARTIAL_WAKE_LOCK状态，既cpu在进入休眠的时候，屏幕是锁屏状态，CPU同能保持运行状态。从而达到让cpu在锁屏情况下仍然不休眠
                PowerManager pm = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
                // The tag is the class's canonical name, which is what system wake-lock
                // diagnostics show for this lock.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        getClass().getCanonicalName());
                mWakeLock.setReferenceCounted(false);
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //API 26 （Android 8）以上 使用 startForegroundService ，startService 会报错
        Intent intent = new Intent(mUniSDKInstance.getContext(), KeepAliveService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mUniSDKInstance.getContext().startForegroundService(intent);
        } else{
            mUniSDKInstance.getContext().startService(intent);
        }
    }

    /**
     * 关闭后台唤醒方法
     */
    @UniJSMethod(uiThread = false)
    public void  releaseWakeLock() {
        try {
            // Clearing the field makes the next acquireWakeLock build a fresh lock; the service
            // below is stopped even when no lock was held.
            if (mWakeLock != null) {
                mWakeLock.release();//释放
                mWakeLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(mUniSDKInstance.getContext(), KeepAliveService.class );
        mUniSDKInstance.getContext().stopService(intent);
    }

    /**
     * 监听者模式 注册监听者
     */
    @UniJSMethod(uiThread = false)
    public void registerScreenReceiver() {
        // Passes this module's context to the object from getInstance; unregisterScreenReceiver
        // undoes it through the same object and context.
        KeepProgressAliveManager.getInstance().registerReceiver(mUniSDKInstance.getContext());
    }

    /**
     * 监听者模式 注销监听者
     */
    @UniJSMethod(uiThread = false)
    public void unregisterScreenReceiver() {
        KeepProgressAliveManager.getInstance().unregisterReceiver(mUniSDKInstance.getContext());
    }

    ////////////////////////////////////////////////////////////分界线////////////////////////////////////////////////////////////

    /**
     * Android系统 开始跑步
     * @param callback 调动JS的回调
     */
    private void startRunAndroid(UniJSCallback callback) {
        //1.获取SensorManager 负责管理传感器
        mSensorManager = (SensorManager) mUniSDKInstance.getContext().getSystemService(Context.SENSOR_SERVICE);

        //2.获取计步传感器或计步检测传感器
        stepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // TYPE_STEP_COUNTER reports the steps since the device last booted, not since
        // registration, which is why a baseline is kept and subtracted. The 2000000 passed at
        // registration is a sampling period in microseconds, a hint of one event every 2 seconds;
        // the step counter reports on change, so events may come less often. Devices without the
        // sensor get code 1.
        if (stepCounter != null) {
            // A run has one listener: the one of an earlier startRun stops here.
            if (stepListener != null) {
                mSensorManager.unregisterListener(stepListener);
            }
            //3.注册传感器，注册监听器
            mSensorManager.registerListener(stepListener = new SensorEventListener() {
                // No handler is passed at registration, so events arrive on the main thread, and
                // each one invokes the callback.
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // The first event after a reset becomes the baseline and reports 0 steps;
                    // later events only move endSteps. startRun does not clear the static baseline
                    // itself, so a second startRun without endRun keeps counting from the first
                    // run's start.
                    if (startSteps == 0) {
                        startSteps = event.values[0];
                        //第一次返回
                        if(callback!=null){
                            JSONObject ret = new JSONObject();
                            ret.put("code","0");
                            ret.put("StepCount",0);
                            ret.put("str","已开始计步");
                            callback.invoke(ret);
                            Log.e(TAG,"计步器回调："+ ret.toString());
                        }
                    } else {
                        // endSteps holds the latest cumulative total; getRunStepCount and endRun
                        // read it between events.
                        endSteps = event.values[0];
                        if(callback!=null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "0");
                            // Steps are the current total minus the baseline, e.g. baseline 12000
                            // and reading 12345 give 345.
                            ret.put("StepCount", (int) (endSteps - startSteps));
                            ret.put("str", "已开始计步");
                            callback.invoke(ret);
                            Log.e(TAG, "计步器回调：" + ret.toString());
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    //当传感器精度改变时回调该方法，一般无需处理
                }
            }, stepCounter, 2000000);
        } else {
            Log.e(TAG, "未找到计步器传感器");
            if(callback!=null) {
                JSONObject ret = new JSONObject();
                ret.put("code", "1");
                ret.put("str", "当前设备不支持计步");
                callback.invoke(ret);
            }
        }
    }

    /**
     * 获取当前统计步数
     */
    @UniJSMethod(uiThread = false)
    public void getRunStepCount(UniJSCallback callback) {
        Log.e(TAG, "<<插件被调用>> 获取跑步当前步数 getRunStepCount：");
        if(callback!=null) {
            JSONObject ret = new JSONObject();
            // Before the second sensor event endSteps is still 0, so the difference is negative
            // and 0 is reported; e.g. baseline 12000 and endSteps 0 give -12000, reported as 0.
            // The int cast drops any fraction of the float difference. This reply has no code
            // field.
            if ((endSteps-startSteps)<= 0){
                ret.put("StepCount", 0);
            }else{
                ret.put("StepCount", (int) (endSteps-startSteps));
            }
            callback.invoke(ret);
        }
    }

    /**
     * 结束跑步，获取当前步数，清空初始值
     */
    @UniJSMethod(uiThread = false)
    public void endRun(UniJSCallback callback) {
        Log.e(TAG, "<<插件被调用>> 结束跑步 endRun：");
        // The count is sent before the reset below, so it covers the whole run; a run that never
        // started reports 0 because both values are 0.
        if(callback!=null) {
            JSONObject ret = new JSONObject();
            if ((endSteps-startSteps)<= 0){
                ret.put("StepCount", 0);
            }else{
                ret.put("StepCount", (int) (endSteps-startSteps));
            }
            callback.invoke(ret);
        }

        // The run's listener stops, and both values go back to 0, so the first sensor event of
        // the next startRun is taken as the baseline of a new run.
        if (stepListener != null) {
            // stepListener is only non-null after startRunAndroid has set mSensorManager, so the
            // manager is present here.
            mSensorManager.unregisterListener(stepListener);
            stepListener = null;
        }
        endSteps = 0;
        startSteps = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes 1 and 3 match the requestPermissions calls in setSensor and
        // setGpsPermission. Here 0 means granted, 1 denied and 2 denied for good (the system shows
        // no rationale after the denial, so it will not ask again); 0 and 1 are the reverse of the
        // codes returned by getSensorState.
        switch (requestCode){
            case 1:
                // grantResults runs parallel to permissions, and the callback is invoked once per
                // permission, so one request can answer several times. If the dialog was
                // interrupted, both arrays are empty and nothing is invoked.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        //这里说明权限被授予，可以获取状态
                        Log.d(TAG, "[权限]计步 申请成功");
                        if(SensorCallback != null){
                            JSONObject ret = new JSONObject();
                            ret.put("code","0");
                            ret.put("str","申请权限成功");
                            SensorCallback.invoke(ret);
                        }
                    } else {
                        //这里是拒绝授予权限
                        Log.d(TAG, "[权限]计步 申请失败");
                        if(SensorCallback != null){
                            JSONObject ret = new JSONObject();
                            // The rationale check runs after the denial, so it reflects the user's
                            // latest choice in the dialog. The cast needs the module context to be
                            // an Activity.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) mUniSDKInstance.getContext()), permissions[i])) {
                                ret.put("code","1");
                                ret.put("str","申请权限失败");
                            } else {
                                ret.put("code","2");
                                ret.put("str","用户点击了拒绝并不再询问");
                            }
                            SensorCallback.invoke(ret);
                        }
                    }
                }
                break;
            case 3:
                // Same answers as case 1, one per location permission asked; e.g. a user who
                // grants only approximate location gets code 0 for the coarse entry and then 1 or
                // 2 for the fine one.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        //这里说明权限被授予，可以获取状态
                        Log.d(TAG, "[权限]定位权限 申请成功");
                        if(gpsCallback != null){
                            JSONObject ret = new JSONObject();
                            ret.put("code","0");
                            ret.put("str","申请权限成功");
                            gpsCallback.invoke(ret);
                        }
                    } else {
                        //这里是拒绝授予权限
                        Log.d(TAG, "[权限]定位权限 申请失败");
                        if(gpsCallback != null){
                            JSONObject ret = new JSONObject();
                            if (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) mUniSDKInstance.getContext()), permissions[i])) {
                                ret.put("code","1");
                                ret.put("str","申请权限失败");
                            } else {
                                ret.put("code","2");
                                ret.put("str","用户点击了拒绝并不再询问");
                            }
                            gpsCallback.invoke(ret);
                        }
                    }
                }
                break;
            default:break;
        }
    }

    @UniJSMethod(uiThread = true)
    public void getIgnoringBatteryState(UniJSCallback callback){
        Log.e(TAG, "<<插件被调用>> 获取电池优化状态 getIgnoringBatteryState：");
        // Code 1 means the app is still subject to battery optimization and 0 that it is exempt;
        // the text goes under "msg", not the "str" key the permission methods use.
        if (!isIgnoringBatteryOptimizations()) {
            Log.e("zbxtest","电池优化白名单未设置");
            if(callback!=null){
                JSONObject ret = new JSONObject();
                ret.put("code","1");
                ret.put("msg","未设置");
                callback.invoke(ret);
            }

        } else{
            Log.e("zbxtest","电池优化白名单已设置");
            if(callback!=null){
                JSONObject ret = new JSONObject();
                ret.put("code","0");
                ret.put("msg","已设置");
                callback.invoke(ret);
            }
        }
    }

    /**
     * 已加入电池优化白名单，返回true
     * 未加入电池优化白名单，返回false
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        // isIgnoringBatteryOptimizations exists from API 23 on; a missing power service counts as
        // not exempt.
        PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
        }
        return isIgnoring;
    }

    @UniJSMethod(uiThread = true)
    public void setIgnoringBattery(UniJSCallback callback)
    {
        BatteryCallback = callback;
        // Opens the system dialog asking the user to exempt this package, which the platform
        // allows only when the app declares REQUEST_IGNORE_BATTERY_OPTIMIZATIONS. Nothing is
        // reported back from here; getIgnoringBatteryState reads the outcome afterwards.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void gotoAppDetailsSetting()
    {
        // The package URI selects this app's own page in system settings rather than the list of
        // all apps.
        Uri packageURI = Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void getFloatingState(UniJSCallback callback) {
        // Code 1 means the overlay permission is missing and 0 that it is granted;
        // openOnePixelActivity needs it to add its window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0及以上申请悬浮窗权限
            if(Settings.canDrawOverlays(mUniSDKInstance.getContext()) == false) {
                Log.e(TAG,"没有悬浮窗权限");
                if(callback!=null){
                    JSONObject ret = new JSONObject();
                    ret.put("code","1");
                    ret.put("msg","没有悬浮窗权限");
                    callback.invoke(ret);
                }
            } else {
                Log.e(TAG,"有悬浮窗权限");
                if(callback!=null){
                    JSONObject ret = new JSONObject();
                    ret.put("code","0");
                    ret.put("msg","有悬浮窗权限");
                    callback.invoke(ret);
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void setFloatingState(UniJSCallback callback) {
        // The settings screen opens only when the permission is missing; the user's choice is read
        // back with getFloatingState.
        if (Settings.canDrawOverlays(mUniSDKInstance.getContext()) == false) {
            Intent intent = new Intent();
            intent.setAction( Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            mUniSDKInstance.getContext().startActivity(intent);
        }
    }

    @UniJSMethod(uiThread = true)
    public void openOnePixelActivity() {
        try {
            // Looked up once and kept in the static field, so later calls reuse the same manager.
            if(windowManager == null)
                windowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);

            if(frameLayout == null) {
                // Built on the application context so the view is not tied to the calling
                // activity's lifetime.
                frameLayout = new FrameLayout(mUniSDKInstance.getContext().getApplicationContext());
                frameLayout.setBackgroundColor(Color.RED);
            }

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY, and the older phone
            // type is refused; both need the overlay permission, and without it addView throws and
            // the catch only prints the exception.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else{
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;//悬浮窗外穿透点击
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.RGBA_8888;
            // A window of one pixel by one pixel, pinned to the top-left corner by gravity and the
            // zero offsets.
            layoutParams.width = 1;
            layoutParams.height = 1;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // The view is static and shared, so calling again while it is still attached makes
            // addView throw, which is only printed; at most one such window exists.
            windowManager.addView(frameLayout, layoutParams);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void remoOnePixelActivity() {
        // Only a view that openOnePixelActivity has attached is removed, since removing one that
        // is not attached throws.
        if(windowManager != null && frameLayout != null && frameLayout.getParent() != null)
            windowManager.removeView(frameLayout);
    }

    @UniJSMethod(uiThread = true)
    public void getBackgroundRun() {
        // The module context is cast to Activity, so a non-Activity context throws
        // ClassCastException here.
        jumpStartInterface((Activity) mUniSDKInstance.getContext());
    }

    /**
     * 请求华为权限
     */
    @UniJSMethod(uiThread = true)
    public void requestHmsAuth(UniJSCallback callback) {
        try {
            Log.i(TAG,"调用requestHmsAuth");
            hmsAuthCallback = callback;
            if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Log.i(TAG,"请求requestHmsAuth");
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void beginActivityRecord(UniJSCallback callback)
    {
        try {
            Log.i(TAG,"调用beginActivityRecord");
            long date = Calendar.getInstance().getTimeInMillis();

            ComponentName cn = new ComponentName(mUniSDKInstance.getContext().getPackageName(),"io.dcloud.PandoraEntryActivity");
        }catch (Exception e)
        {
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("code","1");
            ret.put("msg","系统异常："+e.getMessage());
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = true)
    public void continueActivityRecord(UniJSCallback callback)
    {
        try {
            Log.i(TAG,"调用continueActivityRecord");
        }catch (Exception e)
        {
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("code","1");
            ret.put("msg","系统异常："+e.getMessage());
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = true)
    public void endActivityRecord(UniJSCallback callback)
    {
        try {
            Log.i(TAG,"调用endActivityRecord");
        }catch (Exception e)
        {
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("code","1");
            ret.put("msg","系统异常："+e.getMessage());
            callback.invoke(ret);
        }
    }

    private static String getMobileType()
    {
        // The manufacturer, as opposed to the brand that jumpStartInterface tests elsewhere; its
        // caller compares it case-sensitively.
        return Build.MANUFACTURER;
    }

    public void jumpStartInterface(Activity activity) {
        // The brand picks a vendor auto-start or startup-management screen. Brand tests ignore
        // case, except the manufacturer test, which needs an exact lowercase match.
        String brand = Build.BRAND;
        Intent intent = new Intent();
        // The package URI is set up front for the vendor screens; the generic branches below
        // replace the data.
        intent.setData(Uri.parse("package:"+mUniSDKInstance.getContext().getPackageName()));
        try {
            ComponentName componentName = null;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e(TAG,"******************当前⼿机型号为：" + brand);
            if (brand.equalsIgnoreCase("Xiaomi") || brand.equalsIgnoreCase("redmi"))
            {
                componentName = ComponentName
                        .unflattenFromString("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity");
            }
            else if (brand.equalsIgnoreCase("huawei") || brand.equalsIgnoreCase("honor"))
            {
                // This system property is read only for this brand: a null or empty value selects
                // the first system-manager package, and any other value the second. The OS check
                // below is tested before it.
                String platform = getPlatform("ro.build.version.magic");

                if(isHarmonyOS()){
                    //鸿蒙系统判断
                    componentName = ComponentName
                            .unflattenFromString("com.huawei.systemmanager/.mainscreen.MainScreenActivity");

                }else if (TextUtils.isEmpty(platform) || "".equals(platform)){
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                }else{
                    componentName = new ComponentName("com.hihonor.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                }
            }
            else if (brand.equalsIgnoreCase("vivo"))
            {
                componentName = ComponentName.unflattenFromString("com.vivo.permissionmanager/" + ".activity.BgStartUpManagerActivity");
            }else if(getMobileType().equals("samsung")){
                componentName = new ComponentName("com.samsung.android.sm_cn",
                        "com.samsung.android.sm.ui.ram.AutoRunActivity");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // For any other brand componentName stays null, so setComponent(null) below leaves
                // the intent resolved by its action, which opens this package's app details page.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
            }
            // In the vendor branches the explicit component decides the target and the intent
            // carries no action; if that screen is absent on the device, startActivity throws and
            // the catch opens the general settings screen instead.
            intent.setComponent(componentName);
            activity.startActivity(intent);
        } catch (Exception e) {//抛出异常就直接打开设置页面
            Log.e("HLQ_Struggle",e.getLocalizedMessage());
            // The fallback drops the package data and opens the top-level settings screen; an
            // exception thrown here is not caught.
            intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        }
    }

    public static boolean isHarmonyOS(){
        boolean result = false;
        try {
            // Reached by reflection because the class exists only on some system images; a missing
            // class or method lands in the catch and yields false.
            Class buildExClass = Class.forName("com.huawei.system.BuildEx");
            Method osBrand = buildExClass.getMethod("getOsBrand");
            ClassLoader classLoader = buildExClass.getClassLoader();
            System.out.println("classLoader: " + classLoader);
            // A null parent means the class came from the boot class loader, so a copy of the
            // class bundled in an app cannot make this true.
            if (classLoader != null && classLoader.getParent() == null) {
                // getOsBrand is called as a static method, so the receiver passed to invoke is
                // ignored.
                result = HARMONY_OS.equals(osBrand.invoke(buildExClass));
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * 获取手机系统属性值
     */
    private String getPlatform(String key) {
        String value = null;
        try {
            // android.os.SystemProperties is hidden from the public SDK, so it is reached by
            // reflection. Its get returns an empty string for an unset key, and any reflection
            // failure leaves null; jumpStartInterface treats both as unset.
            Class<?> sysCls = Class.forName("android.os.SystemProperties");
            Method getMethod = sysCls.getDeclaredMethod("get", String.class);
            value = (String) getMethod.invoke(sysCls, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
