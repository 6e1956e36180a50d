/*
 * Holds the user ID, PIN, auth token and user settings of a login reply as plain properties with
 * no checks or derived values.
 */
package com.cyvenia.mintegrate.core.responses;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.List;

public class LoginResponse extends BaseResponse {

    private String mUserID, mPin, mAuthToken;
    /**
     * Stays null until setUserSettings is called, unlike the lists in several other responses that
     * start empty.
     */
    private List<UserSetting> settings;

    public String getUserID() {
        return mUserID;
    }

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public void setUserSettings(List<UserSetting> userSettings) {
        this.settings = userSettings;
    }

    public List<UserSetting> getUserSettings() {
        return settings;
    }
}
