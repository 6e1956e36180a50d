/*
 * Empty marker interface, passed as a class literal by VoidLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface VoidAction {
}
