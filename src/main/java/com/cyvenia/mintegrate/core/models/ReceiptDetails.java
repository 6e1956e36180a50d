/*
 * Stores configuration values: reseller id, validation host, integrator name, reader country code,
 * an update-check interval in minutes, ten feature flags and a list of pure eftpos AIDs. Nothing
 * is computed, and every getter returns its field as it was set. Some getters expose one field
 * under a second name: setSigned also drives isSandboxMode, setMerchantSignatureRequired drives
 * both isApproved and isMerchantSignatureRequired, and the interval can be read through two
 * getters.
 */
package com.cyvenia.mintegrate.core.models;

import java.util.ArrayList;

/**
 * A plain holder with no Parcelable support, so it cannot be put into an Intent or Bundle as is.
 * The flags all default to false and updateCheckIntervalMinutes to 0.
 */
public class ReceiptDetails {
    private String resellerId;
    private String merchantId;
    private String merchantName;
    private String validationHost;
    private String integratorName;
    private String readerCountryCode;
    /**
     * Any int is accepted, including 0 or negative values, and nothing here converts or bounds it.
     */
    private int updateCheckIntervalMinutes;

    private boolean eftposSupported;
    private boolean contactlessSupported;
    /**
     * Read by both isSigned and isSandboxMode, so changing it changes both results.
     */
    private boolean signed;
    private boolean legacyPosEntryMode;
    private boolean fetchUserSettings;

    private boolean pinBypassSupported;
    private boolean merchantSignatureRequired;
    private boolean swipeSupported;
    private boolean readerRegistration;
    private boolean forceOnlinePinForCredit;

    /**
     * The list is shared by reference: the getter hands out this object's own list and the setter
     * stores the caller's list, so later edits on either side are seen by both.
     */
    private ArrayList<String> pureEftposAids;

    public ReceiptDetails()
    {
        // Starts with an empty list so getPureEftposAids never returns null unless
        // setPureEftposAids is later given null.
        pureEftposAids = new ArrayList<>();
    }

    public String getResellerId() {
        return resellerId;
    }

    public void setResellerId(String resellerId) {
        this.resellerId = resellerId;
    }

    /**
     * Stored as given, with no host or URL validation here.
     */
    public String getValidationHost() {
        return validationHost;
    }

    public void setValidationHost(String validationHost) {
        this.validationHost = validationHost;
    }

    public String getIntegratorName() {
        return integratorName;
    }

    public void setIntegratorName(String integratorName) {
        this.integratorName = integratorName;
    }

    /**
     * Stored as given, with no format or length check.
     */
    public String getReaderCountryCode() {
        return readerCountryCode;
    }

    public void setReaderCountryCode(String readerCountryCode) {
        this.readerCountryCode = readerCountryCode;
    }

    public int getUpdateCheckIntervalMinutes() {
        return updateCheckIntervalMinutes;
    }

    public void setUpdateCheckIntervalMinutes(int updateCheckIntervalMinutes) {
        this.updateCheckIntervalMinutes = updateCheckIntervalMinutes;
    }

    public boolean isEftposSupported() {
        return eftposSupported;
    }

    public void setEftposSupported(boolean eftposSupported) {
        this.eftposSupported = eftposSupported;
    }

    public boolean isContactlessSupported() {
        return contactlessSupported;
    }

    public void setContactlessSupported(boolean contactlessSupported) {
        this.contactlessSupported = contactlessSupported;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isLegacyPosEntryMode() {
        return legacyPosEntryMode;
    }

    public void setLegacyPosEntryMode(boolean legacyPosEntryMode) {
        this.legacyPosEntryMode = legacyPosEntryMode;
    }

    public boolean isFetchUserSettings() {
        return fetchUserSettings;
    }

    public void setFetchUserSettings(boolean fetchUserSettings) {
        this.fetchUserSettings = fetchUserSettings;
    }

    public boolean isPinBypassSupported() {
        return pinBypassSupported;
    }

    public void setPinBypassSupported(boolean pinBypassSupported) {
        this.pinBypassSupported = pinBypassSupported;
    }

    /**
     * The same flag as isMerchantSignatureRequired.
     */
    public boolean isApproved() {
        return merchantSignatureRequired;
    }

    public void setMerchantSignatureRequired(boolean merchantSignatureRequired) {
        this.merchantSignatureRequired = merchantSignatureRequired;
    }

    public boolean isSwipeSupported() {
        return swipeSupported;
    }

    public void setSwipeSupported(boolean swipeSupported) {
        this.swipeSupported = swipeSupported;
    }

    public boolean isReaderRegistration() {
        return readerRegistration;
    }

    public void setReaderRegistration(boolean readerRegistration) {
        this.readerRegistration = readerRegistration;
    }

    public boolean isForceOnlinePinForCredit() {
        return forceOnlinePinForCredit;
    }

    public void setForceOnlinePinForCredit(boolean forceOnlinePinForCredit) {
        this.forceOnlinePinForCredit = forceOnlinePinForCredit;
    }

    public ArrayList<String> getPureEftposAids() {
        return pureEftposAids;
    }

    public void setPureEftposAids(ArrayList<String> pureEftposAids) {
        this.pureEftposAids = pureEftposAids;
    }

    /**
     * As a gateway config: whether the merchant must sign.
     */
    public boolean isMerchantSignatureRequired() {
        return merchantSignatureRequired;
    }

    /**
     * As a gateway config: sandbox mode, held in the signed flag.
     */
    public boolean isSandboxMode() {
        return isSigned();
    }

    /**
     * As a gateway config: minutes between reader update checks, the same value as
     * getUpdateCheckIntervalMinutes.
     */
    public int getUpdateCheckInterval() {
        // Delegates to getUpdateCheckIntervalMinutes, so for example
        // setUpdateCheckIntervalMinutes(15) makes both getters return 15.
        return getUpdateCheckIntervalMinutes();
    }
}
