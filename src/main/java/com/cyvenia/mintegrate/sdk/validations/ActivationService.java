/*
 * Sends an activation code and an auth token as a JSON body to the activation endpoint and reports
 * the parsed reply to an ActivationListener. Each activate call turns on mock mode when the global
 * debug flag is set, rebuilds the signed adapter from ApiRequest, and then posts asynchronously
 * using the values set beforehand. A reply whose parsed code is 200 goes to onSuccess, while any
 * other reply, a null reply or a JSON build failure ends in onError. Transport failures whose text
 * names an EOFException rerun activate a limited number of times before being reported.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class ActivationService extends ApiRequest {

    public interface ActivationListener {
        void onSuccess(AuthenticationResponse response);

        void onError(ErrorHolder err);
    }

    private String activationCode;
    private String authToken;
    /**
     * Counts sends in the current retry chain; it is raised before each send and reset to zero
     * once a reply or a final failure is reported.
     */
    private int attemptCount;
    private ApiServices.ActivationApi service;

    public ActivationService() {
        super(GlobalSettings.getAuthServicesUrl(),
                "/authentication/v1/activation");
        attemptCount = 0;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void activate(final ActivationListener listener) {

        if (GlobalSettings.getDebugMode()){
            mockMode = true;
        }
        buildAdapter();

        service = getRestAdapter().create(ApiServices.ActivationApi.class);

        JSONObject object = new JSONObject();

        try {
            object.put("activationCode", getActivationCode());
            object.put("authToken", getAuthToken());
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorHolder err = new ErrorHolder();
            err.setExternalError(25007);
            listener.onError(err);
            return;
        }
        // Counted only after the body is built, so a JSON failure does not use up a retry. With
        // the check in failure, the counter reads 1, 2 and then 3 across the first send and two
        // EOF retries, so at most three sends happen before the error is reported.
        attemptCount++;
        TypedString body = new TypedString(object.toString());
        service.activateAccount(body, new Callback<AuthenticationResponse>() {

            @Override
            public void success(AuthenticationResponse responseObj, Response response) {
                handleResponse(responseObj, response);
            }

            private void handleResponse(AuthenticationResponse response, Response responseObj) {

                // Reset before the reply is inspected so that a later activate call starts a fresh
                // retry chain.
                attemptCount = 0;
                if (response != null) {

                    int responseCode = ResponseCodeParser.parse(response.getResponseCode());

                    if (responseCode == 200) {
                        listener.onSuccess(response);
                    } else {
                        // Any non-200 code, such as 401, is reported with the server's message and
                        // code 25007; the server code itself is passed on as 0.
                        listener.onError(ErrorUtils.createErrorHolder(response.getResponseMessage(), 0, 25007));
                    }
                } else {
                    listener.onError(ErrorUtils.createErrorHolder("", 0, 25007));
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // The match is on the error's text, so only failures whose description names
                // EOFException are retried; each retry calls activate again, which rebuilds the
                // adapter and so signs again with a fresh timestamp.
                if (retrofitError.toString().contains("java.io.EOFException") && (attemptCount <= 2)) { // retry
                    activate(listener);
                } else {
                    attemptCount = 0;
                    int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
                    String errorMessage = "Network failure";
                    // The cause's message replaces the default text whenever a cause exists, even
                    // though that message may itself be null.
                    if (retrofitError.getCause() != null) {
                        errorMessage = retrofitError.getCause().getMessage();
                    }
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }

        });

    }
}
