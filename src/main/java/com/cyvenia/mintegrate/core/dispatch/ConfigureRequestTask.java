package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that ConfigureRequestLauncher dispatches.
 */
public interface ConfigureRequestTask extends RequestMarker {
}
