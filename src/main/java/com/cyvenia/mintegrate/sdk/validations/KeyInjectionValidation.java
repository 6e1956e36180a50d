/*
 * Sends the four key-injection files for the attached MIURA reader to the remote key injection URL
 * as one JSON body, then reports the parsed KeyInjectionResponse to a KeyInjectionListener.
 * setKeys stores the file contents, and injectKeys reads them back through private getters to
 * build the body. The constructor's Gson converter carries a custom KeyInjectionResponse
 * deserializer. EOF failures resend the whole request, with retryCount shared by those attempts.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.sdk.deserializers.KeyInjectionResponseDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

public class KeyInjectionValidation extends ApiRequest {
    protected static final String TAG = KeyInjectionValidation.class.getSimpleName();

    private int retryCount = 0;
    private ApiServices.KeyInjectionApi keyInjectionApi;

    /**
     * File contents passed to setKeys; each becomes one entry of keyInjectionFiles.
     */
    private String prodSignCert;
    private String suggestedIksn;
    private String tempKeyloadCert;
    private String terminalCert;

    public KeyInjectionValidation() {
        super(GlobalSettings.getRkiUrl(), "/injection/injectKeys/v2");

        // Assigned before any call to buildAdapter, so it is already in place when injectKeys
        // builds the adapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(KeyInjectionResponse.class,
                new KeyInjectionResponseDeserializer()).create();
        converter = new GsonConverter(gson);
    }
    
    /**
     * Call setKeys first: a field left null is dropped by JSONObject.put, so that file is absent
     * from the body rather than sent as null.
     */
    public void injectKeys(final KeyInjectionListener listener) {
        if (GlobalSettings.getDebugMode()) {
            mockMode = true;
        }

        buildAdapter();
        keyInjectionApi = getRestAdapter().create(ApiServices.KeyInjectionApi.class);
        JSONObject keyObj = new JSONObject();

        try {
            // Resulting body:
            // {"device":"MIURA","model":...,"serialNumber":...,"keyInjectionFiles":{"prod_sign_crt":...,"suggested_iksn_txt":...,"temp_keyload_crt":...,"terminal_crt":...}}.
            keyObj.put("device", "MIURA");
            // The model field is filled from the device type setting, the same value
            // PurchaseValidation sends as the model.
            keyObj.put("model",GlobalSettings.getDeviceType());
            keyObj.put("serialNumber",GlobalSettings.getDeviceSerial());

            JSONObject keyFiles = new JSONObject();
            keyFiles.put("prod_sign_crt", getProdSignCert());
            keyFiles.put("suggested_iksn_txt", getSuggestedIksn());
            keyFiles.put("temp_keyload_crt", getTempKeyloadCert());
            keyFiles.put("terminal_crt", getTerminalCert());
            // accumulate on an absent key behaves like put, and keyObj is new on every attempt, so
            // keyInjectionFiles is a single object, never an array.
            keyObj.accumulate("keyInjectionFiles", keyFiles);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(ErrorUtils.createErrorHolder(e.getMessage(), 0, 45006));
            return;
        }

        // With the check in failure, the first send makes this 1 and EOF retries run at 2 and 3;
        // an EOF on the third send is reported, so there are at most three sends.
        retryCount++;

        TypedString body = new TypedString(keyObj.toString());
        keyInjectionApi.injectKeys(body, new Callback<KeyInjectionResponse>() {
            @Override
            public void success(KeyInjectionResponse keyInjectionResponse, Response response) {
                // A null body is reported to the listener with 45006.
                if (keyInjectionResponse != null) {
                    int responseCode = ResponseCodeParser.parse(keyInjectionResponse.getResponseCode());
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            retryCount = 0;
                            listener.onSuccess(keyInjectionResponse);
                            break;
                        default:
                            // A non-200 reply passes the server's error message and the parsed
                            // code on with SDK code 45006, the same code used for a null body.
                            listener.onError(ErrorUtils.createErrorHolder(keyInjectionResponse.getErrorMessage(), responseCode, 45006));
                            break;
                    }
                } else {
                    listener.onError(ErrorUtils.createErrorHolder("", 0, 45006));
                }
            }

            public void failure(RetrofitError error) {
                SdkLogger.logMessage(TAG, error.toString());
                // retry when the connection was closed early
                if (error.toString().contains("java.io.EOFException")
                        && retryCount <= 2) {
                    // The retry rebuilds the adapter and the body from the current fields, so keys
                    // changed through setKeys in the meantime are sent.
                    injectKeys(listener);
                } else {
                    retryCount = 0;
                    String errorMessage = "KeyInjection Network Failed";
                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    }

                    int errorCode = ErrorUtils.mapRetrofitError(error);
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }
        });
    }

    private String getTerminalCert() {
        return terminalCert;
    }

    private String getTempKeyloadCert() {
        return  tempKeyloadCert;
    }

    private String getSuggestedIksn() {
        return suggestedIksn;
    }

    private String getProdSignCert() {
        return prodSignCert;
    }

    /**
     * Each argument is dereferenced with toString, so a null one throws NullPointerException after
     * the fields before it have already been replaced.
     */
    public void setKeys(String prodSignCert,String suggestedIksn,String tempKeyloadCert,String terminalCert) {
        this.prodSignCert = prodSignCert.toString();
        this.suggestedIksn = suggestedIksn.toString();
        this.tempKeyloadCert = tempKeyloadCert.toString();
        this.terminalCert = terminalCert.toString();
    }

    public interface KeyInjectionListener {
        void onSuccess(KeyInjectionResponse keyInjectionResponse);
        void onError(ErrorHolder error);
    }
}
