package com.cyvenia.mintegrate.core.models;

import java.util.ArrayList;

/**
 * A plain holder with no Parcelable support, so it cannot be put into an Intent or Bundle as is.
 * The flags all default to false and pageCount to 0.
 */
public class ReceiptDetails {
    private String receiptNumber;
    private String merchantId;
    private String merchantName;
    private String terminalId;
    private String serialNumber;
    private String firmwareVersion;
    private int pageCount;

    private boolean cardPresent;
    private boolean offline;
    private boolean signed;
    private boolean voided;
    private boolean refundable;

    private boolean cancelled;
    private boolean approved;
    private boolean printed;
    private boolean emailed;
    private boolean smsSent;

    private ArrayList<String> receiptLines;

    public ReceiptDetails()
    {
        // Starts with an empty list so getReceiptLines never returns null unless setReceiptLines
        // is later given null.
        receiptLines = new ArrayList<>();
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(boolean cardPresent) {
        this.cardPresent = cardPresent;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public boolean isRefundable() {
        return refundable;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public boolean isEmailed() {
        return emailed;
    }

    public void setEmailed(boolean emailed) {
        this.emailed = emailed;
    }

    public boolean isSmsSent() {
        return smsSent;
    }

    public void setSmsSent(boolean smsSent) {
        this.smsSent = smsSent;
    }

    /**
     * Returns the live list and not a copy, so changes the caller makes are seen by this object.
     */
    public ArrayList<String> getReceiptLines() {
        return receiptLines;
    }

    /**
     * Stores the caller's list as is, null included, and replaces the list created in the
     * constructor.
     */
    public void setReceiptLines(ArrayList<String> receiptLines) {
        this.receiptLines = receiptLines;
    }

    /**
     * As a gateway config: whether the merchant must sign, the same flag read as isApproved.
     */
    public boolean isMerchantSignatureRequired() {
        return isApproved();
    }

    /**
     * As a gateway config: sandbox mode, held in the signed flag.
     */
    public boolean isSandboxMode() {
        return isSigned();
    }

    /**
     * As a gateway config: minutes between reader update checks, held in pageCount.
     */
    public int getUpdateCheckInterval() {
        return getPageCount();
    }
}
