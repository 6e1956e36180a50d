/*
 * Adds nothing to BaseResponse; its type alone marks the reply.
 */
package com.cyvenia.mintegrate.core.responses;

public class UpdateTransactionStatusResponse extends BaseResponse {

    public UpdateTransactionStatusResponse() {

    }

}
