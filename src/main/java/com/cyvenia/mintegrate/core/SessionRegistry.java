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
	public static interface SessionCallback extends SessionHandler {
		public void deliver(Object arg);
	}

	/**
	 * The same slot under the name register and getHandlers use.
	 */
	public static interface SessionHandler {
		public void deliver(Object result);
	}

	public static class SessionCallbacks {
		private SessionCallback nextCallback;
		private SessionCallback cancelCallback;
		private SessionCallback closeCallback;
		private SessionCallback foregroundCallback;
		private SessionCallback backgroundCallback;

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
			return this.foregroundCallback;
		}

		public SessionCallback getExtraCallbackE() {
			return this.backgroundCallback;
		}

		/**
		 * Holds the request's pause step, which brings the request back when the app returns to
		 * the foreground.
		 */
		public SessionCallback getForegroundCallback() {
			return this.foregroundCallback;
		}

		/**
		 * Holds the request's resume step, which runs when the app goes to the background.
		 */
		public SessionCallback getBackgroundCallback() {
			return this.backgroundCallback;
		}
	}

	/**
	 * The same slots under the handler names; pause is the foreground slot and resume the
	 * background slot.
	 */
	public static class SessionHandlers extends SessionCallbacks {
		public SessionHandler getNextHandler() {
			return getNextCallback();
		}

		public SessionHandler getCancelHandler() {
			return getCancelCallback();
		}

		public SessionHandler getCloseHandler() {
			return getCloseCallback();
		}

		public SessionHandler getPauseHandler() {
			return getForegroundCallback();
		}

		public SessionHandler getResumeHandler() {
			return getBackgroundCallback();
		}

		/**
		 * A cancel request runs the cancel slot, as Session.cancelReuqest does.
		 */
		public SessionHandler getCancelRequestHandler() {
			return getCancelCallback();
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

	public static boolean isActive() {
		return hasActiveSession();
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

	public static void reset() {
		clearSession();
	}

	/**
	 * Registering again for the same session replaces all five slots; any slot left null throws
	 * when its session method is called.
	 */
	public static void registerCallbacks(Session session, SessionCallback nextCallback,
            SessionCallback cancelCallback, SessionCallback closeCallback,
            SessionCallback foregroundCallback, SessionCallback backgroundCallback) {
		synchronized (lock) {
			// Created as SessionHandlers, so getHandlers reads the same entry.
			SessionCallbacks callbacks = new SessionHandlers();
			callbacks.nextCallback   = nextCallback;
			callbacks.cancelCallback = cancelCallback;
			callbacks.closeCallback  = closeCallback;
			callbacks.foregroundCallback = foregroundCallback;
			callbacks.backgroundCallback = backgroundCallback;

			callbacksBySession.put(session, callbacks);
		}
	}

	/**
	 * Registers into the same slots as registerCallbacks: pause goes to the foreground slot, resume
	 * to the background slot.
	 */
	public static void register(Session session, SessionHandler nextHandler, SessionHandler cancelHandler,
            SessionHandler closeHandler, SessionHandler pauseHandler, SessionHandler resumeHandler) {
		registerCallbacks(session, asSessionCallback(nextHandler), asSessionCallback(cancelHandler),
				asSessionCallback(closeHandler), asSessionCallback(pauseHandler),
				asSessionCallback(resumeHandler));
	}

	private static SessionCallback asSessionCallback(final SessionHandler handler) {
		if (handler == null || handler instanceof SessionCallback) {
			return (SessionCallback) handler;
		}
		return new SessionCallback() {
			@Override
			public void deliver(Object arg) {
				handler.deliver(arg);
			}
		};
	}

	public static SessionCallbacks getCallbacks(Session session) {
		synchronized (lock) {
			return callbacksBySession.get(session);
		}
	}

	public static SessionHandlers getHandlers(Session session) {
		synchronized (lock) {
			return (SessionHandlers) callbacksBySession.get(session);
		}
	}
}
