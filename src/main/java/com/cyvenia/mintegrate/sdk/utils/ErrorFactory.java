/*
 * Static forwarders to ErrorUtils: create and createError make the same ErrorHolder call, and
 * getErrorCode and fromRetrofitError make the same mapping call, so each pair gives the same
 * result for the same input.
 */
package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;

import retrofit.RetrofitError;

/**
 * The error helpers of {@link ErrorUtils} under the names the requests use.
 */
public class ErrorFactory {

	public static ErrorHolder create(String message, int intErr, int extErr) {
		return ErrorUtils.createErrorHolder(message, intErr, extErr);
	}

	public static ErrorHolder createError(String message, int intErr, int extErr) {
		return ErrorUtils.createErrorHolder(message, intErr, extErr);
	}

	public static int getErrorCode(RetrofitError error) {
		return ErrorUtils.mapRetrofitError(error);
	}

	public static int fromRetrofitError(RetrofitError error) {
		return ErrorUtils.mapRetrofitError(error);
	}

}
