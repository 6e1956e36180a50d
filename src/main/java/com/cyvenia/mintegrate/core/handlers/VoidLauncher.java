/*
 * Builds a RequestHandle for voiding a transaction by passing VoidAction.class, the
 * SubmitVoidRequest, a callback, the Session and an Android Activity to
 * HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitVoidRequest;

public class VoidLauncher {

	/**
	 * The parameter list matches RefundLauncher.launch except for the request type, and any
	 * MintegrateException reaches the caller uncaught.
	 */
	public static RequestHandle launch(
			SubmitVoidRequest request,
			RefundCallback callback, Session session, Activity activity)
			throws MintegrateException {
		// Reports through RefundCallback, the type the void handler's constructor takes.
		return HandlerRegistry.createHandle(VoidAction.class,
				request, SubmitVoidRequest.class,
				callback, RefundCallback.class,
				session, activity);
	}
}
