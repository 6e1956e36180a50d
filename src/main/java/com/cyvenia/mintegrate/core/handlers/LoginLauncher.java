/*
 * Builds a RequestHandle for a login request by passing LoginAction.class, the request, the nested
 * LoginCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;

public class LoginLauncher {

	public static RequestHandle launch(SubmitLoginRequest request,
			SubmitLoginRequest.LoginCallback callback, Session session)
			throws MintegrateException {
		// The callback's class literal is the nested SubmitLoginRequest.LoginCallback type, not
		// DefaultCallback.
		return HandlerRegistry.createHandle(LoginAction.class, request,
				SubmitLoginRequest.class, callback,
				SubmitLoginRequest.LoginCallback.class, session);
	}
}
