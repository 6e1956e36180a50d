package com.cyvenia.mintegrate.sdk.utils;

/**
 * {@link ResponseCodes} under the name the 002 requests use.
 */
public class ResponseCodeParser extends ResponseCodes {
}
