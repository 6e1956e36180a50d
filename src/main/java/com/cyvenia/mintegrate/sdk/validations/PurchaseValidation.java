/*
 * Submits a card purchase or refund for online authorisation. The instance is configured through
 * setters, and submitPurchase builds one JSON body from those fields plus reader details, the last
 * known location and the time zone. It posts that body through OnlineAuthApi to
 * payments/submitPurchase/v3 or payments/submitRefund/v3. Server response codes are mapped to SDK
 * error codes for a PurchaseListener, and EOFException failures resend the whole request, with
 * retryCount shared by those attempts to cap them.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.location.Location;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.LocationHelper;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.core.utils.SdkLogger;

import java.net.HttpURLConnection;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class PurchaseValidation extends ApiRequest {
    protected static final String TAG = PurchaseValidation.class.getSimpleName();
    /**
     * submitPurchase reads this at call time to pick the endpoint and the refund-only or
     * purchase-only fields, so setRefund after construction changes the request.
     */
    private boolean refund;
    private String transactionAmount;
    private String emvData;
    private String transactionToken;
    private String authToken;
    private String transactionReference;
    private ApiServices.OnlineAuthApi purchaseApi;
    /**
     * Attempts in the current submission chain; raised before each send and reset on a 200 reply,
     * a null body or the final reported failure.
     */
    private int retryCount;
    /**
     * Sent as a nested JSON object under externalData; left null, the key is omitted.
     */
    private JSONObject externalData;
    private String notes;
    private boolean offlineMode;
    private String posEntryType;
    /**
     * Defaults to "0", so a purchase carries a surcharge field unless setSurcharge(null) is
     * called; refunds never send it.
     */
    private String surcharge = "0";
    private String merchantSignatureImage;

    public PurchaseValidation(boolean refund) {
        // The path given to super is replaced at once by the v3 path chosen from refund.
        super(GlobalSettings.getPaymentServerUrl(), "/payments/submitPurchase/v2");
        this.refund = refund;
        if (refund) {
            setPath("/payments/submitRefund/v3");
        } else {
            setPath("/payments/submitPurchase/v3");
        }
        retryCount = 0;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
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

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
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
    
    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setPosEntryType(String posEntryType) {
        this.posEntryType = posEntryType;
    }

    public String getPosEntryType() {
        return posEntryType;
    }

    public String getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }

    public String getMerchantSignatureImage() {
        return merchantSignatureImage;
    }

    public void setMerchantSignatureImage(String merchantSignatureImage) {
        this.merchantSignatureImage = merchantSignatureImage;
    }

    /**
     * Calling card processing api
     * @param listener Callback listener
     */
    public void submitPurchase(final PurchaseListener listener) {
        mockMode = true;
        buildAdapter();
        purchaseApi = getRestAdapter().create(ApiServices.OnlineAuthApi.class);
        // Assigned inside the try; a JSONException returns before it is used, so it is non-null
        // after the try.
        String authPath = null;
        
        JSONObject posObj = new JSONObject();
        JSONObject posDetails = new JSONObject();

        try {
            posDetails.put("type", "PED");
            posDetails.put("vendor", "MIURA");
            posDetails.put("model",GlobalSettings.getDeviceType());
            posDetails.put("version", "1.0.0");
            posDetails.put("serialNumber",GlobalSettings.getDeviceSerial());
            posObj.accumulate("deviceDetail", posDetails);

            // Without a last known location both coordinates are sent as the string "0" instead of
            // numbers.
            Location location = LocationHelper.getLastLocation();
            if (location != null) {
                posObj.put("longitude", location.getLongitude());
                posObj.put("latitude", location.getLatitude());
            } else {
                posObj.put("longitude", "0");
                posObj.put("latitude", "0");
            }

            // JSONObject.put drops a key whose value is null, so any field not set through its
            // setter, such as notes, is missing from the body.
            posObj.put("posEntryType", getPosEntryType());

            posObj.put("emvData", emvData);
            // transaction amount is the amount to be authorized/purchase
            posObj.put("transactionAmount", transactionAmount);

            if (!isRefund()) {
                // surcharge is only sent for purchases
                posObj.put("surcharge", getSurcharge());
            }

            // holds the current time zone information
            posObj.put("timezone", TimeZone.getDefault().getID());

            posObj.put("transactionToken", getTransactionToken());
            posObj.put("authToken", getAuthToken());
            posObj.put("notes", getNotes());
            posObj.put("externalData", getExternalData());

            if (isRefund()) {
                // refunds also carry the original transaction reference and the merchant signature
                posObj.put("transactionReference", getTransactionReference());
                posObj.put("merchantSignatureImage", getMerchantSignatureImage());
                // Both paths keep their leading slash here; it is removed after the try.
                authPath = "/payments/submitRefund/v3";
            } else {
                authPath = "/payments/submitPurchase/v3";
            }
        } catch (JSONException e) {
            // A JSON failure reports SDK code 10001 with an empty message and sends nothing.
            e.printStackTrace();
            listener.onError(ErrorUtils.createErrorHolder("", 0, 10001));
            return;
        }

        // replaceFirst takes a regex, but "/" matches a literal slash: "/payments/submitRefund/v3"
        // becomes "payments/submitRefund/v3", and the "/{requestPath}" template adds the slash
        // back.
        authPath = authPath.replaceFirst("/", "");
        retryCount++;

        TypedString body = new TypedString(posObj.toString());
        // Sends the body to the chosen endpoint; the callback handles a converted reply in success
        // and transport or HTTP errors in failure.
        purchaseApi.postOnlineAuth(authPath, body, new Callback<OnlineAuthResponse>() {
            public void success(OnlineAuthResponse onlineAuthResponse, Response response) {
                if (onlineAuthResponse != null) {
                    // Defaults used when the code is missing or unmapped: HTTP-code slot 0, SDK
                    // code 10013 and an empty message.
                    int responseCode = 0;
                    int errorCode = 10013;
                    String errorMessage = "";

                    // Success is decided on the raw code string, compared with "200" ignoring
                    // case, rather than through ResponseCodeParser.
                    if (onlineAuthResponse.getResponseCode() != null
                        && onlineAuthResponse.getResponseCode().equalsIgnoreCase(String.valueOf(HttpURLConnection.HTTP_OK))) {
                        retryCount = 0;
                        listener.onSuccess(onlineAuthResponse);
                    } else {
                        if (onlineAuthResponse.getResponseCode() != null) {
                            // map the server response code to an SDK error code
                            responseCode = Integer.valueOf(onlineAuthResponse.getResponseCode());
                            if (onlineAuthResponse.getResponseCode().compareTo("1001") == 0) {
                                errorCode = 10016;
                            } else if (onlineAuthResponse.getResponseCode().equals("1002")) {
                                errorCode = 10012;
                            } else if (onlineAuthResponse.getResponseCode().equals("1017")) {
                                errorCode = 45004;
                            } else if (onlineAuthResponse.getResponseCode().equals("1018")) {
                                errorCode = 45005;
                            } else if (onlineAuthResponse.getResponseCode().equals("1011")
                                    || onlineAuthResponse.getResponseCode().equals("1012")
                                    || onlineAuthResponse.getResponseCode().equals("1013")) {
                                errorCode = 45007;
                            } else if (onlineAuthResponse.getResponseCode().equals("1010")) {
                                errorCode = 10008;
                            } else if (onlineAuthResponse.getResponseCode().equals("1003")) {
                                errorCode = 10029;
                            } else if (onlineAuthResponse.getResponseCode().equals("1004")) {
                                errorCode = 10009;
                            } else if (onlineAuthResponse.getResponseCode().equals("1005") ) {
                                errorCode = 10030;
                            } else if (onlineAuthResponse.getResponseCode().equals("1008")) {
                                errorCode = 10020;
                            } else if (onlineAuthResponse.getResponseCode().equals("1009")) {
                                errorCode = 10019;
                            } else if (onlineAuthResponse.getResponseCode().equals("1007")) {
                                errorCode = 10001;
                            } else if (onlineAuthResponse.getResponseCode().equals("603")) {
                                errorCode = 25010;
                            }
                        }

                        // The message is taken only when a code was present, so a reply without a
                        // code reports an empty message, 0 and 10013.
                        if (onlineAuthResponse.getResponseCode() != null) {
                            errorMessage = onlineAuthResponse.getErrorMessage();
                        }

                        listener.onError(ErrorUtils.createErrorHolder(errorMessage, responseCode, errorCode));
                    }
                } else {
                    // A body that converts to null also uses 10013, with retryCount reset so a
                    // later call starts fresh.
                    retryCount = 0;
                    listener.onError(ErrorUtils.createErrorHolder("", 0, 10013));
                }
            }

            public void failure(RetrofitError error) {
                SdkLogger.logMessage(TAG, error.toString());
                // retry when the connection was closed early
                if (error.toString().contains("java.io.EOFException")
                    && retryCount <= 2) {
                    // Reached on an EOF failure of the first or second send (retryCount 1 or 2);
                    // the third EOF failure falls through to onError, so there are at most three
                    // sends.
                    submitPurchase(listener);
                } else {
                    retryCount = 0;
                    // The SDK code comes from ErrorUtils.mapRetrofitError, and the fixed text is
                    // replaced by the cause's message when there is a cause.
                    int errorCode = ErrorUtils.mapRetrofitError(error);
                    String errorMessage = "PurchaseRefund Network Failure";
                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    }
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }
        });
    }

    public interface PurchaseListener {
        void onSuccess(OnlineAuthResponse onlineAuthResponse);
        void onError(ErrorHolder error);
    }
}
