/*
 * Deletes a user's PIN on the auth server. Set the MUID first; authenticate then builds the
 * adapter, sends one DELETE to the PIN path, and maps the reply's parsed code either to onSuccess
 * or to an ErrorHolder with a mapped external code. A failure that mentions java.io.EOFException
 * calls authenticate again. retryCount is shared across those attempts and reset when a reply or
 * the final failure arrives.
 */
package com.cyvenia.mintegrate.sdk.validations;

import android.net.Uri;

import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Forgot PIN: deletes the PIN of the user with the given MUID on the auth server (the MUID goes in
 * the "email" query parameter) and reports the result to an AuthenticationCallback.
 */
public class MuidAuthenticator extends BaseRequest {

    private MintegrateApi.DeleteRequestService pinService;
    private String muid;
    /**
     * Counts requests in the current authenticate chain.
     */
    private int retryCount = 0;

    public MuidAuthenticator() {
        super(SessionStore.getAuthServicesUrl(), "/authentication/v1/pin");
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }

    public void authenticate(final AuthenticationCallback callback) {
        if (SessionStore.getMockMode()) {
            mockMode = true;
        }

        initRestAdapter();
        pinService = getRestAdapter().create(MintegrateApi.DeleteRequestService.class);

        // Raised before each send, so attempts run with 1, 2 and 3. An EOF failure on the third
        // fails the retryCount <= 2 check, so at most three requests go out.
        retryCount++;

        // The leading slash is dropped to fit the "/{requestPath}" template; the MUID is encoded
        // because the template leaves the path as it is.
        String requestPath = getPath().substring(1) + "?email=" + Uri.encode(muid);
        pinService.deleteRequest(requestPath, new Callback<AuthenticationResponse>() {
            @Override
            public void success(AuthenticationResponse authenticationResponse, Response response) {
                retryCount = 0;
                if (authenticationResponse == null) {
                    // An empty body is reported with the HTTP status and external code 25008, and
                    // no code is parsed.
                    callback.onError(ErrorFactory.createError("", response.getStatus(), 25008));
                    return;
                }
                int statusCode = ResponseCodes.parseCode(authenticationResponse.getResponseCode());
                // 1031 is reported as a success.
                if (statusCode == 200 || statusCode == 1031) {
                    callback.onSuccess(authenticationResponse);
                    return;
                }
                int externalError;
                // Example: 1042 gives 25011 with 1042 as the internal code, while an unlisted code
                // such as 1050 falls back to 25008.
                if (statusCode == 1030) {
                    externalError = 25009;
                } else if (statusCode == 1041) {
                    externalError = 25000;
                } else if (statusCode == 1042) {
                    externalError = 25011;
                } else {
                    externalError = 25008;
                }
                callback.onError(ErrorFactory.createError(authenticationResponse.getErrorMessage(), statusCode, externalError));
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    authenticate(callback);
                } else {
                    retryCount = 0;
                    String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "ForgetPin Network Failed";
                    // Without a cause the message is a fixed text; the code comes from
                    // ErrorFactory.getErrorCode.
                    callback.onError(ErrorFactory.createError(errorMessage, 0, ErrorFactory.getErrorCode(error)));
                }
            }
        });
    }

    public interface AuthenticationCallback {
        void onSuccess(AuthenticationResponse response);

        void onError(ErrorHolder errorHolder);
    }
}
