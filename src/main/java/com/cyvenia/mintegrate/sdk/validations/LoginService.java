/*
 * Requests an auth token for a mobile user id and PIN, posting them as JSON to the auth-tokens
 * endpoint through an adapter that ApiRequest rebuilds on each call. A reply with code 200 or 300
 * counts as a login: the auth token is stored in GlobalSettings before onSuccess, and the 300 case
 * is flagged as needing activation. Other codes are mapped to SDK error codes, and transport
 * failures naming an EOFException are retried by calling login again.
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

public class LoginService extends ApiRequest {
	public interface LoginListener {
		void onSuccess(AuthenticationResponse authenticationResponse);

		void onError(ErrorHolder error);
	}

	private String pin;
	private String mobileUserId;
	private ApiServices.AuthTokensApi service;
	/**
	 * Sends in the current retry chain; the first send plus two EOF retries bring it to 3, after
	 * which the failure is reported.
	 */
	private int attemptCount = 0;

	public LoginService() {
		super(GlobalSettings.getAuthServicesUrl(), "/authentication/v1/authTokens");
		attemptCount = 0;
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

	public void login(final LoginListener listener) {

		if (GlobalSettings.getDebugMode()){
			mockMode = true;
		}
		buildAdapter();

		service = getRestAdapter().create(ApiServices.AuthTokensApi.class);

		JSONObject object = new JSONObject();
		try {
			object.put("mobileUserId", getMobileUserId());
			object.put("pin", getPin());
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(ErrorUtils.createErrorHolder("", 0, 25000));
			return;
		}

		attemptCount++;
		TypedString body = new TypedString(object.toString());
		service.createAuthToken(body, new Callback<AuthenticationResponse>() {

			@Override
			public void success(AuthenticationResponse responseObj,
					Response response) {
				handleResponse(responseObj, response);
			}

			private void handleResponse(AuthenticationResponse response,
					Response responseObj) {

				attemptCount = 0;
				// A null reply gives code 0, which falls through to the default error branch.
				int responseCode = response != null ? ResponseCodeParser.parse(response.getResponseCode()) : 0;

				if (response != null && (responseCode == 200 || responseCode == 300)) {

					// 300 means the account still has to be activated
					if (responseCode == 300) {
						response.setActivationRequired(true);
					} else {
						response.setActivationRequired(false);
					}

					// Stored globally before the listener runs, so code reached from onSuccess
					// already sees the new token.
					GlobalSettings.setAuthToken(response.getAuthToken());
					listener.onSuccess(response);
				} else {

					int errorCode = 0;

					// Example: a reply code of 1042 yields error 25011, while 0 from a null reply
					// or any code not listed here yields 25000.
					if (responseCode == 1030) {
						errorCode = 25009;
					} else if (responseCode == 1032) {
						errorCode = 25008;
					} else if (responseCode == 1041) {
						errorCode = 25000;
					} else if (responseCode == 1042) {
						errorCode = 25011;
					} else if(responseCode == 1043){
						errorCode = 25005;
					}else if(responseCode ==1044){
						errorCode = 25001;
					}else if(responseCode == 1045){
						errorCode = 25003;
					}else{
						errorCode = 25000;
					}
					String errorMessage = response != null ? response.getResponseMessage() : "";

					// Unlike most services in this package, the server's own code is passed along
					// with the mapped one.
					listener.onError(ErrorUtils.createErrorHolder(errorMessage, responseCode, errorCode));
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {

				// The counter was raised before the send, so EOF failures rerun login while it is
				// at most 2, giving no more than three sends in one chain.
				if (retrofitError.toString().contains("java.io.EOFException") && (attemptCount <= 2)) { // retry
					login(listener);
				} else {
					attemptCount = 0;

					String errorMessage = "Activation Network Failure";
					if (retrofitError.getCause() != null) {
						errorMessage = retrofitError.getCause().getMessage();
					}
					int errorCode = ErrorUtils.mapRetrofitError(retrofitError);

					listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
				}
			}

		});

	}
}
