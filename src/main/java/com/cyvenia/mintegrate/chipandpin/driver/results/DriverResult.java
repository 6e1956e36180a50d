/*
 * Mutable outcome of a driver operation, with fields defaulting to false, false, 0 and null.
 * BluetoothHandler fills one for each connection outcome before posting it; for example, a failed
 * connect is unsuccessful, retryable, with code 1008 and a retry message.
 */
package com.cyvenia.mintegrate.chipandpin.driver.results;

public class DriverResult {

    /**
     * True only for a confirmed connection; the error fields are left unset in that case.
     */
    private boolean success;
    /**
     * Separates failures the client may retry, such as code 1008, from a lost link, code 1007.
     */
    private boolean retryable;
    private int errorCode;
    private String message;

    public boolean getSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getRetryable() {
        return this.retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
