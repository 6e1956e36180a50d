/*
 * Holds the fields every request shares: amount, notes, location strings, credentials, a
 * refundable amount, an external-data map, a card detection mode and a payment type. It also
 * declares the callback interfaces through which a Session reports errors, completions and
 * intermediate steps. writeToParcel writes the ten strings and the map, then one int for each
 * enum. The Parcel constructor reads the same order and turns the ints back into constants by
 * ordinal. Reordering either sequence, or the enum constants, changes what an existing parcel
 * decodes to.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.models.ApplicationSelectionItem;
import com.cyvenia.mintegrate.core.responses.BaseResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestBase implements Parcelable {

    /**
     * Selects which card interfaces a payment listens on: chip, contactless, or all of them.
     * CardDetectionModeController passes a value of this type to its listener.
     */
    public static enum CARD_DETECTION_MODE {
        CARD_DETECTION_MODE_CHIP, CARD_DETECTION_MODE_CONTACTLESS, CARD_DETECTION_MODE_ALL
    }

    /**
     * Amounts, coordinates and the other strings are stored and parcelled as given. No format or
     * numeric check is made here.
     */
    private String amount;
    private String notes;
    private String latitude;
    private String longitude;
    private String altitude;
    private String description;
    private String authToken;
    private String userId;
    private String userPin;
    private String refundableAmount;
    /**
     * Declared as a HashMap rather than a Map so that it can go through Parcel.writeSerializable.
     * It may be null and then parcels as null.
     */
    private HashMap<String, String> externalData;
    /**
     * Null until it is set. writeToParcel encodes null as -1.
     */
    private CARD_DETECTION_MODE cardDetectionMode;
    /**
     * Defaults to CARD. writeToParcel calls ordinal() on it, so it must not be null when the
     * request is parcelled.
     */
    private PaymentType paymentType = PaymentType.CARD;

    public String getAmount() {
        return this.amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRefundableAmount() {
        return this.refundableAmount;
    }

    public void setRefundableAmount(String refundableAmount) {
        this.refundableAmount = refundableAmount;
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getAltitude() {
        return this.altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    /**
     * Deprecated, yet still written and read as the sixth string by RequestBase and by the
     * subclasses that copy its string sequence.
     */
    @Deprecated
    public String getDescription() {
        return this.description;
    }

    @Deprecated
    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUserID() {
        return this.userId;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public String getUserPin() {
        return this.userPin;
    }

    public void setUserPin(String pin) {
        this.userPin = pin;
    }

    public void setExternalData(HashMap<String, String> externalData) {
        this.externalData = externalData;
    }

    public HashMap<String, String> getExternalData() {
        return this.externalData;
    }

    public void setCardDetectionMode(CARD_DETECTION_MODE cardDetectionMode) {
        this.cardDetectionMode = cardDetectionMode;
    }

    /**
     * Named apart from SubmitRequestBase.getCardDetectionMode(), which returns the
     * CardDetectionModeController mode the payment handlers read.
     */
    public CARD_DETECTION_MODE getDetectionMode() {
        return this.cardDetectionMode;
    }

    public PaymentType getPaymentType() {
        return this.paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * The base pair of outcomes that every callback interface below extends: an error or a
     * completion, each reported with the session.
     */
    public interface Callback {
        void onError(Session session, MintegrateError.Error error);

        void onCompletion(Session session, BaseResponse response);
    }

    public interface LoginCallback extends Callback {
        void onWaitForChangePIN(Session session);

        void onWaitForTerms(Session session);

        void onWaitForUserActivation(Session session);
    }

    public interface PaymentsCallback extends Callback {
        void onCardApplicationSelection(Session session, ArrayList<ApplicationSelectionItem> items);

        /**
         * Hands the client a controller before card reading. Setting a mode on it notifies the
         * controller's listener.
         */
        void onPrepareToWaitForCard(Session session, CardDetectionModeController cardDetectionModeController);

        void onWaitForSendReceipt(Session session, SubmitPaymentResponse response);

        void onWaitForSignature(Session session, SubmitPaymentResponse response);

        void onWaitForSignatureVerification(Session session);
    }

    public interface ReaderUpdateCallback extends Callback {
        /**
         * Progress is an int percentage here, while PaymentsChipnPinCallback's onUpdatingReader
         * takes a float.
         */
        void onUpdatingReader(String message, int percentageComplete);

        void onWaitForReaderConnection(Session session);

        void onReaderConnected(Session session);

        void onReaderUpdateRequired(Session session);
    }

    /**
     * Shares onWaitForReaderConnection and onReaderConnected with ReaderUpdateCallback by
     * signature. A class implementing both therefore needs one method for each of those, but both
     * onUpdatingReader overloads, int and float.
     */
    public interface PaymentsChipnPinCallback extends PaymentsCallback {
        void onWaitForRemoveCard(Session session, SubmitPaymentResponse response);

        void onWaitForReaderConnection(Session session);

        void onReaderConnected(Session session);

        void onUpdatingReader(String message, float percentageComplete);

        void onReaderStatusMessageReceived(String statusMessage);
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.getAmount());
        out.writeString(this.getNotes());
        out.writeString(this.getLatitude());
        out.writeString(this.getLongitude());
        out.writeString(this.getAltitude());
        out.writeString(this.getDescription());
        out.writeString(this.getAuthToken());
        out.writeString(this.getUserID());
        out.writeString(this.getUserPin());
        out.writeString(this.getRefundableAmount());
        out.writeSerializable(this.getExternalData());
        // For example, CARD_DETECTION_MODE_CONTACTLESS is written as 1 and an unset mode as -1.
        out.writeInt(this.getDetectionMode() == null ? -1 : this.getDetectionMode().ordinal());
        // CARD is written as 0, CASH as 1 and NONE as 2. A null paymentType makes ordinal() throw
        // a NullPointerException here.
        out.writeInt(this.getPaymentType().ordinal());
    }

    /**
     * Always builds a plain RequestBase, never a subclass, even when the parcel was written by
     * one.
     */
    public static final Parcelable.Creator<RequestBase> CREATOR
            = new Parcelable.Creator<RequestBase>() {

        public RequestBase fromParcel(Parcel in) {
            return new RequestBase(in);
        }

        public RequestBase[] createArray(int size) {
            return new RequestBase[size];
        }

        @Override
        public RequestBase[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public RequestBase createFromParcel(Parcel in) {
            return fromParcel(in);
        }

    };

    /**
     * Leaves every field at its initializer: the strings, the map and the detection mode are null,
     * and the payment type is CARD.
     */
    public RequestBase() {
    }

    /**
     * Reads in writeToParcel order. A detection mode of -1 reads back as null. Any other ordinal
     * outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public RequestBase(Parcel in) {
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
        this.setExternalData((HashMap<String, String>) in.readSerializable());
        int detectionMode = in.readInt();
        this.setCardDetectionMode(detectionMode == -1 ? null : CARD_DETECTION_MODE.values()[detectionMode]);
        // Indexes a fresh copy of the constants by the stored ordinal, so 1 gives CASH. Any value
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        this.setPaymentType(PaymentType.copyValues()[in.readInt()]);
    }

    public static enum PaymentType {
        CARD, CASH, NONE;

        /**
         * Returns a new array on each call, so callers may change it without affecting the enum or
         * other callers.
         */
        public static PaymentType[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf needs the exact constant name, such as "CASH". A different case or an
         * unknown name throws IllegalArgumentException, and a null name throws
         * NullPointerException.
         */
        public static PaymentType fromName(String name) {
            return Enum.valueOf(PaymentType.class, name);
        }
    }
}
