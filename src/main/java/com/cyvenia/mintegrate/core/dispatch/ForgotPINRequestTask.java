package com.cyvenia.mintegrate.core.dispatch;

/**
 * Empty marker used as the registry key that ForgotPINRequestLauncher dispatches.
 */
public interface ForgotPINRequestTask extends RequestMarker {
}
