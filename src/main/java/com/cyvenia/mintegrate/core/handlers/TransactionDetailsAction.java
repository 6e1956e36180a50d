/*
 * Empty marker interface, passed as a class literal by TransactionDetailsLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface TransactionDetailsAction {
}
