/*
 * Runs as a started service that, on each start, puts itself in the foreground behind an ongoing
 * notification and asks to be restarted if the system kills it.
 */
package com.example.shared_permission;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 保活前台服务：acquireWakeLock 启动，releaseWakeLock 停止。
 * It goes to the foreground with an ongoing notification as soon as it starts, and runs until it
 * is stopped.
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "keep_alive";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist from Android 8; creating a channel that already exists does
        // not add another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "运动保活", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.keep_alive_icon)
                .setContentTitle("运动记录中")
                .setOngoing(true)
                .build();
        // On Android 8 and later, a service started through startForegroundService must call this
        // soon after it starts.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY has the system recreate the service after a kill and call this again with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
