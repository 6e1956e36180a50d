/*
 * Submits an online purchase to the payment server and reports the outcome through
 * PurchaseListener. Callers set the amount, tokens and notes, and a transaction reference and
 * merchant signature image when the static allowSignature flag is on. submit adds the last known
 * location and the default time zone ID, posts the JSON to the endpoint path given to the
 * constructor, and maps the reply. Failures whose text contains an EOFException are resubmitted
 * while retryCount is 2 or less. A reply succeeds only when its response code string equals 200
 * ignoring case; other codes become SDK error numbers.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.location.Location;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.LocationHelper;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class PurchaseRequest extends ApiRequest {
    /**
     * Tag for the log line written on every network failure.
     */
    protected final static String TAG = PurchaseRequest.class.getSimpleName();

    private ApiServices.OnlineAuthApi service;

    /**
     * Shared by all resubmits of one submit chain; set back to 0 only on success or on a failure
     * that is not retried.
     */
    private int retryCount = 0;
    private String transactionAmount;
    private String authToken;
    private String transactionToken;
    /**
     * Static, so this setting applies to every PurchaseRequest in the process at once, not to a
     * single instance.
     */
    private static boolean allowSignature;
    private String transactionReference;
    private String notes;
    private String merchantSignatureImage;

    public PurchaseRequest() {
        super(GlobalSettings.getPaymentServerUrl(), "/payments/submitPurchase/v2");
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getTransactionToken() {
        return transactionToken;
    }

    public void setTransactionToken(String transactionToken) {
        this.transactionToken = transactionToken;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public static boolean isAllowSignature() {
        return allowSignature;
    }

    public static void setAllowSignature(boolean allowSignature) {
        PurchaseRequest.allowSignature = allowSignature;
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

    public void submit(final PurchaseListener listener) {
        mockMode = true;
        buildAdapter();
        service = getRestAdapter().create(ApiServices.OnlineAuthApi.class);

        JSONObject json = new JSONObject();
        String url = getPath();

        try {
            Location lastLocation = LocationHelper.getLastLocation();
            // With no known location both coordinates go out as the string "0", while a known
            // location sends numbers, so the JSON value type differs between the two cases.
            if (lastLocation != null) {
                json.put("longitude", lastLocation.getLongitude());
                json.put("latitude", lastLocation.getLatitude());
            } else {
                json.put("longitude", "0");
                json.put("latitude", "0");
            }
            json.put("transactionAmount", transactionAmount);
            // The zone ID, for example Europe/London, is sent rather than a display name.
            json.put("timezone", TimeZone.getDefault().getID());
            json.put("transactionToken", getAuthToken());
            json.put("authToken", getTransactionToken());
            json.put("notes", getNotes());
            // When the flag is off, transactionReference and merchantSignatureImage are left out
            // of the body entirely.
            if (isAllowSignature()) {
                json.put("transactionReference", getTransactionReference());
                json.put("merchantSignatureImage", getMerchantSignatureImage());
            }

        } catch (JSONException ex) {
            // A JSON error reports error type 10001 with code 0 and skips the network call.
            ex.printStackTrace();
            listener.onError(ErrorUtils.createErrorHolder("", 0, 10001));
            return;
        }
        String path = url;
        // Only the first slash is removed, so an endpoint of "/payments/submitPurchase/v2" becomes
        // "payments/submitPurchase/v2" for the path argument of postOnlineAuth.
        path = path.replaceFirst("/", "");
        // Raised before each send: attempts at counts 1 and 2 may be retried on EOF, and a third
        // failure is reported.
        retryCount++;
        TypedString typedObject = new TypedString(json.toString());
        service.postOnlineAuth(
                path, typedObject, new Callback<OnlineAuthResponse>() {
                    @Override
                    public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                        handleResponse(onlineAuthResponse, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        int errorCode;
                        String errorMessage = "";
                        // Every failure is logged, including those that are retried.
                        SdkLogger.logMessage(TAG, error.toString());
                        // retry when the connection was closed prematurely
                        if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                            submit(listener);
                        } else {
                            retryCount = 0;
                            // Only the final failure is mapped, with the cause's message when
                            // there is one.
                            errorCode = ErrorUtils.mapRetrofitError(error);

                            if (error.getCause() != null) {
                                errorMessage = error.getCause().getMessage();
                            } else {
                                errorMessage = "PurchaseRefund Network Failure";
                            }

                            listener.onError(ErrorUtils.createErrorHolder(errorMessage,
                                    0, errorCode));
                        }
                    }

                    public void handleResponse(OnlineAuthResponse onlineAuthResponse, Response response) {
                        // A null response body is reported to the listener with 10013.
                        if (onlineAuthResponse != null) {
                            // The comparison is on the string, so only "200" in any case succeeds;
                            // a null or any other code goes to error mapping.
                            if (onlineAuthResponse.getResponseCode() == null ||
                                    !onlineAuthResponse.getResponseCode().equalsIgnoreCase(String
                                            .valueOf(200))) {
                                int responseCode;
                                int errorType;

                                if (onlineAuthResponse.getResponseCode() != null) {
                                    // The code string is parsed to an int so it can be passed as
                                    // the response code of the ErrorHolder.
                                    responseCode = Integer.valueOf(onlineAuthResponse.getResponseCode
                                            ());

                                    // Known server codes map to fixed SDK error types, for example
                                    // 1004 gives 10009 and 603 gives 25010; any code not listed
                                    // gives 10013.
                                    if (onlineAuthResponse.getResponseCode().equals("1010")) {
                                        errorType = 10008;
                                    } else if (onlineAuthResponse.getResponseCode().equals("1003")) {
                                        errorType = 10029;
                                    } else if (onlineAuthResponse.getResponseCode().equals("1004")) {
                                        errorType = 10009;
                                    } else if (onlineAuthResponse.getResponseCode().equals("1008")) {
                                        errorType = 10020;
                                    } else if (onlineAuthResponse.getResponseCode().equals("1009")) {
                                        errorType = 10019;
                                    } else if (onlineAuthResponse.getResponseCode().equals("1007")) {
                                        errorType = 10001;
                                    } else if (onlineAuthResponse.getResponseCode().equals("603")) {
                                        errorType = 25010;
                                    } else {
                                        errorType = 10013;
                                    }
                                } else {
                                    // A null response code gives code 0, error type 10013 and an
                                    // empty message.
                                    responseCode = 0;
                                    errorType = 10013;
                                }

                                String errorMessage;
                                if (onlineAuthResponse.getResponseCode() != null) {
                                    errorMessage = onlineAuthResponse.getErrorMessage();
                                } else {
                                    errorMessage = "";
                                }

                                listener.onError(ErrorUtils.createErrorHolder(errorMessage,
                                        responseCode, errorType));
                            } else {
                                // The counter is reset only here on a reply, so an error reply
                                // leaves it at its current value.
                                retryCount = 0;
                                listener.onSuccess(onlineAuthResponse);
                            }
                        } else {
                            listener.onError(ErrorUtils.createErrorHolder("", 0, 10013));
                        }
                    }
                }
        );
    }

    public interface PurchaseListener {
        public void onSuccess(OnlineAuthResponse onlineAuthResponse);

        public void onError(ErrorHolder errorHolder);
    }
}
