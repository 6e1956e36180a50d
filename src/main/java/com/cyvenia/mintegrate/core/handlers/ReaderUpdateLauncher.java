/*
 * Builds a RequestHandle for a reader update from any RequestBase, passing
 * ReaderUpdateAction.class, a ReaderUpdateCallback, the Session and an Activity to
 * HandlerRegistry.createHandle.
 */
package com.cyvenia.mintegrate.core.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.ReaderUpdateCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;

public class ReaderUpdateLauncher {

	public static RequestHandle launch(RequestBase request,
			ReaderUpdateCallback callback, Session session, Activity activity)
			throws MintegrateException {
		// The request is declared by its RequestBase class literal, not by a specific request
		// subtype.
		return HandlerRegistry.createHandle(ReaderUpdateAction.class, request,
				RequestBase.class, callback, ReaderUpdateCallback.class,
				session, activity);
	}
}
