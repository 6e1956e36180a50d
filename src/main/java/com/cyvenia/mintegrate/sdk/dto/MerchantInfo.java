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

    /*
     * The key-injection load files are kept in the same seven slots, set by the deserializer
     * under the file names and read by the handlers in the order the reader takes them.
     */

    public void setHsmCertificate(String value) {
        this.merchantName = value;
    }

    public void setKbpkRsa(String value) {
        this.merchantAddress = value;
    }

    public void setKbpkRsaSignature(String value) {
        this.merchantPhone = value;
    }

    public void setDukptPinTr31(String value) {
        this.merchantEmail = value;
    }

    public void setDukptPinIksn(String value) {
        this.merchantCity = value;
    }

    public void setDukptSredTr31(String value) {
        this.merchantCode = value;
    }

    public void setDukptSredIksn(String value) {
        this.merchantCountry = value;
    }

    public String getName() {
        return merchantName;
    }

    public String getAddress() {
        return merchantAddress;
    }

    public String getPhone() {
        return merchantPhone;
    }

    public String getEmail() {
        return merchantEmail;
    }

    public String getCity() {
        return merchantCity;
    }

    public String getPostcode() {
        return merchantCode;
    }

    public String getCountry() {
        return merchantCountry;
    }

    public String getComputerName() {
        return merchantName;
    }

    public String getConfigDotZip() {
        return merchantAddress;
    }

    public String getOem() {
        return merchantPhone;
    }

    public String getModel() {
        return merchantEmail;
    }

    public String getIsd() {
        return merchantCity;
    }

    public String getPed() {
        return merchantCode;
    }

    public String getKey() {
        return merchantCountry;
    }

}
