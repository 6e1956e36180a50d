/*
 * Static helpers for card reader data: serial formatting, a scan of config file names for a test
 * build, and upkeep of the per-serial JSON records that DeviceUpdateManager stores and reads back
 * to decide on TMS checks.
 */
package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
	
	/**
	 * Serials of up to 8 characters get a leading zero, then a dash goes after the third
	 * character: "12345678" becomes "012-345678" and "1234567890" becomes "123-4567890".
	 */
	public static String formatSerialNumber (String unformattedSerial) {
		StringBuilder result = new StringBuilder(unformattedSerial);
		if (unformattedSerial.length() <= 8)
			result.insert(0, "0");
		result.insert(3, "-");
		return result.toString();
	}
	
	public static boolean isCompatibleConfig(MIURAGetDeviceInfoResponse info, boolean check) {
		ArrayList<MIURAGetDeviceInfoResponse.ConfigFile> files = info.getConfigFileArray();
		int isTest = 0;
		String mpi = "";
		String os = "";
		
		// Names are lower-cased. Each name containing mpi overwrites mpi, and each other name
		// containing os overwrites os, until both are set.
		for (ListIterator<MIURAGetDeviceInfoResponse.ConfigFile> i = files.listIterator(); i.hasNext(); ) {
			MIURAGetDeviceInfoResponse.ConfigFile c = i.next();
			if (c.getName().toLowerCase().contains("mpi"))
				mpi = c.getName().toLowerCase();
			else if (c.getName().toLowerCase().contains("os"))
				os = c.getName().toLowerCase();
			
			if (!mpi.isEmpty() && !os.isEmpty())
				break;
		}
		
		if (mpi.contains("test") || os.contains("test")) {
			isTest = 1;
		}

		// True when check is true and neither name contains "test", or when check is false and one
		// does; DeviceUpdateManager passes false.
		if (check && isTest == 0) {
			return true;
		} else if (!check && isTest != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Copies each entry whose serialnumber differs from the given one, dropping that serial's
	 * entry and any entry without serialnumber. It then appends a fresh entry with the current
	 * time in milliseconds and the signature as a string, so the result is never null.
	 */
	public static JSONArray updateDeviceInfoArray(JSONArray current, int configSignature, String serialNumber) throws JSONException {
		JSONObject tmpinfo;
		JSONArray newInfo = null;
		
		if (current != null) {
			for (int i=0;i<current.length();i++) {
				tmpinfo = current.getJSONObject(i);
				if (tmpinfo.has("serialnumber") && !tmpinfo.getString("serialnumber").equals(serialNumber)) {
					if (newInfo == null)
						newInfo = new JSONArray();
					newInfo.put(current.getJSONObject(i));
				}
			}
		}
			
		tmpinfo = new JSONObject();
		tmpinfo.put("serialnumber", serialNumber);
		tmpinfo.put("date", System.currentTimeMillis());
		tmpinfo.put("signature", String.valueOf(configSignature));
		if (newInfo == null)
			newInfo = new JSONArray();
		newInfo.put(tmpinfo);
		return newInfo;
	}
	
}
