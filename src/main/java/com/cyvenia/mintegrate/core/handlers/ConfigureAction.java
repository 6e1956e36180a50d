/*
 * Empty marker interface, passed as a class literal by ConfigureLauncher.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface ConfigureAction {
}
