/*
 * Wraps Android logging with a fixed tag and puts the current thread's name in front of each
 * message. DEBUG_ENABLED is false, so every method except logError writes nothing, and logError
 * always logs. logResponse walks a card response's tag list as alternating tag and value entries.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import android.util.Log;

import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;

import java.util.ArrayList;
import java.util.logging.Logger;

public class DriverLog {

    private static final String LOG_TAG = "[Paystream CnP]";
    private static Logger logger = Logger.getLogger(LOG_TAG);
    /**
     * Switching this to true turns on debug, info, verbose, warning, notice and fatal output;
     * logError does not read it.
     */
    private static final boolean DEBUG_ENABLED = false;

    public static void logDebug(String tag, String message) {
        if (DEBUG_ENABLED) {
            Log.d(tag, "[" + Thread.currentThread().getName() + "]" + message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (DEBUG_ENABLED) {
            Log.i(tag, "[" + Thread.currentThread().getName() + "]" + message);
        }
    }

    /**
     * Message arguments such as the raw response are still built when debug output is off, because
     * the check happens inside logDebug.
     */
    public static void logResponse(String tag, CardResponse cardResponse) {
        if (cardResponse != null) {
            logDebug(tag, "Complete Response: " + cardResponse.getRawResponse());

            TagValueList tags = cardResponse.getTagValueList();
            if(tags != null) {
                ArrayList<String> tagList = tags.getTagValues();
                if (tagList != null && tagList.size() > 0) {
                    // The list is read in pairs, a tag followed by its value, and the ++i moves
                    // past the value; it therefore expects an even number of entries.
                    for (int i = 0; i < tagList.size(); i++) {
                        logDebug("TAG", tagList.get(i));
                        logDebug("Value", tagList.get(++i));
                    }
                }
            }
        }
    }

    public static void logVerbose(String message) {
        if (DEBUG_ENABLED) {
            Log.v(LOG_TAG, "[" + Thread.currentThread().getName() + "]" + message);
        }
    }

    public static void logWarning(String message) {
        if (DEBUG_ENABLED) {
            Log.w(LOG_TAG, "[" + Thread.currentThread().getName() + "]" + message);
        }
    }

    public static void logError(String message) {
        Log.e(LOG_TAG, "[" + Thread.currentThread().getName() + "]" + message);
    }

    public static void logNotice(String message) {
        if (DEBUG_ENABLED) {
            Log.wtf(LOG_TAG, "[" + Thread.currentThread().getName() + "]" + message);
        }
    }

    public static void logFatal(String message) {
        if (DEBUG_ENABLED) {
            Log.wtf(LOG_TAG, "[" + Thread.currentThread().getName() + "]" + message);
        }
    }
}
