package com.cyvenia.mintegrate.core.responses;

/**
 * Base response class. You can extend this class and create specific response that your application expects
 */
public class BaseResponse {
}
