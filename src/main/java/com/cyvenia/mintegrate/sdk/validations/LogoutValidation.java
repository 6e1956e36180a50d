/*
 * Ends a session by sending DELETE authentication/v1/authTokens?authToken=<token> to the
 * authentication services URL and reporting the result to a LogoutListener. logout rebuilds the
 * adapter on each attempt and treats a parsed code of 200 as success and anything else as SDK
 * error 25006. It resends on an EOFException while retryCount allows; setAuthToken must be called
 * first.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.net.HttpURLConnection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LogoutValidation extends ApiRequest {
    private String authToken;
    /**
     * Attempts in the current logout chain, shared by the recursive retries and reset when the
     * server replies or the final failure is reported.
     */
    private int retryCount = 0;
    private ApiServices.DeleteAuthPathApi logoutApi;

    public LogoutValidation() {
        super(GlobalSettings.getAuthServicesUrl(), "/authentication/v1/authTokens");
        retryCount = 0;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void logout(final LogoutListener listener) {
        if (GlobalSettings.getDebugMode()) {
            mockMode = true;
        }

        buildAdapter();
        logoutApi = getRestAdapter().create(ApiServices.DeleteAuthPathApi.class);

        retryCount++;

        // The token is placed in the query as given: for abc123 the path is
        // authentication/v1/authTokens?authToken=abc123.
        String requestPath = String.format("/authentication/v1/authTokens".substring(1) + "?authToken=%s", getAuthToken());
        logoutApi.deleteAuthPath(requestPath, new Callback<AuthenticationResponse>() {
            @Override
            public void success(AuthenticationResponse authenticationResponse, Response response) {
                retryCount = 0;
                // An empty body converts to null, so it is reported before the response is dereferenced.
                if (authenticationResponse == null) {
                    // Unlike the error below, this one carries the HTTP status of the response
                    // rather than a server response code.
                    listener.onError(ErrorUtils.createErrorHolder("Logout Empty Response", response.getStatus(), 25006));
                    return;
                }
                int responseCode = ResponseCodeParser.parse(authenticationResponse.getResponseCode());

                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        if (authenticationResponse != null) {
                            listener.onSuccess(authenticationResponse);
                        }
                        break;
                    default:
                        // Any parsed code other than 200 reports the server message and that code
                        // with SDK error 25006.
                        listener.onError(ErrorUtils.createErrorHolder(authenticationResponse.getResponseMessage(), responseCode, 25006));
                        break;
                }
            }

            public void failure(RetrofitError error) {
                // retry when the connection was closed early
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    // retryCount is 1 on the first send, so EOF failures retry at 2 and 3 and the
                    // third EOF is reported: three sends at most.
                    logout(listener);
                } else {
                    retryCount = 0;

                    // Replaced by the cause's message when the error has one; the SDK code comes
                    // from ErrorUtils.mapRetrofitError.
                    String errorMessage = "Logout Network Failure";
                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    }

                    int errorCode = ErrorUtils.mapRetrofitError(error);
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }
        });
    }

    public interface LogoutListener {
        void onSuccess(AuthenticationResponse authenticationResponse);
        void onError(ErrorHolder error);
    }
}
