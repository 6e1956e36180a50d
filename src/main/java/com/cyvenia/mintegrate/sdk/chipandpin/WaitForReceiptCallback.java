package com.cyvenia.mintegrate.sdk.chipandpin;

import com.cyvenia.mintegrate.sdk.utils.MainThreadExecutor;

/**
 * Task that tells the payment callback to wait for the receipt to be sent.
 */
class WaitForReceiptCallback extends MainThreadExecutor.MainThreadTask
{
    /**
     * Holds the approval callback; the session and response are read from its handler when the
     * task runs.
     */
    final ChipAndPinSubmitHandler.ApprovalCallback callback;
    
    /**
     * Constructor.
     * @param callback Callback that produced this main thread object
     */
    WaitForReceiptCallback( ChipAndPinSubmitHandler.ApprovalCallback callback )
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
        // Runs on the main thread; it fires the same notification as SendReceiptCallback but
        // starts from an approval.
        callback.handler.paymentCallback.onWaitForSendReceipt( callback.handler.session, callback.handler.paymentResponse );
    }
}
