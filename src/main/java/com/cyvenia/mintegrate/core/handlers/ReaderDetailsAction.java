/*
 * Empty marker interface, passed as a class literal by ReaderDetailsLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface ReaderDetailsAction {
}
