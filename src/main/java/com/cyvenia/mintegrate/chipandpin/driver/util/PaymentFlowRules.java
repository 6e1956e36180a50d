/*
 * Answers country-specific questions about one payment request: whether the device handles
 * application selection, when a PIN prompt or a signature applies, and which account keys are
 * accepted. The country comes from the request and defaults to Australia when it is null or empty.
 * A code other than the three known ones matches none of them, so most checks then return false.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import com.cyvenia.mintegrate.chipandpin.driver.dto.TransactionState;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;

public class PaymentFlowRules {
    private MIURAPaymentRequest request;
    private TransactionState terminalConfig;
    private String countryCode = DriverConstants.COUNTRY_AUSTRALIA;

    public PaymentFlowRules(MIURAPaymentRequest request, TransactionState terminalConfig) {
        this.request = request;
        this.terminalConfig = terminalConfig;

        if (this.request.getCountryCode() != null && !this.request.getCountryCode().isEmpty())
            countryCode = this.request.getCountryCode();
    }

    private boolean isAustraliaCode() {
        return countryCode.equals(DriverConstants.COUNTRY_AUSTRALIA);
    }

    private boolean isNewZealandCode() {
        return countryCode.equals(DriverConstants.COUNTRY_NEW_ZEALAND);
    }

    public boolean isSingaporeCode() {
        return countryCode.equals(DriverConstants.COUNTRY_SINGAPORE);
    }

    public boolean isAustralia() {
       return isAustraliaCode();
    }


    /**
     * For the three supported countries, the device handles application selection, and an
     * EFTPOS-supported request marks EFTPOS as selected. The argument is not read.
     */
    public void configureAppSelection(boolean isEftposAccountSelected) {
        if (isNewZealandCode() || isAustraliaCode() || isSingaporeCode()) {
            if (request.isEFTPOSSupported()) {
                terminalConfig.setEftposSelected(true);
            }
            request.setShouldDeviceHandleApplicationSelection(true);
        }
    }

    /**
     * True only in Australia or Singapore, and only when a PIN block was received; New Zealand
     * never gets the prompt.
     */
    public boolean requiresPinPrompt(boolean isPINBlockReceived) {
        return (isAustraliaCode() || isSingaporeCode()) && isPINBlockReceived;
    }

    public boolean isNewZealandOrSingapore() {
        return isNewZealandCode() || isSingaporeCode();
    }

    /**
     * key is compared case-insensitively with single digits: Australia accepts 1 and 2, New
     * Zealand and Singapore only 2. A null key throws.
     */
    public boolean isSupportedSelection(String key) {

        if (isAustraliaCode()) {

            if (key.compareToIgnoreCase("1") == 0 || key.compareToIgnoreCase("2") == 0) {
                return true;
            }
        } else if (isNewZealandCode() || isSingaporeCode()) {
            if (key.compareToIgnoreCase("2") == 0) {
                return true;
            }

        }
        return false;
    }

    /**
     * In New Zealand and Singapore, key 1 is the checking selection; Australia never reports one.
     */
    public boolean isCheckingSelection(String key) {
        if ((isNewZealandCode() || isSingaporeCode()) && key.compareToIgnoreCase("1") == 0) {
            return true;
        }

        return false;
    }

    /**
     * Refunds and voids never need a signature, and otherwise New Zealand always does. In
     * Australia and Singapore, a PIN block with a signature request gives true, a PIN block
     * without one gives false, and no PIN block gives true.
     */
    public boolean isSignatureRequired(boolean isPINBlockReceived, boolean isSignatureRequested) {
        if (request.isRefund() || request.isVoid()) {
           return false;
        }
        if (isNewZealandCode()) {
            return true;
        } else if (isAustraliaCode() || isSingaporeCode()) {
            if (isPINBlockReceived && isSignatureRequested) {
               return true;
            } else if (!isPINBlockReceived) {
                return true ;
            }
        }

        return false;
    }
}
