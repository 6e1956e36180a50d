package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.CardDetectionModeController;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;

import java.util.HashMap;

/**
 * Input parameters to Mint.submitRefund().
 */
public final class SubmitRefundRequest extends SubmitRequestBase implements Parcelable {
    /**
     * Callback for refunds on devices that support chip and pin.
     */
    public interface onEventListenerChipnPin extends PaymentsChipnPinCallback {

        /**
         * Refund progress callback.
         * This callback notifies the user the refund is currently in progress.
         *
         * @param session
         * The session of the refund in progress.
         */
        void onRefundProgress(Session session);
    }

    /**
     * Callback for refunds reporting the card flow status.
     */
    public interface onEventListener extends PaymentsCallback {

        /**
         * Refund progress callback.
         * This callback notifies the user the refund is currently in progress.
         *
         * @param session
         * The session of the refund in progress.
         *
         * @param cardFlowStatus - current card flow status.
         */
        void onRefundProgress(Session session, int cardFlowStatus);
    }

    /**
     * Chip and pin refund callback that can also ask for a merchant signature.
     */
    public interface onRefundEventListenerWithMerchantSignature extends onEventListenerChipnPin {
        /**
         * Invoked when the refund requires a merchant signature on the receipt.
         *
         * @param session the Session of the refund.
         * @param transactionDetails the {@link GetTransactionDetailsResponse} holding receipt to get signature on.
         */

        void onWaitForMerchantSignature(Session session, GetTransactionDetailsResponse transactionDetails);
    }

    /**
     * Kept alongside refundSourceTransactionRequestId. The two are set independently, and both are
     * parcelled.
     */
    @Deprecated
    private String refundSourceTransactionId;
    private String refundSourceTransactionRequestId;

    /**
     * @return Refund source transaction id.
     * @deprecated use {@link SubmitRefundRequest#getRefundSourceTransactionRequestId()} instead.
     */
    @Deprecated
    public String getRefundSourceTransactionId() {
        return refundSourceTransactionId;
    }

    /**
     * @param refundSourceTransactionId Refund source transaction id.
     * @deprecated use {@link SubmitRefundRequest#setRefundSourceTransactionRequestId(String)} instead.
     */
    @Deprecated
    public void setRefundSourceTransactionId(String refundSourceTransactionId) {
        this.refundSourceTransactionId = refundSourceTransactionId;
    }

    public String getRefundSourceTransactionRequestId() {
        return refundSourceTransactionRequestId;
    }

    public void setRefundSourceTransactionRequestId(String refundSourceTransactionRequestId) {
        this.refundSourceTransactionRequestId = refundSourceTransactionRequestId;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Both refund source ids are written, the deprecated one before the current one, followed by
     * the card detection mode as an ordinal.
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
        out.writeString(getRefundSourceTransactionId());
        out.writeString(getRefundSourceTransactionRequestId());
        // A null mode is written as the ordinal of CHIP_SWIPE. After a round trip
        // the request reports CHIP_SWIPE rather than null.
        if (getCardDetectionMode() != null)
            out.writeInt(getCardDetectionMode().ordinal());
        else
            out.writeInt(CardDetectionModeController.CARD_DETECTION_MODE.CHIP_SWIPE.ordinal());
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<SubmitRefundRequest> CREATOR = new Parcelable.Creator<SubmitRefundRequest>() {
        public SubmitRefundRequest createFromParcel(Parcel in) {
            return new SubmitRefundRequest(in);
        }

        public SubmitRefundRequest[] newArray(int size) {
            return new SubmitRefundRequest[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, so the deprecated id is read before the
     * request id. Swapping either side would exchange their values.
     */
    public SubmitRefundRequest(Parcel in) {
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
        this.setRefundSourceTransactionId(in.readString());
        this.setRefundSourceTransactionRequestId(in.readString());
        // The int is an index into CARD_DETECTION_MODE.values(). Reordering the enum constants
        // changes which mode a parcelled value maps to, and an out-of-range index throws.
        this.setCardDetectionMode(CardDetectionModeController.CARD_DETECTION_MODE.values()[in.readInt()]);
    }

    public SubmitRefundRequest() {
        super();
    }
}
