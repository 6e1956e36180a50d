package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that SubmitLoginRequestLauncher dispatches.
 */
public interface SubmitLoginRequestTask extends RequestMarker {
}
