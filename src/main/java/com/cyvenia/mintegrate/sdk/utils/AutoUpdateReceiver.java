/*
 * Forwards each result it receives to one stored listener. The two setListener overloads share
 * that field, so the later call replaces the earlier one, and with no listener set results are
 * dropped. When the constructor is given a Handler, results arrive on that Handler's thread.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the progress (10001), error (10002) and completion (10003) results that
 * {@link AutoUpdateService} sends, and hands them to the listener.
 */
public class AutoUpdateReceiver extends ResultReceiver {

    public interface ResultListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public interface Listener {
        void onUpdateResult(int resultCode, Bundle resultData);
    }

    private ResultListener listener;

    public AutoUpdateReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setListener(final Listener listener) {
        // Wraps a Listener so that both listener kinds are called through the same onReceiveResult
        // path.
        this.listener = new ResultListener() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                listener.onUpdateResult(resultCode, resultData);
            }
        };
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onReceiveResult(resultCode, resultData);
        }
    }
}
