/*
 * Asks the TMS backend whether the connected device needs an upgrade, by posting the device's
 * details and the versions of its installed files. The constructor chooses the path and two flags
 * from the gateway config for the current region and installs a Gson converter with a custom
 * TMSResponse deserializer. upgradeTms builds a JSON body from the device info and the stored
 * terminal settings, posts it, and resends on EOF failures. It then turns the server response code
 * into either an upgrade-required flag or an SDK error code for the Listener. retryCount is shared
 * by upgradeTms and its callbacks.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.core.responses.TMSResponse;
import com.cyvenia.mintegrate.sdk.deserializers.TmsResponseDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.DeviceInfoMerger;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

/**
 * Sends the device details and the versions of its installed files to the TMS backend
 * to find out whether an upgrade is required.
 */
public class TmsUpgrade extends BaseRequest {

    private static final String TAG = TmsUpgrade.class.getName();
    private MIURAGetDeviceInfoResponse deviceInfo;

    /**
     * Set from the region's gateway config. When true, it switches the request to the v2 path and
     * adds a ksn field to the body.
     */
    private boolean supportsKsn = false;
    /**
     * Also adds the ksn field to the body, but does not change the path.
     */
    private boolean supportsKsnAlt = false;
    /**
     * Counts the sends made for the current request. The EOF resend in failure runs while the
     * count is at most 2, and handleSuccess resets it.
     */
    private int retryCount;

