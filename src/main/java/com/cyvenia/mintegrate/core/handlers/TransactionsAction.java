/*
 * Empty marker interface, passed as a class literal by TransactionsLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface TransactionsAction {
}
