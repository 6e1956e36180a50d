/*
 * Sends a card purchase for online authorisation to the payment server. Callers set the amount,
 * EMV data, tokens and other fields. submit then builds the JSON body with buildRequestBody, posts
 * it through OnlineAuthService to the path given at construction, and hands the reply to a
 * PurchaseListener. Reply codes 200, 65 and 409 count as success; other codes are mapped to SDK
 * error codes, with 10001 as the fallback. Failures that mention java.io.EOFException are resent
 * by calling submit again, and retryCount is shared across those attempts.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.location.Location;

import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LocationTracker;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.mock.MockClient;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class PurchaseRequest extends BaseRequest {

    protected static final String logTag = PurchaseRequest.class.getSimpleName();

    private String posEntryType;
    private String emvData;
    private String amount;
    private JSONObject externalData;
    private String notes;
    private String gstDescription;
    private String transactionToken;
    private String authToken;
    private boolean confirmed;
    private String surcharge = "0";
    private boolean checkDuplicate;
    private MintegrateApi.OnlineAuthService purchaseService;
    protected boolean emvEnabled;
    /**
     * Counts sends in the current submit chain; it is reset to 0 on a success, on a null reply and
     * on the final failure.
     */
    private int retryCount = 0;

    public PurchaseRequest(String endPoint) {
        super(SessionStore.getPaymentServerUrl(), endPoint);

        // The gateway config for the session's region decides emvEnabled.
        ReceiptDetails details = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());

        // If the region has no config, emvEnabled stays false.
        emvEnabled = details != null ? details.isEftposSupported() : false;

        retryCount = 0;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getTransactionToken() {
        return transactionToken;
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

    public JSONObject getExternalData() {
        return externalData;
    }

    public void setExternalData(JSONObject externalData) {
        this.externalData = externalData;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }


    public void setPosEntryType(String posEntryType) {
        this.posEntryType = posEntryType;
    }

    public String getPosEntryType() {
        return posEntryType;
    }

    public String getGstDescription() {
        return gstDescription;
    }

    public void setGstDescription(String gstDescription) {
        this.gstDescription = gstDescription;
    }

    public String getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }

    public boolean isCheckDuplicate() {
        return checkDuplicate;
    }

    public void setCheckDuplicate(boolean checkDuplicate) {
        this.checkDuplicate = checkDuplicate;
    }


    public void submit(final PurchaseListener listener) {
        initRestAdapter();
        purchaseService = getRestAdapter().create(MintegrateApi.OnlineAuthService.class);
        // The body is built before the counter moves. A null body, which buildRequestBody returns
        // on JSONException, is reported as 10001 and nothing is sent.
        final JSONObject body = buildRequestBody();
        if (body == null) {
            listener.onError(ErrorFactory.create("", 0, 10001));
            return;
        }


        // Only the first slash is dropped, so an endpoint of "/payments/v1/purchase" is posted as
        // "payments/v1/purchase".
        String path = getPath().replaceFirst("/", "");
        retryCount = retryCount + 1;
        TypedString content = new TypedString(body.toString());
        purchaseService.postOnlineAuth(path, content, new Callback<OnlineAuthResponse>() {
            @Override
            public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                handleResponse(onlineAuthResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtil.logWithTag(logTag, error.toString());
                // The counter is raised before each send, so attempts run with 1, 2 and 3. An EOF
                // failure on the third fails retryCount <= 2 and is reported, so at most three
                // sends go out.
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(listener);
                } else {
                    retryCount = 0;
                    int code = ErrorFactory.fromRetrofitError(error);
                    String message = error.getCause() != null ? error.getCause().getMessage() : "PurchaseRefund Network Failure";
                    listener.onError(ErrorFactory.create(message, 0, code));
                }
            }

            private void handleResponse(OnlineAuthResponse response, Response response1) {
                if (response != null) {
                    // The codes are compared as text, so only exactly "200", "65" or "409" count.
                    // A null code goes to the error branch.
                    if (response.getResponseCode() != null && (response.getResponseCode().equalsIgnoreCase(String.valueOf(200)) || response.getResponseCode().equalsIgnoreCase(String.valueOf(65)) || response.getResponseCode().equalsIgnoreCase(String.valueOf(409)))) {
                        retryCount = 0;
                        listener.onSuccess(response);
                    } else {
                        // 10001 is the fallback for a null code and for any code not listed below,
                        // such as 1006; 1007 also maps to it explicitly.
                        int errorCode = 10001;
                        int responseCode = 0;
                        if (response.getResponseCode() != null) {
                            responseCode = Integer.valueOf(response.getResponseCode());
                            if (responseCode == 1001){
                                errorCode = 10016;
                            }else if (responseCode == 1002){
                                errorCode = 10012;
                            }else if (responseCode == 1017){
                                errorCode = 45004;
                            }else if (responseCode == 1018){
                                errorCode = 45005;
                            }else if (responseCode == 1011 || responseCode == 1012 || responseCode == 1013){
                                errorCode = 45007;
                            }
                            else if (responseCode == 1010) {
                                errorCode = 10008;
                            } else if (responseCode == 1003) {
                                errorCode = 10029;
                            } else if (responseCode == 1004) {
                                errorCode = 10009;
                            } else if (responseCode == 1005) {
                                errorCode = 10030;
                            } else if (responseCode == 1008) {
                                errorCode = 10020;
                            } else if (responseCode == 1009) {
                                errorCode = 10019;
                            } else if (responseCode == 1007) {
                                errorCode = 10001;
                            } else if (responseCode == 1052) {
                                errorCode = 10034;
                            } else if (responseCode == 603) {
                                errorCode = 25010;
                            } else if (responseCode >= 99999) {
                                errorCode = responseCode;
                            }

                        }
                        // Without a response code the message is empty and the raw code stays 0.
                        String message = response.getResponseCode() != null ? response.getErrorMessage() : "";
                        listener.onError(ErrorFactory.create(message, responseCode, errorCode));
                    }
                } else {
                    // A call that succeeds with no body is reported as 10001 with raw code 0.
                    retryCount = 0;
                    listener.onError(ErrorFactory.create("", 0, 10001));
                }
            }
        });
    }

    protected JSONObject buildRequestBody() {
        // Device details go in as a nested object under deviceDetail, with the reader model and
        // serial number taken from SessionStore.
        JSONObject device = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            device.put("type", "PED");
            device.put("vendor", "MIURA");
            device.put("model", SessionStore.getDeviceType());
            device.put("version", "1.0.0");
            device.put("serialNumber", SessionStore.getReaderSerialNumber());
            // On a key that is not yet present, accumulate stores the value just as put would.
            object.accumulate("deviceDetail", device);
            Location lastLocation = LocationTracker.getLastLocation();
            // A known location is sent as two numbers; without one, both fields are the string
            // "0".
            if (lastLocation != null) {
                object.put("longitude", lastLocation.getLongitude());
                object.put("latitude", lastLocation.getLatitude());
            } else {
                object.put("longitude", "0");
                object.put("latitude", "0");
            }
            // org.json drops a key whose value is null, so unset fields such as notes, tokens or
            // externalData are left out of the body rather than sent as null.
            object.put("posEntryType", getPosEntryType());
                object.put("emvData",emvData);
                object.put("supplementaryEmvData", getTransactionData().getSupplementaryEmvData());

            object.put("transactionAmount", amount);
            // The device's default time zone ID, such as "Australia/Sydney", goes with the amount.
            object.put("timezone", TimeZone.getDefault().getID());
            object.put("transactionToken", getTransactionToken());
            object.put("authToken", getAuthToken());
            object.put("notes", getNotes());
            object.put("gstDescription", getGstDescription());
            object.put("externalData", getExternalData());
            object.put("sdkVersion", "4.1.2.1cp");
            object.put("platformType", "Android");
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void configureMockClient(MockClient mockClient) {
        mockClient.setAmount(amount);
    }

    public interface PurchaseListener {

        void onSuccess(OnlineAuthResponse data);

        void onError(ErrorHolder errorHolder);

    }
}
