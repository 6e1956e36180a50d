/*
 * Declares the single failure event, passing the session and an error value.
 */
package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.core.exceptions.MintegrateError;

public interface ErrorCallback {
    public abstract void onError(Session session, MintegrateError.Error error);
}
