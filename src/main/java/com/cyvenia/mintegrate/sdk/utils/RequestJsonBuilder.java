/*
 * Builds a request object with version fixed at "1.0", the integrator key at the root, and the
 * app-switch key nested under data.
 */
package com.cyvenia.mintegrate.sdk.utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestJsonBuilder {
	
	private static final String KEY_INTEGRATOR_API_KEY = "integratorApiKey";
	private static final String KEY_APP_SWITCH_API_KEY = "appSwitchIntegratorApiKey";
	private static final String KEY_VERSION = "version";
	private static final String KEY_DATA = "data";
	
	public static JSONObject buildRequest(HashMap<String, String> params) {
		
		try {
			// A null or empty map, or a JSONException, yields null instead of an object.
			if (params == null || params.isEmpty())
				return null;
			
			JSONObject data = new JSONObject();
			// A key absent from the map is read as null, and org.json's put then leaves that field
			// out.
			data.put(KEY_APP_SWITCH_API_KEY, params.get(KEY_APP_SWITCH_API_KEY));
		
			JSONObject root = new JSONObject();
			root.put(KEY_VERSION, "1.0");
			root.put(KEY_INTEGRATOR_API_KEY, params.get(KEY_INTEGRATOR_API_KEY));
			root.put(KEY_DATA, data);
			
			return root;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
	}

}
