/*
 * Three static methods, each passing its arguments unchanged to one DeviceUtils helper and
 * returning that helper's result; merge only formats a serial number and merges nothing.
 */
package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * {@link DeviceUtils} under the names the 001 reader-update classes use.
 */
public class DeviceInfoMerger extends DeviceUtils {

	public static String merge(String unformattedSerial) {
		return formatSerialNumber(unformattedSerial);
	}

	public static boolean isCompatibleReader(MIURAGetDeviceInfoResponse info, boolean check) {
		return isCompatibleConfig(info, check);
	}

	/**
	 * Any JSONException from updateDeviceInfoArray passes straight through to the caller.
	 */
	public static JSONArray mergeDeviceInfo(JSONArray current, int configSignature, String serialNumber) throws JSONException {
		return updateDeviceInfoArray(current, configSignature, serialNumber);
	}

}
