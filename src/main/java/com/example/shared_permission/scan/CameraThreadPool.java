/*
 * Hands each runnable to one shared cached pool, which reuses idle threads and adds threads when
 * all are busy.
 */
package com.example.shared_permission.scan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs recognition work off the UI thread.
 */
public class CameraThreadPool {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
