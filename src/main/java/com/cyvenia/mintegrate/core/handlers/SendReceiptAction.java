/*
 * Empty marker interface, passed as a class literal by SendReceiptLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface SendReceiptAction {
}
