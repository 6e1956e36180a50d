/*
 * Holds the outcome of an authentication call: a response code, an auth token, a message and
 * whether activation is required, which defaults to false.
 */
package com.cyvenia.mintegrate.sdk.dto;

public class AuthenticationResponse {
    /* Instance Variable Declaration */
    private String responseCode;
    private String authToken;
    private String errorMessage;
    private boolean isActivationRequired;

    /**
     * The response message getter and setter both use the errorMessage field, so no separate
     * message is stored.
     */
    public String getResponseMessage() {
        return errorMessage;
    }
    public void setResponseMessage(String responseMessage) {
        this.errorMessage = responseMessage;
    }
    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    public String getResponseCode() {
        return responseCode;
    }
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isActivationRequired() {
    	return isActivationRequired;
    }
    
    public void setActivationRequired(boolean isActivationRequired) {
    	this.isActivationRequired = isActivationRequired;
    }
}
