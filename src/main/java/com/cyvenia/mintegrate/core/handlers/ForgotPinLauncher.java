/*
 * Builds a RequestHandle for a forgotten-PIN request by passing ForgotPinAction.class, the
 * request, a DefaultCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ForgotPINRequest;

public class ForgotPinLauncher {

	public static RequestHandle launch(
			ForgotPINRequest request, DefaultCallback callback, Session session)
			throws MintegrateException {
		// Each object goes with an explicit class literal, and any MintegrateException reaches the
		// caller uncaught.
		return HandlerRegistry.createHandle(ForgotPinAction.class, request,
				ForgotPINRequest.class, callback, DefaultCallback.class, session);
	}
}
