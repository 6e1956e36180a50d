/*
 * Fetches a user receipt from the integrated services by sending the auth token, transaction id,
 * printer model, accepted image type and a bank-copy flag as a string map. The token also goes out
 * as an X-AuthToken header. getUserReceipt prepares the adapter and header, then sends. The
 * callback retries EOF failures by calling getUserReceipt again, or passes the body to
 * handleResponse, which reports success only for code 200 and otherwise maps the code to an
 * external error. retryCount is shared across one attempt sequence.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReceiptRequest extends BaseRequest {

	private MintegrateApi.GetUserReceiptService receiptService;
	private String authToken;
	/**
	 * This is set to 0 in the constructor, raised before each send, and reset once a result is
	 * reported.
	 */
	private int retryCount;
	private String transactionId;
	private String printerModel;
	private String acceptImageType;
	/**
	 * Unless it is set, requests ask for the non-bank copy.
	 */
	private boolean bankCopy = false;

	public ReceiptRequest() {
		// Passes the integrated services URL to the base request, while the header uses the token
		// set on this object.
		super(SessionStore.getIntegratedServicesUrl(), "/receipt/getuserreceipt");
		retryCount = 0;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setPrinterModel(String printerModel) {
		this.printerModel = printerModel;
	}

	public void setAcceptImageType(String acceptImageType) {
		this.acceptImageType = acceptImageType;
	}

	public void setBankCopy(boolean bankCopy) {
		this.bankCopy = bankCopy;
	}

	public void getUserReceipt(final ReceiptListener listener) {
		if (SessionStore.getMockMode()) {
			mockMode = true;
		}
		initRestAdapter();
		// A missing token is sent as an empty header value, while the map below carries the raw
		// field, which may be null.
		putHeader("X-AuthToken", authToken == null ? "" : authToken);
		receiptService = getRestAdapter().create(MintegrateApi.GetUserReceiptService.class);

		Map<String, String> map = new HashMap<String, String>();

		map.put("authToken", authToken);
		map.put("transactionId", transactionId);
		map.put("printerModel", printerModel);
		map.put("acceptImageType", acceptImageType);
		// The flag travels as the text "true" or "false", not as a boolean.
		map.put("isBankCopy", (bankCopy) ? "true" : "false");

		retryCount++;

		receiptService.getUserReceipt(map, new Callback<ReceiptResponse>() {

			@Override
			public void success(ReceiptResponse getUserReceiptResponse, Response response) {
				handleResponse(getUserReceiptResponse, response);
			}

			@Override
			public void failure(RetrofitError error) {
				// The EOF check matches the error text. The second and third sends are attempted
				// only while retryCount is at most 2, so there are three sends in all before an
				// EOF failure is reported.
				if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
					getUserReceipt(listener);
				} else {
					retryCount = 0;
					// This fallback message is used only when Retrofit reports no underlying
					// cause.
					String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "Token Network Failure";
					int status = ErrorFactory.getErrorCode(error);
					listener.onError(ErrorFactory.createError(errorMessage, 0, status));
				}
			}

			public void handleResponse(ReceiptResponse getUserReceiptResponse, Response response) {
				retryCount = 0;

				// A missing or unreadable body is reported as the generic 50002 with an empty message.
				if (getUserReceiptResponse == null) {
					listener.onError(ErrorFactory.createError("", 0, 50002));
					return;
				}

				int statusCode = ResponseCodes.parseCode(getUserReceiptResponse.getResponseCode());

				// A null response code always leads to the error branch, whatever parseCode
				// returned for it.
				if (getUserReceiptResponse.getResponseCode() != null && statusCode == 200) {
					listener.onSuccess(getUserReceiptResponse);
				} else {

					int externalErrorCode;
					// Only 603 has a fixed mapping, to 25010. Codes of 99999 and above pass
					// through, and anything else, such as 404, becomes 50002. The internal code is
					// always sent as 0.
					if (statusCode == 603) {
						externalErrorCode = 25010;

					} else if (statusCode >= 99999) {
						// if anything above 99999, then return what we got back
						externalErrorCode = statusCode;
					} else {
						externalErrorCode = 50002;
					}
					String message = getUserReceiptResponse.getErrorMessage();
					listener.onError(ErrorFactory.createError(message, 0, externalErrorCode));
				}

			}
		});
	}

	public interface ReceiptListener {

		public void onSuccess(ReceiptResponse getUserReceiptResponse);

		public void onError(ErrorHolder errorHolder);
	}
}
