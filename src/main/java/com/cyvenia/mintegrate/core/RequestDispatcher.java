package com.cyvenia.mintegrate.core;

import android.app.Activity;

import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;

/**
 * Builds the task registered in HandlerRegistry under a task key.
 */
public class RequestDispatcher {

	public static RequestTask dispatch(Class<?> taskKey, RequestBase request, RequestBase.Callback callback,
			Session session, Activity activity) throws MintegrateException {
		return (RequestTask) HandlerRegistry.newHandler(taskKey,
				new Class<?>[] { RequestBase.class, RequestBase.Callback.class, Session.class, Activity.class },
				request, callback, session, activity);
	}

	/**
	 * The task is built from the request and the Activity only, as LogoutHandler(RequestBase,
	 * Activity) takes them.
	 */
	public static RequestTask dispatchWithoutSession(Class<?> taskKey, SubmitLogoutRequest request,
			Activity activity) throws MintegrateException {
		return (RequestTask) HandlerRegistry.newHandler(taskKey,
				new Class<?>[] { RequestBase.class, Activity.class }, request, activity);
	}
}
