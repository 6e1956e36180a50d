/*
 * Holds a token, a user name and a list of UserSetting; the list starts empty and both strings
 * start null.
 */
package com.cyvenia.mintegrate.sdk.settings;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;

/**
 * Container to store user supplied settings.
 */
public class UserSettingsData {
    private String token;
    private String userName;
	private ArrayList<UserSetting> userSettings = new ArrayList<UserSetting>();
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it change this object's
	 * settings.
	 */
	public ArrayList<UserSetting> getUserSettings() {
		return userSettings;
	}
	
	/**
	 * Replaces the list reference outright; passing null makes getUserSettings return null.
	 */
	public void setUserSettings(ArrayList<UserSetting> userSettings) {
		this.userSettings = userSettings;
	}

}
