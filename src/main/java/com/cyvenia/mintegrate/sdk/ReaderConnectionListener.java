/*
 * Callback pair that reports either success or the error of a reader connection attempt.
 */
package com.cyvenia.mintegrate.sdk;

import com.cyvenia.mintegrate.core.exceptions.MintegrateError;

public interface ReaderConnectionListener
{
    void onCompletion();

    void onError(MintegrateError.Error error);
}
