package com.cyvenia.mintegrate.core;

import android.app.Activity;

import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Maps each key type to the handler class that runs it, and builds that handler for a launcher.
 */
public class HandlerRegistry {

	private static final HashMap<Class<?>, Class<?>> handlersByKey = new HashMap<Class<?>, Class<?>>();

	/**
	 * Registering a key again replaces its handler class.
	 */
	public static void register(Class<?> key, Class<?> handlerClass) {
		synchronized (handlersByKey) {
			handlersByKey.put(key, handlerClass);
		}
	}

	/**
	 * Builds the handler from the request alone.
	 */
	public static RequestHandle createHandle(Class<?> key, Object request, Class<?> requestType)
			throws MintegrateException {
		return (RequestHandle) newHandler(key, new Class<?>[] { requestType }, request);
	}

	public static RequestHandle createHandle(Class<?> key, Object request, Class<?> requestType,
			Object callback, Class<?> callbackType, Session session) throws MintegrateException {
		return (RequestHandle) newHandler(key, new Class<?>[] { requestType, callbackType, Session.class },
				request, callback, session);
	}

	public static RequestHandle createHandle(Class<?> key, Object request, Class<?> requestType,
			Object callback, Class<?> callbackType, Session session, Activity activity)
			throws MintegrateException {
		return (RequestHandle) newHandler(key,
				new Class<?>[] { requestType, callbackType, Session.class, Activity.class },
				request, callback, session, activity);
	}

	/**
	 * Builds the handler registered for the key through the constructor whose parameters take the
	 * given types in this order. A MintegrateException thrown by the constructor reaches the
	 * caller as it was thrown.
	 */
	static Object newHandler(Class<?> key, Class<?>[] parameterTypes, Object... arguments)
			throws MintegrateException {
		Class<?> handlerClass;
		synchronized (handlersByKey) {
			handlerClass = handlersByKey.get(key);
		}
		if (handlerClass == null) {
			throw new MintegrateException("No handler is registered for " + key.getName());
		}

		Constructor<?> constructor = findConstructor(handlerClass, parameterTypes);
		if (constructor == null) {
			throw new MintegrateException("No matching constructor in " + handlerClass.getName());
		}

		try {
			return constructor.newInstance(arguments);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof MintegrateException) {
				throw (MintegrateException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (InstantiationException e) {
			throw new MintegrateException("Cannot create " + handlerClass.getName());
		} catch (IllegalAccessException e) {
			throw new MintegrateException("Cannot create " + handlerClass.getName());
		}
	}

	/**
	 * The public constructor with exactly these parameter types, or null.
	 */
	private static Constructor<?> findConstructor(Class<?> handlerClass, Class<?>[] parameterTypes) {
		try {
			return handlerClass.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
