/*
 * Controls a launched request's lifecycle and progress; of its six methods, only execute declares
 * MintegrateException.
 */
package com.cyvenia.mintegrate.core.handlers;

import com.cyvenia.mintegrate.core.exceptions.MintegrateException;

public interface RequestHandle {
    void start();
    void resume();
    void cancel();
    void pause();
    void publish(Object progress);
    void execute(Object... values) throws MintegrateException;
}
