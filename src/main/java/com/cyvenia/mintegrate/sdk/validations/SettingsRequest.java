package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.core.responses.SettingsResponse;
import com.cyvenia.mintegrate.sdk.deserializers.SettingsResponseDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class SettingsRequest extends BaseRequest {

    /**
     * Current auth token
     */
    private String authToken;

    /**
     * The number of times that the {@link #fetch(com.cyvenia.mintegrate.sdk.validations.SettingsRequest.SettingsListener) fetch(SettingsListener)}
     * function has been tried; used to retry in the event of an exception.
     */
    private int retryCount = 0;

    /**
     * Default constructor
     * @param authToken  {@link String} authToken
     * @see #SettingsRequest(String)
     * @see BaseRequest#BaseRequest(String, String)
     */
    public SettingsRequest(String authToken) {
        // The base URL is the integrated services URL from SessionStore; the constructor argument
        // feeds the header and query.
        super(SessionStore.getIntegratedServicesUrl(), "/settings/v1/user");

        this.authToken = authToken;

        // Build converter
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SettingsResponse.class, new SettingsResponseDeserializer())
                .create();
        // Replaces the default converter so SettingsResponse is parsed by
        // SettingsResponseDeserializer.
        converter = new GsonConverter(gson);
    }

    /**
     * Fetches the user settings.
     * @param listener {@link SettingsListener}
     * @see {@link MintegrateApi.SettingsService#getUserSettings(java.util.Map, retrofit.Callback)}
     */
    public void fetch(final SettingsListener listener) {

        // Determine if we should use mock services or not.
        if (SessionStore.getMockMode()) {
            mockMode = true;
        }

        // Create a rest adaptor to process submission
        initRestAdapter();

        // Auth token header
        putHeader("X-AuthToken", authToken == null ? "" : authToken);

        // Create service
        MintegrateApi.SettingsService service = getRestAdapter().create(MintegrateApi.SettingsService.class);

        Map<String, String> params = new HashMap<String, String>();
        params.put("authToken", authToken);

        // Build callback
        Callback<SettingsResponse> settingsCallback = new Callback<SettingsResponse>() {
            @Override
            public void success(SettingsResponse settingsResponse, Response response) {
                // Reset retry flag
                retryCount = 0;

                if (settingsResponse == null) {
                    if (listener != null) {
                        listener.onError(ErrorFactory.createError("", 0, 25000));
                    }
                    return;
                }

                // Parse the response code
                int code = ResponseCodes.parseCode(settingsResponse.getResponseCode());

                if (code == 200) {
                    if (listener != null) {
                        listener.onSuccess(settingsResponse);
                    }
                } else if (listener != null) {
                    // 99999 or above passes through; 603 maps to 25010 and other codes to 25000,
                    // with the server code kept alongside.
                    if (code >= 99999) {
                        listener.onError(ErrorFactory.createError(settingsResponse.getErrorMessage(), 0, code));
                    } else {
                        int errorCode = 25000;
                        if (code == 603) {
                            errorCode = 25010;
                        }


                        listener.onError(ErrorFactory.createError(settingsResponse.getErrorMessage(), code, errorCode));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

                // EOF failures are re-fetched while retryCount is at most 2, giving up to three
                // retries; other failures report at once.
                if ((error.toString().contains("java.io.EOFException")) && (retryCount <= 2)) {
                    // Do a retry of this
                    SettingsRequest.this.fetch(listener);
                } else {

                    // reset retry counter
                    retryCount = 0;

                    // get error code
                    int ec = ErrorFactory.getErrorCode(error);
                    // Fallback message when the Retrofit error has no cause.
                    String message = "SendReceipt Network Failure";
                    if (error.getCause() != null) {
                        message = error.getCause().getMessage();
                    }

                    if (listener != null) {
                        listener.onError(ErrorFactory.createError(message, 0, ec));
                    }
                }
            }
        };
        // Counted before sending so the failure handler can limit retries.
        retryCount++;
        service.getUserSettings(params, settingsCallback);
    }

    public interface SettingsListener {

        void onSuccess(SettingsResponse response);

        void onError(ErrorHolder error);
    }
}
