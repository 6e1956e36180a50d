/*
 * Adds a transaction request id, printer model and image type string to the base request. These
 * are parcelled after the base fields in that order, and the Parcel constructor reads them back in
 * the same order. The nested enum pairs each image kind with a file extension string.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

public final class GetReceiptRequest extends RequestBase {

    public enum AcceptImageType {
        IMAGE_PNG("png"),
        IMAGE_BMP("bmp");

        AcceptImageType(String extension) {
            this.extension = extension;
        }

        private final String extension;

        /**
         * Returns the extension, for example "png" for IMAGE_PNG, not the constant's name(), which
         * would be "IMAGE_PNG".
         */
        public String getName() {
            return extension;
        }
    }

    private String transactionRequestId;
    private String printerModel;
    private String imageType;

    public GetReceiptRequest() {
    }

    public GetReceiptRequest(Parcel in) {
        super(in);
        this.setTransactionRequestId(in.readString());
        this.setPrinterModel(in.readString());
        this.setImageType(in.readString());
    }

    public String getTransactionRequestId() {
        return transactionRequestId;
    }

    public void setTransactionRequestId(String value) {
        transactionRequestId = value;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String value) {
        printerModel = value;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String value) {
        imageType = value;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because GetReceiptRequest(Parcel) calls super(in) before reading
        // its own three strings.
        super.writeToParcel(dest, flags);
        dest.writeString(this.getTransactionRequestId());
        dest.writeString(this.getPrinterModel());
        dest.writeString(this.getImageType());
    }

    public static final Parcelable.Creator<GetReceiptRequest> CREATOR = new Parcelable.Creator<GetReceiptRequest>() {
        @Override
        public GetReceiptRequest createFromParcel(Parcel in) {
            return new GetReceiptRequest(in);
        }

        @Override
        public GetReceiptRequest[] newArray(int size) {
            return new GetReceiptRequest[size];
        }
    };
}
