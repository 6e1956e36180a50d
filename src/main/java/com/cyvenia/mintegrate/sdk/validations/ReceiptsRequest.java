/*
 * Posts a receipt request as JSON to the integrated services v1 receipts endpoint and reports the
 * parsed ReceiptResponse to a ReceiptsListener. getReceipt sets up the adapter and the X-AuthToken
 * header, then asks buildRequestJson for the body. A null body is reported as a format error and
 * nothing is sent. The callback retries EOF failures through getReceipt, or passes the body to
 * handleResponse for code mapping. retryCount is shared between getReceipt and the callback.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class ReceiptsRequest extends BaseRequest {

	private MintegrateApi.ReceiptPostService receiptsService;
	private String authToken;
	/**
	 * This is raised only after a body has been built, so a JSON failure does not use up a retry.
	 */
	private int retryCount;
	private String transactionId;
	private String printerModel;
	private String acceptImageType;
	private boolean bankCopy = false;
	/**
	 * The request type is sent as "signonpaper" unless setType replaces it. A null from setType is
	 * passed straight to JSONObject.put.
	 */
	private String type = "signonpaper";

	public ReceiptsRequest() {
		super(SessionStore.getIntegratedServicesUrl(), "/v1/receipts");
		retryCount = 0;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setType(String type) {
		this.type = type;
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

	public void getReceipt(final ReceiptsListener listener) {
		if (SessionStore.getMockMode()) {
			mockMode = true;
		}
		initRestAdapter();
		// An absent token is sent as an empty header. The JSON body gets the raw field from
		// buildRequestJson.
		putHeader("X-AuthToken", authToken == null ? "" : authToken);
		receiptsService = getRestAdapter().create(MintegrateApi.ReceiptPostService.class);

		JSONObject jsonObject = buildRequestJson();

		// buildRequestJson signals a serialisation failure by returning null. This check turns
		// that into error 50002 with a fixed message.
		if (jsonObject == null) {
			listener.onError(ErrorFactory.createError("Json format failed", 0, 50002));
			return;
		}

		TypedString body = new TypedString(jsonObject.toString());

		retryCount++;

		receiptsService.postReceipt(body, new Callback<ReceiptResponse>() {

			@Override
			public void success(ReceiptResponse receiptsResponse, Response response) {
				handleResponse(receiptsResponse, response);
			}

			@Override
			public void failure(RetrofitError error) {
				// retryCount is already 1 when the first send fails, so an EOF failure is retried
				// at 1 and at 2 and reported on the third failure.
				if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
					getReceipt(listener);
				} else {
					retryCount = 0;
					String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "Token Network Failure";
					int status = ErrorFactory.getErrorCode(error);
					listener.onError(ErrorFactory.createError(errorMessage, 0, status));
				}
			}

			public void handleResponse(ReceiptResponse receiptsResponse, Response response) {
				retryCount = 0;

				// A missing or unreadable body is reported as the generic 50002 with an empty message.
				if (receiptsResponse == null) {
					listener.onError(ErrorFactory.createError("", 0, 50002));
					return;
				}

				int statusCode = ResponseCodes.parseCode(receiptsResponse.getResponseCode());

				// Success needs both a non-null code and a parsed value of 200. A null code goes
				// to the error mapping even if parseCode happened to yield 200.
				if (receiptsResponse.getResponseCode() != null && statusCode == 200) {
					listener.onSuccess(receiptsResponse);
				} else {

					int externalErrorCode;
					// For example, 603 becomes 25010, 150000 passes through as the external code,
					// and 401 becomes 50002. The internal code is always 0.
					if (statusCode == 603) {
						externalErrorCode = 25010;

					} else if (statusCode >= 99999) {
						// if anything above 99999, then return what we got back
						externalErrorCode = statusCode;
					} else {
						externalErrorCode = 50002;
					}
					String message = receiptsResponse.getErrorMessage();
					listener.onError(ErrorFactory.createError(message, 0, externalErrorCode));
				}

			}
		});
	}

	/**
	 * This is protected, so a subclass can override it to change the body. Returning null from it
	 * makes getReceipt report 50002 without sending.
	 */
	protected JSONObject buildRequestJson() {
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("authToken", authToken);
			requestBody.put("transactionId", transactionId);
			requestBody.put("printerModel", printerModel);
			requestBody.put("acceptImageType", acceptImageType);
			requestBody.put("type", type);
			// The bank-copy flag is sent as the string "true" or "false".
			requestBody.put("isBankCopy", (bankCopy) ? "true" : "false");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return requestBody;
	}

	public interface ReceiptsListener {

		public void onSuccess(ReceiptResponse receiptsResponse);

		public void onError(ErrorHolder errorHolder);
	}
}
