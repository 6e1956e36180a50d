/*
 * Builds the JSON request body for the integrator API keys from a string map. The top level holds
 * a fixed version and the integrator key, and a nested data object holds the app-switch key.
 */
package com.cyvenia.mintegrate.sdk.utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiKeyJsonBuilder {

    private static final String VERSION_KEY = "version";
    private static final String API_KEY_KEY = "integratorApiKey";
    private static final String SWITCH_API_KEY_KEY = "appSwitchIntegratorApiKey";
    private static final String DATA_KEY = "data";

    public static JSONObject buildRequestJson(HashMap<String, String> apiKeyHashMap) {

        try {
            // A null or empty map gives null instead of a body, and so does a JSONException, so
            // callers must handle a null return.
            if (apiKeyHashMap != null && !apiKeyHashMap.isEmpty()) {

                JSONObject dataJsonObj = new JSONObject();
                // Values are read under the same names used in the JSON. With org.json, putting a
                // null value for a missing map key leaves that field out.
                dataJsonObj.put(SWITCH_API_KEY_KEY, apiKeyHashMap.get(SWITCH_API_KEY_KEY));

                JSONObject requestJsonObj = new JSONObject();
                requestJsonObj.put(VERSION_KEY, "1.0");
                requestJsonObj.put(API_KEY_KEY, apiKeyHashMap.get(API_KEY_KEY));
                requestJsonObj.put(DATA_KEY, dataJsonObj);

                return requestJsonObj;
            }

            return null;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
