/*
 * Shared string and integer constants for the driver: a package name, UUID strings, hex tag
 * identifiers, a status word, country codes and a few numeric codes.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

/**
 * Mintegrate Driver Constants
 */
public class DriverConstants {

    public static final String APP_PACKAGE_NAME = "com.mintegrate.chipandpin.driver";

    public static final String ZERO_DEVICE_UUID = "00000000-deca-fade-deca-deafdecacaff";

    public static final String TAG_DFAE22 = "DFAE22";
    public static final String TAG_DFA208 = "DFA208";
    public static final String TAG_DFAE02 = "DFAE02";
    public static final String TAG_DFAE03 = "DFAE03";
    public static final String TAG_DFAE04 = "DFAE04";
    public static final String TAG_DFAE05 = "DFAE05";
    public static final String TAG_DFAE57 = "DFAE57";

    public static final String CVM_RESULT_TAG = "9F34";
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    public static final String PNP_UUID = "00001200-0000-1000-8000-00805f9b34fb";

    public static final String APPLICATION_TEMPLATE_TAG = "61";
    public static final String AID_TAG = "4F";
    public static final String APP_LABEL_TAG = "50";
    public static final String DF_NAME_TAG = "84";

    /**
     * The same value heads the AID list of the first card entry in AccountSelectionJsonSource.
     */
    public static final String AMEX_AID = "A000000025";
    public static final String SUCCESS_STATUS_WORD = "9000";

    public static final String TAG_33 = "33";
    public static final int CURRENCY_CODE_A = 1052;

    //Country Code
    public static final String COUNTRY_AUSTRALIA = "0036";
    /**
     * PaymentFlowRules compares a request's country code with these strings using equals, so the
     * leading zeros and four-digit width must match what requests send; Australia is its default
     * when a request gives no code.
     */
    public static final String COUNTRY_NEW_ZEALAND = "0554";
    public static final String COUNTRY_SINGAPORE = "0702";


    public static final int TRACK_LENGTH = 65;
    public static final int RESULT_CODE_A = 1304;
    public static final int RESULT_CODE_B = 1280;

}
