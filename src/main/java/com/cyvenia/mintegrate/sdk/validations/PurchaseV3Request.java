/*
 * Extends the purchase request for the v3 purchase path, adding tip, surcharge and duplicate-check
 * fields to the parent's JSON body.
 */
package com.cyvenia.mintegrate.sdk.validations;

import org.json.JSONObject;

public class PurchaseV3Request extends PurchaseRequest {

    private String tipAmount;
    private boolean tipEnabled;

    public PurchaseV3Request() {
        super("/payments/submitPurchase/v3");
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    /**
     * tipAmount is added only when tips are enabled, and checkDuplicate is sent as the string YES
     * or NO. Any exception, including one caused by a null parent body, makes this method return
     * null.
     */
    @Override
    protected JSONObject buildRequestBody() {
        JSONObject object = super.buildRequestBody();
        try {
            if (isTipEnabled()) {
                object.put("tipAmount", getTipAmount());
            }
            object.put("surcharge", getSurcharge());
            object.put("checkDuplicate", isCheckDuplicate() ? "YES" : "NO");
            return object;
        } catch (Exception e) {

        }
        return null;
    }
}
