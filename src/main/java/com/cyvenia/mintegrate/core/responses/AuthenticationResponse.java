package com.cyvenia.mintegrate.core.responses;

/**
 * Class to represent the response of an authentication.
 */
public class AuthenticationResponse extends BaseResponse {

	private String authToken;
	/**
	 * Defaults to false until setActivationRequired is called.
	 */
	private boolean isActivationRequired;
	
	public String getAuthToken() {
		return this.authToken;
	}
	
	public void setAuthToken(String value) {
		this.authToken = value;
	}
	
	/**
	 * Gets a Boolean that indicates if the app needs to activate the device in order to initialise it.
	 * 
	 * @return true if device needs to be activated and false if not.
	 */
	public boolean isActivationRequired() {
		return isActivationRequired;
	}
	
	public void setActivationRequired(boolean value) {
		this.isActivationRequired = value;
	}
}
