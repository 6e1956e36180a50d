package com.cyvenia.mintegrate.chipandpin.driver.dto;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;

/**
 * An error reported by the card-reader driver: its code and message and, for a transaction that
 * must be reversed, the reversal reason and the second-generation cryptogram data.
 */
public class MIURAError {

    /**
     * errorCode is 0 until set.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * The reversal reason and cryptogram data stay null unless set, as for a transaction that must
     * be reversed.
     */
    private MIURATransactionResponse.ReversalReason reversalReasonCode;
    private String secondGenCryptoEMV;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public MIURATransactionResponse.ReversalReason getReversalReasonCode() {
        return reversalReasonCode;
    }

    public void setReversalReasonCode(MIURATransactionResponse.ReversalReason reversalReasonCode) {
        this.reversalReasonCode = reversalReasonCode;
    }

    public String getSecondGenCryptoEMV() {
        return secondGenCryptoEMV;
    }

    public void setSecondGenCryptoEMV(String secondGenCryptoEMV) {
        this.secondGenCryptoEMV = secondGenCryptoEMV;
    }
}
