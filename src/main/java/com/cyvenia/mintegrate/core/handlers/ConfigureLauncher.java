/*
 * Builds a RequestHandle for a configure request by passing ConfigureAction.class, the request, a
 * DefaultCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;

public class ConfigureLauncher {

	public static RequestHandle launch(ConfigureRequest request,
			DefaultCallback callback, Session session)
			throws MintegrateException {
		// Each object goes with an explicit class literal, and any MintegrateException reaches the
		// caller uncaught.
		return HandlerRegistry.createHandle(ConfigureAction.class, request,
				ConfigureRequest.class, callback, DefaultCallback.class, session);
	}
}
