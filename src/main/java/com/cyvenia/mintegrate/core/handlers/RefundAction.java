/*
 * Empty marker interface, passed as a class literal by RefundLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface RefundAction {
}
