/*
 * Runs the forgot-PIN flow in two network steps. publish first checks that the app may use the
 * "FORGOT_PIN" operation through Validation. On a 200 response it authenticates the request's muid
 * through MuidAuthenticator, and success reaches the callback's onCompletion. Errors from either
 * step go to MintegrateError.postErrorMessage, marked with the server that failed. The validation
 * field holds only the pending check, so that start, resume and cancel can release it.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ForgotPINRequest;
import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.MuidAuthenticator;
import com.cyvenia.mintegrate.sdk.validations.Validation;

@SuppressWarnings("WeakerAccess")
public class ForgotPinHandler implements RequestHandle {

    private String tag = ForgotPinHandler.class.getName();

    private ForgotPINRequest request;

    private DefaultCallback callback;

    private Session session;

    private Validation validation;

    /**
     * Fields are set before execute, so they are already assigned even when a null request or
     * callback makes execute throw.
     */
    public ForgotPinHandler(ForgotPINRequest requestBase, DefaultCallback callback, Session session) throws MintegrateException {
        this.session = session;
        request = requestBase;
        this.callback = callback;
        execute(requestBase, callback);
    }

    @Override
    public void publish(final Object err) {
        // The err argument is ignored; every call begins a new validation.
        startValidation();
    }

    @Override
    public void start() {
        // start only drops a pending validation, and publish must run again to begin the flow.
        releaseValidation();
    }

    @Override
    public void cancel() {
        // Clearing the callback does not stop an authentication already in flight; its successful
        // result is then dropped.
        releaseValidation();
        callback = null;
    }

    @Override
    public void execute(Object... obj) throws MintegrateException {
        for(Object o: obj){
            if (o == null)
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Resuming releases any validation that was pending, so the flow does not continue on its
        // own after a resume.
        releaseValidation();
    }

    /**
     * The field is set to null after release, so repeated calls release nothing twice.
     */
    private void releaseValidation() {
        if (validation != null) {
            validation.release();
            validation = null;
        }
    }

    private void startValidation() {
        // The operation is checked against this app's package name.
        validation = new Validation(SessionStore.getAppContext().getPackageName(), "FORGOT_PIN");
        validation.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse response) {
                // Cleared first, so a later releaseValidation does not release a check that has
                // already finished.
                validation = null;
                // Only response code 200 moves on to muid authentication.
                if (Integer.valueOf(response.getResponseCode()) == 200) {
                    authenticate();
                }
            }

            @Override
            public void onError(ErrorHolder err) {
                validation = null;
                // Validation failures are marked as coming from the access-control server, with
                // marker 0.
                MintegrateError.postErrorMessage(callback, session, err.getInternalError(), err.getInternalErrorMessage(), err.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
            }
        });
    }

    private void authenticate() {
        // A new authenticator is made for each attempt and is not kept, so the release methods
        // cannot reach it.
        MuidAuthenticator authenticator = new MuidAuthenticator();
        authenticator.setMuid(request.getMuid());
        authenticator.authenticate(new MuidAuthenticator.AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResponse response) {
                // A null callback means cancel ran while authentication was in flight.
                if (callback != null) {
                    callback.onCompletion(session);
                }
            }

            @Override
            public void onError(ErrorHolder err) {
                // The same error path as validation, but marked as coming from the auth server.
                MintegrateError.postErrorMessage(callback, session, err.getInternalError(), err.getInternalErrorMessage(), err.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
            }
        });
    }

}
