/*
 * Runs a SubmitRefundRequest through RequestDispatcher as a SubmitRefundRequestTask, bound to the
 * given callback, session and activity. The parameter type admits only that request type, and any
 * MintegrateException from dispatch propagates.
 */
package com.cyvenia.mintegrate.core.dispatch;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RequestDispatcher;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;

public class SubmitRefundRequestLauncher {

	public static RequestTask launch(
			SubmitRefundRequest request,
			RequestBase.Callback callback,
			Session session,
			Activity activity) throws MintegrateException {

		return RequestDispatcher.dispatch(SubmitRefundRequestTask.class, request, callback, session, activity);
	}
}
