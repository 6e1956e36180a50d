/*
 * Holds a named java.util.logging Logger; logDebug and logInfo take a tag and message and return
 * without writing anything.
 */
package com.cyvenia.mintegrate.sdk.utils;

import java.util.logging.Logger;

public class LogUtils {
	
	private static Logger logger = Logger.getLogger("Mintegrate_chip_and_pin");
	
	public static void logDebug(String classTag, String message) {
	}
	
	public static void logInfo(String classTag, String message) {
	}

}
