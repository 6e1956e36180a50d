/*
 * Static logging entry points with an optional tag; their bodies are empty, so each call produces
 * no output.
 */
package com.cyvenia.mintegrate.sdk.utils;

import java.util.logging.Logger;

public class LogUtil {
    private static Logger LOGGER = Logger.getLogger("Mintegrate_chip_and_pin");

    public static void logWithTag(String TAG, String msg) {
    }


    public static void log(String msg) {
    }

    public static void logErrorWithTag(String TAG, String msg) {
    }
}
