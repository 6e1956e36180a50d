/*
 * Sends a captured signature image, together with transaction details, to the payment server's
 * signature confirmation path and reports the result to a Listener. Callers fill the request
 * fields through the setters and then call confirmSignature. That method checks connectivity,
 * builds the adapter and a JSON body, and posts it asynchronously. Retrofit's callback either
 * resends on an EOF failure, up to three sends in all, or maps the server's response code to a
 * success or an ErrorHolder. retryCount is shared between confirmSignature and its callbacks, so
 * overlapping confirmations on one instance count against the same total.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.content.Context;

import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.NetworkUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class SignatureConfirmation extends BaseRequest {

    protected static final String TAG = SignatureConfirmation.class.getSimpleName();


    /**
     * Used only for the network availability check before each send.
     */
    private Context context;

    private MintegrateApi.SignatureConfirmationService service;
    private String signatureImage;
    private String sessionId;
    private String deviceIp;
    private String transactionReference;
    private String authToken;
    private String posEntryType;
    private String emvData;

    /**
     * Counts the sends made for the current confirmation. It is incremented before each send and
     * set back to zero by every final outcome reported from a callback.
     */
    private int retryCount = 0;

    public SignatureConfirmation(Context context) {
        // The base URL is read once, at construction, so it is whatever payment server URL
        // SessionStore held then, such as the one a successful Validation stores.
        super(SessionStore.getPaymentServerUrl(), "/payments/signatureConfirmation");

        this.context = context;
    }

    public interface Listener {
        void onSuccess(OnlineAuthResponse response);

        void onError(ErrorHolder errorHolder);
    }

    public void setSignatureImage(String signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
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

    public void confirmSignature(final Listener listener) {
        // In mock mode the request uses the mock client. This has to be set before
        // initRestAdapter builds the adapter.
        if(SessionStore.getMockMode()) {
            mockMode = true;
        }
        // Fails at once with external error 70003, before any adapter is built or any send is
        // counted.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ErrorHolder holder = new ErrorHolder();
            holder.setInternalErrorMessage("Network not available");
            holder.setExternalError(70003);
            listener.onError(holder);
            return;
        }
        // The adapter is rebuilt on every call, including resends, so the mockMode flag set just
        // above is applied to it.
        initRestAdapter();
        service = getRestAdapter().create(MintegrateApi.SignatureConfirmationService.class);

        JSONObject jsonObject = new JSONObject();


        try {
            JSONObject deviceDetail = new JSONObject();
            deviceDetail.put("type", "PED");
            deviceDetail.put("vendor", "MIURA");
            deviceDetail.put("model", SessionStore.getDeviceType());
            deviceDetail.put("version", "1.0.0");

            // accumulate on a key that is not yet present acts like put, so deviceDetail becomes a
            // nested object rather than an array.
            jsonObject.accumulate("deviceDetail", deviceDetail);
            jsonObject.put("transactionReference", transactionReference);
            jsonObject.put("deviceIP", deviceIp);
            jsonObject.put("signatureImage", signatureImage);
            jsonObject.put("longitude", "0");
            jsonObject.put("latitude", "0");
            jsonObject.put("timezone", "Australia/Sydney");
            // Fields left unset are null, and a JSONObject put with a null value removes the key,
            // so unset fields are simply absent from the body.
            jsonObject.put("authToken", getAuthToken());
            jsonObject.put("posEntryType", getPosEntryType());
            jsonObject.put("emvData", getEmvData());
            jsonObject.put("sdkVersion", "4.1.2.1cp");
            jsonObject.put("platformType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(ErrorFactory.createError("", 0, 10013));
            return;
        }

        // Counted before sending, because the failure callback compares this count with 2.
        retryCount = retryCount + 1;
        TypedString body = new TypedString(jsonObject.toString());

        service.confirmSignature(body, new Callback<OnlineAuthResponse>() {
            @Override
            public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                handleSuccess(onlineAuthResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Trace: the first send sets retryCount to 1. An EOF failure resends at 2, a
                // second resends at 3, and a third finds 3 > 2 and reports error 10013. Any other
                // failure is reported at once. The EOF case is detected by the error's text
                // containing the exception name.
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    confirmSignature(listener);
                } else {
                    retryCount = 0;
                    String errorMessage = "SignatureConfirmation Network Failure";
                    if(error.getCause()!=null)
                    {
                        // The cause's message replaces the default text and may itself be null.
                        errorMessage = error.getCause().getMessage();
                    }
                    listener.onError(ErrorFactory.createError(errorMessage, 0, 10013));
                }
            }

            private void handleSuccess(OnlineAuthResponse onlineAuthResponse, Response response) {
                // A null response body is reported to the listener as an error.
                if (onlineAuthResponse != null) {
                    retryCount = 0;
                    int responseCode = ResponseCodes.parseResponseCode(onlineAuthResponse.getResponseCode());
                    if (responseCode == 200) {
                        listener.onSuccess(onlineAuthResponse);
                    } else {
                        // Codes of 99999 and above are passed to ErrorFactory unchanged as the SDK
                        // error code.
                        if(responseCode>=99999)
                        {
                            listener.onError(ErrorFactory.createError(onlineAuthResponse.getErrorMessage(), 0, responseCode));
                        }
                        else
                        {
                            // The raw gateway code is kept as the second argument while the SDK
                            // code is reduced. For example, a raw "603" gives (message, 603,
                            // 25010) and a raw "500" gives (message, 500, 10001).
                            int responseCodeGateway = onlineAuthResponse.getResponseCode() != null ? Integer.valueOf(onlineAuthResponse.getResponseCode()) : 0;
                            if (responseCode == 603) {
                                responseCode = 25010;
                            } else {
                                responseCode = 10001;
                            }
                            listener.onError(ErrorFactory.createError(onlineAuthResponse.getErrorMessage(), responseCodeGateway, responseCode));
                        }

                    }
                } else {
                    retryCount = 0;
                    listener.onError(ErrorFactory.createError("SignatureConfirmation Empty Response", 0, 10013));
                }
            }
        });
    }
}
