/*
 * Declares the operations a session offers to advance, cancel or close.
 */
package com.cyvenia.mintegrate.core;

public interface Session {

	public void next();

	public void nextWithParamater(Object input);

	public void cancel();

	public void close();

	@Deprecated
	public void cancelReuqest();
}
