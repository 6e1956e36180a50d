package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that LoginRequestLauncher dispatches.
 */
public interface LoginRequestTask extends RequestMarker {
}
