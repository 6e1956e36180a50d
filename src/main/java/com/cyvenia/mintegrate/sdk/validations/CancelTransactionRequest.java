/*
 * Cancels a transaction on the payment server and reports through CancelTransactionListener.
 * Callers set the EMV data, transaction reference, tokens and POS entry type; submit builds a JSON
 * body with a nested deviceDetail object, fixed zero coordinates and the default time zone display
 * name, and posts it. Failures whose text contains an EOFException are resubmitted while
 * retryCount is 2 or less, and any other failure is mapped to an error. A reply counts as success
 * only when its parsed response code is 200.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class CancelTransactionRequest extends ApiRequest {
    protected final static String TAG = CancelTransactionRequest.class.getSimpleName();
    /**
     * Attempt counter for one submit chain; raised before each send and reset on any reply or on
     * the final failure.
     */
    private int retryCount = 0;

    private String emvData;
    private String transactionReference;
    private String transactionToken;
    private String authToken;
    private String posEntryType;

    private String signedToken;

    /**
     * Rebuilt on each submit from a new adapter.
     */
    private ApiServices.SubmitCancelApi api;

    public CancelTransactionRequest() {
        super(GlobalSettings.getPaymentServerUrl(), "/payments/submitCancel");
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public void setTransactionToken(String transactionToken) {
        this.transactionToken = transactionToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getSignedToken() {
        return signedToken;
    }

    public void setSignedToken(String signedToken) {
        this.signedToken = signedToken;
    }

    public void setPosEntryType(String posEntryType) {
        this.posEntryType = posEntryType;
    }

    public String getPosEntryType() {
        return posEntryType;
    }

    public void submit(final CancelTransactionListener listener) {
        if (GlobalSettings.getDebugMode())
            mockMode = true;

        buildAdapter();
        api = getRestAdapter().create(ApiServices.SubmitCancelApi.class);

        JSONObject json = new JSONObject();

        try {
            // Device details go out as one nested object; accumulate on a key with no previous
            // value stores this object directly.
            JSONObject deviceDetail = new JSONObject();
            deviceDetail.put("type", "PED");
            deviceDetail.put("vendor", "MIURA");
            // The "model" field takes the global device type, not the per-request
            // transactionReference field.
            deviceDetail.put("model", GlobalSettings.getDeviceType());
            deviceDetail.put("version", "1.0.0");
            json.accumulate("deviceDetail", deviceDetail);
            json.put("posEntryType", getPosEntryType());
            json.put("emvData", emvData);
            // Coordinates are always the string "0" here; no location lookup is done.
            json.put("longitude", "0");
            json.put("latitude", "0");
            json.put("transactionReference", transactionReference);
            // getDisplayName gives a readable name such as "Greenwich Mean Time", not a zone ID
            // such as Europe/London.
            json.put("timezone", TimeZone.getDefault().getDisplayName());
            json.put("transactionToken", transactionToken);
            json.put("authToken", getAuthToken());

        } catch (JSONException ex) {
            ex.printStackTrace();
            // A JSON error reports error type 10011 with code 0 and makes no network call.
            listener.onError(ErrorUtils.createErrorHolder("", 0, 10011));
            return;
        }
        // Counting before the send means EOF failures at counts 1 and 2 are retried and a third is
        // reported.
        retryCount++;
        TypedString typedObject = new TypedString(json.toString());
        api.submitCancel(typedObject, new Callback<OnlineAuthResponse>() {
            @Override
            public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                handleResponse(onlineAuthResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                int errorCode;
                String errorMessage = "";
                SdkLogger.logMessage(TAG, error.toString());
                // retry when the connection was closed prematurely
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(listener);
                } else {
                    retryCount = 0;
                    // Only the final failure is mapped, with the cause's message or a fixed text
                    // when there is no cause.
                    errorCode = ErrorUtils.mapRetrofitError(error);

                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    } else {
                        errorMessage = "Cancel Transaction Network failure";
                    }
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }

            public void handleResponse(OnlineAuthResponse cancelResponse, Response response) {
                // Reset on every reply, success or error, so the next submit starts a fresh chain.
                retryCount = 0;
                // A null body yields code 0, which fails the 200 check below.
                int responseCode = cancelResponse != null
                        ? ResponseCodeParser.parseCode(cancelResponse.getResponseCode()) : 0;
                if (cancelResponse == null || responseCode != 200) {
                    int errorType;

                    // Only 603 gets its own type, 25010; every other non-200 code, including 0 for
                    // a null body, becomes 10011, and the raw code is passed along.
                    if (responseCode == 603) {
                        errorType = 25010;
                    } else {
                        errorType = 10011;
                    }
                    listener.onError(ErrorUtils.createErrorHolder(
                            cancelResponse != null ? cancelResponse.getErrorMessage() : "",
                            responseCode, errorType));
                    return;
                }

                listener.onSuccess(cancelResponse);
            }
        });
    }

    public interface CancelTransactionListener {
        public void onSuccess(OnlineAuthResponse response);

        public void onError(ErrorHolder errorHolder);
    }
}
