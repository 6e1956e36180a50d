/*
 * Sends a transaction cancel to the payment server's /payments/submitCancel path and reports the
 * result to a CancelListener. submit checks connectivity, builds the adapter through the base
 * class, assembles a JSON body from the session and the values set on this object, and posts it
 * asynchronously. A failure whose text contains EOFException is retried by calling submit again,
 * and retryCount, shared across those calls, limits the attempts. Any response resets the count
 * and is mapped to onSuccess or onError by its response code.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.NetworkUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class CancelRequest extends BaseRequest {

    protected static final String logTag = CancelRequest.class.getSimpleName();

    private String posEntryType;
    private MintegrateApi.CancelService cancelService;
    private String emvData;
    private String transactionReference;
    private String authToken;
    private String reversalReasonCode;
    private String transactionToken;
    /**
     * Counts the posts in the current submit chain. It is incremented just before each post and
     * reset to 0 once a response or a final failure is reported.
     */
    private int retryCount = 0;

    public CancelRequest() {
        super(SessionStore.getPaymentServerUrl(), "/payments/submitCancel");
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }
    public void setTransactionToken(String transactionToken) {
        this.transactionToken = transactionToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getReversalReasonCode() {
        return reversalReasonCode;
    }

    public void setReversalReasonCode(String reversalReasonCode) {
        this.reversalReasonCode = reversalReasonCode;
    }

    public void setPosEntryType(String posEntryType) {
        this.posEntryType = posEntryType;
    }

    public String getPosEntryType() {
        return posEntryType;
    }

    public void submit(final CancelListener listener) {

        // Mock mode is only ever switched on here, never off. The network check below still runs
        // in mock mode.
        if (SessionStore.getMockMode()) {
            mockMode = true;
        }


        if (!NetworkUtils.isNetworkAvailable(SessionStore.getAppContext())) {
            ErrorHolder errorHolder = new ErrorHolder();
            errorHolder.setInternalErrorMessage("Network not available");
            errorHolder.setExternalError(70003);
            listener.onError(errorHolder);
            return;
        }

        // The adapter is rebuilt on every submit, including retries, so each attempt carries a
        // newly computed signature.
        initRestAdapter();

        cancelService = getRestAdapter().create(MintegrateApi.CancelService.class);
        JSONObject object = new JSONObject();
        try {
            JSONObject device = new JSONObject();
            device.put("type", "PED");
            device.put("vendor", "MIURA");
            device.put("model", SessionStore.getDeviceType());
            device.put("version", "1.0.0");
            device.put("serialNumber", SessionStore.getReaderSerialNumber());
            // accumulate on a key not yet present acts like put, so deviceDetail holds the single
            // device object.
            object.accumulate("deviceDetail", device);
            object.put("posEntryType", getPosEntryType());
                // org.json drops a key whose value is null. Any field left unset, such as emvData,
                // is therefore omitted from the body rather than sent as null.
                object.put("emvData",emvData);
            object.put("longitude", "0");
            object.put("latitude", "0");
            object.put("transactionReference", transactionReference);
            // This is the time zone's display name in the default locale, not its ID.
            object.put("timezone", TimeZone.getDefault().getDisplayName());
            object.put("transactionToken", transactionToken);
            object.put("authToken", getAuthToken());
            object.put("sdkVersion", "4.1.2.1cp");
            object.put("platformType", "Android");
            object.put("reversalReasonCode", getReversalReasonCode());
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body cannot be built, error 10011 is reported with an empty message, and the
            // retry count is left unchanged.
            listener.onError(ErrorFactory.create("", 0, 10011));
            return;
        }

        // Combined with the check in failure, the first post sets this to 1, and EOF failures
        // resubmit at counts 1 and 2. At most three posts are made before the error reaches the
        // listener.
        retryCount = retryCount + 1;
        TypedString content = new TypedString(object.toString());
        cancelService.submitCancel(content, new Callback<OnlineAuthResponse>() {
            @Override
            public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                handleResponse(onlineAuthResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtil.logWithTag(logTag, error.toString());
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(listener);
                } else {
                    retryCount = 0;
                    // The cause's message is preferred; a fixed text is used when there is no
                    // cause.
                    String message = error.getCause() != null ? error.getCause().getMessage() : "Cancel Transaction Network failure";
                    listener.onError(ErrorFactory.create(message, 0, 10011));
                }
            }

            private void handleResponse(OnlineAuthResponse response, Response response1) {
                retryCount = 0;
                if (response == null) {
                    listener.onError(ErrorFactory.create("Empty cancel response", 0, 10011));
                    return;
                }
                int responseCode = ResponseCodes.parseCode(response.getResponseCode());
                if (response != null && responseCode == 200) {
                    listener.onSuccess(response);
                } else {
                    // Codes of 99999 and above become the error code itself, with 0 as the middle
                    // argument. Lower codes go in the middle argument with error code 10011, or
                    // 25010 when the code is 603; for example, 500 gives (message, 500, 10011).
                    if (responseCode >= 99999) {
                        listener.onError(ErrorFactory.create(response.getErrorMessage(), 0, responseCode));
                    } else {
                        int errorCode = 10011;
                        if (responseCode == 603) {
                            errorCode = 25010;
                        }
                        listener.onError(ErrorFactory.create(response.getErrorMessage(), responseCode, errorCode));
                    }
                }
            }
        });
    }

    public interface CancelListener {

        public void onSuccess(OnlineAuthResponse data);

        public void onError(ErrorHolder errorHolder);

    }
}
