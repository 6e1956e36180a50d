package com.cyvenia.mintegrate.chipandpin.driver.buffer;

import com.cyvenia.mintegrate.chipandpin.driver.bt.ResponseQueue;

/**
 * Collects the reader's bytes as hex, cuts them into frames and has each parsed reply posted on
 * the event bus as a CardResponse, on the queue's worker thread.
 */
public class ResponseBuffer extends ResponseQueue {

    /**
     * Only forwards to addResponse. Frame cutting and posting happen in ResponseQueue.
     */
    public void append(String hex, boolean isRemnant) {
        addResponse(hex, isRemnant);
    }
}
