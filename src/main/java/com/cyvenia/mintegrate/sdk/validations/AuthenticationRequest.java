/*
 * Requests an auth token by posting a mobile user id and PIN as JSON to the auth services, and
 * reports the outcome to an AuthenticationListener. authenticate prepares the adapter and body and
 * sends them. The callback retries EOF failures by calling authenticate again, or passes the
 * parsed body to handleResponse. handleResponse treats 200 and 300 as success and maps known
 * server error codes onto external codes. retryCount links authenticate and the callback within
 * one attempt sequence.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.mock.MockClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class AuthenticationRequest extends BaseRequest {

	private MintegrateApi.AuthTokenService authService;
	private String pin;
	private String mobileUserId;
	/**
	 * This counts sends in the current sequence and is reset to 0 whenever a result reaches the
	 * listener.
	 */
	private int retryCount = 0;

	public AuthenticationRequest() {
		super(SessionStore.getAuthServicesUrl(), "/authentication/v1/authTokens");
		retryCount = 0;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getMobileUserId() {
		return mobileUserId;
	}

	public void setMobileUserId(String mobileUserId) {
		this.mobileUserId = mobileUserId;
	}

	public void authenticate(final AuthenticationListener listener) {

		// This only turns mockMode on and never clears it here.
		if (SessionStore.getMockMode()) {
			mockMode = true;
		}

		initRestAdapter();
		authService = getRestAdapter().create(MintegrateApi.AuthTokenService.class);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobileUserId", getMobileUserId());
			jsonObject.put("pin", getPin());

		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure is reported as 25000 with an empty message, before any send.
			listener.onError(ErrorFactory.createError("", 0, 25000));
			return;
		}

		retryCount++;

		TypedString body = new TypedString(jsonObject.toString());

		authService.createAuthToken(body, new Callback<AuthenticationResponse>() {

			@Override
			public void success(AuthenticationResponse authResponse, Response response) {
				handleResponse(authResponse, response);
			}

			@Override
			public void failure(RetrofitError error) {
				// Because retryCount is raised before each send and retries continue while it is
				// at most 2, an EOF failure is retried twice, for three sends in all, before it is
				// reported.
				if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
					authenticate(listener);
				} else {
					retryCount = 0;
					String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "Activation Network Failure";
					int status = ErrorFactory.getErrorCode(error);
					listener.onError(ErrorFactory.createError(errorMessage, 0, status));
				}
			}

			public void handleResponse(AuthenticationResponse authResponse, Response response) {
				retryCount = 0;

				// A missing or unreadable body is reported as the generic 25000 with an empty message.
				if (authResponse == null) {
					listener.onError(ErrorFactory.createError("", 0, 25000));
					return;
				}

				int statusCode = ResponseCodes.parseCode(authResponse.getResponseCode());

				if (authResponse != null && (statusCode == 200 || statusCode == 300)) {

					// 300 means the account still has to be activated
					if (statusCode == 300) {
						authResponse.setActivationRequired(true);
					} else {
						authResponse.setActivationRequired(false);
					}

					listener.onSuccess(authResponse);
				} else {

					// Known server codes map to fixed external codes. For example, 1043 gives
					// 25005, and both 1045 and 1047 give 25003. The raw server code goes as the
					// second createError argument and the mapped code as the third.
					int externalErrorCode;
					if (statusCode == 1030) {
						externalErrorCode = 25009;
					} else if (statusCode == 1032) {
						externalErrorCode = 25008;
					} else if (statusCode == 1041) {
						externalErrorCode = 25000;
					} else if (statusCode == 1042) {
						externalErrorCode = 25011;
					} else if (statusCode == 1043) {
						externalErrorCode = 25005;
					} else if (statusCode == 1044) {
						externalErrorCode = 25001;
					} else if (statusCode == 1045 || statusCode == 1047) {
						externalErrorCode = 25003;
					} else if (statusCode >= 99999) {
						// if anything above 99999, then return what we got back
						listener.onError(ErrorFactory.createError(authResponse.getErrorMessage(), 0, statusCode));
						return;
					} else {
						// if anything else, return a generic error
						externalErrorCode = 25000;
					}

					listener.onError(ErrorFactory.createError(authResponse.getErrorMessage(), statusCode, externalErrorCode));
				}

			}
		});

	}

	@Override
	protected void configureMockClient(MockClient client) {
		// Only the mobile user id is given to the mock client; the PIN is not.
		client.setUserID(this.mobileUserId);
	}

	public interface AuthenticationListener {
		public void onSuccess(AuthenticationResponse authResponse);

		public void onError(ErrorHolder errorHolder);
	}
}
