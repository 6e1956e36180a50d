/*
 * Logs a user out by sending the auth token to the auth server's authTokens path through a
 * Retrofit DeleteResourceService, then hands the outcome to a LogoutCallback. setAuthToken must be
 * called before submit, because the token is appended to the request path as a query parameter.
 * Each submit rebuilds the rest adapter and the service. A failure whose error text names an
 * EOFException is resent, and only the final outcome reaches the callback.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Deletes the auth token on the auth server (logout) and reports the result to a LogoutCallback.
 */
public class LogoutSubmitter extends BaseRequest {

    private MintegrateApi.DeleteResourceService logoutService;
    private String authToken;
    private int retryCount = 0;

    public LogoutSubmitter() {
        super(SessionStore.getAuthServicesUrl(), "/authentication/v1/authTokens");
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void submit(final LogoutCallback callback) {
        if (SessionStore.getMockMode()) {
            mockMode = true;
        }

        initRestAdapter();
        logoutService = getRestAdapter().create(MintegrateApi.DeleteResourceService.class);

        // Counts attempts since the last reported outcome; both reporting paths reset it to zero.
        retryCount++;

        // The leading slash is dropped to fit the "/{requestPath}" template.
        String requestPath = getPath().substring(1) + "?authToken=" + authToken;
        logoutService.deleteResource(requestPath, new Callback<AuthenticationResponse>() {
            @Override
            public void success(AuthenticationResponse authenticationResponse, Response response) {
                retryCount = 0;
                // A reply without a body is an error carrying the HTTP status and code 25006.
                if (authenticationResponse == null) {
                    callback.onError(ErrorFactory.createError("Logout Empty Response", response.getStatus(), 25006));
                    return;
                }
                // Success is decided by the response code inside the body, not by the HTTP status;
                // any other code is reported with the body's error message.
                int statusCode = ResponseCodes.parseCode(authenticationResponse.getResponseCode());
                if (statusCode == 200) {
                    callback.onSuccess(authenticationResponse);
                } else {
                    callback.onError(ErrorFactory.createError(authenticationResponse.getErrorMessage(), statusCode, 25006));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The count is raised before each send. An EOF on the first or second attempt
                // (count 1 or 2) resends, and one on the third (count 3) is reported, so at most
                // three attempts are made.
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(callback);
                } else {
                    retryCount = 0;
                    // Status 0 marks that no HTTP reply was read; the message falls back to a
                    // fixed text when the error has no cause.
                    String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "Logout Network Failure";
                    callback.onError(ErrorFactory.createError(errorMessage, 0, ErrorFactory.getErrorCode(error)));
                }
            }
        });
    }

    public interface LogoutCallback {
        void onSuccess(AuthenticationResponse response);

        void onError(ErrorHolder errorHolder);
    }
}
