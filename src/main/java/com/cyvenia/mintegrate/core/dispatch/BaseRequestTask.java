package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that BaseRequestLauncher dispatches.
 */
public interface BaseRequestTask extends RequestMarker {
}
