package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.DeviceInfoMerger;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/**
 * This class handles device registration with the gateway.
 * <p>
 * Refer to {@link DeviceRegistration#register(com.cyvenia.mintegrate.sdk.validations.DeviceRegistration.DeviceRegistrationListener) register()} to find specific method signature(s).
 * </p>
 */
public class DeviceRegistration extends BaseRequest {

    /**
     * Runtime log identifier
     */
    private static final String TAG = DeviceRegistration.class.getName();

    /**
     * Device authentication token property identifier
     */
    private static final String AUTH_TOKEN_KEY = "auth_token";

    /**
     * Device serial number property identifier
     */
    private static final String DEVICE_SERIAL_KEY = "device_serial_no";

    /**
     * Device type property identifier
     */
    private static final String DEVICE_TYPE_KEY = "device_type";

    /**
     * Authentication token sent with the registration
     */
    private String authToken;

    /**
     * Device serial number
     */
    private String deviceSerialNo;

    /**
     * Device type
     */
    private String deviceType;

    /**
     * Default constructor
     * @param authToken         {@link String} authToken
     * @param deviceSerialNo    {@link String} deviceSerialNo
     * @param deviceType        {@link String} deviceType
     * @see #DeviceRegistration(String, String, String)
     * @see BaseRequest#BaseRequest(String, String)
     */
    public DeviceRegistration(String authToken, String deviceSerialNo, String deviceType) {
        super(SessionStore.getIntegratedServicesUrl(), "/devices/register");
        this.authToken = authToken;
        this.deviceSerialNo = deviceSerialNo;
        this.deviceType = deviceType;
    }

    /**
     * Registers the device.
     * @param listener {@link com.cyvenia.mintegrate.sdk.validations.DeviceRegistration.DeviceRegistrationListener DeviceRegistrationListener}
     */
    public void register(final DeviceRegistrationListener listener) {
        // Determine if we should use mock services or not.
        if (SessionStore.getMockMode()) {
                        mockMode = true;
        }

        // Create a rest adaptor to process submission
        initRestAdapter();

        // Instantiate service
        MintegrateApi.DeviceRegisterService service = getRestAdapter().create(MintegrateApi.DeviceRegisterService.class);

        // Create payload
        JSONObject message = new JSONObject();
        // JSONObject.put with a null value removes the key rather than storing null.
        try {
            message.put(AUTH_TOKEN_KEY, authToken);
            // The serial is passed through DeviceInfoMerger before sending.
            message.put(DEVICE_SERIAL_KEY, DeviceInfoMerger.merge(deviceSerialNo));
            // Device type comes from SessionStore, not from the constructor argument.
            message.put(DEVICE_TYPE_KEY, SessionStore.getDeviceType());
        } catch (Exception e) {
            LogUtil.logErrorWithTag(TAG, e.getMessage());

            // fire error callback;
            if (listener != null) {
                // Payload build failure reports error 20001 and no request is sent.
                listener.onError(ErrorFactory.createError("", 0, 20001));
            }
            return;
        }

        // Build delegate callback
        Callback<DeviceRegisterResponse> drCallback = new Callback<DeviceRegisterResponse>() {
            @Override
            public void success(DeviceRegisterResponse deviceRegisterResponse, Response response) {
                if (deviceRegisterResponse == null) {
                    if (listener != null) {
                        listener.onError(ErrorFactory.createError("", 0, 20001));
                    }
                    return;
                }
                DeviceRegisterResponse.ResponseStatus status = deviceRegisterResponse.getStatus();

                // Non-success status maps server codes: 99999 or above passed through, 9996 to
                // 20003, 9995 to 20004, 603 to 25010, anything else 20001.
                if (status == null || status != DeviceRegisterResponse.ResponseStatus.success) {
                    int errorCode = 20001;
                    int code = ResponseCodes.parseCode(deviceRegisterResponse.getResponseCode());

                    if (code >= 99999) {
                        errorCode = code;
                    } else if (code == 9996) {
                        errorCode = 20003;
                    } else if (code == 9995) {
                        errorCode = 20004;
                    } else if (code == 603) {
                        errorCode = 25010;
                    }

                    if (listener != null) {
                        listener.onError(ErrorFactory.createError(deviceRegisterResponse.getErrorMessage(), 0, errorCode));
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(deviceRegisterResponse);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    String message = "DeviceActivation Network Failed";
                    if(error.getCause() != null){message = error.getCause().getMessage();}
                    // Network failures take their code from the Retrofit error and the cause's
                    // message when there is one.
                    int ec = ErrorFactory.getErrorCode(error);
                    listener.onError(ErrorFactory.createError(message, 0, ec));
                }
            }
        };

        // send request
        service.registerDevice(new TypedString(message.toString()), drCallback);
    }

    public interface DeviceRegistrationListener
    {
        void onSuccess(DeviceRegisterResponse response);

        void onError(ErrorHolder error);
    }
}
