/*
 * Reports a transaction's status to the payment server. It posts the transaction reference, auth
 * token, POS entry type and EMV data, plus fixed version and platform fields, as JSON, and passes
 * the outcome to an UpdateTransactionStatusListener. updateTransactionStatus first checks
 * connectivity through the stored Context. Only then does it build the adapter and body and send.
 * The callback maps the server's response code to success or an error code, and reports transport
 * failures as 10013. There is no retry: each call makes one send at most.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.content.Context;

import com.cyvenia.mintegrate.core.responses.UpdateTransactionStatusResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.NetworkUtils;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class UpdateTransactionStatusRequest extends BaseRequest {

	protected static final String TAG = UpdateTransactionStatusRequest.class.getSimpleName();
	/**
	 * Kept only for the network availability check made before each send.
	 */
	private Context context;
	private MintegrateApi.UpdateTransactionStatusService updateService;
	private String transactionReference;
	private String authToken;
	private String posEntryType;
	private String emvData;

	/**
	 * The context passed here is the one used for later connectivity checks, so it must remain
	 * usable for the life of this request.
	 */
	public UpdateTransactionStatusRequest(Context context) {
		super(SessionStore.getPaymentServerUrl(), "/payments/updateTransactionStatus");
		this.context = context;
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

	public String getEmvData() {
		return emvData;
	}

	public void setEmvData(String emvData) {
		this.emvData = emvData;
	}

	public void updateTransactionStatus( final UpdateTransactionStatusListener listener) {


		if (SessionStore.getMockMode()) {
			mockMode = true;
		}



		// The connectivity check runs before initRestAdapter, so when offline no adapter or body
		// is built and the listener gets external 70003 with a fixed message.
		if (!NetworkUtils.isNetworkAvailable(context))   {
			ErrorHolder errorHolder = new ErrorHolder();
			errorHolder.setInternalErrorMessage("Network not available");
			errorHolder.setExternalError(70003);
			listener.onError(errorHolder);
			return;
		}

		initRestAdapter();
		updateService = getRestAdapter().create(MintegrateApi.UpdateTransactionStatusService.class);
		JSONObject jsonObject = new JSONObject();

		// Null getters are passed straight to JSONObject.put. A JSONException is reported as 10001
		// using the exception message, and nothing is sent.
		try {
			jsonObject.put("transactionReference", getTransactionReference());
			jsonObject.put("authToken", getAuthToken());
			jsonObject.put("posEntryType", getPosEntryType());
			jsonObject.put("emvData", getEmvData());
			jsonObject.put("sdkVersion", "4.1.2.1cp");
			jsonObject.put("platformType", "Android");

		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(ErrorFactory.createError(e.getMessage(), 0, 10001));
			return;
		}

		TypedString body = new TypedString(jsonObject.toString());

		updateService.updateTransactionStatus(body, new Callback<UpdateTransactionStatusResponse>() {

			@Override
			public void success(UpdateTransactionStatusResponse updateTransactionStatus, Response response) {
				handleResponse(updateTransactionStatus, response);
			}

			public void handleResponse(UpdateTransactionStatusResponse updateTransactionStatus, Response response) {


				// A missing body or response code is reported as the generic 10013.
				if (listener != null && (updateTransactionStatus == null || updateTransactionStatus.getResponseCode() == null)) {
					listener.onError(ErrorFactory.createError("Empty response", 0, 10013));
				} else if (listener != null)  {
					// Integer.valueOf parses the code text, so the comparisons below work on its
					// numeric value.
					Integer responseCode = Integer.valueOf(updateTransactionStatus.getResponseCode());
					if ( responseCode == 200) {
						listener.onSuccess(updateTransactionStatus);
					} else {
						int errorCode;
						// Mapping: 500 gives 10001, 603 gives 25010, 99999 and above pass through,
						// and anything else, such as 404, gives 10013. The internal code is always
						// 0.
						if (responseCode == 500) {
							errorCode = 10001;
						}  else if (responseCode == 603) {
							errorCode = 25010;
						} else if (responseCode >= 99999) {
							// if anything above 99999, then return what we got back
							errorCode = responseCode;
						} else {
							errorCode = 10013;
						}
						listener.onError(ErrorFactory.createError(updateTransactionStatus.getErrorMessage(), 0, errorCode));
					}
				}

			}

			@Override
			public void failure(RetrofitError error) {

				// Unlike the other requests, there is no EOF retry here. Every failure is reported
				// once as external 10013 with Retrofit's message.
				if (listener != null) {
					ErrorHolder errorHolder = new ErrorHolder();
					// The HTTP status is recorded as the internal error only when the server
					// actually answered. Network errors leave it unset.
					if(error.getResponse() != null) {
						errorHolder.setInternalError(error.getResponse().getStatus());
					}
					errorHolder.setInternalErrorMessage(error.getMessage());
					errorHolder.setExternalError(10013);

					listener.onError(errorHolder);
				}
			}
		});

	}

	public interface UpdateTransactionStatusListener {
		public void onSuccess(UpdateTransactionStatusResponse updateTransactionStatus);

		public void onError(ErrorHolder errorHolder);

	}
}
