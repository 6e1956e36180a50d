package com.cyvenia.mintegrate.core.dispatch;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RequestDispatcher;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;

/**
 * Runs a request as a PrintReceiptTask bound to the given session and activity.
 */
public class GenericRequestLauncher {

	public static RequestTask launch(
			RequestBase request,
			RequestBase.Callback callback,
			Session session,
			Activity activity) throws MintegrateException {

		// Any MintegrateException from dispatch is passed straight to the caller.
		return RequestDispatcher.dispatch(PrintReceiptTask.class, request, callback, session, activity);
	}
}
