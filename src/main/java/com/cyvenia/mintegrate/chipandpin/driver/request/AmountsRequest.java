package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command 00 D7 announcing one chunk of a file write: the offset, the chunk length given in hex
 * characters (sent as bytes), and P1 01 on the last chunk.
 */
public class AmountsRequest extends AmountRequest {

    /**
     * Set isLastChunk only on the final chunk; offset and hexLength pass through unchanged.
     */
    public void buildWithAmounts(int offset, int hexLength, boolean isLastChunk) {
        buildTransactionRequest(offset, hexLength, isLastChunk);
    }
}
