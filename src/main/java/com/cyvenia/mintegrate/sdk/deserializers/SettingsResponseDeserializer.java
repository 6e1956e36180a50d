/*
 * Gson deserializer that builds a SettingsResponse from a response code, an optional error message
 * and a required settings array. Each array element becomes a UserSetting, appended to the
 * result's settings list in array order. Type and subType text is matched case-insensitively
 * against the enum constant names, with unmatched text mapped to UNKNOW. The value is read only
 * after the type is resolved, because the type decides whether it is read as a boolean or as text.
 */
package com.cyvenia.mintegrate.sdk.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyvenia.mintegrate.core.models.UserSetting;
import com.cyvenia.mintegrate.core.responses.SettingsResponse;

import java.lang.reflect.Type;

public class SettingsResponseDeserializer implements
        JsonDeserializer<SettingsResponse> {

    @Override
    public SettingsResponse deserialize(JsonElement json, Type typeOfT,
                                        JsonDeserializationContext context) throws JsonParseException {

        return parse(json, typeOfT, context);
    }

    public SettingsResponse parse(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {
        JsonObject jobject = json.getAsJsonObject();

        SettingsResponse result = new SettingsResponse();

        // Required member: a missing responseCode makes get return null and getAsString throw.
        result.setResponseCode(jobject.get("responseCode").getAsString());

        // The errorMessage key must be present, although it may hold JSON null.
        if (!jobject.get("errorMessage").isJsonNull()) {
            result.setErrorMessage(jobject.get("errorMessage").getAsString());
        }

        // The settings member is required and must be an array; an empty array yields a response
        // with no settings.
        JsonArray jarray = jobject.get("settings").getAsJsonArray();

        // Loop throughout each setting to get the configuration related to it
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = jarray.get(i).getAsJsonObject();
            UserSetting setting = new UserSetting();

            if (jobj.has("property") && !jobj.get("property").isJsonNull()) {
                setting.setProperty(jobj.get("property").getAsString());
            }

            if (jobj.has("enabled") && !jobj.get("enabled").isJsonNull()) {
                setting.setEnabled(jobj.get("enabled").getAsBoolean());
            }

            if (jobj.has("type") && !jobj.get("type").isJsonNull()) {
                String tmp = jobj.get("type").getAsString();
                // Compares against each constant's toString, ignoring case, so "numeric" or
                // "Numeric" both resolve to NUMERIC. An absent or null type leaves the setting's
                // type at whatever UserSetting starts with.
                if (tmp.compareToIgnoreCase(UserSetting.Type.NUMERIC.toString()) == 0) {
                    setting.setType(UserSetting.Type.NUMERIC);
                } else if (tmp.compareToIgnoreCase(UserSetting.Type.BOOLEAN.toString()) == 0) {
                    setting.setType(UserSetting.Type.BOOLEAN);
                } else if (tmp.compareToIgnoreCase(UserSetting.Type.TEXT.toString()) == 0) {
                    setting.setType(UserSetting.Type.TEXT);
                } else {
                    setting.setType(UserSetting.Type.UNKNOW);
                }
            }

            if (jobj.has("subType") && !jobj.get("subType").isJsonNull()) {
                String tmp = jobj.get("subType").getAsString();
                // Same case-insensitive matching as for type: "amount" gives AMOUNT, and any other
                // text such as "fixed" gives UNKNOW.
                if (tmp.compareToIgnoreCase(UserSetting.SubType.PERCENTAGE.toString()) == 0) {
                    setting.setSubType(UserSetting.SubType.PERCENTAGE);
                } else if (tmp.compareToIgnoreCase(UserSetting.SubType.AMOUNT.toString()) == 0) {
                    setting.setSubType(UserSetting.SubType.AMOUNT);
                } else {
                    setting.setSubType(UserSetting.SubType.UNKNOW);
                }
            }

            if (jobj.has("value") && !jobj.get("value").isJsonNull()) {
                // Switches on the type resolved above, so the type block must run first. A setting
                // whose type is still null at this point would make the switch throw.
                switch (setting.getType()) {
                    case BOOLEAN:
                        setting.setValue(jobj.get("value").getAsBoolean());
                        break;
                    case TEXT:
                        setting.setValue(jobj.get("value").getAsString());
                        break;
                    case NUMERIC:
                        // Every numeric subtype keeps the value as its JSON text, so 12.5 is
                        // stored as "12.5" and no number conversion happens here.
                        if (setting.getSubType() == UserSetting.SubType.PERCENTAGE) {
                            setting.setValue(jobj.get("value").getAsString());
                        }
                        else if (setting.getSubType() == UserSetting.SubType.AMOUNT) {
                            setting.setValue(jobj.get("value").getAsString());
                        }
                        else{
                            setting.setValue(jobj.get("value").getAsString());
                        }
                        break;
                    // For UNKNOW the value is dropped and the setting keeps no value.
                    default:
                        break;
                }

            }

            if (jobj.has("editAllowed") && !jobj.get("editAllowed").isJsonNull()) {
                setting.setEditAllowed(jobj.get("editAllowed").getAsBoolean());
            }

            // The setting is added even when most members are missing, so each array element
            // yields exactly one entry.
            result.getSettings().add(setting);
        }

        return result;

    }
}
