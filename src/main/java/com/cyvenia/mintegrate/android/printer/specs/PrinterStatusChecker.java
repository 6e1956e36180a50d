/*
 * Reads the first byte of a printer status reply: ASCII '0' means ready, and any other byte means
 * not ready.
 */
package com.cyvenia.mintegrate.android.printer.specs;

public class PrinterStatusChecker {

    public static boolean isReady(byte [] status) {

        // Null or empty input throws instead of returning false.
        if (status == null || status.length == 0) {
            throw new RuntimeException("Invalid printer data");
        }

        if (status[0] >= '1') {
           return false;
        } else if (status[0] == '0') {
            return true;
        }  else {
            return false;
        }
    }
}
