/*
 * Empty interface with no methods, usable only as a type token.
 */
package com.cyvenia.mintegrate.core.handlers;

public interface RefreshAction {
}
