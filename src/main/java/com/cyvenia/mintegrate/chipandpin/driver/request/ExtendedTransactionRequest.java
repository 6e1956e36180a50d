package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command DE D1 starting a contact transaction with the DFA204 and DFA203 flags; processing code
 * 20 for a refund or void.
 */
public class ExtendedTransactionRequest extends EmvFlagsRequest {

    /**
     * All arguments pass unchanged to buildEmvFlags; refundOrVoid alone picks processing code 20.
     */
    public void buildExtendedTransactionData(String amount, boolean forceOnline, boolean showCVM,
                                             boolean refundOrVoid) {
        buildEmvFlags(amount, forceOnline, showCVM, refundOrVoid);
    }
}
