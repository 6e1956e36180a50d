/*
 * Holds the values returned by a validation call, namely a response code, an error message and
 * seven URL strings, as plain fields with getters and setters that store or return each value
 * unchanged.
 */
package com.cyvenia.mintegrate.core.responses;

/**
 * Object which contains all the data response to validation service.
 */
public class ValidationResponse extends BaseResponse {

    /**
     * All eight strings stay null until their setters are called, and nothing here checks the code
     * or the format of any URL.
     */
    private String responseCode, errorMessage, serverUrl, forgotPinBankUrl, authServicesUrl,
            integratedServicesUrl, rkiUrl, tmsUrl;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getForgotPinBankUrl() {
        return forgotPinBankUrl;
    }

    public void setForgotPinBankUrl(String forgotPinBankUrl) {
        this.forgotPinBankUrl = forgotPinBankUrl;
    }

    public String getAuthServicesUrl() {
        return authServicesUrl;
    }

    public void setAuthServicesUrl(String authServicesUrl) {
        this.authServicesUrl = authServicesUrl;
    }

    public String getIntegratedServicesUrl() {
        return integratedServicesUrl;
    }

    public void setIntegratedServicesUrl(String integratedServicesUrl) {
        this.integratedServicesUrl = integratedServicesUrl;
    }

    public String getRkiUrl() {
        return rkiUrl;
    }

    public void setRkiUrl(String rkiUrl) {
        this.rkiUrl = rkiUrl;
    }

    public String getTmsUrl() {
        return tmsUrl;
    }

    public void setTmsUrl(String tmsUrl) {
        this.tmsUrl = tmsUrl;
    }
}
