package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that SubmitLogoutRequestLauncher dispatches.
 */
public interface SubmitLogoutRequestTask extends RequestMarker {
}
