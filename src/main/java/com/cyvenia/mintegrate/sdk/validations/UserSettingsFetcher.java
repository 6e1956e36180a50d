/*
 * Fetches the logged-in user's settings from the integrated-services URL, using the auth token
 * given at construction. A custom Gson deserializer turns the body into UserSettingsData. The
 * status code is parsed from the response's token field, and the error text comes from its
 * user-name field. Code 200 goes to onSuccess; a missing body or any other code goes to onError.
 * EOF failures are resent up to three attempts in all.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.deserializers.SettingsDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.settings.UserSettingsData;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Gets the settings for the current logged-in user.
 *
 */
public class UserSettingsFetcher extends ApiRequest {

    private String authToken;
    private int retryCount = 0;

    /**
     * Initializes the fetcher for the user settings endpoint.
     */
    public UserSettingsFetcher(String authToken) {
        // The base URL is read here, so later changes in GlobalSettings do not affect this
        // instance.
        super(GlobalSettings.getIntegratedServicesUrl(), "/settings/v1/user");
        this.authToken = authToken;
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(UserSettingsData.class, new SettingsDeserializer())
                .create();
        // The converter is set before fetchSettings builds the adapter, so the adapter parses with
        // the custom deserializer.
        converter = new GsonConverter(gson);
    }

    /**
     * Fetches the user settings and invokes the callback when the task is completed.
     */
    public void fetchSettings(final SettingsCallback callback) {
    	
    	if (GlobalSettings.getDebugMode())
            mockMode = true;
    	buildAdapter();
        ApiServices.UserSettingsApi userSettingsApi = getRestAdapter().create(ApiServices.UserSettingsApi.class);
        Map<String, String> userSettingParams = new HashMap<String, String>();
        userSettingParams.put("authToken", authToken);

        // Counted before the call, so the first attempt has count 1 when failure checks it.
        retryCount++;
        userSettingsApi.getUserSettings(userSettingParams, new Callback<UserSettingsData>() {

            @Override
            public void success(UserSettingsData userSettingsResponse, Response response) {
                retryCount = 0;
                if (userSettingsResponse == null) {
                    if (callback != null)
                        callback.onError(ErrorUtils.createErrorHolder("", 0, 25000));
                    return;
                }
                // The response code is read from the token field; a value that does not parse to
                // 200 is treated as an error.
                int responseCode = ResponseCodeParser.parse(userSettingsResponse.getToken());

                if (responseCode == 200) {
                    if (callback != null)
                        callback.onSuccess(userSettingsResponse);
                } else if (callback != null) {
                    int externalErrorCode = 25000;
                    // For example, 603 gives 25010, and any other non-200 code gives 25000.
                    if (responseCode == 603) {
                        externalErrorCode = 25010;
                    }
                    // The user-name field is passed as the error message, together with the parsed
                    // code.
                    callback.onError(ErrorUtils.createErrorHolder(userSettingsResponse.getUserName(),
                            responseCode,
                            externalErrorCode));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            	
            	// Attempts with counts 1 and 2 are resent; the third EOF failure is reported.
            	if (retrofitError.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    fetchSettings(callback);
                    return;
                }
                // Reset so that the next fetch starts a new series of attempts.
                retryCount = 0;
                int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
                String message = (retrofitError.getCause() != null) ? retrofitError.getCause().getMessage() : "SendReceipt Network Failure";

                ErrorHolder errorHolder = ErrorUtils.createErrorHolder(message, 0, errorCode);
                if (callback != null) {
                    callback.onError(errorHolder);
                }
            }
        });
    }

    /**
     * Interface to respond when the get user settings task is completed.
     */
    public interface SettingsCallback {

        void onSuccess(UserSettingsData userSettingsResponse);

        void onError(ErrorHolder errorHolder);
    }
}
