/*
 * Describes the connected PED and its configuration files as JSON and posts them to the TMS
 * upgrade endpoint. The device details include the formatted serial number, the battery level and
 * the KSN. Each file is classified as OS, MPI or CFG from its name. A parsed code of 200 or 201
 * goes to onSuccess; its flag is true only when the raw code string is "201". Other codes map to
 * fixed external errors. EOF failures are resent up to three attempts in all, and only when a
 * callback is given.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.core.responses.TMSResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.deserializers.TMSResponseDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.DeviceUtils;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

/**
 * Initiates the TMS auto-update sequence.
 *
 */
public class TmsFileUploader extends ApiRequest {

	private static final String TAG = TmsFileUploader.class.getName();
	private MIURAGetDeviceInfoResponse deviceInfo;
	private int retryCount;

	/**
	 * Initializes the uploader for the configuration files being passed.
	 */
	public TmsFileUploader(MIURAGetDeviceInfoResponse deviceInfo) {
		// The base class gets the v1 path, but setPath replaces it at once, so every upload goes
		// to the v2 path.
		super(GlobalSettings.getTmsUrl(), "/terminal_services/v1/upgrade");
		setPath("/terminal_services/v2/upgrade");
		this.deviceInfo = deviceInfo;
		this.retryCount = 0;
		// The custom deserializer is set on the converter here, so it is in place when
		// uploadTmsFiles builds the adapter.
		Gson gson = new GsonBuilder()
		.registerTypeAdapter(TMSResponse.class, new TMSResponseDeserializer())
		.create();
		converter = new GsonConverter(gson);
	}

	/**
	 * Uploads all the configuration file and processes the response.
	 */
	public void uploadTmsFiles(final TmsCallback callback) {

		if (GlobalSettings.getDebugMode())
			mockMode = true;
		buildAdapter();

		ApiServices.TmsApi uploadTmsFileApi = getRestAdapter().create(ApiServices.TmsApi.class);

		JSONObject jsonDeviceDetails = new JSONObject();
		JSONObject jsonPayload = new JSONObject();

		try {

			jsonDeviceDetails.put("type", "PED");
			jsonDeviceDetails.put("version", "1.0.0");
			jsonDeviceDetails.put("vendor", "MIURA");
			jsonDeviceDetails.put("model", GlobalSettings.getDeviceType());
			jsonDeviceDetails.put("serialNumber", DeviceUtils.formatSerialNumber(deviceInfo.getDeviceSerialNumber()));
			jsonDeviceDetails.put("battery", deviceInfo.getBatteryLevel());
			// A missing or empty KSN is sent as a single space, not as an empty string.
			if (deviceInfo.getDeviceKSN() != null && !deviceInfo.getDeviceKSN().isEmpty())
				jsonDeviceDetails.put("ksn", deviceInfo.getDeviceKSN());
			else
				jsonDeviceDetails.put("ksn", " ");


			JSONArray jsonArray = new JSONArray();

			for (MIURAGetDeviceInfoResponse.ConfigFile configFile : deviceInfo.getConfigFileArray()) {
				JSONObject jsonConfigFile = new JSONObject();
				String fileType = "", fileName = configFile.getFileName();

				// The checks run in order, so any name containing "os" counts as OS first. For
				// example, "mpi.bin" gives MPI, while "mpi.cfg" falls through to CFG because of
				// its ".cfg" suffix.
				if (fileName.toLowerCase().contains("os")) {
					fileType = "OS";
				} else if (fileName.toLowerCase().contains("mpi") && !fileName.toLowerCase().contains(".cfg")) {
					fileType = "MPI";
				} else {
					fileType = "CFG";
				}

				jsonConfigFile.put("fileType", fileType);
				jsonConfigFile.put("fileName", fileName);
				jsonConfigFile.put("fileVersion", configFile.getFileVersion());

				jsonArray.put(jsonConfigFile);
			}

			jsonPayload.put("deviceDetails", jsonDeviceDetails);
			jsonPayload.put("data", jsonArray);

		} catch (Exception e) {
			// Any exception while building the body is logged and reported as 70004; no request is
			// sent.
			LogUtils.logInfo(TAG, "Exception caught on fetching TMS files " + e.getMessage());

			if(callback != null)
				callback.onError(ErrorUtils.createErrorHolder("", 0, 70004));

			return;
		}

		TypedString tmsFiles = new TypedString(jsonPayload.toString());
		retryCount++;
		// replaceFirst drops the leading slash, so "/terminal_services/v2/upgrade" becomes
		// "terminal_services/v2/upgrade".
		uploadTmsFileApi.postTms(getPath().replaceFirst("/", ""), tmsFiles, new Callback<TMSResponse>() {

			@Override
			public void success(TMSResponse tmsResponse, Response response) {
				retryCount = 0;
				// A null body leaves the code at 0, which maps to the default error below.
				int responseCode = tmsResponse != null ? ResponseCodeParser.parse(tmsResponse.getResponseCode()) : 0;

				if (callback != null && tmsResponse != null && 
						(responseCode == 200 ||
						responseCode == 201)) {

					// The flag comes from the raw string, not the parsed code: "201" gives true,
					// and "200" gives false.
					if (tmsResponse.getResponseCode().equalsIgnoreCase(String.valueOf(201)))
						callback.onSuccess(tmsResponse, true);
					else
						callback.onSuccess(tmsResponse, false);

				} else {
					int externalErrorCode;

					// Fixed mapping of server codes: 1019 and 1020 share 45002, and any other
					// code, including 0 for a missing body, gives 45003.
					switch (responseCode) {
					case 1017:
						externalErrorCode = 45004;
						break;
					case 1018:
						externalErrorCode = 45005;
						break;
					case 1019:
					case 1020:
						externalErrorCode = 45002;
						break;
					case 1021:
						externalErrorCode = 45001;
						break;
					default:
						externalErrorCode = 45003;
						break;
					}

					// The server code is not passed on; only the external code and the message, or
					// an empty message for a missing body, reach the holder.
					ErrorHolder holder = ErrorUtils.createErrorHolder(tmsResponse != null ? tmsResponse.getErrorMessage() : "", 0, externalErrorCode);
					if(callback != null)
						callback.onError(holder);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// With a null callback, a failure is neither resent nor reported.
				if (callback != null) {
					// Attempts 1 and 2 are resent; the third EOF failure falls through and is
					// reported.
					if (retrofitError.toString().contains("java.io.EOFException") && retryCount <= 2) {
						uploadTmsFiles(callback);
						return;
					}

					int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
					String message = (retrofitError.getCause() != null) ? retrofitError.getCause().getMessage() : "TMS Network failed";

					ErrorHolder errorHolder = ErrorUtils.createErrorHolder(message, 0, errorCode);
					callback.onError(errorHolder);
				}
			}

		});
	}

	/**
	 * Interface for initiating TMS requests.
	 */
	public interface TmsCallback {
		void onSuccess(TMSResponse tmsResponse, boolean tmsExpired);
		void onError(ErrorHolder errorHolder);
	}
}
