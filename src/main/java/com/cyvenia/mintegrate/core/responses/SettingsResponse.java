/*
 * Wraps a list of UserSetting entries that starts empty and can be replaced whole with
 * setSettings.
 */
package com.cyvenia.mintegrate.core.responses;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;

public class SettingsResponse extends BaseResponse {

    private ArrayList<UserSetting> settings = new ArrayList<UserSetting>();

    public ArrayList<UserSetting> getSettings() {
        return settings;
    }

    public void setSettings(ArrayList<UserSetting> settings) {
        this.settings = settings;
    }
}
