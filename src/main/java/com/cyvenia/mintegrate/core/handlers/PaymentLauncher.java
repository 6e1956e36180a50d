/*
 * Builds a RequestHandle for a payment by passing PaymentAction.class, the request, a
 * PaymentCallback, the Session and an Android Activity to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.PaymentCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;

public class PaymentLauncher {

	public static RequestHandle launch(SubmitPaymentRequest request,
			PaymentCallback callback, Session session, Activity activity)
			throws MintegrateException {
		// Session and Activity are passed without class literals, unlike the request and callback.
		return HandlerRegistry.createHandle(PaymentAction.class, request,
				SubmitPaymentRequest.class, callback, PaymentCallback.class,
				session, activity);
	}
}
