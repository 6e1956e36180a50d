/*
 * Configures the shared ChipAndPinSubmitHandler for a refund: the callback is cast to
 * SubmitRefundRequest.onEventListenerChipnPin, so another callback type throws ClassCastException,
 * and the request is stored and passed to execute with the activity and callback before its auth
 * token is copied into GlobalSettings.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;

public class SubmitRefundHandler extends ChipAndPinSubmitHandler {

	private static final String TAG = "SubmitRefundHandler";

	public SubmitRefundHandler(RequestBase request,
			RequestBase.Callback callback, Session session, Activity activity)
			throws MintegrateException {
		super(activity, session);
		setPaymentCallback((SubmitRefundRequest.onEventListenerChipnPin) callback);
		setRequest(request);
		execute(activity, request, callback);
		GlobalSettings.setAuthToken(request.getAuthToken());
	}
}
