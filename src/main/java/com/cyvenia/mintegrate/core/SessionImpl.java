/*
 * Forwards each Session action to the callbacks that SessionRegistry holds for this instance,
 * looking them up again on every call. next passes null as its parameter, and cancel and close
 * always deliver null. When no callbacks are registered, each call does nothing.
 */
package com.cyvenia.mintegrate.core;

public class SessionImpl implements Session {

    @Override
    public void next() {
        nextWithParameter(null);
    }

    @Override
    public void nextWithParameter(Object parameter) {
        SessionRegistry.SessionCallbacks callbacks = SessionRegistry.getCallbacks(this);
        if (callbacks != null) {
            callbacks.getNextCallback().deliver(parameter);
        }
    }

    @Override
    public void cancel() {
        SessionRegistry.SessionCallbacks callbacks = SessionRegistry.getCallbacks(this);
        if (callbacks != null) {
            callbacks.getCancelCallback().deliver(null);
        }
    }

    @Override
    public void close() {
        SessionRegistry.SessionCallbacks callbacks = SessionRegistry.getCallbacks(this);
        if (callbacks != null) {
            callbacks.getCloseCallback().deliver(null);
        }
    }
}
