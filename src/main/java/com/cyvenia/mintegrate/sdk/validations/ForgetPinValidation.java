/*
 * Starts a forgotten-PIN request for one email address by sending DELETE
 * authentication/v1/pin?email=... to the authentication services URL, then reports to a
 * ForgetPinListener. requestPin rebuilds the adapter and client on every attempt and turns server
 * response codes into SDK error codes. On an EOFException it calls itself again, with retryCount
 * shared across those attempts to cap them; setEmail must be called before requestPin.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.net.Uri;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.net.HttpURLConnection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgetPinValidation extends ApiRequest {
    private String email;
    /**
     * Attempts in the current request chain: raised before each send and set back to 0 when the
     * server answers or the last failure is reported.
     */
    private int retryCount = 0;
    private ApiServices.DeleteRequestApi pinApi;

    public ForgetPinValidation() {
        super(GlobalSettings.getAuthServicesUrl(), "/authentication/v1/pin");
        retryCount = 0;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void requestPin(final ForgetPinListener listener) {
        if (GlobalSettings.getDebugMode()) {
            mockMode = true;
        }

        buildAdapter();
        pinApi = getRestAdapter().create(ApiServices.DeleteRequestApi.class);

        // The first send makes this 1; an EOF failure retries with 2, a second with 3, and a third
        // EOF failure finds 3 > 2 and goes to onError, so at most three sends are made.
        retryCount++;

        // The leading slash is dropped because the DELETE template already starts with "/"; the
        // path is not URL-encoded, so the email is encoded here.
        String requestPath = String.format("/authentication/v1/pin".substring(1) + "?email=%s", Uri.encode(getEmail()));
        pinApi.deleteRequestPath(requestPath, new Callback<AuthenticationResponse>() {
            @Override
            public void success(AuthenticationResponse authenticationResponse, Response response) {
                retryCount = 0;
                if (authenticationResponse == null) {
                    listener.onError(ErrorUtils.createErrorHolder("", 0, 25008));
                    return;
                }
                int responseCode = ResponseCodeParser.parse(authenticationResponse.getResponseCode());

                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        listener.onSuccess(authenticationResponse);
                        break;
                    default:
                        ErrorHolder errorHolder = new ErrorHolder();

                        // Server codes map to SDK errors as 1030 to 25009, 1032 to 25008, 1041 to
                        // 25000, 1042 to 25011, and anything else, such as 1099, to 25008; 1031 is
                        // the one non-200 code that ends in onSuccess.
                        if (responseCode == 1030) {
                            errorHolder.setExternalError(25009);
                        } else if (responseCode == 1031) {
                            // 1031 is reported as a success
                            listener.onSuccess(authenticationResponse);
                            return;
                        } else if (responseCode == 1032) {
                            errorHolder.setExternalError(25008);
                        } else if (responseCode == 1041) {
                            errorHolder.setExternalError(25000);
                        } else if (responseCode == 1042) {
                            errorHolder.setExternalError(25011);
                        } else {
                            errorHolder.setExternalError(25008);
                        }

                        // The internal error is the raw response code string read again with
                        // Integer.valueOf, not the parsed value used by the switch, and the
                        // message is the server's own text.
                        errorHolder.setInternalError(Integer.valueOf(authenticationResponse.getResponseCode()));
                        errorHolder.setInternalErrorMessage(authenticationResponse.getResponseMessage());
                        listener.onError(errorHolder);
                        break;
                }
            }

            public void failure(RetrofitError error) {
                // retry when the connection was closed early
                if (error.toString().contains("java.io.EOFException")
                        && retryCount <= 2) {
                    requestPin(listener);
                } else {
                    retryCount = 0;

                    // The fixed text is kept only when the error has no cause; the SDK code comes
                    // from ErrorUtils.mapRetrofitError and the HTTP code slot is 0.
                    String errorMessage = "ForgetPin Network Failed";
                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    }

                    int errorCode = ErrorUtils.mapRetrofitError(error);
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }
        });
    }

    public interface ForgetPinListener {
        void onSuccess(AuthenticationResponse authenticationResponse);
        void onError(ErrorHolder error);
    }
}
