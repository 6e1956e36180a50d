/*
 * Runs a SubmitLogoutRequest as a SubmitLogoutRequestTask through the dispatcher's session-free
 * path, so it takes only the request and activity, with no callback or session.
 */
package com.cyvenia.mintegrate.core.dispatch;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RequestDispatcher;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;

public class SubmitLogoutRequestLauncher {

	public static RequestTask launch(SubmitLogoutRequest request, Activity activity) throws MintegrateException {

		return RequestDispatcher.dispatchWithoutSession(SubmitLogoutRequestTask.class, request, activity);
	}
}
