/*
 * Runs a Runnable either later on the main thread, through its looper's queue, or on a new
 * single-thread executor made for each call.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    public static void runOnMainThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(runnable);
        // shutdown still runs the queued task, then lets the thread end.
        pool.shutdown();
    }
}
