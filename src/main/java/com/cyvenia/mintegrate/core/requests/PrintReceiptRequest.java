/*
 * Carries receipt-printing options for one transaction: the auto-print and cancel flags, a set of
 * authorized printer names, a request id and a callback. The callback adds start-of-printing and
 * printer-selection events to the base onError and onCompletion. Only the auth token, the external
 * data and the transaction request id are parcelled. A rebuilt request therefore has both flags
 * false, an empty printer set, a null callback, a null detection mode and the CARD payment type.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.android.printer.PrinterInfo;
import com.cyvenia.mintegrate.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PrintReceiptRequest extends RequestBase implements Parcelable{

    private boolean autoPrint = false;
    private boolean cancelPrintReceipt = false;
    /**
     * This field is held only in memory and is never written to a parcel.
     */
    private PrintReceiptCallback printReceiptCallback;
    private String transactionRequestId;
    /**
     * Starts as an empty HashSet, but the setter stores whatever set it is given, including null.
     * The getter returns that same reference, so callers can change it in place.
     */
    private Set<String> authorizedPrinters = new HashSet<String>();

    public interface PrintReceiptCallback extends Callback{

        void onStartPrinting();

        /**
         * Receives the session and a list of PrinterInfo entries for the client to choose from.
         */
        void onWaitForPrinterSelection(Session session, ArrayList<PrinterInfo> printers);

    }

    public boolean isCancelPrintReceipt() {
        return cancelPrintReceipt;
    }

    public void setCancelPrintReceipt(boolean cancelPrintReceipt) {
        this.cancelPrintReceipt = cancelPrintReceipt;
    }

    public Set<String> getAuthorizedPrinters() {
        return authorizedPrinters;
    }

    public void setAuthorizedPrinters(Set<String> authorizedPrinters) {
        this.authorizedPrinters = authorizedPrinters;
    }

    public PrintReceiptRequest(){

    }

    public boolean isAutoPrint() {
        return autoPrint;
    }

    public void setAutoPrint(boolean autoPrint) {
        this.autoPrint = autoPrint;
    }

    public PrintReceiptCallback getPrintReceiptCallback() {
        return printReceiptCallback;
    }

    public void setPrintReceiptCallback(PrintReceiptRequest.PrintReceiptCallback printReceiptCallback) {
        this.printReceiptCallback = printReceiptCallback;
    }

    public String getTransactionRequestId() {
        return transactionRequestId;
    }

    public void setTransactionRequestId(String transactionRequestId) {
        this.transactionRequestId = transactionRequestId;
    }

    /**
     * Writes just three values. describeContents is inherited from RequestBase and returns 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAuthToken());
        out.writeSerializable(getExternalData());
        out.writeString(getTransactionRequestId());
    }

    public static final Parcelable.Creator<PrintReceiptRequest> CREATOR =new Parcelable.Creator<PrintReceiptRequest>() {

        public PrintReceiptRequest fromParcel(Parcel in) {
            return new PrintReceiptRequest(in);
        }

        public PrintReceiptRequest[] createArray(int size) {
            return new PrintReceiptRequest[size];
        }

        @Override
        public PrintReceiptRequest[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public PrintReceiptRequest createFromParcel(Parcel in) {
            return fromParcel(in);
        }

    };

    /**
     * Reads the same three values in writeToParcel order. Every other field keeps its initializer
     * value or stays null.
     */
    public PrintReceiptRequest(Parcel in) {
        setAuthToken(in.readString());
        setExternalData((HashMap<String, String>) in.readSerializable());
        setTransactionRequestId(in.readString());
    }

}
