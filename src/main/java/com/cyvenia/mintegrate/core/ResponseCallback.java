package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.core.responses.BaseResponse;

/**
 * Callback delivering the response of a session on completion
 */
public interface ResponseCallback<R extends BaseResponse> extends ErrorCallback {
    /**
     * The response type is fixed per flow by the type argument; TransactionCallback binds it to
     * SubmitPaymentResponse.
     */
    public abstract void onCompletion(Session session, R response);
}
