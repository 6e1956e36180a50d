/*
 * Builds a RequestHandle for a refund by passing RefundAction.class, the request, a
 * RefundCallback, the Session and an Android Activity to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;

public class RefundLauncher {

	public static RequestHandle launch(SubmitRefundRequest request,
			RefundCallback callback, Session session, Activity activity)
			throws MintegrateException {
		// Session and Activity are passed without class literals, unlike the request and callback.
		return HandlerRegistry.createHandle(RefundAction.class, request,
				SubmitRefundRequest.class, callback, RefundCallback.class,
				session, activity);
	}
}
