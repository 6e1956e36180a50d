/*
 * Logs the user out when delivered: it validates the app for the "LOGOUT" path and, on response
 * code 200, starts revoking the request's auth token and clears the global one. start and retry
 * cancel a revocation that is still running. The listener callbacks clear the same field so that a
 * finished request is not cancelled later.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.LogoutValidation;

/**
 * Request task that logs the user out: validates the app for the logout path, then revokes the
 * auth token and clears the stored one.
 */
public class LogoutHandler implements RequestTask {

    private SubmitLogoutRequest request;
    private LogoutValidation logoutRequest;
    private Activity activity;

    public LogoutHandler(RequestBase request, Activity activity) throws MintegrateException {
        // The cast throws ClassCastException for any request that is not a SubmitLogoutRequest.
        this.request = (SubmitLogoutRequest) request;
        this.activity = activity;
        // execute is empty here, so, unlike the other handlers, null arguments are not rejected.
        execute(activity, request);
    }

    @Override
    public void execute(Object... objects) throws MintegrateException {

    }

    @Override
    public void deliver(Object message) {
        // Each delivery starts a new validation, whatever the message.
        requestLogout("LOGOUT");
    }

    @Override
    public void start() {
        if (logoutRequest != null) {
            logoutRequest.cancel();
            logoutRequest = null;
        }
    }

    @Override
    public void retry() {
        if (logoutRequest != null) {
            logoutRequest.cancel();
            logoutRequest = null;
        }
    }

    @Override
    public void finish() {

    }

    @Override
    public void abort() {

    }


    private void requestLogout(String path) {
        new AppValidator(activity.getPackageName(), path)
                .validate(new AppValidator.ValidationCallback() {
                    @Override
                    public void onSuccess(ValidationResponse validationResponse) {
                        // A non-numeric response code makes Integer.valueOf throw
                        // NumberFormatException; codes other than 200 and validation errors do
                        // nothing.
                        int responseCode = Integer.valueOf(validationResponse.getResponseCode());
                        switch (responseCode) {
                            case 200:
                                revokeAuthToken();
                                // The auth token is cleared right after revocation is started,
                                // without waiting for its result.
                                GlobalSettings.setAuthToken("");
                        }
                    }

                    @Override
                    public void onError(ErrorHolder errorHolder) {

                    }
                });
    }

    private void revokeAuthToken() {
        logoutRequest = new LogoutValidation();
        // The token comes from the request, not from GlobalSettings, so clearing the global token
        // afterwards does not affect this call.
        logoutRequest.setAuthToken(request.getAuthToken());
        logoutRequest.logout(new LogoutValidation.LogoutListener() {
            @Override
            public void onSuccess(AuthenticationResponse response) {
                // Clearing the field in both outcomes means a later start or retry has nothing to
                // cancel.
                logoutRequest = null;
            }

            @Override
            public void onError(ErrorHolder errorHolder) {
                logoutRequest = null;
            }
        });
    }
}
