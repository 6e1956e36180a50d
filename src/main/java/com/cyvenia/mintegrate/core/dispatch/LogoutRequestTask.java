package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that LogoutRequestLauncher dispatches.
 */
public interface LogoutRequestTask extends RequestMarker {
}
