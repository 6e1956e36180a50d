/*
 * Builds a RequestHandle for a transaction list by passing TransactionsAction.class, the
 * GetTransactionsRequest, a ResponseCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;

public class TransactionsLauncher {

	public static RequestHandle launch(GetTransactionsRequest request,
			ResponseCallback<GetTransactionsResponse> callback, Session session)
			throws MintegrateException {
		// A class literal cannot carry a type argument, so the raw ResponseCallback.class stands
		// for ResponseCallback<GetTransactionsResponse>.
		return HandlerRegistry.createHandle(TransactionsAction.class, request,
				GetTransactionsRequest.class, callback, ResponseCallback.class,
				session);
	}
}
