/*
 * Builds a RequestHandle for reader details from any RequestBase, passing
 * ReaderDetailsAction.class, the request, a ResponseCallback and the Session to
 * HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.ReaderDetailsResponse;

public class ReaderDetailsLauncher {

	public static RequestHandle launch(RequestBase request,
			ResponseCallback<ReaderDetailsResponse> callback, Session session)
			throws MintegrateException {
		// A class literal cannot carry a type argument, so the raw ResponseCallback.class stands
		// for ResponseCallback<ReaderDetailsResponse>.
		return HandlerRegistry.createHandle(ReaderDetailsAction.class, request,
				RequestBase.class, callback, ResponseCallback.class, session);
	}
}
