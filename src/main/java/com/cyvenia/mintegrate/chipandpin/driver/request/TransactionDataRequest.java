package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command DE C1 starting a contactless transaction; processing code 20 for a refund or void.
 */
public class TransactionDataRequest extends EmvDataRequest {

    /**
     * Arguments pass unchanged to buildEmvData; refundOrVoid alone picks processing code 20.
     */
    public void buildTransactionData(String amount, String currencyCode, boolean refundOrVoid) {
        buildEmvData(amount, currencyCode, refundOrVoid);
    }
}
