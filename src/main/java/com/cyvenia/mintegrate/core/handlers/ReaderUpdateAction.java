/*
 * Empty marker interface, passed as a class literal by ReaderUpdateLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface ReaderUpdateAction {
}
