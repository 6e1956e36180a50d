/*
 * Gson deserializer that builds one GetTransactionDetailsResponse from a response code, an error
 * message and a transactionDetailList array. Every list element writes into the same result
 * object, so with several elements any field a later element carries overwrites the earlier value.
 * Numeric status, service and channel codes are mapped to enums, and refunds in
 * refundTransactionList are summed into a refunded amount. Refund eligibility is then derived from
 * values set earlier in the same pass, so the order of the blocks in the loop matters.
 */
package com.cyvenia.mintegrate.sdk.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;

import java.lang.reflect.Type;

public class TransactionDetailsResponseDeserializer implements
        JsonDeserializer<GetTransactionDetailsResponse> {

    @Override
    public GetTransactionDetailsResponse deserialize(JsonElement json, Type typeOfT,
                                                     JsonDeserializationContext context) throws JsonParseException {

        return this.parse(json, typeOfT, context);
    }

    public GetTransactionDetailsResponse parse(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException {
        JsonObject jobject = json.getAsJsonObject();
        GetTransactionDetailsResponse result = new GetTransactionDetailsResponse();

        // Required member: get returns null for a missing responseCode and getAsString would
        // throw.
        result.setResponseCode(jobject.get("responseCode").getAsString());

        // The errorMessage key must exist, but it may be JSON null.
        if (!jobject.get("errorMessage").isJsonNull()) {
            result.setErrorMessage(jobject.get("errorMessage").getAsString());
        }

        // The list is required; when it is empty the result holds only the response code and error
        // message.
        JsonArray transactionDetailList = jobject.get("transactionDetailList").getAsJsonArray();

        // Fields absent from an element keep whatever an earlier element set.
        for (int i = 0; i < transactionDetailList.size(); i++) {
            JsonObject jobj = transactionDetailList.get(i).getAsJsonObject();

            if (jobj.has("transactionRequestId")
                    && !jobj.get("transactionRequestId").isJsonNull()) {
                result.setTransactionRequestID(jobj.get("transactionRequestId")
                        .getAsString());
            }

            if (jobj.has("transactionTime")
                    && !jobj.get("transactionTime").isJsonNull()) {
                result.setTransactionTime(jobj.get("transactionTime")
                        .getAsString());
            }

            if (jobj.has("transactionDate")
                    && !jobj.get("transactionDate").isJsonNull()) {
                result.setTransactionDate(jobj.get("transactionDate")
                        .getAsString());
            }

            if (jobj.has("transactionLocalDate")
                    && !jobj.get("transactionLocalDate").isJsonNull()) {
                result.setTransLocalDate(jobj.get("transactionLocalDate")
                        .getAsString());
            }

            if (jobj.has("transactionTimezoneDSTString")
                    && !jobj.get("transactionTimezoneDSTString").isJsonNull()) {
                result.setTransTimezoneDSTString(jobj.get("transactionTimezoneDSTString")
                        .getAsString());
            }

            if (jobj.has("transactionUTCDate")
                    && !jobj.get("transactionUTCDate").isJsonNull()) {
                result.setTransactionUTCDate(jobj.get("transactionUTCDate")
                        .getAsString());
            }

            if (jobj.has("cardType") && !jobj.get("cardType").isJsonNull()) {
                result.setCardType(jobj.get("cardType").getAsString());
            }

            if (jobj.has("maskedPAN") && !jobj.get("maskedPAN").isJsonNull()) {
                result.setMaskedPAN(jobj.get("maskedPAN").getAsString());
            }

            // An absent or null tip is stored as "0" rather than left unset.
            if (jobj.has("tipAmount") && !jobj.get("tipAmount").isJsonNull()) {
                result.setTipAmount(jobj.get("tipAmount").getAsString());
            } else {
                result.setTipAmount("0");
            }

            if (jobj.has("invoiceNumber") && !jobj.get("invoiceNumber").isJsonNull()) {
                result.setStan(jobj.get("invoiceNumber").getAsString());
            }

            if (jobj.has("itemDescription") && !jobj.get("itemDescription").isJsonNull()) {
                result.setNotes(jobj.get("itemDescription").getAsString());
            }

            if (jobj.has("amountAuthorized")
                    && !jobj.get("amountAuthorized").isJsonNull()) {
                result.setAmount(jobj.get("amountAuthorized").getAsString());
            }


            // Status 103 is pending signature, 100, 210 and 211 are approved, 101 is cancelled
            if (jobj.has("transactionStatus") && !jobj.get("transactionStatus").isJsonNull()) {
                // Any code outside those four, for example 102, falls through to PAYMENT_DECLINED.
                // A non-numeric status throws a NumberFormatException.
                int transactionStatus = jobj.get("transactionStatus").getAsInt();
                if ( transactionStatus == 103) {
                    result.setPaymentStatus(GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE);
                } else if ( transactionStatus == 100 ||
                        transactionStatus == 210 ||
                        transactionStatus == 211 ) {
                    result.setPaymentStatus(GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED);
                } else if ( transactionStatus == 101 ) {
                    result.setPaymentStatus(GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_CANCELLED);
                }
                else {
                    result.setPaymentStatus(GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_DECLINED);
                }
            }

            if (jobj.has("transactionService") && !jobj.get("transactionService").isJsonNull()) {
                int serviceType = jobj.get("transactionService").getAsInt();
                // The number is used as the enum ordinal, so 0 picks the first constant and 2 the
                // third. Negative or too-large values such as -1 map to UNKNOWN, and reordering
                // the enum constants changes the mapping.
                if (serviceType >= 0 && serviceType < GetTransactionsResponse.TransactionSummary.PAYMENT_SERVICE_TYPE.values().length) {
                    result.setPaymentServiceType(GetTransactionsResponse.TransactionSummary.PAYMENT_SERVICE_TYPE.values()[serviceType]);
                }
                else {
                    result.setPaymentServiceType(GetTransactionsResponse.TransactionSummary.PAYMENT_SERVICE_TYPE.PAYMENT_SERVICE_TYPE_UNKNOWN);
                }
            }

            if (jobj.has("transactionChannel") && !jobj.get("transactionChannel").isJsonNull()) {
                int channelType = jobj.get("transactionChannel").getAsInt();
                // Same ordinal lookup as the service type, with out-of-range values mapped to
                // PAYMENT_CHANNEL_TYPE_UNKNOWN.
                if (channelType >= 0 && channelType < GetTransactionsResponse.TransactionSummary.PAYMENT_CHANNEL_TYPE.values().length) {
                    result.setPaymentChannelType(GetTransactionsResponse.TransactionSummary.PAYMENT_CHANNEL_TYPE.values()[channelType]);
                }
                else {
                    result.setPaymentChannelType(GetTransactionsResponse.TransactionSummary.PAYMENT_CHANNEL_TYPE.PAYMENT_CHANNEL_TYPE_UNKNOWN);
                }
            }

            //Setting refund attribute
            if (jobj.has("isRefund") && !jobj.get("isRefund").isJsonNull()) {
                result.setRefund(jobj.get("isRefund").getAsBoolean());
            }

            if (jobj.has("accountType") && !jobj.get("accountType").isJsonNull()) {
                // Surrounding whitespace is removed from this and the following text fields before
                // they are stored.
                result.setAccountType(jobj.get("accountType").getAsString().trim());
            }

            if (jobj.has("applicationLabel") && !jobj.get("applicationLabel").isJsonNull()) {
                result.setApplicationLabel(jobj.get("applicationLabel").getAsString().trim());
            }

            if (jobj.has("cardHolderName") && !jobj.get("cardHolderName").isJsonNull()) {
                result.setCardHolderName(jobj.get("cardHolderName").getAsString().trim());
            }

            if (jobj.has("merchantTradingName") && !jobj.get("merchantTradingName").isJsonNull()) {
                result.setMerchantTradingName(jobj.get("merchantTradingName").getAsString().trim());
            }

            if (jobj.has("surcharge") && !jobj.get("surcharge").isJsonNull()) {
                result.setSurcharge(jobj.get("surcharge").getAsString());
            }

            //refund attribute parsing
            if(jobj.has("refundTransactionList") ){
                // A key holding JSON null stores "0", while a missing key leaves the refunded
                // amount as it was.
                JsonElement refundTransactions = jobj.get("refundTransactionList");

                if(!refundTransactions.isJsonNull()) {
                    JsonArray refundTransactionArray = refundTransactions.getAsJsonArray();
                    int sumRefund = 0;
                    // Only refunds whose status is approved (100, 210, 211) or pending signature
                    // (103) count toward the total. For refunds of 500 with status 100 and 300
                    // with status 101, the sum is 500. Amounts are parsed as whole integers, so
                    // text like "12.50" throws.
                    for (int refundCount = 0; refundCount < refundTransactionArray.size(); refundCount++) {
                        JsonObject jobjRefund = refundTransactionArray.get(refundCount).getAsJsonObject();
                        if(jobjRefund.has("transactionStatus") && !jobjRefund.get("transactionStatus").isJsonNull() ) {
                            int refundStatus = jobjRefund.get("transactionStatus").getAsInt();
                            if (refundStatus == 100 ||
                                    refundStatus == 103 ||
                                    refundStatus == 211 ||
                                    refundStatus == 210) {
                                if (jobjRefund.has("amountAuthorized") && !jobjRefund.get("amountAuthorized").isJsonNull()) {
                                    sumRefund += Integer.parseInt(jobjRefund.get("amountAuthorized").getAsString());
                                }
                            }
                        }
                    }

                    result.setRefundedAmount(String.valueOf(sumRefund));
                }else{
                    result.setRefundedAmount("0");
                }
            }

            //Setting the Refund eligibility
            if (jobj.has("userCanRefund") && !jobj.get("userCanRefund").isJsonNull()) {
                // Refundable requires four things at once: the user may refund, the status is
                // approved or pending signature, some amount remains, and the transaction is not
                // itself a refund.
                boolean isMerchAllowedToRefund = jobj.get("userCanRefund").getAsBoolean();
                GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS status = result.getPaymentStatus();
                int isApprovedOrPendingSignature = 0;
                if (status == GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED || status == GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE) {
                    isApprovedOrPendingSignature = 1;
                }

                // Both the amount and the refunded amount must already hold numeric text, because
                // parseDouble throws on null or non-numeric input. For example, an amount of 1000
                // with 400 refunded leaves 600, which is above zero and so counts as refundable.
                double amount = Double.parseDouble(result.getAmount());
                double amountRefunded = Double.parseDouble(result.getRefundedAmount());
                double refundableAmount = amount - amountRefunded;
                int isRefundableAmount =  refundableAmount > 0 ? 1 : 0;
                boolean isRefund = result.isRefund();
                if (isMerchAllowedToRefund && isApprovedOrPendingSignature!=0 && isRefundableAmount!=0 && !isRefund ) {
                    // The flag is only ever set to true here, so a true set by an earlier element
                    // is never cleared by a later one.
                    result.setRefundable(true);
                }
            }

            if (jobj.has("canPerformMobileVt") && !jobj.get("canPerformMobileVt").isJsonNull()) {
                // Copied only when present and non-null, so a missing key keeps any earlier
                // element's value.
                result.setCanPerformVT(jobj.get("canPerformMobileVt").getAsBoolean());
            }
        }

        return result;
    }
}
