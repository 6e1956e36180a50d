package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that GetTransactionDetailsRequestLauncher dispatches.
 */
public interface GetTransactionDetailsRequestTask extends RequestMarker {
}
