/*
 * Builds a RequestHandle for a logout request from the action marker and the request alone.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;

public class LogoutLauncher {

	public static RequestHandle launch(SubmitLogoutRequest request)
			throws MintegrateException {
		// Uses the shorter createHandle form, with no callback, Session or Activity.
		return HandlerRegistry.createHandle(LogoutAction.class, request,
				SubmitLogoutRequest.class);
	}
}
