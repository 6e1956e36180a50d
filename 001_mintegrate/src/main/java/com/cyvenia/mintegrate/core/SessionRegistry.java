package com.cyvenia.mintegrate.core;

import java.util.HashMap;

public class SessionRegistry {

	/**
	 * At most one session exists at a time; getOrCreateSession hands back the same one until
	 * clearSession.
	 */
	private static Session currentSession = null;

	/**
	 * A single slot of behaviour run when the app calls next, cancel or close on a session.
	 */
	public static interface SessionCallback {
		public void deliver(Object arg);
	}

	public static class SessionCallbacks {
		private SessionCallback nextCallback;
		private SessionCallback cancelCallback;
		private SessionCallback closeCallback;
		private SessionCallback extraCallbackD;
		private SessionCallback extraCallbackE;

		public SessionCallback getNextCallback() {
			return this.nextCallback;
		}

		public SessionCallback getCancelCallback() {
			return this.cancelCallback;
		}

		public SessionCallback getCloseCallback() {
			return this.closeCallback;
		}

		public SessionCallback getExtraCallbackD() {
			return this.extraCallbackD;
		}

		public SessionCallback getExtraCallbackE() {
			return this.extraCallbackE;
		}
	}

	/**
	 * A dedicated lock object, so that callers outside this class cannot lock on it.
	 */
	private static Object lock = new Object();

	private static HashMap<Session, SessionCallbacks> callbacksBySession = new HashMap<Session, SessionCallbacks>();

	public static boolean hasActiveSession() {
		synchronized (lock) {
			return currentSession != null;
		}
	}

	/**
	 * Check and create happen under the lock, so concurrent callers get the same instance.
	 */
	public static Session getOrCreateSession() {
		synchronized (lock) {
			if (currentSession == null) {
				currentSession = new SessionImpl();
			}
			return currentSession;
		}
	}

	/**
	 * Removes the callbacks first, so a held reference to the old session has no effect
	 * afterwards.
	 */
	public static void clearSession() {
		synchronized (lock) {
			if (currentSession != null) {
				callbacksBySession.remove(currentSession);
			}
			currentSession = null;
		}
	}

	/**
	 * Registering again for the same session replaces all five slots; any slot left null throws
	 * when its session method is called.
	 */
	public static void registerCallbacks(Session session, SessionCallback nextCallback,
            SessionCallback cancelCallback, SessionCallback closeCallback,
            SessionCallback extraCallbackD, SessionCallback extraCallbackE) {
		synchronized (lock) {
			SessionCallbacks callbacks = new SessionCallbacks();
			callbacks.nextCallback   = nextCallback;
			callbacks.cancelCallback = cancelCallback;
			callbacks.closeCallback  = closeCallback;
			callbacks.extraCallbackD = extraCallbackD;
			callbacks.extraCallbackE = extraCallbackE;

			callbacksBySession.put(session, callbacks);
		}
	}

	public static SessionCallbacks getCallbacks(Session session) {
		// This read is not done under the lock, unlike every other access to the map.
		return callbacksBySession.get(session);
	}
}
