/*
 * Drives a multi-step login for one request through LoginState, with each deliver call running the
 * step for the current state. The first deliver checks app access, then validates the user id and
 * pin; if the account needs activation the caller is told to wait for terms, then for activation,
 * whose code arrives as the next deliver result, and then for a new PIN, which arrives the same
 * way. Every successful path ends by fetching user settings, storing token and settings in
 * GlobalSettings and passing a LoginResponse to the login callback. Errors go through
 * MintegrateError with the current state ordinal.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError.DebugDetails.OriginStates;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.settings.UserSettingsData;
import com.cyvenia.mintegrate.sdk.validations.ActivationService;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.ChangePinRequest;
import com.cyvenia.mintegrate.sdk.validations.LoginService;
import com.cyvenia.mintegrate.sdk.validations.UserSettingsFetcher;

public class SubmitLoginHandler implements RequestTask {

	private enum LoginState {

		/**
		 * State when the login sequence starts.
		 */
		SubmitLoginHandlerStateLogin,
		/**
		 * State when login went ok and the user still needs activation.<br/>
		 * After this state the callback is told to wait for user activation.
		 */
		SubmitLoginHandlerStateWaitingForTerms,

		/**
		 * State when the user is waiting for the activation code. <br/>
		 * After this state one of the following can apply: <br/>
		 * - If the activation was successful Waiting for pin change must be
		 * called;
		 */
		SubmitLoginHandlerStateWaitingForUserActivation,
		/**
		 * State when the user is waiting to change his pin. <br/>
		 * After a successful pin change the user settings are fetched and
		 * the request completes.
		 */
		SubmitLoginHandlerStateWaitingForChangePIN,
		/**
		 * State of request completion.
		 */
		SubmitLoginHandlerStateCompleted,
	}

	private RequestBase request;
	private String userId;
	/**
	 * Replaced by the new PIN after a change, so the completion response carries the current one.
	 */
	private String pin;
	private LoginState loginState;
	private LoginService credentialsValidator;
	private ActivationService activationRequest;
	private ChangePinRequest changePinRequest;
	private Activity activity;
	private RequestBase.LoginCallback loginCallback;	
	private String pendingToken;
	/**
	 * Latest authentication result; its token feeds fetchSettings and the final response.
	 */
	private AuthenticationResponse authResponse;
	private Session session;
	private UserSettingsFetcher settingsFetcher;
	private AppValidator accessControl;

	private static final String TAG = "SubmitLoginHandler";

	/**
	 * The callback must be a LoginCallback or the cast throws ClassCastException; execute then
	 * throws MintegrateException if the activity, request or callback is null. No network call
	 * starts until deliver is called.
	 */
	public SubmitLoginHandler(RequestBase loginRequest,
			RequestBase.Callback callback, Session session, Activity activity)
			throws MintegrateException {
		this.session = session;
		this.request = loginRequest;
		this.loginCallback = (RequestBase.LoginCallback) callback;
		this.activity = activity;
		loginState = LoginState.SubmitLoginHandlerStateLogin;
		execute(activity, loginRequest, callback);
	}

	/**
	 * The result is used only in the activation and PIN states, where it must be a String; the
	 * Login and terms states ignore it, and Completed does nothing.
	 */
	@Override
	public void deliver(Object result) {
		switch (loginState) {
		case SubmitLoginHandlerStateLogin:

			userId = request.getUserID();
			pin = request.getUserPin();
			checkAccessControl();
			break;
		case SubmitLoginHandlerStateWaitingForTerms:

			// Accepting terms only advances the state; the activation code comes with the next
			// deliver.
			loginState = LoginState.SubmitLoginHandlerStateWaitingForUserActivation;
			loginCallback.onWaitForUserActivation(session);
			break;
		case SubmitLoginHandlerStateWaitingForUserActivation: {			
				handleActivation(result);
		}
			break;
		case SubmitLoginHandlerStateWaitingForChangePIN:
			handlePinChange(result);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the new PIN with the token stored after activation; on success the returned
	 * authentication replaces authResponse, so settings are fetched with the post-change token. An
	 * error leaves the state unchanged, so it reports ordinal 3 and the next deliver tries the
	 * change again.
	 */
	private void handlePinChange(Object result) {
		final String newPin = (String) result;
		this.pin = newPin;
		changePinRequest = new ChangePinRequest();
		changePinRequest.setPin(newPin);
		changePinRequest.setAuthToken(GlobalSettings.getAuthToken());
		changePinRequest.submit(new ChangePinRequest.ChangePinListener() {

			@Override
			public void onError(ErrorHolder error) {
				changePinRequest = null;
				MintegrateError.postErrorMessage(loginCallback, session,
						error.getInternalError(),
						error.getInternalErrorMessage(), error.getExternalError(),
						loginState.ordinal(), OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
			}

			@Override
			public void onSuccess(AuthenticationResponse result) {
				changePinRequest = null;
				authResponse = result;
				fetchSettings();
			}

		});
	}

	/**
	 * The state stays at WaitingForUserActivation until success, so an error reports ordinal 2 and
	 * another deliver with a code tries again.
	 */
	private void handleActivation(Object result) {
		String activationCode = (String) result;
		activationRequest = new ActivationService();
		activationRequest.setActivationCode(activationCode);
		activationRequest.setAuthToken(GlobalSettings.getAuthToken());
		activationRequest.activate(new ActivationService.ActivationListener() {

			@Override
			public void onError(ErrorHolder error) {
				activationRequest = null;
				MintegrateError.postErrorMessage(loginCallback, session,
						error.getInternalError(),
						error.getInternalErrorMessage(), error.getExternalError(),
						loginState.ordinal(), OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
			}

			@Override
			public void onSuccess(AuthenticationResponse response) {
				activationRequest = null;
				// Moving to the PIN state before the callback means the next deliver result is
				// taken as the new PIN.
				loginState = LoginState.SubmitLoginHandlerStateWaitingForChangePIN;
				// Later calls read this value back through GlobalSettings.getAuthToken().
				GlobalSettings.setAuthToken(response.getAuthToken());
				loginCallback.onWaitForChangePIN(session);
			}

		});
	}

	/**
	 * Asks the access-control server whether this app package may perform LOGIN; only a response
	 * code of 200 goes on to credential validation, any other code ends the flow without a
	 * callback, and errors report ordinal 0.
	 */
	private void checkAccessControl() {
		accessControl = new AppValidator(activity.getPackageName(), "LOGIN");
		accessControl.validate(new AppValidator.ValidationCallback() {
			
			@Override
			public void onSuccess(ValidationResponse response) {
				accessControl = null;
				Integer responseCode = Integer.valueOf(response.getResponseCode());
				if(responseCode == 200){
					validateCredentials();
				}
			}
			
			@Override
			public void onError(ErrorHolder error) {
				accessControl = null;
				MintegrateError.postErrorMessage(loginCallback, session,
						error.getInternalError(),
						error.getInternalErrorMessage(), error.getExternalError(),
						0, OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
			}
		});
	}

	/**
	 * Both start and retry only cancel outstanding calls; loginState is kept, so the next deliver
	 * repeats the step for the current state.
	 */
	@Override
	public void start() {
		releaseRequests();
	}

	@Override
	public void retry() {
		releaseRequests();
	}

	/**
	 * Cancels and drops every in-flight call so its listener no longer acts.
	 */
	private void releaseRequests() {
		if (credentialsValidator != null) {
			credentialsValidator.cancel();
			credentialsValidator = null;
		}
		if (activationRequest != null) {
			activationRequest.cancel();
			activationRequest = null;
		}
		if (changePinRequest != null) {
			changePinRequest.cancel();
			changePinRequest = null;
		}
		if(accessControl != null){
			accessControl.cancel();
			accessControl = null;
		}
		if (settingsFetcher != null) {
			settingsFetcher.cancel();
			settingsFetcher = null;
		}
	}

	/**
	 * Only checks arguments: any null throws MintegrateException, and an empty argument list
	 * passes.
	 */
	@Override
	public void execute(Object... args) throws MintegrateException {
		for (Object i : args) {
			if (i == null)
				throw new MintegrateException(
						"Object passed to Mintegrate SDK is null");
		}
	}

	@Override
	public void finish() {

	}

	@Override
	public void abort() {
	}

	/**
	 * Logs in with the user id and pin read in the first deliver. A failure resets to Login before
	 * reporting, so it reports ordinal 0 and the next deliver starts again from the access check;
	 * success asks for terms when activation is required and otherwise fetches settings.
	 */
	protected void validateCredentials() {

		credentialsValidator = new LoginService();
		credentialsValidator.setPin(pin);
		credentialsValidator.setMobileUserId(userId);
		credentialsValidator.login(new LoginService.LoginListener() {

			@Override
			public void onError(ErrorHolder error) {
				credentialsValidator = null;
				loginState = LoginState.SubmitLoginHandlerStateLogin;
				MintegrateError.postErrorMessage(loginCallback, session,
						error.getInternalError(),
						error.getInternalErrorMessage(), error.getExternalError(),
						loginState.ordinal(), OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
			}

			@Override
			public void onSuccess(AuthenticationResponse response) {
				credentialsValidator = null;
				authResponse = response;
				if(authResponse.isActivationRequired()){
					loginState = LoginState.SubmitLoginHandlerStateWaitingForTerms;
					loginCallback.onWaitForTerms(session);
				}else{
					fetchSettings();
				}
				
			}
		});
	}

	private void completeLogin() {

		LoginResponse apiResponse = new LoginResponse();
		apiResponse.setPin(pin);
		apiResponse.setUserID(userId);
		apiResponse.setAuthToken(authResponse.getAuthToken());

		GlobalSettings.setAuthToken(authResponse.getAuthToken());
		loginState = LoginState.SubmitLoginHandlerStateCompleted;
		loginCallback.onCompletion(session, apiResponse);
	}

	/**
	 * Final step of every successful path, using authResponse's token; on success it builds the
	 * LoginResponse, saves token and settings globally and marks the request completed. The error
	 * always carries external code 70004 rather than the one in ErrorHolder, and resets to Login
	 * so it reports ordinal 0.
	 */
	private void fetchSettings() {
		settingsFetcher = new UserSettingsFetcher(authResponse.getAuthToken());
		settingsFetcher.fetchSettings(new UserSettingsFetcher.SettingsCallback() {
			
			@Override
			public void onSuccess(UserSettingsData response) {
				// Without an authentication result, a settings success produces no callback.
				if(authResponse != null){
					LoginResponse apiResponse = new LoginResponse();
					apiResponse.setPin(pin);
					apiResponse.setUserID(userId);
					apiResponse.setAuthToken(authResponse.getAuthToken());
					apiResponse.setUserSettings(response.getUserSettings());
					
					GlobalSettings.setAuthToken(authResponse.getAuthToken());
					GlobalSettings.setUserSettings(response.getUserSettings());
					
					loginState = LoginState.SubmitLoginHandlerStateCompleted;
					loginCallback.onCompletion(session, apiResponse);
				}
			}
			
			@Override
			public void onError(ErrorHolder error) {
				settingsFetcher = null;
				loginState = LoginState.SubmitLoginHandlerStateLogin;
				MintegrateError.postErrorMessage(loginCallback, session,
						error.getInternalError(),
						error.getInternalErrorMessage(), 
						70004,
						loginState.ordinal(), OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
			}
		});
	}
}
