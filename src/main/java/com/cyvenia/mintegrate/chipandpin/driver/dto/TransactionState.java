/*
 * Holds the mutable flags and values of one card transaction as the reader reports progress: card
 * removal and cancellation, swipe and fallback, PIN handling, selected AID and directory entries,
 * authorisation data and the host's reply. Most members are plain accessors. The CVM status flags
 * are the exception: each setCvmFlag call shifts the previous flag into a two-flag history, which
 * isCvmCompleted and getCvmResult read.
 */
package com.cyvenia.mintegrate.chipandpin.driver.dto;

import com.cyvenia.mintegrate.chipandpin.driver.response.ApplicationInfo;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;

import java.util.ArrayList;

/**
 * State of one card transaction on the reader, on top of the payment flags: card and PIN progress,
 * the authorisation data sent to the host and the host's result.
 */
public class TransactionState extends PaymentState {

    private boolean cardRemoved;
    private boolean cancelPending;
    private boolean authorisationStarted;
    private boolean eftposAid;
    private boolean swipeAllowed;
    private boolean magStripePinRequired;
    private boolean onlinePinPending;
    private boolean fallForward;
    private boolean swipeFailed;
    private boolean checkingSelection;
    private boolean onlinePinEntered;
    private boolean pinVerified;
    private String pinData;
    private String authorisationData;
    private ApplicationInfo authorisationResult;
    private ArrayList<MIURAApplicationSummary> directoryEntries;
    private String aid;
    /**
     * Starts as an empty string, so getResponseCode() never returns null before the host reply is
     * stored.
     */
    private String responseCode = "";
    /**
     * The last two CVM status flags (DFA102) in the order received, e.g. "0205".
     */
    private String cvmResult = "";
    /**
     * The most recent CVM flag; setCvmFlag uses it to build cvmResult and isCvmCompleted tests it.
     */
    private String lastCvmFlag = "";

    public boolean isCardRemoved() {
        return cardRemoved;
    }

    public void setCardRemoved(boolean cardRemoved) {
        this.cardRemoved = cardRemoved;
    }

    public boolean isCancelPending() {
        return cancelPending;
    }

    public void setCancelPending(boolean cancelPending) {
        this.cancelPending = cancelPending;
    }

    public boolean isAuthorisationStarted() {
        return authorisationStarted;
    }

    public void setAuthorisationStarted(boolean authorisationStarted) {
        this.authorisationStarted = authorisationStarted;
    }

    public boolean isEftposAid() {
        return eftposAid;
    }

    public void setEftposAid(boolean eftposAid) {
        this.eftposAid = eftposAid;
    }

    public boolean isSwipeAllowed() {
        return swipeAllowed;
    }

    public void setSwipeAllowed(boolean swipeAllowed) {
        this.swipeAllowed = swipeAllowed;
    }

    public boolean isMagStripePinRequired() {
        return magStripePinRequired;
    }

    public void setMagStripePinRequired(boolean magStripePinRequired) {
        this.magStripePinRequired = magStripePinRequired;
    }

    public boolean isOnlinePinPending() {
        return onlinePinPending;
    }

    public void setOnlinePinPending(boolean onlinePinPending) {
        this.onlinePinPending = onlinePinPending;
    }

    public boolean isFallForward() {
        return fallForward;
    }

    public void setFallForward(boolean fallForward) {
        this.fallForward = fallForward;
    }

    public boolean hasSwipeFailed() {
        return swipeFailed;
    }

    public void setSwipeFailed(boolean swipeFailed) {
        this.swipeFailed = swipeFailed;
    }

    public void setCheckingSelection(boolean checkingSelection) {
        this.checkingSelection = checkingSelection;
    }

    /**
     * Set when the online PIN restart is taken, to whether the reply carried an online PIN block.
     */
    public void setOnlinePinEntered(boolean onlinePinEntered) {
        // Read back through isOnlinePinRestarted().
        this.onlinePinEntered = onlinePinEntered;
    }

    public boolean isOnlinePinRestarted() {
        return onlinePinEntered;
    }

    public void setPinVerified(boolean pinVerified) {
        this.pinVerified = pinVerified;
    }

    /**
     * Returns the flag set by setPinVerified.
     */
    public boolean isOfflinePinVerified() {
        return pinVerified;
    }

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }

    public String getAuthorisationData() {
        return authorisationData;
    }

    public void setAuthorisationData(String authorisationData) {
        this.authorisationData = authorisationData;
    }

    public ApplicationInfo getAuthorisationResult() {
        return authorisationResult;
    }

    public void setAuthorisationResult(ApplicationInfo authorisationResult) {
        this.authorisationResult = authorisationResult;
    }

    public void setDirectoryEntries(ArrayList<MIURAApplicationSummary> directoryEntries) {
        this.directoryEntries = directoryEntries;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Records a CVM status flag from a terminal status event.
     */
    public void setCvmFlag(String flag) {
        // Flags "02" then "05" give "02" and then "0205". A third "05" gives "0505", so a repeated
        // flag is kept, not merged, and only the last two count.
        cvmResult = lastCvmFlag + flag;
        lastCvmFlag = flag;
    }

    public String getCvmResult() {
        return cvmResult;
    }

    /**
     * True once the last CVM status flag is 05.
     */
    public boolean isCvmCompleted() {
        // Before any flag arrives lastCvmFlag is empty, so this returns false.
        return "05".equals(lastCvmFlag);
    }

    /**
     * Whether the EFTPOS application is selected, sent with the extended transaction start.
     */
    public boolean getSelectionData() {
        // Delegates to the EFTPOS selection flag inherited from PaymentState.
        return getEftposSelected();
    }
}
