package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;

import java.math.BigDecimal;

public class AmountUtils {

    /**
     * The amount to charge: the request amount plus its surcharge, if any. An empty amount is
     * returned as it is, for the payment's own amount check.
     */
    public static String calculateAmount(SubmitPaymentRequest request) {
        String amount = request.getAmount();
        String surcharge = request.getSurchargeAmount();
        // Without a surcharge the amount passes through unchanged, including null.
        if (amount == null || amount.isEmpty() || surcharge == null || surcharge.isEmpty()) {
            return amount;
        }
        // BigDecimal keeps cents exact, e.g. "10.50" + "0.25" gives "10.75". A non-numeric value
        // throws NumberFormatException.
        return new BigDecimal(amount).add(new BigDecimal(surcharge)).toPlainString();
    }
}