    public TmsUpgrade(MIURAGetDeviceInfoResponse deviceInfo) {
        super(SessionStore.getTmsUrl(), "/terminal_services/v1/upgrade");
        // When the region has no config, both flags stay false and the v1 path is kept.
        ReceiptDetails gatewayConfig = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        supportsKsn = gatewayConfig != null ? gatewayConfig.isEftposSupported() : false;
        supportsKsnAlt = gatewayConfig != null ? gatewayConfig.isContactlessSupported() : false;
        if (supportsKsn) {
            setPath("/terminal_services/v2/upgrade");
        }
        this.deviceInfo = deviceInfo;
        retryCount = 0;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TMSResponse.class, new TmsResponseDeserializer())
                .create();
        // Assigned in the constructor, before upgradeTms builds the adapter.
        this.converter = new GsonConverter(gson);
    }

    /**
     * Requests the TMS upgrade status for the connected device
     * @param listener Callback for reporting success or error
     */
    public void upgradeTms(final Listener listener) {
        if(SessionStore.getMockMode()) {
            mockMode = true;
        }

        initRestAdapter();
        MintegrateApi.TmsService service = getRestAdapter().create(MintegrateApi.TmsService.class);

        JSONObject jsonObject = new JSONObject();
        JSONObject deviceDetailsJsonObject = new JSONObject();

        try {
            deviceDetailsJsonObject.put("type", "PED");
            deviceDetailsJsonObject.put("version", "1.0.0");
            deviceDetailsJsonObject.put("vendor", "MIURA");
            deviceDetailsJsonObject.put("model", SessionStore.getDeviceType());
            // deviceInfo is read directly here. Any exception in this block, including one from a
            // null deviceInfo or a null file list, ends in error 70004.
            deviceDetailsJsonObject.put("serialNumber", DeviceInfoMerger.formatSerialNumber(deviceInfo.getDeviceSerialNumber()));
            deviceDetailsJsonObject.put("battery", deviceInfo.getBatteryLevel());
            // When either flag is set, the body always carries ksn. A missing or empty device KSN
            // is sent as a single space rather than being left out.
            if (supportsKsn || supportsKsnAlt) {
                String deviceKsn = deviceInfo.getDeviceKSN();
                if (deviceKsn != null && !deviceKsn.isEmpty()) {
                    deviceDetailsJsonObject.put("ksn", deviceInfo.getDeviceKSN());
                } else {
                    deviceDetailsJsonObject.put("ksn", " ");

                }
            }
            JSONArray array = new JSONArray();
            java.util.List<MIURAGetDeviceInfoResponse.ConfigFile> configArray = deviceInfo.getConfigFileArray();

            for (MIURAGetDeviceInfoResponse.ConfigFile object : configArray) {
                JSONObject configObject = new JSONObject();
                String fileType = "";
                String fileName = object.getFileName(); //get file type from here
                // The order of the tests decides the type. A name containing "os" in any case is
                // OS, even if it also contains "mpi". Otherwise, a name with "mpi" but without
                // ".cfg" is MPI. Everything else, for example "mpi-settings.cfg", is CFG.
                if (fileName.toLowerCase().contains("os")) {
                    fileType = "OS";
                } else if (fileName.toLowerCase().contains("mpi") && !fileName.toLowerCase().contains(".cfg")) {
                    fileType = "MPI";
                } else {
                    fileType = "CFG";
                }

                configObject.put("fileType", fileType);
                configObject.put("fileName", fileName);
                configObject.put("fileVersion", object.getFileVersion());
                array.put(configObject);
            }

            // The terminal settings file is appended as a CUST entry only when both its stored
            // name and its stored version are non-empty.
            if (!SharedPreferencesUtil.getTerminalSettingsFileName(SessionStore.getAppContext()).isEmpty() &&
                    !SharedPreferencesUtil.getTerminalSettingsFileVersion(SessionStore.getAppContext()).isEmpty()) {
                JSONObject terminalSettingsObject = new JSONObject();
                terminalSettingsObject.put("fileType", "CUST");
                terminalSettingsObject.put("fileName", SharedPreferencesUtil.getTerminalSettingsFileName(SessionStore.getAppContext()));
                terminalSettingsObject.put("fileVersion", SharedPreferencesUtil.getTerminalSettingsFileVersion(SessionStore.getAppContext()));
                array.put(terminalSettingsObject);
            }

            jsonObject.put("deviceDetails", deviceDetailsJsonObject);
            jsonObject.put("data", array);

            jsonObject.put("sdkVersion", "4.1.2.1cp");
            jsonObject.put("platformType", "Android");
        } catch (Exception ex) {
            LogUtil.logErrorWithTag(TAG, "Exception caught on fetching TMS files " + ex.getMessage());
            if (listener != null) {
                listener.onError(ErrorFactory.createError("", 0, 70004));
            }
            return;
        }
        TypedString body = new TypedString(jsonObject.toString());
        retryCount = retryCount + 1;
        // The path is passed without its leading slash; for example,
        // "/terminal_services/v2/upgrade" becomes "terminal_services/v2/upgrade".
        service.postTms(getPath().replaceFirst("/", ""), body, new Callback<TMSResponse>() {
            @Override
            public void success(TMSResponse tmsResponse, Response response) {
                handleSuccess(tmsResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // With a null listener every failure is dropped, including EOF failures, which are
                // then not resent.
                if (listener != null) {
                    // Same bound as the counter implies: up to three sends in total before the
                    // error is reported.
                    if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                        upgradeTms(listener);
                    } else {
                        // The SDK error code here comes from ErrorFactory.getErrorCode rather than
                        // a fixed value.
                        int errorCode = ErrorFactory.getErrorCode(error);
                        String errorMessage = "TMS Network failed";
                        if(error.getCause()!=null)
                        {
                            errorMessage = error.getCause().getMessage();
                        }
                        listener.onError(ErrorFactory.createError(errorMessage, 0, errorCode));
                    }
                }
            }

            private void handleSuccess(TMSResponse tmsResponse, Response response) {
                retryCount = 0;
                // A null tmsResponse yields code 0, which is reported as an error below.
                int responseCode = tmsResponse != null ? ResponseCodes.parseResponseCode(tmsResponse.getResponseCode()) : 0;
                // This branch covers a null listener, a null body, and any code other than 200 or
                // 201. A null listener only skips the report.
                if (listener == null || tmsResponse == null || (responseCode != 200 && responseCode != 201)) {
                    int errorCode;
                    // Trace: 1017 gives 45004, 1018 gives 45005, 1019 or 1020 gives 45002, and
                    // 1021 gives 45001. Codes of 99999 and above pass through unchanged. Anything
                    // else, including the 0 produced by a null body, gives 45003.
                    if (responseCode == 1017) {
                        errorCode = 45004;
                    } else if (responseCode == 1018) {
                        errorCode = 45005;
                    } else if (responseCode == 1019 || responseCode == 1020) {
                        errorCode = 45002;
                    } else if (responseCode == 1021) {
                        errorCode = 45001;
                    } else if (responseCode >= 99999) {
                        errorCode = responseCode;
                    } else {
                        errorCode = 45003;
                    }

                    if (listener != null) {
                        listener.onError(ErrorFactory.createError(tmsResponse != null ? tmsResponse.getErrorMessage() : "", 0, errorCode));
                    }
                } else if (tmsResponse.getResponseCode().equalsIgnoreCase(String.valueOf(201))) {
                    //Upgrade is required from the server
                    listener.onSuccess(tmsResponse, true);//Upgrade is required
                } else {
                    // Reached when the parsed code is 200 or 201 but the raw response code string
                    // is not "201" (ignoring case), because the upgrade check above compares the
                    // raw string.
                    listener.onSuccess(tmsResponse, false);//Upgrade is not required
                }
            }

        });
    }

    /** Callback interface to report success or error */
    public interface Listener {
        /**
         * upgradeRequired is true only when the raw response code equals "201", ignoring case.
         */
        void onSuccess(TMSResponse response, boolean upgradeRequired);
        void onError(ErrorHolder errorHolder);
    }

}
