package com.cyvenia.mintegrate.sdk.utils;

/**
 * Turns the gateway's string response code into a number. A missing or non-numeric code
 * gives 0, which is not 200 and matches no mapped code.
 */
public class ResponseCodes {

	public static int parse(String code) {
		if (code == null) {
			return 0;
		}
		try {
			// trim() lets " 200 " parse as 200. Values outside the int range also give 0.
			return Integer.parseInt(code.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int parseCode(String code) {
		return parse(code);
	}

	public static int parseResponseCode(String code) {
		return parse(code);
	}

}
