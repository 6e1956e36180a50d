package com.cyvenia.mintegrate.core.models;

/**
 * A plain holder with no Parcelable support and no checks. Any field may be null, and the strings
 * are kept in whatever format the caller supplies.
 */
public class CardDetails {
    /**
     * The name of the card holder
     */

    private String cardholderName;
    private String cardNumber;
    private String expiryDate;
    /**
     * Card holders billing address
     */
    private String billingAddress;
    /**
     * The postal (or zip) code on the billing address
     */
    private String postalCode;
    private String countryCode;

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * As a TMS file entry: the label is the file name, held in cardholderName.
     */
    public String getLabel() {
        return getCardholderName();
    }

    public void setLabel(String label) {
        setCardholderName(label);
    }

    /**
     * As a TMS file entry: the code is the file type, held in cardNumber.
     */
    public String getCode() {
        return getCardNumber();
    }

    public void setCode(String code) {
        setCardNumber(code);
    }

    /**
     * As a TMS file entry: the value is the file version, held in expiryDate.
     */
    public void setValue(String value) {
        setExpiryDate(value);
    }

    /**
     * As a TMS file entry: the detail is the file URL, held in billingAddress.
     */
    public String getDetail() {
        return getBillingAddress();
    }

    public void setDetail(String detail) {
        setBillingAddress(detail);
    }
}
