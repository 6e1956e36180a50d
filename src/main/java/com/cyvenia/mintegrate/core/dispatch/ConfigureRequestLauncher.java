/*
 * Runs a ConfigureRequest through RequestDispatcher as a ConfigureRequestTask, bound to the given
 * callback, session and activity. The parameter type limits callers to configure requests, and any
 * MintegrateException from dispatch propagates.
 */
package com.cyvenia.mintegrate.core.dispatch;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RequestDispatcher;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;

public class ConfigureRequestLauncher {

	public static RequestTask launch(
			ConfigureRequest request,
			RequestBase.Callback callback,
			Session session,
			Activity activity) throws MintegrateException {

		return RequestDispatcher.dispatch(ConfigureRequestTask.class, request, callback, session, activity);
	}
}
