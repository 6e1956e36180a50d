/*
 * Builds a refund request body as JSON from the values set on the instance, the device's last
 * known location and the default time zone, then posts it asynchronously to the payment server
 * through a Retrofit online-auth service. Callers set the amount, tokens and notes before calling
 * submit. When the class-wide reference mode is on, they also set the transaction reference and,
 * where the region requires it, a merchant signature. The outcome reaches a RefundListener:
 * onSuccess for response code 200, otherwise onError with server codes translated into SDK error
 * codes. An instance counter lets end-of-stream network failures be retried by resubmitting.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.location.Location;

import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LocationTracker;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class RefundRequest2 extends BaseRequest {

    protected static final String logTag = RefundRequest2.class.getSimpleName();

    private String transactionAmount;
    private String transactionToken;
    private String authToken;
    private String transactionReference;
    /**
     * Static, so one flag is shared by every instance and stays set until changed; submit reads it
     * to decide whether to add the reference and signature fields.
     */
    private static boolean referenceMode;
    /**
     * Counts submit attempts for the current refund; reset to 0 on success, on the final network
     * failure and on a null response body.
     */
    private int retryCount = 0;
    private String notes;
    private String merchantSignatureImage;
    private MintegrateApi.OnlineAuthService refundService;

    public RefundRequest2() {
        // The payment server URL is read from the session store when the request is constructed.
        super(SessionStore.getPaymentServerUrl(), "/payments/submitRefund/v3");

    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getTransactionToken() {
        return transactionToken;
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

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public static boolean isReferenceMode() {
        return referenceMode;
    }

    public static void setReferenceMode(boolean referenceMode) {
        RefundRequest2.referenceMode = referenceMode;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMerchantSignatureImage() {
        return merchantSignatureImage;
    }

    public void setMerchantSignatureImage(String merchantSignatureImage) {
        this.merchantSignatureImage = merchantSignatureImage;
    }

    /**
     * Each call recreates the adapter and service and rebuilds the body from the current field
     * values, which is what lets the failure callback retry by calling submit again with the same
     * listener.
     */
    public void submit(final RefundListener listener) {
        initRestAdapter();
        refundService = getRestAdapter().create(MintegrateApi.OnlineAuthService.class);
        final JSONObject object = new JSONObject();
        String path = getPath();
        try {
            Location lastLocation = LocationTracker.getLastLocation();
            if (lastLocation != null) {
                object.put("longitude", lastLocation.getLongitude());
                object.put("latitude", lastLocation.getLatitude());
            } else {
                object.put("longitude", "0");
                object.put("latitude", "0");
            }
            object.put("transactionAmount", transactionAmount);
            object.put("timezone", TimeZone.getDefault().getID());

            object.put("transactionToken", getTransactionToken());
            object.put("authToken", getAuthToken());
            object.put("notes", getNotes());
            object.put("sdkVersion", "4.1.2.1cp");
            object.put("platformType", "Android");
            // Reference mode adds the original transaction reference; the signature image is added
            // only if the gateway config for the session's region requires it.
            if (isReferenceMode()) {
                object.put("transactionReference", getTransactionReference());
                if (GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode()).isMerchantSignatureRequired()) {
                    object.put("merchantSignatureImage", getMerchantSignatureImage());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON build failure is reported as error 10001 without any network call, and the
            // retry counter is left unchanged.
            listener.onError(ErrorFactory.create("", 0, 10001));
            return;
        }

        // Removes only the first slash, so "/payments/submitRefund/v3" is passed to the service as
        // "payments/submitRefund/v3".
        path = path.replaceFirst("/", "");

        retryCount = retryCount + 1;
        TypedString content = new TypedString(object.toString());
        refundService.postOnlineAuth(path, content, new Callback<OnlineAuthResponse>() {
            @Override
            public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                handleResponse(onlineAuthResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtil.logWithTag(logTag, error.toString());

                // Only failures whose text mentions an EOFException are retried. The counter is 1
                // after the first attempt and 2 after the second, so a third attempt still runs. A
                // third such failure (counter 3) falls through to the error, giving at most three
                // attempts.
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(listener);
                } else {
                    retryCount = 0;
                    int code = ErrorFactory.fromRetrofitError(error);
                    // Uses the underlying cause's message when there is one, else a fixed
                    // network-failure text.
                    String message = error.getCause() != null ? error.getCause().getMessage() : "PurchaseRefund Network Failure";
                    listener.onError(ErrorFactory.create(message, 0, code));
                }
            }

            private void handleResponse(OnlineAuthResponse response, Response response1) {
                if (response != null) {
                    // Success needs a response code equal to "200"; any other or null code goes to
                    // the error branch.
                    if (response.getResponseCode() != null && response.getResponseCode().equalsIgnoreCase(String.valueOf(200))) {
                        retryCount = 0;
                        listener.onSuccess(response);
                    } else {
                        // Default SDK error code, replaced below for known server codes; for
                        // example a response code of "1010" yields errorCode 10008 with
                        // responseCode 1010 in the ErrorHolder.
                        int errorCode = 10013;
                        int responseCode = 0;
                        if (response.getResponseCode() != null) {
                            responseCode = Integer.valueOf(response.getResponseCode());
                            if (response.getResponseCode().equals("1010"))
                                errorCode = 10008;
                            else if (response.getResponseCode().equals("1003"))
                                errorCode = 10029;
                            else if (response.getResponseCode().equals("1004"))
                                errorCode = 10009;
                            else if (response.getResponseCode().equals("1008"))
                                errorCode = 10020;
                            else if (response.getResponseCode().equals("1009"))
                                errorCode = 10019;
                            else if (response.getResponseCode().equals("1007"))
                                errorCode = 10001;
                            else if (response.getResponseCode().equals("603"))
                                errorCode = 25010;
                            else
                                errorCode = 10013;
                        }

                        // With a null response code the message is empty and responseCode stays 0,
                        // so the listener gets error 10013 with code 0.
                        String message = response.getResponseCode() != null ? response.getErrorMessage() : "";
                        listener.onError(ErrorFactory.create(message, responseCode, errorCode));
                    }
                } else {
                    // A null response body is reported as error 10013 with an empty message and
                    // code 0.
                    retryCount = 0;
                    listener.onError(ErrorFactory.create("", 0, 10013));
                }
            }
        });
    }


    /**
     * Receives the final outcome of submit; attempts that are retried after an end-of-stream
     * failure report nothing until the last attempt finishes.
     */
    public interface RefundListener {

        public void onSuccess(OnlineAuthResponse data);

        public void onError(ErrorHolder errorHolder);

    }
}
