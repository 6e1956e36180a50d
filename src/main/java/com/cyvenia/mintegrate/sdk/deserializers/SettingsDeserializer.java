/*
 * Gson deserializer that builds UserSettingsData from a settings response. It takes the token from
 * "responseCode" and the user name from "errorMessage", then creates one UserSetting for each
 * element of the "settings" array. Each setting field is read only when its key is present and not
 * JSON null. Type and subType names are matched to enum names without regard to case, with UNKNOW
 * for anything else. The value is then read in the form the parsed type calls for.
 */
package com.cyvenia.mintegrate.sdk.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyvenia.mintegrate.core.models.UserSetting;
import com.cyvenia.mintegrate.sdk.settings.UserSettingsData;

import java.lang.reflect.Type;

public class SettingsDeserializer implements JsonDeserializer<UserSettingsData> {

	@Override
	public UserSettingsData deserialize(JsonElement jsonElement, Type type,
	    JsonDeserializationContext context) throws JsonParseException {

		JsonObject responseJsonObject = jsonElement.getAsJsonObject();
		UserSettingsData userSettingsData = new UserSettingsData();

		// "responseCode" must be present: JsonObject.get returns null for a missing key, and
		// getAsString on it then throws.
		userSettingsData.setToken(responseJsonObject.get("responseCode")
		    .getAsString());

		// "errorMessage" may be JSON null, but the key itself must exist.
		if (!responseJsonObject.get("errorMessage").isJsonNull()) {
			userSettingsData.setUserName(responseJsonObject.get("errorMessage")
			    .getAsString());
		}

		// "settings" must be a JSON array; an empty array gives an empty settings list.
		JsonArray arrSetting = responseJsonObject.get("settings")
		    .getAsJsonArray();
		for (int i = 0; i < arrSetting.size(); i++) {
			JsonElement jsonSetting = arrSetting.get(i);
			// Each array element must be a JSON object, or getAsJsonObject throws.
			JsonObject jsonObjSetting = jsonSetting.getAsJsonObject();
			UserSetting userobj = new UserSetting();
			if (jsonObjSetting.has("property")
			    && !jsonObjSetting.get("property").isJsonNull()) {
				userobj.setProperty(jsonObjSetting.get("property").getAsString());
			}

			if (jsonObjSetting.has("enabled")
			    && !jsonObjSetting.get("enabled").isJsonNull()) {
				userobj.setEnabled(jsonObjSetting.get("enabled")
				    .getAsBoolean());
			}

			if (jsonObjSetting.has("type")
			    && !jsonObjSetting.get("type").isJsonNull()) {

				String type_str = jsonObjSetting.get("type").getAsString();
				// For example, "numeric" or "Numeric" maps to NUMERIC, while "number" maps to
				// UNKNOW.
				if (type_str
				    .compareToIgnoreCase(UserSetting.Type.NUMERIC.toString()) == 0) {

					userobj.setType(UserSetting.Type.NUMERIC);
				} else if (type_str.compareToIgnoreCase(UserSetting.Type.BOOLEAN
				    .toString()) == 0) {

					userobj.setType(UserSetting.Type.BOOLEAN);

				} else if (type_str.compareToIgnoreCase(UserSetting.Type.TEXT
				    .toString()) == 0) {

					userobj.setType(UserSetting.Type.TEXT);
				} else {
					userobj.setType(UserSetting.Type.UNKNOW);
				}
			}

			if (jsonObjSetting.has("subType")
			    && !jsonObjSetting.get("subType").isJsonNull()) {

				String subType = jsonObjSetting.get("subType").getAsString();
				// The match ignores case, so "percentage" maps to PERCENTAGE; any other text maps
				// to UNKNOW.
				if (subType
				    .compareToIgnoreCase(UserSetting.SubType.PERCENTAGE
				        .toString()) == 0) {

					userobj.setSubType(UserSetting.SubType.PERCENTAGE);
				} else if (subType
				    .compareToIgnoreCase(UserSetting.SubType.AMOUNT
				        .toString()) == 0) {

					userobj.setSubType(UserSetting.SubType.AMOUNT);
				} else {
					userobj.setSubType(UserSetting.SubType.UNKNOW);
				}
			}

			if (jsonObjSetting.has("value")
			    && !jsonObjSetting.get("value").isJsonNull()) {

				// The type read above decides how "value" is parsed: BOOLEAN reads a boolean,
				// NUMERIC and TEXT read strings, and UNKNOW leaves the value unset.
				switch (userobj.getType()) {
					case NUMERIC:
						// All three subtype branches store the text form, so a numeric 12.5 is
						// kept as "12.5".
						if (userobj.getSubType() == UserSetting.SubType.PERCENTAGE) {
							userobj.setValue(jsonObjSetting.get("value")
							    .getAsString());
						} else if (userobj.getSubType() == UserSetting.SubType.AMOUNT) {
							userobj.setValue(jsonObjSetting.get("value")
							    .getAsString());
						} else {

							userobj.setValue(jsonObjSetting.get("value")
							    .getAsString());
						}

						break;

					case BOOLEAN:
						userobj.setValue(jsonObjSetting.get("value")
						    .getAsBoolean());
						break;
					case TEXT:
						userobj.setValue(jsonObjSetting.get("value")
						    .getAsString());
						break;
					default:
						break;
				}
			}

			if (jsonObjSetting.has("editAllowed")
			    && !jsonObjSetting.get("editAllowed").isJsonNull()) {
				userobj.setEditAllowed(jsonObjSetting.get("editAllowed")
				    .getAsBoolean());
			}

			// Settings are added in array order, including ones whose fields were all missing.
			userSettingsData.getUserSettings().add(userobj);

		}

		return userSettingsData;

	}
}
