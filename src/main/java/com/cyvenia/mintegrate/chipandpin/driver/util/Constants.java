/*
 * Collects shared constants: a package name, three UUID strings, two integer message IDs, a status
 * code, tag strings and two country codes.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

public class Constants {

	public static final String PACKAGE_NAME = "com.mintegrate.chipandpin.driver";

	/**
	 * UUID strings
	 */
	public static final String SERVICE_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	public static final String TEST_UUID = "00000000-deca-fade-deca-deafdecacaff";
	public static final String SECONDARY_UUID = "00001200-0000-1000-8000-00805f9b34fb";
	
	// MIURA message IDs
	public static final int PAYMENT_MESSAGE_ID = 0x0518;
	public static final int STATUS_MESSAGE_ID = 0x0500;
	
	public static final String STATUS_OK = "9000";
	
	/**
	 * Tag strings here are upper case, so case-sensitive matches against lower-case text fail.
	 */
	public static final String RESULT_TAG = "DFAE57";
	public static final String AMOUNT_TAG = "DFA208";
	
	public static final String COMMAND_TAG_02 = "DFAE02";
	public static final String COMMAND_TAG_03 = "DFAE03";
	public static final String COMMAND_TAG_04 = "DFAE04";
	public static final String COMMAND_TAG_05 = "DFAE05";
	public static final String COMMAND_TAG_22 = "DFAE22";
	
	/**
	 * PaymentFlowRules compares the request's country code with these two, and uses
	 * DEFAULT_COUNTRY_CODE when the request gives none.
	 */
	public static final String DEFAULT_COUNTRY_CODE = "0036";
	public static final String EFTPOS_COUNTRY_CODE = "0554";

}
