/*
 * Posts card-entry data to the payment server's transaction-info update endpoint: the POS entry
 * type, transaction reference, EMV data and auth token go out as one JSON body. Each submit turns
 * on mock mode when the global debug flag is set, rebuilds the signed adapter and fires the
 * request asynchronously. The listener is reached only when the JSON body cannot be built, and
 * then it receives the exception message with code 10001.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.CardInfo;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class SecondGenCryptoRequest extends ApiRequest {

    protected static final String transactionInfoTag = SecondGenCryptoRequest.class.getSimpleName();

    public interface TransactionInfoListener {
        void onSuccess(CardInfo cardInfo);
        void onError(ErrorHolder err);
    }

    private String authToken;
    private String posEntryType;
    private String emvData;
    private String transactionReference;
    private int attemptCount;
    private ApiServices.TransactionUpdateApi service;

    public SecondGenCryptoRequest() {
        super(GlobalSettings.getPaymentServerUrl(), "/payments/updatetransactioninfo");
        attemptCount = 0;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getPosEntryType() {
        return posEntryType;
    }

    public void setPosEntryType(String posEntryType) {
        this.posEntryType = posEntryType;
    }

    public void submit(final TransactionInfoListener listener) {
        if (GlobalSettings.getDebugMode()){
            mockMode = true;
        }
        buildAdapter();

        // The service has to be created after buildAdapter, since it comes from the adapter just
        // built with fresh signature headers.
        service = getRestAdapter().create(ApiServices.TransactionUpdateApi.class);

        JSONObject object = new JSONObject();
        try {
            object.put("posEntryType", getPosEntryType());
            object.put("transactionReference", getTransactionReference());
            object.put("emvData", getEmvData());
            object.put("authToken", getAuthToken());
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception's own message is passed on, unlike the services that report an empty
            // message or none on this path.
            listener.onError(ErrorUtils.createErrorHolder(e.getMessage(), 0, 10001));
            return;
        }

        attemptCount++;
        // The JSON object is sent as a plain string body.
        TypedString body = new TypedString(object.toString());
        service.updateTransactionInfo(body, new Callback<CardInfo>() {

            @Override
            public void success(CardInfo cardInfo, Response response) {
                handleResponse(cardInfo, response);
            }

            private void handleResponse(CardInfo cardInfo, Response response) {
                // the result is ignored
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // failures are ignored
            }
        });
    }
}
