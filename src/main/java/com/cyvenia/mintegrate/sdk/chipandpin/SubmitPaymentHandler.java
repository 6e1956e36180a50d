/*
 * Configures the shared ChipAndPinSubmitHandler for a payment: the callback is cast to
 * PaymentsChipnPinCallback, so another callback type throws ClassCastException, and the request is
 * stored and passed to execute with the activity and callback before its auth token goes into
 * GlobalSettings.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;

public class SubmitPaymentHandler extends ChipAndPinSubmitHandler {

	private static final String TAG = "SubmitPaymentHandler";

	public SubmitPaymentHandler(RequestBase request,
			RequestBase.Callback callback, Session session, Activity activity)
			throws MintegrateException {
		super(activity, session);
		
		setPaymentCallback((RequestBase.PaymentsChipnPinCallback) callback);
		setRequest(request);
		execute(activity, request, callback);
		GlobalSettings.setAuthToken(request.getAuthToken());
	}
}
