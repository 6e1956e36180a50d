package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that GetTransactionsRequestLauncher dispatches.
 */
public interface GetTransactionsRequestTask extends RequestMarker {
}
