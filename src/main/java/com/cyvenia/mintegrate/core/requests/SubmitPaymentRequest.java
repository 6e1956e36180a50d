/*
 * Extends SubmitRequestBase with tip and surcharge amounts held as strings and a tipping flag. It
 * appends the two amounts to the parcel after whatever the superclass writes, surcharge first and
 * then tip. The nested listener adds a payment-progress callback that receives the session.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.Session;

public final class SubmitPaymentRequest extends SubmitRequestBase {

    /**
     * Chip and pin listener to Mint.submitPayment.
     */
    public interface onEventListenerChipnPin extends PaymentsChipnPinCallback {

        /**
         * Payment in progress callback.
         * This callback notifies users the payment is currently in progress.
         * 
         * @param session
         * The session of the payment in progress.
         */
        void onPaymentProgress(Session session);
    }

    /**
     * Amounts are strings with no parsing or format check here, and a null amount goes through the
     * parcel and comes back as null.
     */
    private String tipAmount;
    private String surchargeAmount;
    public String getTipAmount() {
        return tipAmount;
    }
    public void setTipAmount(String value) {tipAmount = value;}
    public String getSurchargeAmount() {
        return surchargeAmount;
    }
    public void setSurchargeAmount(String value) {surchargeAmount = value;}

    /**
     * Not written to the parcel, so a copy rebuilt through CREATOR always has false here, whatever
     * the sender set.
     */
    private boolean tippingEnabled = false;

    public boolean isTippingEnabled() {
        return tippingEnabled;
    }

    public void setTippingEnabled(boolean tippingEnabled) {
        this.tippingEnabled = tippingEnabled;
    }

    public SubmitPaymentRequest()
    {
    }

    public SubmitPaymentRequest(Parcel in) {
        super(in);
        this.setSurchargeAmount(in.readString());
        this.setTipAmount(in.readString());
    }

    public static final Parcelable.Creator<SubmitPaymentRequest> CREATOR = new Parcelable.Creator<SubmitPaymentRequest>() {
        @Override
        public SubmitPaymentRequest createFromParcel(Parcel in) {
            return new SubmitPaymentRequest(in);
        }

        @Override
        public SubmitPaymentRequest[] newArray(int size) {
            return new SubmitPaymentRequest[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getSurchargeAmount());
        dest.writeString(this.getTipAmount());
    }
}
