/*
 * Runs a user login from credentials to a LoginResponse, including first-time activation and a
 * forced PIN change. Each publish call acts on the current state. The first call validates LOGIN
 * access and then authenticates the user id and PIN. If the server requires activation, the caller
 * is asked to accept terms, then to supply an activation code, then a new PIN, the last two sent
 * back through publish as Strings. Once authenticated, user settings are fetched when the region
 * config asks for them, and the login completes. Each server step writes its auth token back into
 * the request, and every in-flight task is held in a field so start and cancel can abort it.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.SettingsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.ActivationRequest;
import com.cyvenia.mintegrate.sdk.validations.AuthenticationRequest;
import com.cyvenia.mintegrate.sdk.validations.ChangePinRequest;
import com.cyvenia.mintegrate.sdk.validations.SettingsRequest;
import com.cyvenia.mintegrate.sdk.validations.Validation;

/**
 * A submit login object is instantiated at run time to handle the entire flow of login attempt for a user
 */
public class SubmitLoginHandler implements RequestHandle {

    private static final String TAG = "SubmitLoginHandler";
    /**
     * Receives the step prompts onWaitForTerms, onWaitForUserActivation and onWaitForChangePIN, as
     * well as the final result and errors.
     */
    private SubmitLoginRequest.LoginCallback callback;
    private SubmitLoginRequest request;
    private Session session;
    private SubmitLoginState state;
    /**
     * Each task field is set while its request runs and is cleared by its own listener, so
     * cancelTasks only reaches work still in flight.
     */
    private AuthenticationRequest loginTask;
    /**
     * The latest authentication result; the PIN change replaces it, and its token is the one used
     * for settings and the final response.
     */
    private AuthenticationResponse authResponse;
    private ActivationRequest activationTask;
    private String userId;
    /**
     * Starts as the request's PIN and is replaced by a changed PIN, so the final response carries
     * the PIN that now works.
     */
    private String userPin;
    private SettingsRequest settingsTask;
    private Validation loginValidation;
    private String secondaryToken;
    private ChangePinRequest changePinTask;

    /**
     * Copied from the region config in the constructor; false skips the settings request.
     */
    private boolean settingsRequired = false;

    public SubmitLoginHandler(SubmitLoginRequest loginRequest, SubmitLoginRequest.LoginCallback callback, Session session) throws MintegrateException {
        this.session = session;
        this.request = loginRequest;
        this.callback = callback;
        this.state = SubmitLoginState.SubmitLoginHandlerStateLogin;

        // Besides the null checks, execute throws IllegalArgumentException when no config exists
        // for the region, which guards the config read below.
        execute(loginRequest, callback);
        ReceiptDetails details = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        // The fetch-user-settings flag of the config decides whether settings are fetched after
        // authentication.
        settingsRequired = details.isFetchUserSettings();
    }

    @Override
    public void publish(Object publishObj) {
        // Each case reads or advances state; SubmitLoginHandlerStateCompleted has no case, so
        // publishing after completion does nothing.
        switch (state) {
            case SubmitLoginHandlerStateLogin:
                // Credentials are copied only in this state; later states work from these copies
                // and the request's auth token.
                userId = request.getUserID();
                userPin = request.getUserPin();
                startLoginValidation();
                break;

            case SubmitLoginHandlerStateWaitingForTerms:
                // The state moves before the callback, so a publish made from
                // onWaitForUserActivation already goes to activation.
                state = SubmitLoginState.SubmitLoginHandlerStateWaitingForUserActivation;
                callback.onWaitForUserActivation(session);
                break;

            case SubmitLoginHandlerStateWaitingForUserActivation:
                // publishObj must be a String, the activation code here and the new PIN below; any
                // other type fails the cast with ClassCastException.
                startActivation(publishObj);
                break;
            case SubmitLoginHandlerStateWaitingForChangePIN:
                startPinChange(publishObj);
                break;
        }
    }

    private void startPinChange(Object publishObj) {
        String pin = (String) publishObj;
        userPin = pin;
        changePinTask = new ChangePinRequest();
        changePinTask.setPin(pin);
        // The change uses the token written back by activation.
        changePinTask.setAuthToken(request.getAuthToken());
        changePinTask.submit(new ChangePinRequest.PinListener() {
            @Override
            public void onSuccess(AuthenticationResponse response) {
                changePinTask = null;
                authResponse = response;
                // The change returns a fresh authentication, whose token drives settings and the
                // final response.
                fetchSettings();
            }

            @Override
            public void onError(ErrorHolder error) {
                changePinTask = null;
                // On failure the state stays at WaitingForChangePIN, so publishing another PIN
                // retries; the debug state posted is its ordinal, 3.
                MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
            }
        });
    }

    private void startActivation(Object publishObj) {
        String activationCode = (String) publishObj;
        activationTask = new ActivationRequest();
        activationTask.setActivationCode(activationCode);
        // Uses the token stored when authentication asked for activation.
        activationTask.setAuthToken(request.getAuthToken());
        activationTask.activate(new ActivationRequest.ActivationListener() {
            @Override
            public void onSuccess(AuthenticationResponse response) {
                activationTask = null;
                // State and token move before the prompt, so the caller's next publish is taken as
                // the new PIN.
                state = SubmitLoginState.SubmitLoginHandlerStateWaitingForChangePIN;
                request.setAuthToken(response.getAuthToken());
                callback.onWaitForChangePIN(session);
            }

            @Override
            public void onError(ErrorHolder error) {
                activationTask = null;
                // The state is left at WaitingForUserActivation, so a new code can be published;
                // ordinal 2 is posted.
                MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
            }

        });
    }

