/*
 * Sends a PIN change to the authentication service and reports the result through
 * ChangePinListener. setPin and setAuthToken fill the request, then submit builds a REST adapter
 * and posts both values as a JSON string. A network failure whose text contains an EOFException
 * resubmits the same request while retryCount is 2 or less, so one chain runs at most three
 * attempts. Any reply whose parsed response code is not 200 becomes an ErrorHolder, and retryCount
 * is reset on every reply and on the final failure.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class ChangePinRequest extends ApiRequest {
    /**
     * Attempt counter for the current submit chain, raised just before each network call and
     * checked against 2 in failure.
     */
    private int retryCount = 0;

    private ApiServices.PinApi service;

    private String pin;
    private String authToken;

    public ChangePinRequest() {
        super(GlobalSettings.getAuthServicesUrl(), "/authentication/v1/pin");

        retryCount = 0;
    }

    private String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void submit(final ChangePinListener listener) {
        // mockMode is only ever switched on here and never back off, so once debug mode has been
        // seen it stays on for later submits of this instance.
        if (GlobalSettings.getDebugMode())
            mockMode = true;

        // A new adapter and service are built on every submit, including each retry.
        buildAdapter();
        service = getRestAdapter().create(ApiServices.PinApi.class);

        JSONObject json = new JSONObject();

        try {
            json.put("authToken", getAuthToken());
            json.put("pin", getPin());

        } catch (JSONException ex) {
            ex.printStackTrace();
            // A JSON error ends the call with external error 25004 before any network attempt,
            // leaving retryCount unchanged.
            ErrorHolder errorHolder = new ErrorHolder();
            errorHolder.setExternalError(25004);
            listener.onError(errorHolder);
            return;
        }
        // Counting before the send means the first attempt sees 1; EOF failures at counts 1 and 2
        // are retried, and a failure at count 3 reaches the listener.
        retryCount++;
        TypedString typedObject = new TypedString(json.toString());
        service.updatePin(typedObject, new Callback<AuthenticationResponse>() {
            @Override
            public void success(AuthenticationResponse pinResponse, Response response) {
                handleResponse(pinResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // retry when the connection was closed prematurely
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(listener);
                } else {
                    // Reset so that a later submit on this instance starts a new chain of up to
                    // three attempts.
                    retryCount = 0;
                    int errorCode = ErrorUtils.mapRetrofitError(error);
                    String errorMessage = "";
                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    } else {
                        errorMessage = "ChangePin network failure";
                    }
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }

            public void handleResponse(AuthenticationResponse pinResponse, Response response) {
                retryCount = 0;
                // A null body gives responseCode 0, which is never 200, so it takes the error
                // branch with external error 25004 and an empty message.
                int responseCode = pinResponse != null
                        ? ResponseCodeParser.parseCode(pinResponse.getResponseCode()) : 0;

                if (pinResponse == null || responseCode != 200) {
                    ErrorHolder errorHolder = new ErrorHolder();
                    // Only 1044 and 1051 get their own external errors; any other non-200 code,
                    // including 0, maps to 25004, and the raw code is kept as the internal error.
                    if (responseCode == 1044) {
                        errorHolder.setExternalError(25001);
                    } else if (responseCode == 1051) {
                        errorHolder.setExternalError(25002);
                    } else {
                        errorHolder.setExternalError(25004);
                    }
                    errorHolder.setInternalError(responseCode);
                    errorHolder.setInternalErrorMessage(
                            pinResponse != null ? pinResponse.getResponseMessage() : "");
                    listener.onError(errorHolder);
                    return;
                }

                listener.onSuccess(pinResponse);
            }
        });
    }

    public interface ChangePinListener {
        public void onSuccess(AuthenticationResponse authenticationResponse);

        public void onError(ErrorHolder errorHolder);
    }
}
