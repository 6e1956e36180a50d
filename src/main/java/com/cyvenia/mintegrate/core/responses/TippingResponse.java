/*
 * Reports tipping as an add-on feature: a tip amount string and whether the flow waits for a tip
 * or is complete.
 */
package com.cyvenia.mintegrate.core.responses;

public class TippingResponse extends AddOnFeatureResponse {

    public static enum TippingState {
        WaitForTipping,
        Complete
    }

    private String tipAmount;

    private TippingState tippingState;

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public TippingState getTippingState() {
        return tippingState;
    }

    public void setTippingState(TippingState tippingState) {
        this.tippingState = tippingState;
    }

    /**
     * Returns Tipping whatever the tipping state is.
     */
    @Override
    public AddOnFeatureType getType() {
        return AddOnFeatureType.Tipping;
    }
}
