/*
 * Sends messages to the "MintegrateSDK" java.util.logging Logger at WARNING level as "tag
 * message", only while debugEnabled is true.
 */
package com.cyvenia.mintegrate.core.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SdkLogger {
    private static Logger logger = Logger.getLogger("MintegrateSDK");
    private static boolean debugEnabled = false;

    public static void logMessage(String tag, String message) {
        if (debugEnabled) {
            logger.log(Level.WARNING, tag + " " + message);
        }
    }

}