    private void startLoginValidation() {
        loginValidation = new Validation(SessionStore.getAppContext().getPackageName(), "LOGIN");
        loginValidation.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse response) {
                loginValidation = null;

                // Non-200 codes end here with no callback; a non-numeric code throws
                // NumberFormatException.
                if (Integer.valueOf(response.getResponseCode()) == 200) {
                    startLogin();
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                loginValidation = null;
                // Access-check failures report debug state 0 and the access-control server as
                // origin.
                MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
            }
        });
    }

    @Override
    public void start() {

        // Starting only aborts running tasks; state is not reset, so the next publish continues
        // from wherever the flow stopped.
        cancelTasks();
    }

    @Override
    public void cancel() {
        cancelTasks();
    }

    private void cancelTasks() {
        if (loginTask != null) {
            loginTask.cancel();
            loginTask = null;
        }

        if (activationTask != null) {
            activationTask.cancel();
            activationTask = null;
        }

        if (changePinTask != null) {
            changePinTask.cancel();
            changePinTask = null;
        }

        if (loginValidation != null) {
            loginValidation.cancel();
            loginValidation = null;
        }

        if (settingsTask != null) {
            settingsTask.cancel();
            settingsTask = null;
        }
    }

    @Override
    public void execute(Object... args) throws MintegrateException {
        for(Object object : args) {
            if(object == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }

            // A missing region configuration is reported as IllegalArgumentException rather than
            // MintegrateException.
            if (GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode()) == null)
                throw new IllegalArgumentException("failed to initialise region configuration");
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
    }

    public enum SubmitLoginState {
        SubmitLoginHandlerStateLogin,
        SubmitLoginHandlerStateWaitingForTerms,
        SubmitLoginHandlerStateWaitingForUserActivation,
        SubmitLoginHandlerStateWaitingForChangePIN,
        SubmitLoginHandlerStateCompleted;

        public static SubmitLoginState[] getValues(){return values().clone();}
        public static SubmitLoginState valueFromName(String state) {return Enum.valueOf(SubmitLoginState.class, state);}
    }

    /**
     * Authenticates with the copied user id and PIN; the response decides between the activation
     * path and going straight to settings.
     */
    protected void startLogin() {

        loginTask = new AuthenticationRequest();
        loginTask.setPin(userPin);
        loginTask.setMobileUserId(userId);
        loginTask.authenticate(new AuthenticationRequest.AuthenticationListener() {
            @Override
            public void onSuccess(AuthenticationResponse response) {
                loginTask = null;
                authResponse = response;
                if (authResponse.isActivationRequired()) {
                    state = SubmitLoginState.SubmitLoginHandlerStateWaitingForTerms;
                    // The token from this response is stored so activation can use it.
                    request.setAuthToken(response.getAuthToken());
                    callback.onWaitForTerms(session);
                } else{
                    fetchSettings();
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                loginTask = null;
                // A failed login returns to the first state, so the next publish re-reads
                // credentials and validates again; ordinal 0 is posted.
                state = SubmitLoginState.SubmitLoginHandlerStateLogin;
                MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
            }
        });
    }

    private void completeLogin(SettingsResponse settings) {
        LoginResponse loginResponse = new LoginResponse();
        loginResponse.setPin(userPin);
        loginResponse.setUserID(userId);
        // The token comes from the newest authentication: the login itself, or the PIN change when
        // activation ran.
        loginResponse.setAuthToken(authResponse.getAuthToken());

        // Completed is set before the callback, so publishes made from onCompletion do nothing.
        state = SubmitLoginState.SubmitLoginHandlerStateCompleted;

        if(settings != null){
            loginResponse.setUserSettings(settings.getSettings());
            // Settings are also stored in SessionStore; when settings are skipped, neither the
            // response nor the store gets them.
            SessionStore.setUserSettings(settings.getSettings());
        }

        callback.onCompletion(session, loginResponse);
    }

    private void fetchSettings() {
        if (!settingsRequired) {
            completeLogin(null);
        } else {
            // Settings are requested with the newest auth token.
            settingsTask = new SettingsRequest(authResponse.getAuthToken());
            settingsTask.fetch(new SettingsRequest.SettingsListener() {
                @Override
                public void onSuccess(SettingsResponse response) {
                    settingsTask = null;
                    // A null settings response gives no callback.
                    if (response != null) {
                        completeLogin(response);
                    }
                }

                @Override
                public void onError(ErrorHolder error) {
                    settingsTask = null;
                    // A settings failure sends the flow back to the login state, so the posted
                    // debug state is 0 whatever step came before, and the next publish restarts
                    // from validation.
                    state = SubmitLoginState.SubmitLoginHandlerStateLogin;
                    MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), 70004, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
                }
            });
        }
    }
}
