/*
 * Empty marker interface, passed as a class literal by PaymentLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface PaymentAction {
}
