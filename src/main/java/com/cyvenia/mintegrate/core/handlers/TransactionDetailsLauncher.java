/*
 * Builds a RequestHandle for one transaction's details by passing TransactionDetailsAction.class,
 * the request, a ResponseCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;

public class TransactionDetailsLauncher {

	public static RequestHandle launch(GetTransactionDetailsRequest request,
			ResponseCallback<GetTransactionDetailsResponse> callback,
			Session session) throws MintegrateException {
		// A class literal cannot carry a type argument, so the raw ResponseCallback.class stands
		// for ResponseCallback<GetTransactionDetailsResponse>; any MintegrateException reaches the
		// caller uncaught.
		return HandlerRegistry.createHandle(TransactionDetailsAction.class,
				request, GetTransactionDetailsRequest.class,
				callback, ResponseCallback.class, session);
	}
}
