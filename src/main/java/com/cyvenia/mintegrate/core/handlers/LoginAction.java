/*
 * Empty marker interface, passed as a class literal by LoginLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface LoginAction {
}
