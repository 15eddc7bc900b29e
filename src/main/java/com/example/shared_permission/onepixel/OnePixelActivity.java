/*
 * Shrinks its own window to one pixel at the top-left corner and hands itself to the manager,
 * which finishes it when the screen comes back on.
 */
package com.example.shared_permission.onepixel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 一像素 Activity：锁屏期间让进程保持在前台，亮屏时由 KeepProgressAliveManager 关闭。
 */
public class OnePixelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A 1x1 window in the top-left corner.
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        // This replaces any reference the manager held before.
        KeepProgressAliveManager.getInstance().setOnePixelActivity(this);
    }
}
