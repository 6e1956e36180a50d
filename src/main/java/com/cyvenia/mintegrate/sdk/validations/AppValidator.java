/*
 * Sends a signed request to validate the SDK integration to the validation host of the session's
 * region. On a parsed response code of 200 it stores any returned service URLs in GlobalSettings
 * and then calls onSuccess. Other codes become an ErrorHolder for onError. Network failures are
 * mapped by ErrorUtils, and one code triggers a single resend against the region's default host.
 * Each validate call rebuilds the adapter, so a base URL changed with setBaseUrl takes effect on
 * that call.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.utils.RequestSigner;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Validates the current SDK integration.
 *
 */
public class AppValidator extends ApiRequest {

    /**
     * The parsed response code that selects external error 70000 instead of the default 70002.
     */
    private final int VERSION_MISMATCH_CODE = 1028;
    private String bundleId;
    private String sdkOperation;
    private String TAG = AppValidator.class.getName();
    /**
     * Goes up by one for each request sent and is reset to zero when a response is parsed.
     */
    private int retryCount;

    public AppValidator(String bundleId, String sdkOperation) {
        // The base URL is resolved here from SessionStore's region code, so the region must be set
        // before construction.
        super(defaultServer(), "/mintegrate/validate/v4");
        this.bundleId = bundleId;
        this.sdkOperation = sdkOperation;

        this.retryCount = 0;
    }

    /**
     * The validation host of the region set with the keys.
     */
    private static String defaultServer() {
        // Looked up again on each call, so the failure handler compares against the region's
        // current host, not the one chosen at construction.
        return GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode()).getValidationHost();
    }

    /**
     * Validates the current integration and invokes the callback when the task is completed.
     */
    public void validate(final ValidationCallback callback) {
    	
    	// Mock mode is switched on before the adapter is built, so that the build can see it; this
    	// class never switches it back off.
    	if (GlobalSettings.getDebugMode())
    		mockMode = true;
    	// Rebuilding on every call is what lets the retry in failure use the base URL it has just
    	// reset.
    	buildAdapter();

        ApiServices.ValidationApi validationApi = getRestAdapter().create(ApiServices.ValidationApi.class);
        String apiKey = SessionStore.getIntegratorApiKey();
        String clientSecret = SessionStore.getClientSecret();

        // The path given to the signer must match the request path, because the signature is
        // computed over it.
        RequestSigner signer = new RequestSigner();
        // The signature covers the path, keyed with the client secret. The timestamp sent must be
        // the one from the same signing result.
        RequestSigner.Signature sigResult = signer.sign("/mintegrate/validate/v4", clientSecret);

        // User-supplied values are URL-encoded one by one, while the signature and the fixed
        // literals are sent as they are.
        Map<String, String> validationParams = new HashMap<String, String>();
        try {
            validationParams.put("integratorSignature", sigResult.getSignature());
            validationParams.put("integratorApiKey", URLEncoder.encode(apiKey, "UTF-8"));
            validationParams.put("integratorTimestamp", URLEncoder.encode(sigResult.getTimestamp(), "UTF-8"));
            // The SDK version is sent as a fixed string.
            validationParams.put("versionNumber", URLEncoder.encode("1.17.3cp", "UTF-8"));
            validationParams.put("bundleId", URLEncoder.encode(bundleId, "UTF-8"));
            validationParams.put("clientType", "ANDROID");
            validationParams.put("sdkOperation", URLEncoder.encode(sdkOperation, "UTF-8"));
            validationParams.put("env", "OFFLINE");
            validationParams.put("requestURL", "");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // does, onError gets external code 10001 and no request is sent.
            callback.onError(ErrorUtils.createErrorHolder("", 0, 10001));
            return;
        }

        retryCount++;
        validationApi.validate(validationParams, new Callback<ValidationResponse>() {
            @Override
            public void success(ValidationResponse validationResponse, Response response) {
               retryCount = 0;
            	int responseCode = ResponseCodeParser.parse(validationResponse.getResponseCode());
                // The callback null check guards the whole branch, so with a null callback a 200
                // response stores no URLs and the else branch is skipped too.
                if (callback != null && responseCode == 200) {
                    // Save values for later use
                	if (validationResponse.getServerUrl() != null)
                		GlobalSettings.setPaymentServerUrl(validationResponse.getServerUrl());
                    // Only URLs present in the response replace the stored values, so an omitted
                    // field keeps whatever value GlobalSettings already holds.
                    if (validationResponse.getForgotPinBankUrl() != null)
                    	GlobalSettings.setForgotPinBankUrl(validationResponse.getForgotPinBankUrl());
                    if (validationResponse.getAuthServicesUrl() != null)
                    	GlobalSettings.setAuthServicesUrl(validationResponse.getAuthServicesUrl());
                    if (validationResponse.getRkiUrl() != null)
                    	GlobalSettings.setRkiUrl(validationResponse.getRkiUrl());
                    if (validationResponse.getTmsUrl() != null)
                    	GlobalSettings.setTmsUrl(validationResponse.getTmsUrl());
                    if (validationResponse.getIntegratedServicesUrl() != null)
                    	GlobalSettings.setIntegratedServicesUrl(validationResponse.getIntegratedServicesUrl());
                    // The URLs are stored before onSuccess, so the callback can already read them
                    // from GlobalSettings.
                    callback.onSuccess(validationResponse);

                } else if (callback != null) {
                    ErrorHolder requestError;
                    // For example, a parsed code of 1028 yields 70000, and any other non-200 code,
                    // such as 500, keeps 70002.
                    int externalErrorCode = 70002;

                    if (responseCode == VERSION_MISMATCH_CODE) {
                        externalErrorCode = 70000;

                    }
                    // The server's error message and its parsed code are passed along with the
                    // external code.
                    requestError = ErrorUtils.createErrorHolder(validationResponse.getErrorMessage(),
                            responseCode,
                            externalErrorCode);
                    callback.onError(requestError);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
                    
                    // Retry once against the default server
                    if (errorCode == 70003 &&
                    		!(getBaseUrl().equals(defaultServer()))) {
                    	
                    	// This runs only when the mapped code is 70003 and the base URL differs
                    	// from the region's host. After the reset the two match, so a second 70003
                    	// falls through and is reported, which allows at most one such resend.
                    	setBaseUrl(defaultServer());
                    	validate(callback);
                    	return;
                    }

                    // The cause's message is preferred; the fixed text is used only when there is
                    // no cause.
                    String message = (retrofitError.getCause() != null) ? retrofitError.getCause().getMessage() : "Validation Network Failure";

                    ErrorHolder errorHolder = ErrorUtils.createErrorHolder(message, 0, errorCode);
                    callback.onError(errorHolder);
                }
            }
        });
    }

    /**
     * Interface to respond when the validation task is completed.
     */
    public interface ValidationCallback {
        void onSuccess(ValidationResponse validationResponse);

        void onError(ErrorHolder errorHolder);
    }
}
