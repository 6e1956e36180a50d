/*
 * Registers a device with the integrated services server and reports through
 * DeviceRegisterListener. The constructor stores an auth token, serial number and type, and submit
 * posts a JSON body with auth_token, a formatted device_serial_no and device_type. There is no
 * retry, and every listener call is skipped when the listener is null. success hands the parsed
 * body straight to onSuccess without looking at any response code.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.DeviceUtils;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class DeviceRegisterRequest extends ApiRequest {

    /**
     * getName gives the fully qualified class name, unlike the simple names used as tags in the
     * other requests.
     */
    private final static String TAG = DeviceRegisterRequest.class.getName();

    /**
     * JSON keys expected by the register endpoint, in snake case.
     */
    private final static String AUTH_TOKEN_KEY = "auth_token";
    private final static String DEVICE_SERIAL_KEY = "device_serial_no";
    private final static String DEVICE_TYPE_KEY = "device_type";

    private String authToken;
    private String deviceSerialNo;
    private String deviceType;

    public DeviceRegisterRequest(String authToken, String dSerialNo, String dType) {
        super(GlobalSettings.getIntegratedServicesUrl(), "/devices/register");
        this.authToken = authToken;
        this.deviceSerialNo = dSerialNo;
        this.deviceType = dType;
    }

    public void submit(final DeviceRegisterListener listener) {
        if (GlobalSettings.getDebugMode())
            mockMode = true;

        buildAdapter();
        ApiServices.DeviceRegisterApi service = getRestAdapter().create
                (ApiServices.DeviceRegisterApi.class);

        JSONObject json = new JSONObject();

        try {
            json.put(AUTH_TOKEN_KEY, authToken);
            // The serial number goes through DeviceUtils.formatSerialNumber before sending, while
            // the field keeps the raw value.
            json.put(DEVICE_SERIAL_KEY, DeviceUtils.formatSerialNumber(deviceSerialNo));
            // The device type key takes the global device type; the deviceType field passed to the
            // constructor is not sent.
            json.put(DEVICE_TYPE_KEY, GlobalSettings.getDeviceType());
        } catch (Exception ex) {
            // Any exception while building the body, not only JSON errors, ends with error type
            // 20001 and no network call.
            LogUtils.logInfo(TAG, ex.getMessage());
            if (listener != null) {
                listener.onError(ErrorUtils.createErrorHolder("", 0, 20001));
            }
            return;
        }

        TypedString typedObject = new TypedString(json.toString());
        service.registerDevice(typedObject, new Callback<DeviceRegisterResponse>() {
            @Override
            public void success(DeviceRegisterResponse deviceRegisterResponse, Response response) {
                handleResponse(deviceRegisterResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {

                    String errorMessage = "";
                    int errorCode = 0;
                    // The message comes from the failure's cause when there is one, otherwise from
                    // a fixed text.
                    if (error.getCause() != null) {
                        errorMessage = error.getCause().getMessage();
                    } else {
                        errorMessage = "DeviceActivation Network Failed";
                    }
                    // The error number comes from mapping the Retrofit error, and the response
                    // code sent is always 0.
                    errorCode = ErrorUtils.mapRetrofitError(error);
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }

            public void handleResponse(DeviceRegisterResponse deviceRegisterResponse, Response
                    response) {
                // Whatever arrived in success, including a null body, is passed on unchanged.
                if (listener != null) {
                    listener.onSuccess(deviceRegisterResponse);
                }
            }
        });
    }

    public interface DeviceRegisterListener {
        public void onSuccess(DeviceRegisterResponse deviceRegisterResponse);

        public void onError(ErrorHolder errorHolder);
    }
}
