/*
 * Extends the error callback with an onCompletion event that receives the session.
 */
package com.cyvenia.mintegrate.core;

public interface DefaultCallback extends ErrorCallback {
    public abstract void onCompletion(Session session);

}
