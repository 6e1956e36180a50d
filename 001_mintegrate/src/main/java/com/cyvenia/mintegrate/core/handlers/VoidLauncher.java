package com.cyvenia.mintegrate.core.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.TransactionCallback;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitVoidRequest;

/**
 * Starts a void of an earlier transaction through the handler registered under VoidAction.
 */
public class VoidLauncher {

	public static RequestHandle launch(
			SubmitVoidRequest request,
			TransactionCallback callback, Session session, Activity activity)
			throws MintegrateException {
		// Reports through TransactionCallback, the same type refunds and payments are not declared
		// with, so handlers must accept it.
		return HandlerRegistry.createHandle(VoidAction.class,
				request, SubmitVoidRequest.class,
				callback, TransactionCallback.class,
				session, activity);
	}
}
