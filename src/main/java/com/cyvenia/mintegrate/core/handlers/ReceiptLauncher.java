/*
 * Builds a RequestHandle for fetching a receipt by passing ReceiptAction.class, the
 * GetReceiptRequest, a ResponseCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;

public class ReceiptLauncher {

	public static RequestHandle launch(GetReceiptRequest request,
			ResponseCallback<GetReceiptResponse> callback,
			Session session) throws MintegrateException {
		// A class literal cannot carry a type argument, so the raw ResponseCallback.class stands
		// for ResponseCallback<GetReceiptResponse>.
		return HandlerRegistry.createHandle(ReceiptAction.class, request,
				GetReceiptRequest.class, callback, ResponseCallback.class,
				session);
	}
}
