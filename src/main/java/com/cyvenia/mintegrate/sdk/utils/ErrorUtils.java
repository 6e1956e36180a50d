package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;

import retrofit.RetrofitError;

/**
 * Builds ErrorHolder values and turns a Retrofit failure kind into an external code: HTTP gives
 * 70004, while network and every other kind give 70003.
 */
public class ErrorUtils {
	
	public static ErrorHolder createErrorHolder(String message, int intErr, int extErr) {
		ErrorHolder err = new ErrorHolder();
		err.setInternalError(intErr);
		err.setExternalError(extErr);
		err.setInternalErrorMessage(message);
		return err;
	}
	
	public static int mapRetrofitError(RetrofitError error) {
		switch (error.getKind()) {
			case NETWORK:
				return 70003;
			case HTTP:
				return 70004;
			default:
				return 70003;
		}
	}

}
