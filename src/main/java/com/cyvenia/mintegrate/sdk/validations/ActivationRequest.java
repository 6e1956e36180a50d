/*
 * Sends an activation code and auth token as a JSON body to the auth services activation endpoint
 * and reports the outcome to an ActivationListener. activate builds the adapter, service and body,
 * then posts asynchronously. The Retrofit callback either re-enters activate to retry an EOF
 * failure or hands the result to handleResponse, which turns the server's response code into a
 * success or an ErrorHolder. retryCount is shared by activate and the callback across one attempt
 * sequence.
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

public class ActivationRequest extends BaseRequest {

	private MintegrateApi.ActivationService activationService;
	private String activationCode;
	private String authToken;
	/**
	 * activate raises this before each send, and it returns to 0 once a response is handled or a
	 * failure is reported.
	 */
	private int retryCount = 0;

	public ActivationRequest() {
		super(SessionStore.getAuthServicesUrl(), "/authentication/v1/activation");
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

	/**
	 * Retries come back through here, so the adapter, service and body are rebuilt from the
	 * current field values on each attempt.
	 */
	public void activate(final ActivationListener listener) {

		// This only ever switches mockMode on; when the session flag is off, any earlier value
		// stays as it is.
		if (SessionStore.getMockMode()) {
			mockMode = true;
		}

		initRestAdapter();
		activationService = getRestAdapter().create(MintegrateApi.ActivationService.class);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("activationCode", getActivationCode());
			jsonObject.put("authToken", getAuthToken());
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorHolder errorHolder = new ErrorHolder();
			errorHolder.setExternalError(25007);
			listener.onError(errorHolder);
			return;
		}

		retryCount++;

		TypedString body = new TypedString(jsonObject.toString());

		activationService.activate(body, new Callback<AuthenticationResponse>() {

			@Override
			public void success(AuthenticationResponse activationResponse, Response response) {
				handleResponse(activationResponse, response);
			}

			@Override
			public void failure(RetrofitError error) {
				// The EOF test matches on the error's text. Trace: the first send makes retryCount
				// 1, an EOF failure retries at 2, a second retries at 3, and a third is reported,
				// so at most three sends are made.
				if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
					activate(listener);
				} else {
					retryCount = 0;
					int statusCode = ErrorFactory.getErrorCode(error);

					String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "Network failure";

					listener.onError(ErrorFactory.createError(errorMessage, 0, statusCode));
				}

			}

			public void handleResponse(AuthenticationResponse activationResponse, Response response) {
				retryCount = 0;

				// A null body is reported as the generic 25007 with an empty message.
				if (activationResponse != null) {
					int statusCode = ResponseCodes.parseCode(activationResponse.getResponseCode());
					if (statusCode == 200) {
						listener.onSuccess(activationResponse);
					} else {
						// Codes of 99999 and above pass through as the error code; any other
						// non-200 code, such as 404, becomes 25007 carrying the server's message.
						if (statusCode >= 99999) {
							listener.onError(ErrorFactory.createError(activationResponse.getErrorMessage(), 0, statusCode));
						} else {
							listener.onError(ErrorFactory.createError(activationResponse.getErrorMessage(), 0, 25007));
						}
					}
				} else {
					listener.onError(ErrorFactory.createError("", 0, 25007));
				}

			}
		});
	}

	@Override
	protected void configureMockClient(MockClient client) {
		client.setActivationCode(this.activationCode);
	}

	public interface ActivationListener {
		public void onSuccess(AuthenticationResponse activationResponse);

		public void onError(ErrorHolder errorHolder);
	}

}
