package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;

import java.math.BigInteger;

public class AmountUtils {

    /**
     * The amount to charge in minor units: the request amount plus its surcharge, if any.
     */
    public static String calculateAmount(SubmitPaymentRequest request) {
        BigInteger total = new BigInteger(request.getAmount());
        String surcharge = request.getSurchargeAmount();
        if (surcharge != null && !surcharge.isEmpty()) {
            total = total.add(new BigInteger(surcharge));
        }
        return total.toString();
    }
}
