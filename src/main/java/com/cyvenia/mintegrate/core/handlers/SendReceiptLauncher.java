/*
 * Builds a RequestHandle for sending a receipt by passing SendReceiptAction.class, the request, a
 * DefaultCallback and the Session to HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;

public class SendReceiptLauncher {

	public static RequestHandle launch(SendReceiptRequest request,
			DefaultCallback callback, Session session) throws MintegrateException {
		// Each object goes with an explicit class literal, and any MintegrateException reaches the
		// caller uncaught.
		return HandlerRegistry.createHandle(SendReceiptAction.class, request,
				SendReceiptRequest.class, callback, DefaultCallback.class, session);
	}
}
