package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that SubmitRefundRequestLauncher dispatches.
 */
public interface SubmitRefundRequestTask extends RequestMarker {
}
