package com.cyvenia.mintegrate.core.requests;

/**
 * Input parameters to request the SubmitLogin() callback.
 */
public class SubmitLoginRequest extends RequestBase {
}
