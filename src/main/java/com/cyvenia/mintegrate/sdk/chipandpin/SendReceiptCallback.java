package com.cyvenia.mintegrate.sdk.chipandpin;

import com.cyvenia.mintegrate.sdk.utils.MainThreadExecutor;

/**
 * Task that tells the payment callback to wait for the receipt to be sent.
 */
class SendReceiptCallback extends MainThreadExecutor.MainThreadTask
{
    /**
     * Holds the receipt prompt callback; the session and response are read from its handler when
     * the task runs, not when it is built.
     */
    final ChipAndPinSubmitHandler.ReceiptPromptCallback callback;
    
    /**
     * Constructor.
     * @param callback Callback that produced this main thread object
     */
    SendReceiptCallback( ChipAndPinSubmitHandler.ReceiptPromptCallback callback )
    {
        super();
        this.callback = callback;
    }
    
    /**
     * Notifies the payment callback
     */
    @Override
    public void execute()
    {
        // Runs on the main thread; it passes the handler's current session and payment response.
        callback.handler.paymentCallback.onWaitForSendReceipt( callback.handler.session, callback.handler.paymentResponse );
    }
}
