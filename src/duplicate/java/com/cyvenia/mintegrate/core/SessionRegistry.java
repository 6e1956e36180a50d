/*
 * Keeps at most one process-wide current session, created on demand as a DefaultSession, and maps
 * registered sessions to their handler groups. Every access to the current session and to the map
 * is synchronized on sessionLock, so threads see them change together. Callers register handlers
 * for a session, and the session later looks them up to forward its actions. reset clears the
 * current session and removes its entry, so the next getOrCreateSession builds a new one.
 */
package com.cyvenia.mintegrate.core;

import java.util.HashMap;

public class SessionRegistry {

	/**
	 * Null until a session is first requested, and null again after reset.
	 */
	private static Session currentSession;

	public static interface SessionHandler {
		public void deliver(Object result);
	}

	/**
	 * Its private fields are assigned only by register in the enclosing class, so other callers
	 * can read a group but not change it.
	 */
	public static class SessionHandlers {
		private SessionHandler nextHandler;
		private SessionHandler cancelHandler;
		private SessionHandler closeHandler;
		private SessionHandler pauseHandler;
		private SessionHandler resumeHandler;
		private SessionHandler cancelRequestHandler;

		public SessionHandler getNextHandler() {
			return nextHandler;
		}

		public SessionHandler getCancelHandler() {
			return cancelHandler;
		}

		public SessionHandler getCloseHandler() {
			return closeHandler;
		}

		public SessionHandler getPauseHandler() {
			return pauseHandler;
		}

		public SessionHandler getResumeHandler() {
			return resumeHandler;
		}

		public SessionHandler getCancelRequestHandler() {
			return cancelRequestHandler;
		}
	}

	private static Object sessionLock = new Object();

	/**
	 * A second register for the same session replaces its earlier group.
	 */
	private static HashMap<Session, SessionHandlers> handlersBySession = new HashMap<Session, SessionHandlers>();

	public static boolean isActive() {
		synchronized (sessionLock) {
			return currentSession != null;
		}
	}

	public static Session getOrCreateSession() {
		synchronized (sessionLock) {
			if (currentSession == null) {
				currentSession = new DefaultSession();
			}
			return currentSession;
		}
	}

	// drops the current session together with its registered handlers
	public static void reset() {
		synchronized (sessionLock) {
			if (currentSession != null) {
				handlersBySession.remove(currentSession);
			}
			currentSession = null;
		}
	}

	public static void register(
			Session session,
			SessionHandler nextHandler,
			SessionHandler cancelHandler,
			SessionHandler closeHandler,
			SessionHandler pauseHandler,
			SessionHandler resumeHandler
			) {

		synchronized (sessionLock) {
			SessionHandlers handlers = new SessionHandlers();
			handlers.nextHandler = nextHandler;
			handlers.cancelHandler = cancelHandler;
			handlers.closeHandler = closeHandler;
			handlers.pauseHandler = pauseHandler;
			handlers.resumeHandler = resumeHandler;
			handlersBySession.put(session, handlers);
		}
	}

	public static SessionHandlers getHandlers(Session session) {
		// This read is under sessionLock.
		synchronized (sessionLock) {
			return handlersBySession.get(session);
		}
	}

}
