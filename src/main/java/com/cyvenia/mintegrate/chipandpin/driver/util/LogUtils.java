/*
 * Writes tag-prefixed messages through a java.util.logging Logger, but only when DEBUG_ENABLED is
 * true; while it is false, log does nothing.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import java.util.logging.Logger;

public class LogUtils {
	
	private static final boolean DEBUG_ENABLED = false;
	
	private static Logger logger = Logger.getLogger(" MintegrateCnP ");
	
	public static void log(String tag, String message) {
		
		if (DEBUG_ENABLED) {
			logger.info(tag +": "+message);
		}
	}

}
