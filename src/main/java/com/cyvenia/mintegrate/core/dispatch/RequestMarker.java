/*
 * Declares an empty interface that types can implement as a tag.
 */
package com.cyvenia.mintegrate.core.dispatch;

public interface RequestMarker {
}
