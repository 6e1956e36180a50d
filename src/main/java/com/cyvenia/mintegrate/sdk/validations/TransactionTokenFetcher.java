/*
 * Obtains a transaction token for an auth token by posting it as JSON to the auth service. Each
 * fetch rebuilds the signed adapter, using the mock client when the debug flag is set, and handles
 * the reply asynchronously. A reply whose code text is 200 goes to onSuccess; otherwise the error
 * carries the server code and a mapped SDK code, and transport failures naming an EOFException
 * rerun fetch while the attempt counter allows it.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class TransactionTokenFetcher extends ApiRequest {

    public interface TransactionTokenListener {
        void onSuccess(TransactionTokenResponse response);

        void onError(ErrorHolder err);
    }

    private String authToken;
    private ApiServices.TransactionTokenApi service;
    /**
     * Sends in the current retry chain, raised before each send and cleared when a reply or a
     * final failure is reported.
     */
    private int attemptCount;

    public TransactionTokenFetcher() {
        super(GlobalSettings.getAuthServicesUrl(),
                "/authService/getTransactionToken");
        attemptCount = 0;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void fetch(final TransactionTokenListener listener) {

        if (GlobalSettings.getDebugMode()){
            mockMode = true;
        }
        buildAdapter();
        service = getRestAdapter().create(
                ApiServices.TransactionTokenApi.class);
        JSONObject object = new JSONObject();
        try {
            object.put("authToken", authToken);

        } catch (JSONException e1) {
            e1.printStackTrace();
            ErrorHolder err = new ErrorHolder();
            // A JSON build failure is reported with external error 10001 set directly on a new
            // ErrorHolder, before any send is counted.
            err.setExternalError(10001);
            listener.onError(err);
            return;
        }

        attemptCount++;
        TypedString body = new TypedString(object.toString());
        service.getTransactionToken(body,
                new Callback<TransactionTokenResponse>() {

                    @Override
                    public void success(TransactionTokenResponse responseObj,
                            Response response) {
                        handleResponse(responseObj, response);
                    }

                    private void handleResponse(
                            TransactionTokenResponse responseObj,
                            Response response) {

                        attemptCount = 0;

                        // Success is decided on the raw code text, compared case-insensitively
                        // with "200", instead of going through ResponseCodeParser.
                        if (responseObj != null
                                && responseObj.getResponseCode() != null
                                && responseObj.getResponseCode()
                                        .equalsIgnoreCase(String.valueOf(200))) {
                            listener.onSuccess(responseObj);
                        } else {

                            int errorCode = 0;
                            int responseCode = 0;

                            // 10001 is the default; only a reply whose code parses to 603 changes
                            // it, to 25010. A null reply or a missing code leaves the server code
                            // at 0 and the message empty.
                            errorCode = 10001;
                            if (responseObj != null && responseObj.getResponseCode() != null) {
                                // Integer.valueOf expects the code text to be a plain integer;
                                // text that is not one throws NumberFormatException inside the
                                // callback.
                                responseCode = Integer.valueOf(responseObj
                                        .getResponseCode());
                                if (responseCode == 603) {
                                    errorCode = 25010;
                                }
                            }

                            String errorMessage = "";
                            if (responseObj != null && responseObj.getResponseCode() != null) {
                                errorMessage = responseObj.getErrorMessage();
                            }

                            // The parsed server code is passed along with the mapped one, so
                            // callers see, for example, 603 next to 25010.
                            listener.onError(ErrorUtils.createErrorHolder(
                                    errorMessage, responseCode, errorCode));
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                        // With the counter at 1 after the first send, EOF failures are retried at
                        // counts 1 and 2, giving at most three sends before the error is reported.
                        if (retrofitError.toString().contains(
                                "java.io.EOFException") && (attemptCount <= 2)) { // retry
                            fetch(listener);
                        } else {
                            attemptCount = 0;

                            String errorMessage = "Token Network Failure";
                            if (retrofitError.getCause() != null) {
                                errorMessage = retrofitError.getCause()
                                        .getMessage();
                            }

                            int errorCode = ErrorUtils
                                    .mapRetrofitError(retrofitError);

                            listener.onError(ErrorUtils.createErrorHolder(
                                    errorMessage, 0, errorCode));
                        }
                    }
                });
    }

    /**
     * Only delegates to ApiRequest, which disconnects the last real connection on a new thread.
     */
    @Override
    public void cancel() {
        super.cancel();
    }
}
