package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that SubmitPaymentRequestLauncher dispatches.
 */
public interface SubmitPaymentRequestTask extends RequestMarker {
}
