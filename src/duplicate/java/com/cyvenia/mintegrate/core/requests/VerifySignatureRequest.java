/*
 * Holds three values with plain getters and setters: a cancelling flag, a PIN string and a
 * last-attempt flag. Nothing is validated or parcelled, and a new instance starts with both flags
 * false and the PIN null.
 */
package com.cyvenia.mintegrate.core.requests;

public class VerifySignatureRequest {
    private boolean cancelling;
    private String pin;
    private boolean lastAttempt;

    public boolean isCancelling() {
        return cancelling;
    }

    public void setCancelling(boolean cancelling) {
        this.cancelling = cancelling;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setLastAttempt(boolean lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public boolean isLastAttempt() {
        return lastAttempt;
    }
}
