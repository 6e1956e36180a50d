/*
 * Requests a transaction token from the auth services. The auth token is sent both as the
 * X-AuthToken header and in a one-field JSON body. requestTransactionToken prepares and sends the
 * request. The callback retries EOF failures by calling it again, or passes the body to
 * handleResponse, which reports success when the code text equals "200" and otherwise builds an
 * error from the code. retryCount is shared between the method and the callback.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class TransactionTokenRequest extends BaseRequest {

	private MintegrateApi.TransactionTokenService tokenService;
	/**
	 * This counts sends in one attempt sequence and is reset when a result is reported.
	 */
	private int retryCount = 0;
	private String authToken;

	public TransactionTokenRequest() {
		super(SessionStore.getAuthServicesUrl(), "/authService/getTransactionToken");
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void requestTransactionToken(final TransactionTokenListener listener) {
		if (SessionStore.getMockMode()) {
			mockMode = true;
		}
		initRestAdapter();
		putHeader("X-AuthToken", authToken == null ? "" : authToken);
		tokenService = getRestAdapter().create(MintegrateApi.TransactionTokenService.class);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("authToken", authToken);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorHolder errorHolder = new ErrorHolder();
			errorHolder.setExternalError(10001);
			listener.onError(errorHolder);
			return;
		}
		retryCount++;
		TypedString body = new TypedString(jsonObject.toString());
		tokenService.getTransactionToken(body, new Callback<TransactionTokenResponse>() {
			@Override
			public void success(TransactionTokenResponse transactionTokenResponse, Response response) {
				handleResponse(transactionTokenResponse, response);
			}

			@Override
			public void failure(RetrofitError error) {
				// With retryCount raised before each send and retries allowed while it is at most
				// 2, three sends are made at most.
				if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
					requestTransactionToken(listener);
				} else {
					retryCount = 0;
					String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "Token Network Failure";
					int status = ErrorFactory.getErrorCode(error);
					listener.onError(ErrorFactory.createError(errorMessage, 0, status));
				}

			}

			public void handleResponse(TransactionTokenResponse t, Response response) {
				retryCount = 0;
				// Success is decided by comparing the code text with "200", not by parsing it.
				if (t != null && t.getResponseCode() != null &&
						t.getResponseCode().equalsIgnoreCase(String.valueOf(200))) {
					listener.onSuccess(t);
				} else {
					// These defaults are used when there is no body or no response code: status 0,
					// external 10001, empty message.
					int statusCode = 0;
					int externalErrorCode = 10001;
					String message = "";
					// t may itself be null here, so a null body still reaches the listener with
					// the default codes.
					if (t != null && t.getResponseCode() != null) {
						// Integer.valueOf parses the code text, so only a numeric code reaches the
						// mapping below. Unlike the receipt requests, the parsed status is passed
						// to createError as its second argument.
						statusCode = Integer.valueOf(t.getResponseCode());

						// Example: code "603" gives status 603 and external 25010, code "150000"
						// gives external 150000, and code "500" keeps the default external 10001.
						if (statusCode == 603) {
							externalErrorCode = 25010;
						} else if (statusCode >= 99999) {
							// if anything above 99999, then return what we got back
							externalErrorCode = statusCode;
						}
					}
					if (t != null && t.getResponseCode() != null) {
						message = t.getErrorMessage();
					}
					listener.onError(ErrorFactory.createError(message, statusCode, externalErrorCode));
				}

			}
		});
	}

	public interface TransactionTokenListener {
		public void onSuccess(TransactionTokenResponse transactionTokenResponse);

		public void onError(ErrorHolder errorHolder);
	}
}
