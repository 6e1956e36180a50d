/*
 * Changes a user's PIN. Set the auth token and PIN first; submit then sends them as a JSON body
 * through a Retrofit PinService built for the auth server's PIN path, and reports to a
 * PinListener. A reply whose parsed code is 200 is a success. Any other reply, or a null one,
 * becomes an ErrorHolder with a mapped external code and the raw code as the internal error.
 * Failures that mention java.io.EOFException are resent by calling submit again, and retryCount is
 * shared across those attempts.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.mock.MockClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class ChangePinRequest extends BaseRequest {

    private String pin;
    private String authToken;

    private MintegrateApi.PinService pinService;
    /**
     * Counts sends in the current submit chain; it is set back to 0 once a reply arrives or the
     * last failure is reported, so the next submit starts fresh.
     */
    private int retryCount = 0;

    public ChangePinRequest() {
        super(SessionStore.getAuthServicesUrl(), "/authentication/v1/pin");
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

    @Override
    protected void configureMockClient(MockClient mockClient) {
        mockClient.setPIN(pin);
    }

    public void submit(final PinListener listener) {

        // The mock flag is only ever turned on here, and it is raised before initRestAdapter so
        // the adapter built next can see it.
        if (SessionStore.getMockMode()) {
            mockMode = true;
        }

        initRestAdapter();
        pinService = getRestAdapter().create(MintegrateApi.PinService.class);

        JSONObject object = new JSONObject();
        try {
            object.put("authToken", getAuthToken());
            object.put("pin", getPin());
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorHolder errorHolder = new ErrorHolder();
            errorHolder.setExternalError(25004);
            listener.onError(errorHolder);
            return;
        }
        retryCount = retryCount + 1;

        TypedString content = new TypedString(object.toString());

        pinService.updatePin(content, new Callback<AuthenticationResponse>() {
            @Override
            public void success(AuthenticationResponse authenticationResponse, Response response) {
                handleResponse(authenticationResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {

                // The counter is raised before each send, so attempts run with 1, 2 and 3. An EOF
                // failure on the third fails the retryCount <= 2 check, so at most three sends go
                // out before an error is reported.
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    submit(listener);
                } else {
                    retryCount = 0;
                    // The code comes from ErrorFactory's reading of the Retrofit error, and the
                    // message is the cause's message, or a fixed text when there is no cause.
                    int code = ErrorFactory.fromRetrofitError(error);
                    String message = error.getCause() != null ? error.getCause().getMessage() : "ChangePin network failure";
                    listener.onError(ErrorFactory.create(message, 0, code));

                }
            }

            private void handleResponse(AuthenticationResponse response, Response response1) {
                retryCount = 0;
                // A null reply yields 0, which matches none of the mapped codes below and so ends
                // as external error 25004.
                int responseCode = response != null ? ResponseCodes.parseCode(response.getResponseCode()) : 0;
                if (response != null && responseCode == 200) {
                    listener.onSuccess(response);
                } else {
                    ErrorHolder errorHolder = new ErrorHolder();
                    // Example: a reply code of 1051 gives external 25002 and internal 1051. 100005
                    // is at or above 99999, so it is passed through as both. 500 falls to 25004.
                    if (responseCode == 1044) {
                        errorHolder.setExternalError(25001);
                    } else if (responseCode == 1051) {
                        errorHolder.setExternalError(25002);
                    } else if (responseCode >= 99999) {
                        errorHolder.setExternalError(responseCode);
                    } else {
                        errorHolder.setExternalError(25004);
                    }
                    errorHolder.setInternalError(responseCode);
                    errorHolder.setInternalErrorMessage(response != null ? response.getErrorMessage() : null);
                    listener.onError(errorHolder);
                }
            }
        });
    }

    public interface PinListener {

        void onSuccess(AuthenticationResponse data);

        void onError(ErrorHolder errorHolder);

    }

    public interface ChangePinListener {

        void onSuccess(com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse data);

        void onError(ErrorHolder errorHolder);

    }

    /**
     * {@link #submit(PinListener)} for callers of the ChangePinListener form; the result is copied
     * into the sdk.dto response.
     */
    public void submit(final ChangePinListener listener) {
        submit(new PinListener() {
            @Override
            public void onSuccess(AuthenticationResponse data) {
                com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse result = new com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse();
                result.setResponseCode(data.getResponseCode());
                result.setResponseMessage(data.getErrorMessage());
                result.setAuthToken(data.getAuthToken());
                result.setActivationRequired(data.isActivationRequired());
                listener.onSuccess(result);
            }

            @Override
            public void onError(ErrorHolder errorHolder) {
                // The holder is passed on unchanged.
                listener.onError(errorHolder);
            }
        });
    }
}
