/*
 * Builds a RequestHandle for a VT payment by passing VtPaymentAction.class, the request, its
 * nested VTPaymentCallback, the Session and an Activity to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;

public class VtPaymentLauncher {

	public static RequestHandle launch(
			SubmitVTPaymentRequest request,
			SubmitVTPaymentRequest.VTPaymentCallback callback,
			Session session, Activity activity)
			throws MintegrateException {
		// The callback's class literal is the nested SubmitVTPaymentRequest.VTPaymentCallback
		// type, not PaymentCallback.
		return HandlerRegistry.createHandle(
				VtPaymentAction.class,
				request, SubmitVTPaymentRequest.class,
				callback, SubmitVTPaymentRequest.VTPaymentCallback.class,
				session, activity);
	}
}
