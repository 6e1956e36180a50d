package com.cyvenia.mintegrate.chipandpin.driver.dto;

import android.content.Context;

/**
 * Holds the state of the application:
 * whether test mode is enabled and a generic Context that can be used.
 */

public class AppState {

	/**
	 * Holds whatever Context was passed in until it is replaced, and stays null until set.
	 */
	private static Context appContext;
	private static boolean testMode = false;
	
	public static void setAppContext(Context context) {
		appContext = context;		
	}
	
	public static Context getAppContext() {
		return appContext;	
	}
	
	public static boolean isTestMode() {
		return testMode;
	}

	public static void setTestMode(boolean mode) {
		testMode = mode; 
	}
}
