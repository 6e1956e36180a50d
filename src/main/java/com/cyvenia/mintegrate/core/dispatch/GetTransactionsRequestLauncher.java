/*
 * Runs a GetTransactionsRequest through RequestDispatcher as a GetTransactionsRequestTask, bound
 * to the given callback, session and activity. It returns the dispatched task, and any
 * MintegrateException from dispatch propagates to the caller unchanged.
 */
package com.cyvenia.mintegrate.core.dispatch;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RequestDispatcher;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;

public class GetTransactionsRequestLauncher {

	public static RequestTask launch(
			GetTransactionsRequest request,
			RequestBase.Callback callback,
			Session session,
			Activity activity) throws MintegrateException {

		return RequestDispatcher.dispatch(GetTransactionsRequestTask.class, request, callback, session, activity);
	}
}
