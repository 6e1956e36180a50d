package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.Session;

import java.util.HashMap;

/**
 * Input parameters to Mint.submitPayment.
 */
public final class SubmitPaymentRequest extends RequestBase implements Parcelable {

    /**
     * Listener to Mint.submitPayment.
     */
    public interface onEventListener extends PaymentsCallback {
        /**
         * Payment in progress callback.
         * This callback notifies users the payment is currently in progress.
         *
         * @param session        The session of the payment in progress.
         * @param cardFlowStatus The current card flow status.
         */
        void onPaymentProgress(Session session, int cardFlowStatus);
    }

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

    public SubmitPaymentRequest() {
    }

    /**
     * 2-decimal positive number representing the surcharge amount for the payment passed to the request.
     * <p/>
     * if present, SurchargeAmount will be added to the total transaction Amount
     */
    private String surchargeAmount;

    /**
     * @return If present SurchargeAmount will be added to the total transaction Amount.
     */
    public String getSurchargeAmount() {
        return surchargeAmount;
    }

    /**
     * @param surchargeAmount 2-decimal positive number representing the surcharge amount for the payment passed to the request.If present, SurchargeAmount will be added to the total transaction Amount.
     */
    public void setSurchargeAmount(String surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Parcel positions are implicit, so any field added here needs a matching read at the same
     * position in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAmount());
        out.writeString(getNotes());
        out.writeString(getLatitude());
        out.writeString(getLongitude());
        out.writeString(getAltitude());
        out.writeString(getDescription());
        out.writeString(getAuthToken());
        out.writeString(getUserID());
        out.writeString(getUserPin());
        out.writeString(getRefundableAmount());
        out.writeSerializable(getExternalData());
        // The card detection mode travels as its enum ordinal. When no mode is set, the ordinal of
        // CARD_DETECTION_MODE_CHIP is written, so a request with no mode reads back with CHIP.
        if (getCardDetectionMode() != null)
            out.writeInt(getCardDetectionMode().ordinal());
        else
            out.writeInt(CARD_DETECTION_MODE.CARD_DETECTION_MODE_CHIP.ordinal());
        // The surcharge is written last, after the card detection mode int. The constructor must
        // read it after that int too.
        out.writeString(getSurchargeAmount());
    }

    public static final Parcelable.Creator<SubmitPaymentRequest> CREATOR = new Parcelable.Creator<SubmitPaymentRequest>() {
        public SubmitPaymentRequest createFromParcel(Parcel in) {
            return new SubmitPaymentRequest(in);
        }

        public SubmitPaymentRequest[] newArray(int size) {
            return new SubmitPaymentRequest[size];
        }
    };

    /**
     * The read order mirrors writeToParcel: base fields, external data, card detection mode, then
     * surcharge amount.
     */
    public SubmitPaymentRequest(Parcel in) {
        super();
        this.setAmount(in.readString());
        this.setNotes(in.readString());
        this.setLatitude(in.readString());
        this.setLongitude(in.readString());
        this.setAltitude(in.readString());
        this.setDescription(in.readString());
        this.setAuthToken(in.readString());
        this.setUserID(in.readString());
        this.setUserPin(in.readString());
        this.setRefundableAmount(in.readString());
        //noinspection unchecked
        this.setExternalData((HashMap) in.readSerializable());
        // The ordinal is used as an index into values(), so both sides must share the same enum
        // declaration order. An index outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        this.setCardDetectionMode(CARD_DETECTION_MODE.values()[in.readInt()]);
        this.setSurchargeAmount(in.readString());
    }
}
