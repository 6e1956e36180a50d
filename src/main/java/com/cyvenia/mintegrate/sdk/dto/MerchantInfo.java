/*
 * Stores seven private strings behind two sets of accessors: name maps to hsmCertificate, address
 * to kbpkRsa, phone to kbpkRsaSignature, code to dukptSredTr31, email to dukptPinTr31, city to
 * dukptPinIksn and country to dukptSredIksn.
 */
package com.cyvenia.mintegrate.sdk.dto;

/**
 * Plain holder for one set of key-injection load files; every field is null until it is set.
 */
public class MerchantInfo {

    private String hsmCertificate;
    private String kbpkRsa;
    private String dukptSredTr31;
    private String kbpkRsaSignature;
    private String dukptPinTr31;
    private String dukptPinIksn;
    private String dukptSredIksn;

    public String getMerchantName() {
        return hsmCertificate;
    }

    /**
     * A write through either setter of a pair replaces what the other wrote, so the last call
     * wins; setMerchantName followed by setHsmCertificate keeps only the second value.
     */
    public void setMerchantName(String hsmCertificate) {
        this.hsmCertificate = hsmCertificate;
    }

    public String getMerchantAddress() {
        return kbpkRsa;
    }

    public void setMerchantAddress(String kbpkRsa) {
        this.kbpkRsa = kbpkRsa;
    }

    public String getMerchantPhone() {
        return kbpkRsaSignature;
    }

    public void setMerchantPhone(String kbpkRsaSignature) {
        this.kbpkRsaSignature = kbpkRsaSignature;
    }

    /**
     * Code reads dukptSredTr31 while email reads dukptPinTr31, so confusing the two pairs swaps
     * those values.
     */
    public String getMerchantCode() {
        return dukptSredTr31;
    }

    public void setMerchantCode(String dukptSredTr31) {
        this.dukptSredTr31 = dukptSredTr31;
    }

    public String getMerchantEmail() {
        return dukptPinTr31;
    }

    public void setMerchantEmail(String dukptPinTr31) {
        this.dukptPinTr31 = dukptPinTr31;
    }

    /**
     * City and country cross over in the same way: city holds dukptPinIksn and country holds
     * dukptSredIksn.
     */
    public String getMerchantCity() {
        return dukptPinIksn;
    }

    public void setMerchantCity(String dukptPinIksn) {
        this.dukptPinIksn = dukptPinIksn;
    }

    public String getMerchantCountry() {
        return dukptSredIksn;
    }

    public void setMerchantCountry(String dukptSredIksn) {
        this.dukptSredIksn = dukptSredIksn;
    }

    /*
     * The merchant-named accessors above read and write the same seven fields as the load-file
     * accessors below.
     */

    public void setHsmCertificate(String value) {
        // The value is stored unchanged, with no null or format check, as in every load-file
        // setter here.
        this.hsmCertificate = value;
    }

    public void setKbpkRsa(String value) {
        this.kbpkRsa = value;
    }

    public void setKbpkRsaSignature(String value) {
        this.kbpkRsaSignature = value;
    }

    public void setDukptPinTr31(String value) {
        this.dukptPinTr31 = value;
    }

    public void setDukptPinIksn(String value) {
        this.dukptPinIksn = value;
    }

    public void setDukptSredTr31(String value) {
        this.dukptSredTr31 = value;
    }

    public void setDukptSredIksn(String value) {
        this.dukptSredIksn = value;
    }

    /**
     * Each getter returns the field as stored, which is null if neither of its accessors has set
     * it.
     */
    public String getHsmCertificate() {
        return hsmCertificate;
    }

    public String getKbpkRsa() {
        return kbpkRsa;
    }

    public String getKbpkRsaSignature() {
        return kbpkRsaSignature;
    }

    public String getDukptPinTr31() {
        return dukptPinTr31;
    }

    public String getDukptPinIksn() {
        return dukptPinIksn;
    }

    public String getDukptSredTr31() {
        return dukptSredTr31;
    }

    public String getDukptSredIksn() {
        return dukptSredIksn;
    }

}
