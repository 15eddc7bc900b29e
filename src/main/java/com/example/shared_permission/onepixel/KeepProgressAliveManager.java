/*
 * Keeps one process-wide instance that, once registered, listens on the application context for
 * the screen turning off and on. Screen off starts OnePixelActivity in a new task. Screen on
 * finishes it through the weak reference that OnePixelActivity hands over in onCreate.
 */
package com.example.shared_permission.onepixel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

/**
 * 一像素保活：锁屏时打开一像素 Activity，亮屏时关闭它。
 */
public class KeepProgressAliveManager {

    private static final KeepProgressAliveManager mInstance = new KeepProgressAliveManager();

    private BroadcastReceiver screenReceiver;
    private WeakReference<Activity> onePixelActivity;

    public static KeepProgressAliveManager getInstance() {
        return mInstance;
    }

    public void registerReceiver(Context context) {
        // A second call is ignored while a receiver is registered.
        if (screenReceiver != null) {
            return;
        }
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    Intent activity = new Intent(context, OnePixelActivity.class);
                    // The receiver's context is not an activity, and starting an activity from
                    // outside one needs a new task.
                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activity);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    finishOnePixelActivity();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the application context, so it outlives the activity or service that
        // called.
        context.getApplicationContext().registerReceiver(screenReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        if (screenReceiver == null) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(screenReceiver);
        // Cleared so that a later registerReceiver registers afresh.
        screenReceiver = null;
    }

    void setOnePixelActivity(Activity activity) {
        // Held weakly so the manager does not keep a destroyed activity alive.
        onePixelActivity = new WeakReference<>(activity);
    }

    private void finishOnePixelActivity() {
        Activity activity = onePixelActivity == null ? null : onePixelActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        onePixelActivity = null;
    }
}
