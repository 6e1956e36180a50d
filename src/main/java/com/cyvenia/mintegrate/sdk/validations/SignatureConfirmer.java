/*
 * Posts a customer's signature image for a transaction to the payment server as a JSON body. The
 * body also holds fixed device details, the device IP, the transaction reference and the auth
 * token. The setters must be called before submit, because the body is built from the fields when
 * submit runs. A parsed code of 200 goes to onSuccess; other codes, a missing body and network
 * failures go to onError. EOF failures are resent up to three attempts in all. Every outcome calls
 * the callback directly, so submit needs a non-null callback.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class SignatureConfirmer extends ApiRequest {

    protected static final String TAG = SignatureConfirmer.class.getSimpleName();
    /**
     * Created again on each submit from the adapter built for that call.
     */
    private ApiServices.SignatureConfirmationApi service;
    private String signatureImage;
    private String sessionId;
    private String deviceIp;
    private String authToken;
    private String transactionReference;
    /**
     * Counts attempts in the current series, so failure can stop EOF resends after the third one.
     */
    private int retryCount = 0;

    /**
     * Initializes the fetcher for Signature Confirmation endpoint.
     */
    public SignatureConfirmer() {
        // The payment server URL is read at construction, so it must already be set in
        // GlobalSettings.
        super(GlobalSettings.getPaymentServerUrl(), "/payments/signatureConfirmation");
    }

    public void setSignatureImage(String signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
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

    public void submit(final SignatureCallback callback) {
    	
    	if (GlobalSettings.getDebugMode())
            mockMode = true;
    	buildAdapter();
        // The adapter is built first so that the service proxy uses the mock mode set just above.
        service = getRestAdapter().create(ApiServices.SignatureConfirmationApi.class);

        JSONObject params = new JSONObject();
        try {
            JSONObject deviceDetails = new JSONObject();
            deviceDetails.put("type", "PED");
            deviceDetails.put("vendor", "MIURA");
            // The model is taken from the device type setting.
            deviceDetails.put("model", GlobalSettings.getDeviceType());
            deviceDetails.put("version", "1.0.0");
            // On a key that is not yet present, accumulate stores the object just as put would, so
            // deviceDetail holds a single object.
            params.accumulate("deviceDetail", deviceDetails);
            // With Android's JSONObject, putting a null value removes the key, so any field left
            // unset is simply missing from the body.
            params.put("transactionReference", transactionReference);
            params.put("deviceIP", deviceIp);
            params.put("signatureImage", signatureImage);
            // The location is always sent as zero and the timezone as a fixed zone.
            params.put("longitude", "0");
            params.put("latitude", "0");
            params.put("timezone", "Australia/Sydney");
            params.put("authToken", getAuthToken());


        } catch (JSONException e1) {
            e1.printStackTrace();
            // When the body cannot be built, onError gets 10001 and nothing is sent.
            callback.onError(ErrorUtils.createErrorHolder("", 0, 10001));
            return;
        }

        retryCount++;
        TypedString requestBody = new TypedString(params.toString());
        service.confirmSignature(requestBody, new Callback<OnlineAuthResponse>() {
            @Override
            public void success(final OnlineAuthResponse signatureResponse, Response response) {

                // A null body is reported through onError, and the retry count is reset.
                if (signatureResponse != null) {
                    retryCount = 0;
                    // The parsed code decides success, while the error code reported below comes
                    // from converting the raw string. For example, "603" parses to 603, so 603 is
                    // reported with external code 25010.
                    int responseCode = ResponseCodeParser.parse(signatureResponse.getResponseCode());

                    if (responseCode == 200) {
                        callback.onSuccess(signatureResponse);

                    } else {
                        ErrorHolder requestError;
                        int errorCode = 0;
                        if (signatureResponse.getResponseCode() != null)
                            errorCode = Integer.valueOf(signatureResponse.getResponseCode());

                        // Any non-200 code other than 603 is reported with external code 10013.
                        int externalErrorCode = 10013;
                        if (responseCode == 603) {
                            externalErrorCode = 25010;
                        }
                        requestError = ErrorUtils.createErrorHolder(signatureResponse.getErrorMessage(),
                                errorCode, externalErrorCode);
                        callback.onError(requestError);
                    }
                } else {
                    retryCount = 0;
                    // A missing body is reported with external code 10013 and server code 0.
                    callback.onError(ErrorUtils.createErrorHolder("", 0, 10013));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Every failure is logged, including those that are then resent.
                SdkLogger.logMessage(TAG, retrofitError.toString());

                // Resent while the count is at most 2: attempts 1 and 2 are resent, and attempt 3
                // falls through to the error below.
                if (retrofitError.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(callback);
                    return;
                }
                // Reset so that the next submit starts a new series.
                retryCount = 0;

                int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
                String message = (retrofitError.getCause() != null) ? retrofitError.getCause().getMessage() : "SignatureConfirmation Network Failure";

                ErrorHolder errorHolder = ErrorUtils.createErrorHolder(message, 0, errorCode);
                callback.onError(errorHolder);
            }

        });
    }

    @Override
    public void cancel() {
        // Only delegates to the base class's cancel.
        super.cancel();
    }

    public interface SignatureCallback {

        void onSuccess(OnlineAuthResponse signatureResponse);

        void onError(ErrorHolder errorHolder);
    }
}
