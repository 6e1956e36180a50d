/*
 * Runs a GetTransactionDetailsRequest through RequestDispatcher as a
 * GetTransactionDetailsRequestTask, bound to the given callback, session and activity. It returns
 * the dispatched task, and any MintegrateException from dispatch propagates to the caller
 * unchanged.
 */
package com.cyvenia.mintegrate.core.dispatch;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RequestDispatcher;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;

public class GetTransactionDetailsRequestLauncher {

	public static RequestTask launch(
			GetTransactionDetailsRequest request,
			RequestBase.Callback callback,
			Session session,
			Activity activity) throws MintegrateException {

		return RequestDispatcher.dispatch(GetTransactionDetailsRequestTask.class, request, callback, session, activity);
	}
}
