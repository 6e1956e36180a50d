/*
 * Fixed error code and message for when the application is in the background.
 */
package com.cyvenia.mintegrate.sdk.constants;

public class SdkConstants {
    public static final int backgroundErrorCode = 90000;
    public static final String backgroundMessage = "Application is in background";
}
