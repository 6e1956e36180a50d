/*
 * Validates the integrating app against the validation host of the current region and, on success,
 * stores the service URLs the backend returns in SessionStore. validate signs the fixed path with
 * the client secret. It sends the signature, API key, timestamp, bundle id and operation as
 * parameters, URL-encoding most of them. It resends on EOF failures, up to three sends in total.
 * Other requests in this package read the stored URLs in their constructors, so they pick up new
 * values only when built after a successful validation.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.RequestSigner;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Calls the backend validation service and stores the service URLs it returns.
 */
public class Validation extends BaseRequest {

    /**
     * The backend response code that maps to SDK error 70000. Every other non-200 code below 99999
     * maps to 70002.
     */
    private final int unsupportedCode=1028;
    private String TAG = Validation.class.getName();
    private String bundleId;
    private String sdkOperation;

    /**
     * Counts the sends made for the current validation. It is incremented before each send and
     * reset in handleSuccess.
     */
    private int retryCount;
    public Validation(String bundleId, String sdkOperation) {
        // The validation host comes from the gateway config selected by the value in
        // SessionStore.getRegionCode().
        super(GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode()).getValidationHost(),
                "/mintegrate/validate/v4");
        this.bundleId = bundleId;
        this.sdkOperation = sdkOperation;
        retryCount = 0;
    }

    /**
     * Validates the app against the backend and stores the service URLs returned for
     * further operations
     * @param listener Callback for reporting success or error
     */
    public void validate(final Listener listener) {
        if(SessionStore.getMockMode()) {
            mockMode = true;
        }

        initRestAdapter();

        MintegrateApi.ValidationService service = getRestAdapter().create(MintegrateApi.ValidationService.class);

        String apiKey = SessionStore.getIntegratorApiKey();
        String clientSecret = SessionStore.getClientSecret();

        RequestSigner signer = new RequestSigner();
        // The signed string is the same path given to the superclass. The signature's timestamp is
        // sent with it as integratorTimestamp.
        RequestSigner.Signature signature = signer.sign("/mintegrate/validate/v4", clientSecret);
        Map<String, String> authOptions = new HashMap<>();
        try {
            // The signature value is put in unencoded, unlike the encoded values below.
            authOptions.put("integratorSignature", signature.getSignature());
            // URLEncoder.encode throws NullPointerException if apiKey, bundleId or
            // sdkOperation is null.
            authOptions.put("integratorApiKey", URLEncoder.encode(apiKey, "UTF-8"));
            authOptions.put("integratorTimestamp", URLEncoder.encode(signature.getTimestamp(), "UTF-8"));
            authOptions.put("versionNumber", URLEncoder.encode("4.1.2.1cp", "UTF-8"));
            authOptions.put("bundleId", URLEncoder.encode(bundleId, "UTF-8"));
            authOptions.put("clientType", "ANDROID");
            authOptions.put("sdkOperation", URLEncoder.encode(sdkOperation, "UTF-8"));
            authOptions.put("sdkVersion", "4.1.2.1cp");
            // env and requestURL are fixed values, not taken from the session.
            authOptions.put("env", "TEST");
            authOptions.put("requestURL","");
        } catch (UnsupportedEncodingException e) {
            // Only UnsupportedEncodingException is caught here. It is reported as 10001, and no
            // request is sent.
            listener.onError(ErrorFactory.createError("", 0, 10001));
            return;
        }

        retryCount = retryCount + 1;
        service.validate(authOptions, new Callback<ValidationResponse>() {
            @Override
            public void success(ValidationResponse validationResponse, Response response) {
                handleSuccess(validationResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    // Trace: the first send sets retryCount to 1. EOF failures resend at 2 and 3,
                    // and a third EOF is reported. A null listener drops the failure without
                    // resending.
                    if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                        validate(listener);
                    } else {
                        int errorCode = ErrorFactory.getErrorCode(error);
                        String errorMessage = "Validation Network Failure";
                        if(error.getCause()!=null)
                        {
                            errorMessage = error.getCause().getMessage();
                        }
                        listener.onError(ErrorFactory.createError(errorMessage, 0, errorCode));
                    }
                }

            }

            private void handleSuccess(ValidationResponse validationResponse, Response response) {
                retryCount = 0;

                // With a null listener there is no one to report the outcome to.
                if (listener == null) {
                    return;
                }
                if (validationResponse == null) {
                    // A null body gives 70002 with no gateway code.
                    listener.onError(ErrorFactory.createError("", 0, 70002));
                    return;
                }
                int responseCode = ResponseCodes.parseResponseCode(validationResponse.getResponseCode());
                if (responseCode != 200) {
                    // Codes of 99999 and above pass through as the SDK code. Below that, the raw
                    // code is kept as the gateway code; for example, 1028 gives (message, 1028,
                    // 70000) and 401 gives (message, 401, 70002).
                    if (responseCode >= 99999) {
                        listener.onError(ErrorFactory.createError(validationResponse.getErrorMessage(), 0, responseCode));
                    } else {
                        int errorResponseCode = responseCode;
                        if (responseCode == unsupportedCode) {
                            errorResponseCode = 70000;
                        } else {
                            errorResponseCode = 70002;
                        }
                        listener.onError(ErrorFactory.createError(validationResponse.getErrorMessage(), responseCode, errorResponseCode));
                    }
                } else {
                    // Each returned URL is stored in SessionStore, where other requests read it as
                    // their base URL. Null values leave the previous one unchanged.
                    if (validationResponse.getServerUrl() != null) {
                        // SignatureConfirmation reads this value in its constructor as its base
                        // URL.
                        SessionStore.setPaymentServerUrl(validationResponse.getServerUrl());
                    }
                    if (validationResponse.getForgotPinBankUrl() != null) {
                        SessionStore.setForgotPinBankUrl(validationResponse.getForgotPinBankUrl());
                    }
                    if (validationResponse.getAuthServicesUrl() != null) {
                        SessionStore.setAuthServicesUrl(validationResponse.getAuthServicesUrl());
                    }
                    if (validationResponse.getRkiUrl() != null) {
                        SessionStore.setRkiUrl(validationResponse.getRkiUrl());
                    }
                    if (validationResponse.getTmsUrl() != null) {
                        // TmsUpgrade's constructor reads this value as its base URL.
                        SessionStore.setTmsUrl(validationResponse.getTmsUrl());
                    }
                    if(validationResponse.getIntegratedServicesUrl()!=null)
                    {
                        // TransactionDetails and TransactionHistory read this value as their base
                        // URL.
                        SessionStore.setIntegratedServicesUrl(validationResponse.getIntegratedServicesUrl());
                    }
                    // The listener is notified only after all URLs are stored, so code run from
                    // onSuccess sees the new values.
                    listener.onSuccess(validationResponse);
                }
            }

        });
    }

    /** Callback interface to report success or error */
    public interface Listener {
        void onSuccess(ValidationResponse response);
        void onError(ErrorHolder errorHolder);
    }
}
