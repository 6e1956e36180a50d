/*
 * Declares the operations a task returned by the launchers offers to run, report results and
 * control its lifecycle.
 */
package com.cyvenia.mintegrate.core.dispatch;

import com.cyvenia.mintegrate.core.exceptions.MintegrateException;

public interface RequestTask {

	public void execute(Object... input) throws MintegrateException;

	public void deliver(Object result);

	public void retry();

	public void finish();

	public void start();

	public void abort();
}
