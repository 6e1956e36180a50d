/*
 * Holds a card number, cardholder name and expiry date as plain strings with no checks or
 * formatting; each stays null until set.
 */
package com.cyvenia.mintegrate.sdk.dto;

public class CardInfo {
    private String cardNumber;
    private String cardHolderName;
    private String expiryDate;

    public String getCardNumber() {
        return cardNumber;
    }
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
    public String getCardHolderName() {
        return cardHolderName;
    }
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
    public String getExpiryDate() {
        return expiryDate;
    }
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
