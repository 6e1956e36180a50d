/*
 * Sends a logout request with no result to the caller. publish validates the "LOGOUT" operation
 * for this app. A 200 response creates a LogoutSubmitter with the request's auth token and submits
 * it. Success and error both only clear the submitter reference. start and cancel release a
 * submitter that is still in flight.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.LogoutSubmitter;
import com.cyvenia.mintegrate.sdk.validations.Validation;

@SuppressWarnings("WeakerAccess")
public class SubmitLogoutHandler implements RequestHandle {

    private SubmitLogoutRequest request;

    /**
     * Non-null only while a logout submission is in flight.
     */
    private LogoutSubmitter submitter;

    /**
     * No callback or session is taken; the request supplies only the auth token.
     */
    public SubmitLogoutHandler(SubmitLogoutRequest requestBase) throws MintegrateException {
        request = requestBase;
        execute(requestBase);
    }

    @Override
    public void publish(Object err) {
        // The err argument is ignored; each call validates and, on success, submits again.
        validate("LOGOUT");
    }

    @Override
    public void start() {
        // start releases a pending submission in the same way as cancel.
        if (submitter != null) {
            submitter.release();
            submitter = null;
        }
    }

    @Override
    public void cancel() {
        if (submitter != null) {
            submitter.release();
            submitter = null;
        }
    }

    /**
     * This handler's execute checks nothing, so the constructor never throws.
     */
    @Override
    public void execute(Object... obj) throws MintegrateException {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    private void validate(String operation) {
        Validation validation = new Validation(SessionStore.getAppContext().getPackageName(), operation);
        validation.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse response) {
                // Only response code 200 leads to submission.
                if (Integer.valueOf(response.getResponseCode()) == 200) {
                    submit();
                }
            }

            @Override
            public void onError(ErrorHolder err) {

            }
        });
    }

    private void submit() {
        submitter = new LogoutSubmitter();
        // The token is read only at this point, after validation.
        submitter.setAuthToken(request.getAuthToken());
        submitter.submit(new LogoutSubmitter.LogoutCallback() {
            @Override
            public void onSuccess(AuthenticationResponse response) {
                // The response is not used; the reference is cleared so that release methods skip
                // a finished submission.
                submitter = null;
            }

            @Override
            public void onError(ErrorHolder err) {
                submitter = null;
            }
        });
    }
}
