/*
 * Builds a GetTransactionDetailsResponse from a transaction-details JSON reply for Gson.
 * parseResponse reads the top-level response code and optional error, then walks
 * transactionDetailList. It copies each present, non-null field of every entry onto the one
 * response object, so with several entries a later entry overwrites earlier values field by field.
 * It also maps the numeric transactionStatus to a PAYMENT_STATUS and sums qualifying refunds into
 * a refunded amount.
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

public class GetTransactionDetailsDeserializer implements JsonDeserializer<GetTransactionDetailsResponse> {

    public GetTransactionDetailsResponse parseResponse (final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        GetTransactionDetailsResponse response = new GetTransactionDetailsResponse();
        // responseCode and errorMessage keys must both exist, because get returns null for a
        // missing key. Only an explicit JSON null errorMessage is skipped.
        response.setResponseCode(jsonObject.get("responseCode").getAsString());
        if(!jsonObject.get("errorMessage").isJsonNull()) {
            response.setErrorMessage(jsonObject.get("errorMessage").getAsString());
        }
        // transactionDetailList is required and must be an array; an empty array leaves every
        // detail field unset.
        JsonArray transactionDetailsArray = jsonObject.get("transactionDetailList").getAsJsonArray();
        for ( int transIndex = 0; transIndex < transactionDetailsArray.size(); transIndex++){
            JsonObject transDetailObject = transactionDetailsArray.get(transIndex).getAsJsonObject();

            // Every optional field uses the same guard: the key must exist and must not be JSON
            // null. Otherwise the setter is skipped and any value from an earlier entry remains.
            if(transDetailObject.has("transactionRequestId") && !transDetailObject.get("transactionRequestId").isJsonNull()) {
                response.setTransactionRequestId(transDetailObject.get("transactionRequestId").getAsString());
            }
            if(transDetailObject.has("transactionTime") && !transDetailObject.get("transactionTime").isJsonNull()) {
                response.setTransactionTime(transDetailObject.get("transactionTime").getAsString());
            }
            if(transDetailObject.has("transactionDate") && !transDetailObject.get("transactionDate").isJsonNull()) {
                response.setTransactionDate(transDetailObject.get("transactionDate").getAsString());
            }

            if(transDetailObject.has("transactionLocalDate") && !transDetailObject.get("transactionLocalDate").isJsonNull()) {
                response.setTransLocalDate(transDetailObject.get("transactionLocalDate").getAsString());
            }

            if(transDetailObject.has("transactionTimezoneDSTString") && !transDetailObject.get("transactionTimezoneDSTString").isJsonNull()) {
                response.setTransTimezoneDSTString(transDetailObject.get("transactionTimezoneDSTString").getAsString());
            }

            if(transDetailObject.has("transactionUTCDate") && !transDetailObject.get("transactionUTCDate").isJsonNull()) {
                response.setTransactionUTCDate(transDetailObject.get("transactionUTCDate").getAsString());
            }

            if(transDetailObject.has("cardType") && !transDetailObject.get("cardType").isJsonNull()) {
                response.setCardType(transDetailObject.get("cardType").getAsString());
            }
            if(transDetailObject.has("maskedPAN") && !transDetailObject.get("maskedPAN").isJsonNull()) {
                response.setMaskedPAN(transDetailObject.get("maskedPAN").getAsString());
            }
            if(transDetailObject.has("invoiceNumber") && !transDetailObject.get("invoiceNumber").isJsonNull()) {
                response.setInvoiceNumber(transDetailObject.get("invoiceNumber").getAsString());
            }

            if(transDetailObject.has("itemDescription") && !transDetailObject.get("itemDescription").isJsonNull()) {
                // itemDescription is stored through setNotes.
                response.setNotes(transDetailObject.get("itemDescription").getAsString());
            }

            if(transDetailObject.has("amountAuthorized") && !transDetailObject.get("amountAuthorized").isJsonNull()) {
                // The amount is kept as the string received.
                response.setAmount(transDetailObject.get("amountAuthorized").getAsString());
            }

            if(transDetailObject.has("transactionStatus") && !transDetailObject.get("transactionStatus").isJsonNull()) {
                int transactionStatus = transDetailObject.get("transactionStatus").getAsInt();
                response.setTransactionStatus(transactionStatus);
                GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS payment_status;
                // Status mapping: 103 gives pending signature, 100 approved and 101 cancelled.
                // Every other value, such as 102 or 0, gives declined. The raw number is stored as
                // well.
                if(transactionStatus == 103) {
                    payment_status = GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE;
                } else if(transactionStatus == 100) {
                    payment_status = GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED;
                } else if(transactionStatus == 101) {
                    payment_status = GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_CANCELLED;
                } else {
                    payment_status = GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_DECLINED;
                }
                response.setPaymentStatus(payment_status);
            }

            if(transDetailObject.has("isRefund") && !transDetailObject.get("isRefund").isJsonNull()) {
                response.setIsRefund(transDetailObject.get("isRefund").getAsBoolean());
            }

            if(transDetailObject.has("userCanRefund") && !transDetailObject.get("userCanRefund").isJsonNull()) {
                response.setIsUserCanRefund(transDetailObject.get("userCanRefund").getAsBoolean());
            }

            // These four text fields are trimmed, so surrounding whitespace from the reply is
            // dropped. The other fields are stored as received.
            if(transDetailObject.has("accountType") && !transDetailObject.get("accountType").isJsonNull()) {
                response.setAccountType(transDetailObject.get("accountType").getAsString().trim());
            }

            if(transDetailObject.has("applicationLabel") && !transDetailObject.get("applicationLabel").isJsonNull()) {
                response.setApplicationLabel(transDetailObject.get("applicationLabel").getAsString().trim());
            }

            if(transDetailObject.has("cardHolderName") && !transDetailObject.get("cardHolderName").isJsonNull()) {
                response.setCardHolderName(transDetailObject.get("cardHolderName").getAsString().trim());
            }

            if(transDetailObject.has("merchantTradingName") && !transDetailObject.get("merchantTradingName").isJsonNull()) {
                response.setMerchantTradingName(transDetailObject.get("merchantTradingName").getAsString().trim());
            }

            if(transDetailObject.has("surcharge") && !transDetailObject.get("surcharge").isJsonNull()) {
                response.setSurcharge(transDetailObject.get("surcharge").getAsString());
            }

            // refundedAmount is set only when the key exists. A JSON null list gives "0", an array
            // gives the sum, and an absent key leaves the field untouched.
            if(transDetailObject.has("refundTransactionList")) {
                if(!transDetailObject.get("refundTransactionList").isJsonNull()) {
                    JsonArray refundDetailsArray = transDetailObject.get("refundTransactionList").getAsJsonArray();
                    // Only refunds with status 100 or 103 and a non-null amountAuthorized are
                    // counted. For example, "500" with status 100, "250" with status 103 and "300"
                    // with status 101 give 750.
                    int refundAmount = 0;
                    for(int index = 0; index < refundDetailsArray.size(); index++) {
                        JsonObject refundDetails = refundDetailsArray.get(index).getAsJsonObject();
                        if(refundDetails.has("transactionStatus") && !refundDetails.get("transactionStatus").isJsonNull()){
                            int refundTransactionStatus = refundDetails.get("transactionStatus").getAsInt();
                            if((refundTransactionStatus == 100 || refundTransactionStatus == 103)
                                    && refundDetails.has("amountAuthorized") && !refundDetails.get("amountAuthorized").isJsonNull()) {
                                // Each counted amount must be an integer string; "5.00" makes
                                // Integer.parseInt throw NumberFormatException. A total past
                                // 2,147,483,647 wraps to a negative int.
                                refundAmount = refundAmount + Integer.parseInt(refundDetails.get("amountAuthorized").getAsString());
                            }
                        }
                    }
                    // An array with no qualifying refunds still gives "0".
                    response.setRefundedAmount(String.valueOf(refundAmount));
                } else {
                    response.setRefundedAmount("0");
                }
            }

        }
        return response;
    }

    /**
     * Gson's entry point; parseResponse does all the work.
     */
    @Override
    public GetTransactionDetailsResponse deserialize (final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        return parseResponse(json, type, context);
    }
}
