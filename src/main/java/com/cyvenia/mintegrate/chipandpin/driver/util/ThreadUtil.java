package com.cyvenia.mintegrate.chipandpin.driver.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <b>Thread Utility to Simplify programming for multithreaded programs.</b>
 *
 */
public class ThreadUtil {
    private static int messageWhat = 1;

    /**
     * The default execute does nothing; subclasses override it.
     */
    public static abstract class Task {
        public void execute() {

        }
    }

    /**
     * Execute code in a new thread.
     *
     * @param threadRunnable Runnable to execute.
     */
    public static void runInNewThread(final Runnable threadRunnable) {
        Thread thread = new Thread() {
            public void run() {
                threadRunnable.run();
            }
        };
        thread.start();
    }

    /**
     * Execute code in the main thread.
     *
     * @param mainThreadTask Task to execute.
     */
    public static void runOnMain(final Task mainThreadTask) {
        // A Handler on the main looper posts work to the UI thread from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mainThreadTask.execute();
            }
        });
    }

    /**
     * Execute code in a background thread.
     *
     * @param runnable Runnable to execute in a thread pool.
     */
    public static void runInBackground(Runnable runnable) {
        // Creates a new pool for each call. shutdown lets the submitted task finish but accepts no
        // more tasks.
        ExecutorService pool = Executors.newCachedThreadPool();
        pool.submit(runnable);
        pool.shutdown();
    }

    /**
     * Post event to event bus using main thread
     *
     * @param event object post into event bus
     */
    public static void postEvent(final Object event) {

        // EventBus posting happens on the main thread, whichever thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                EventBus.getDefault().post(event);
            }
        };
        handler.sendEmptyMessage(messageWhat);
    }
}
