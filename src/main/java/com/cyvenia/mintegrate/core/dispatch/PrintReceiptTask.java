package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that GenericRequestLauncher dispatches.
 */
public interface PrintReceiptTask extends RequestMarker {
}
