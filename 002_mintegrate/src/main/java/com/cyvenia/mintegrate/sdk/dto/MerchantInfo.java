package com.cyvenia.mintegrate.sdk.dto;

/**
 * Plain holder for merchant details; every field is null until it is set.
 */
public class MerchantInfo {

    private String merchantName;
    private String merchantAddress;
    private String merchantCode;
    private String merchantPhone;
    private String merchantEmail;
    private String merchantCity;
    private String merchantCountry;

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    /**
     * Setter parameter names are shorter than the field names but set the matching field.
     */
    public void setMerchantAddress(String address) {
        this.merchantAddress = address;
    }

    public String getMerchantPhone() {
        return merchantPhone;
    }

    public void setMerchantPhone(String phone) {
        this.merchantPhone = phone;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String code) {
        this.merchantCode = code;
    }

    public String getMerchantEmail() {
        return merchantEmail;
    }

    public void setMerchantEmail(String email) {
        this.merchantEmail = email;
    }

    public String getMerchantCity() {
        return merchantCity;
    }

    public void setMerchantCity(String city) {
        this.merchantCity = city;
    }

    public String getMerchantCountry() {
        return merchantCountry;
    }

    public void setMerchantCountry(String country) {
        this.merchantCountry = country;
    }

}
