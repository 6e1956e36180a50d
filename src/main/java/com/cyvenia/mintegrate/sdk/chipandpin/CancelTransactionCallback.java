package com.cyvenia.mintegrate.sdk.chipandpin;

import com.cyvenia.mintegrate.sdk.utils.MainThreadExecutor;

/**
 * Task that reports the cancelling status to the payment callback.
 */
class CancelTransactionCallback extends MainThreadExecutor.MainThreadTask
{
    /**
     * Holds the authorisation callback whose handler's paymentCallback gets the message.
     */
    final ChipAndPinSubmitHandler.OnlineAuthorisationCallback callback;
    
    /**
     * Constructor.
     * @param callback Callback that produced this main thread object
     */
    CancelTransactionCallback( ChipAndPinSubmitHandler.OnlineAuthorisationCallback callback )
    {
        super();
        this.callback = callback;
    }
    
    /**
     * Sends the cancelling message to the payment callback
     */
    @Override
    public void execute()
    {
        // Runs on the main thread, so the payment callback can update the UI directly.
        callback.handler.paymentCallback.onReaderStatusMessageReceived( "Cancelling Transaction..." );
    }
}
