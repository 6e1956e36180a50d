/*
 * Lazily created singleton for running work: postToMainThread wraps a MainThreadTask in a Runnable
 * posted to a Handler on the main Looper, while runNow runs a Runnable at once on the caller's
 * thread.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor
{
    private static MainThreadExecutor instance;

    public static MainThreadExecutor getInstance()
    {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }

        return instance;
    }

    public void postToMainThread(final MainThreadTask task)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                task.execute();
            }
        });
    }

    public void runNow(Runnable runnable)
    {
        runnable.run();
    }

    /**
     * Subclasses override execute; the default does nothing.
     */
    public abstract static class MainThreadTask
    {
        public void execute() {}
    }
}
