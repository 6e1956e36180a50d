/*
 * Posts transaction details to the payment server: POS entry type, transaction reference, EMV data
 * and auth token, plus fixed SDK version and platform fields. updateTransactionInfo builds the
 * adapter and the JSON body, then sends it asynchronously. The listener is called only when the
 * body cannot be built. Both the success path and the failure path of the callback end without any
 * further action.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.UpdateTransactionsResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class UpdateTransactionInfoRequest extends BaseRequest {

	protected static final String TAG = UpdateTransactionInfoRequest.class.getSimpleName();
	private MintegrateApi.UpdateTransactionInfoService updateService;
	private String transactionReference;
	private String authToken;
	private String posEntryType;
	private String emvData;
	private int retryCount = 0;

	public UpdateTransactionInfoRequest() {
		super(SessionStore.getPaymentServerUrl(), "/payments/updatetransactioninfo");
	}

	public String getEmvData() {
		return emvData;
	}

	public void setEmvData(String emvData) {
		this.emvData = emvData;
	}

	public String getTransactionReference() {
		return transactionReference;
	}

	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getPosEntryType() {
		return posEntryType;
	}

	public void setPosEntryType(String posEntryType) {
		this.posEntryType = posEntryType;
	}

	/**
	 * The listener is used only if JSON serialisation fails here. Nothing it receives reflects the
	 * server's reply.
	 */
	public void updateTransactionInfo(final UpdateTransactionInfoListener listener) {

		// This only switches mockMode on. A false session flag leaves the current value unchanged.
		if (SessionStore.getMockMode()) {
			mockMode = true;
		}
		initRestAdapter();
		updateService = getRestAdapter().create(MintegrateApi.UpdateTransactionInfoService.class);
		JSONObject jsonObject = new JSONObject();

		try {
			// Null field values are passed straight to JSONObject.put. The last two keys always
			// carry fixed text rather than request state.
			jsonObject.put("posEntryType", getPosEntryType());
			jsonObject.put("transactionReference", getTransactionReference());
			jsonObject.put("emvData", getEmvData());
			jsonObject.put("authToken", getAuthToken());
			jsonObject.put("sdkVersion", "4.1.2.1cp");
			jsonObject.put("platformType", "Android");

		} catch (JSONException e) {
			e.printStackTrace();
			// The exception message becomes the error message, with external code 10001, and no
			// request is sent.
			listener.onError(ErrorFactory.createError(e.getMessage(), 0, 10001));
			return;
		}

		retryCount++;
		TypedString body = new TypedString(jsonObject.toString());

		// The outcome of this update is not reported to the listener.
		updateService.updateTransactionInfo(body, new Callback<UpdateTransactionsResponse>() {

			@Override
			public void success(UpdateTransactionsResponse updateTransactionInfo, Response response) {
				// handleResponse below has an empty body, so a successful reply ends here.
				handleResponse(updateTransactionInfo, response);
			}

			public void handleResponse(UpdateTransactionsResponse updateTransactionInfo, Response response) {
			}

			public void failure(RetrofitError error) {
			}
		});

	}

	public interface UpdateTransactionInfoListener {
		public void onSuccess(UpdateTransactionsResponse updateTransactionInfo);

		public void onError(ErrorHolder errorHolder);

	}
}
