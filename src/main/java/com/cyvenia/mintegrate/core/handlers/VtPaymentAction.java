/*
 * Empty marker interface, passed as a class literal by VtPaymentLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface VtPaymentAction {
}
