/*
 * Empty marker interface, passed as a class literal by ForgotPinLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface ForgotPinAction {
}
