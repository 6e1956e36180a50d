/*
 * Drives a card reader through a setup run: it reads the reader's device info over Bluetooth,
 * optionally registers the reader, and fetches and installs TMS updates. It then injects keys, and
 * finally either stores a config signature or reads device info again before reporting completion.
 * processState dispatches on updateState. Each callback from the device info service,
 * AutoUpdateManager and RemoteKeyInjectionHandler sets the next state and calls processState
 * again. The TMS step can run twice, and tmsUpdateStarted tells the first pass from the one after
 * key injection. timeoutHandler retries dropped Bluetooth steps, cleanup tears down every
 * collaborator, and the DeviceUpdateListener receives progress, errors and completion.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURADisplayMessageService;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAGetDeviceInfoService;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.chipandpin.AutoUpdateManager;
import com.cyvenia.mintegrate.sdk.chipandpin.RemoteKeyInjectionHandler;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.DeviceRegisterRequest;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateManager implements MIURAGetDeviceInfoService.MIURADeviceInfoServiceListener,
		RemoteKeyInjectionHandler.KeyInjectionListener, AutoUpdateManager.UpdateListener {
	
	private final String logTag = DeviceUpdateManager.class.getName();
	
	/**
	 * States that processState dispatches on. WAITING_FOR_TMS_CONFIRMATION is entered from TMS
	 * through onUpdateNeeded, so the declared order is not the order a run visits them.
	 */
	public static enum DeviceUpdateState {
		DEVICE_UPDATE_STATE_INITIAL, 
		DEVICE_UPDATE_STATE_INIT_DEVICE_INFO, 
		DEVICE_UPDATE_STATE_DEVICE_ACTIVATION, 
		DEVICE_UPDATE_STATE_WAITING_FOR_TMS_CONFIRMATION,
		DEVICE_UPDATE_STATE_TMS,
		DEVICE_UPDATE_STATE_RKI, 
		DEVICE_UPDATE_STATE_POST_DEVICE_INFO, 
		DEVICE_UPDATE_STATE_COMPLETED 
	}
	
	/**
	 * Every call site checks for a null listener first, so with no listener these events are
	 * dropped.
	 */
	public interface DeviceUpdateListener {
		
		void onProgress(float progress, String text);
		
		void onError(ErrorHolder errorHolder);
		
		void onCardReaderConnected();
		
		void onWaitForReaderConnection();
		
		/**
		 * Sent when the updater reports data to install; the next processState call then installs
		 * it.
		 */
		void onWaitingForTms();
		
		void onUpdateCompleted();
		
	}
	
	private BluetoothHandler bluetoothHandler;
	private MIURAGetDeviceInfoService deviceInfoService;
	private MIURAGetDeviceInfoResponse deviceInfoResponse;
	private AutoUpdateManager tmsUpdater;
	private RemoteKeyInjectionHandler keyInjector;
	private DeviceUpdateListener listener;
	private DeviceRegisterRequest registrationValidator;
	
	private DeviceUpdateState updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_INITIAL;
	
	private Context context = null;
	/**
	 * Set from the constructor's verify flag; when true, the first device info read leads to
	 * registration before TMS.
	 */
	private boolean autoActivate = false;
	/**
	 * Set from checksig; when false, needsUpdateCheck always asks for a TMS check.
	 */
	private boolean checkSignature = false;
	/**
	 * Set by onBackground and cleared by onForeground; while true, no Bluetooth retry is scheduled
	 * and a retry that fires only logs.
	 */
	private boolean inBackground = false;
	/**
	 * False during the first TMS pass and true once key injection finishes; it picks the fetchTms
	 * argument and the branch taken in onFinished. cleanup resets it.
	 */
	private boolean tmsUpdateStarted = false;
	/**
	 * Copied from onFinished; after key injection it decides between storing the signature and
	 * reading device info again.
	 */
	private boolean tmsEmpty = false;
	
	/**
	 * Code of the only message timeoutHandler acts on.
	 */
	private final int BLUETOOTH_TIMEOUT_WHAT = 1;
	
	/**
	 * Nothing starts until processState is called.
	 */
	public DeviceUpdateManager(Context context, DeviceUpdateListener listener, boolean verify, boolean checksig) {
		this.context = context;
		this.listener = listener;
		this.autoActivate = verify;
		this.checkSignature = checksig;
	}
	
	// Runs the step belonging to the current update state
	public void processState(Object extra) {
		
		switch (updateState) {
		
			case DEVICE_UPDATE_STATE_INITIAL:
				// INITIAL only moves on and recurses, so once COMPLETED resets to INITIAL a single
				// processState call starts a fresh run.
				updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_INIT_DEVICE_INFO;
				processState(extra);
				break;

			case DEVICE_UPDATE_STATE_INIT_DEVICE_INFO:
				initDeviceInfo();
				break;
			
			case DEVICE_UPDATE_STATE_DEVICE_ACTIVATION:
				// Uses the response stored by the first read rather than extra.
				registerDevice(deviceInfoResponse);
				break;
				
			case DEVICE_UPDATE_STATE_TMS:
				// Callers entering this state pass the device info as extra, as
				// onDeviceInfoCompletion and registerDevice do, because the update check hashes
				// its config files.
				MIURAGetDeviceInfoResponse info = (MIURAGetDeviceInfoResponse) extra;
				if (needsUpdateCheck(info)) {
					new MIURADisplayMessageService().showMessage("Checking-Updates");
					tmsUpdater = new AutoUpdateManager(this, context, info);
					// Passes true on the first pass and false on the pass after key injection.
					if (!tmsUpdateStarted)
						tmsUpdater.fetchTms(true);
					else
						tmsUpdater.fetchTms(false);
				} else {
					// A recent matching signature skips TMS, key injection and the second read,
					// and completes at once.
					updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_COMPLETED;
					processState(null);
				}
				break;
			
			case DEVICE_UPDATE_STATE_WAITING_FOR_TMS_CONFIRMATION:
				// Reached only after onUpdateNeeded set this state.
				if (tmsUpdater != null)
					tmsUpdater.installTmsData();
				break;
				
			case DEVICE_UPDATE_STATE_RKI:
				// Key injection starts only when iteratePairedDevice returns true; otherwise
				// nothing runs until a timeoutHandler retry calls processState again in this
				// state.
				if (bluetoothHandler.iteratePairedDevice()) {
					keyInjector = new RemoteKeyInjectionHandler(this);
					keyInjector.start();
				}
				break;
				
			case DEVICE_UPDATE_STATE_POST_DEVICE_INFO:
				// This second read lands in onDeviceInfoCompletion with a state other than
				// INIT_DEVICE_INFO, so it goes to TMS without registering again.
				if (bluetoothHandler.iteratePairedDevice()) {
					deviceInfoService = new MIURAGetDeviceInfoService(this, false);
					deviceInfoService.getDeviceInfo();
				}
				break;
			
			case DEVICE_UPDATE_STATE_COMPLETED:
				// Reset before notifying, so a processState call made from onUpdateCompleted
				// starts a new run.
				updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_INITIAL;
				if (listener != null)
					listener.onUpdateCompleted();
			
			default:
				break;
		}
	}
	
	/**
	 * If no reader is connected, onWaitForReaderConnection is sent at once so the caller is not
	 * left waiting on a check that never starts.
	 */
	private void initDeviceInfo() {
		bluetoothHandler = BluetoothHandler.getBluetoothHandler(context, this);
		notifyTmsCheck(bluetoothHandler.isMuiraDeviceConnected());
		// Reads only when iteratePairedDevice returns true; a retry from timeoutHandler or
		// onForeground re-enters here.
		if (bluetoothHandler.iteratePairedDevice()) {
			deviceInfoService = new MIURAGetDeviceInfoService(this, false);
			deviceInfoService.getDeviceInfo();
		}
	}
	
	/**
	 * Stores the config-file hash under the current global serial, replacing that serial's entry.
	 * It sets COMPLETED first so the caller's following processState call finishes the run. On
	 * JSONException it reports external error 45003 through onFailure, which also closes
	 * Bluetooth, and returns false so the caller does not complete.
	 */
	private boolean saveDeviceInfo (MIURAGetDeviceInfoResponse info) {
		int signature = DeviceInfoHasher.hashDeviceInfo(info.getConfigFileArray());
		try {
			updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_COMPLETED;
			JSONArray tmp = SharedPreferencesUtil.getDeviceInfo(context.getApplicationContext());
			JSONArray infoArray = DeviceUtils.updateDeviceInfoArray(tmp, signature, GlobalSettings.getDeviceSerial());

			SharedPreferencesUtil.putDeviceInfo(infoArray, context.getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorHolder errorHolder = new ErrorHolder();
			errorHolder.setExternalError(45003);
			if (e != null && e.getMessage()!= null)
				errorHolder.setInternalErrorMessage(e.getMessage());
			onFailure(errorHolder);
			return false;
		}
		return true;
	}
	
	// An update check is needed when the stored signature is missing, differs, or is 15 minutes old or more
	private boolean needsUpdateCheck(MIURAGetDeviceInfoResponse info) {
		if (checkSignature == false)
			return true;
		
		int signature = DeviceInfoHasher.hashDeviceInfo(info.getConfigFileArray());
		String storedSignature = "";
		Date infoDate = new Date(System.currentTimeMillis());

		try {
			JSONArray json = SharedPreferencesUtil.getDeviceInfo(context.getApplicationContext());
			for (int i=0; i<json.length(); i++) {
				JSONObject jobj = json.getJSONObject(i);
				String serial = jobj.getString("serialnumber");
				// Matches against the serial applyDeviceSettings stored, so this check must follow
				// a device info read.
				if (serial != null && serial.compareTo(GlobalSettings.getDeviceSerial()) == 0) {
					if (!jobj.isNull("signature")) {
						storedSignature = jobj.getString("signature");
					}
					if (!jobj.isNull("date")) {
						Long timestamp = Long.valueOf(jobj.getString("date"));
						infoDate = new Date(timestamp);
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}
		// Minutes by integer division of milliseconds: an entry saved 900000 ms ago gives 15 and
		// forces a check, while 840000 ms ago gives 14. With no entry for this serial, infoDate
		// stays now and storedSignature stays empty, so a check is still needed.
		double currentDiff = (new Date(System.currentTimeMillis()).getTime() - infoDate.getTime())/60000;
		if (storedSignature.isEmpty() || !storedSignature.equalsIgnoreCase(String.valueOf(signature)) || currentDiff >= 15)
			return true;

		return false;
	}
	
	/**
	 * Acts only while the first read is pending with no reader connected, firing the retry at once
	 * so initDeviceInfo runs again.
	 */
	public void onForeground() {
		inBackground = false;
		if (updateState == DeviceUpdateState.DEVICE_UPDATE_STATE_INIT_DEVICE_INFO && bluetoothHandler != null && 
				!bluetoothHandler.isMuiraDeviceConnected()) {
			timeoutHandler.sendEmptyMessage(BLUETOOTH_TIMEOUT_WHAT);
		}
	}
	
	/**
	 * Leaving during the first read is silent. In any later state it reports 45006 during key
	 * injection and 45003 otherwise, and updateState is left unchanged.
	 */
	public void onBackground() {
		inBackground = true;
		if (timeoutHandler.hasMessages(BLUETOOTH_TIMEOUT_WHAT))
			timeoutHandler.removeMessages(BLUETOOTH_TIMEOUT_WHAT);
		cleanup();
		
		if (updateState != DeviceUpdateState.DEVICE_UPDATE_STATE_INIT_DEVICE_INFO) {
			int extError = 45003;
			if (updateState == DeviceUpdateState.DEVICE_UPDATE_STATE_RKI)
				extError = 45006;
			notifyError(extError, 0, "");
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs this manager. Its message re-runs processState only in INIT_DEVICE_INFO or RKI.
	 * It is posted after a successful first TMS pass (8 s), after device info errors 1008 and
	 * 10009 (8 s), after recoverable key injection errors (15 s), and from onForeground.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BLUETOOTH_TIMEOUT_WHAT: {
					if (inBackground == false) {
						SdkLogger.logMessage(logTag, "Bt connection timeout.. Connect now.. ");
						if (updateState == DeviceUpdateState.DEVICE_UPDATE_STATE_INIT_DEVICE_INFO ||
								updateState == DeviceUpdateState.DEVICE_UPDATE_STATE_RKI)
							processState(null);
					} else {
						SdkLogger.logMessage(logTag, "App in background");
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * Registers the reader serial with the auth token, then continues to TMS, or to COMPLETED in
	 * debug mode. Each callback returns early once registrationValidator is null, so a reply
	 * arriving after cleanup cancelled the request, or after an earlier callback, is ignored.
	 */
	private void registerDevice(MIURAGetDeviceInfoResponse info) {
		String serial = info.getDeviceSerialNumber();
		registrationValidator = new DeviceRegisterRequest(GlobalSettings.getAuthToken(), serial, "");
		registrationValidator.submit(new DeviceRegisterRequest.DeviceRegisterListener() {

			@Override
			public void onSuccess(DeviceRegisterResponse rs) {
				if (registrationValidator == null)
					return;
				
				int errorCode = ResponseCodeParser.parseResponseCode(rs.getResponseCode());
				registrationValidator = null;
				
				// A success status continues even when the parsed code is nonzero; the code only
				// decides whether the toast shows.
				if (rs.getStatus() == DeviceRegisterResponse.ResponseStatus.success) {
					if (errorCode == 0) {
						if (DeviceUpdateManager.this.context != null) {
							Toast.makeText(DeviceUpdateManager.this.context, 
									"Device has been registered successfully", Toast.LENGTH_SHORT).show();
						}
					}
					if (GlobalSettings.getDebugMode()) {
						updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_COMPLETED;
					} else {
						updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_TMS;
					}
					processState(info);
				} else {
					// The parsed code stays as the internal error and maps to an external one:
					// 603, 9995 and 9996 have their own values, and any other code gives 20001.
					int errCode = 0;
					if (errorCode == 603) {
						errCode = 25010;
					} else if (errorCode == 9995) {
						errCode = 20004;
					} else if (errorCode == 9996) {
						errCode = 20003;
					} else {
						errCode = 20001;
					}
					String errMsg = rs.getMessage();
					notifyError(errCode, errorCode, errMsg);
				}
			}

			@Override
			public void onError(ErrorHolder error) {
				if (registrationValidator == null)
					return;
				
				registrationValidator = null;
				notifyError(error.getExternalError(), error.getInternalError(), error.getInternalErrorMessage());
			}
			
		});
	}

	private void notifyError(int extError, int intError, String errMessage) {
		if (listener != null)
			listener.onError(ErrorUtils.createErrorHolder(errMessage, intError, extError));
	}
	
	public DeviceUpdateState getUpdateState() {
		return updateState;
	}

	@Override
	public void onDeviceInfoCompletion(MIURAGetDeviceInfoResponse info) {
		if (deviceInfoService != null) {
			deviceInfoService.closeDeviceInfoService(false);
			deviceInfoService = null;
		}
		deviceInfoResponse = info;
		if (!DeviceUtils.isCompatibleConfig(deviceInfoResponse, false)) {
			notifyError(0, 20002, 
					"The connected card reader is incompatible with this app.");
			return;
		}
		
		// This must precede processState, because needsUpdateCheck and saveDeviceInfo key stored
		// entries by the global serial set here.
		if (info != null)
			applyDeviceSettings(info);
		
		// Only the first read with autoActivate leads to registration; the read after key
		// injection, and any run without autoActivate, go straight to TMS.
		if (updateState == DeviceUpdateState.DEVICE_UPDATE_STATE_INIT_DEVICE_INFO && autoActivate)
			updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_DEVICE_ACTIVATION;
		else 
			updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_TMS;
		processState(info);
	}
	
	/**
	 * Copies reader facts into GlobalSettings: the formatted serial, whether the info map has a
	 * contactless key, and the device type. The type is the hardware value before its first dash,
	 * upper-cased, so "abc-12" gives "ABC".
	 */
	private void applyDeviceSettings(MIURAGetDeviceInfoResponse info) {
		String serial = DeviceUtils.formatSerialNumber(info.getDeviceSerialNumber());
		GlobalSettings.setDeviceSerial(serial);
		// With no device info map, contactless is turned off and the device type falls back to
		// M010.
		if (info.getDeviceInfo().size() > 0) {
			if (info.getDeviceInfo().containsKey("contactless")) {
				GlobalSettings.setReaderContactless(true);
			} else {
				GlobalSettings.setReaderContactless(false);
			}
			if (info.getDeviceInfo().containsKey("hardware")) {
				String[] parts = info.getDeviceInfo().get("hardware")
						.split("-");
				// A hardware value made only of dashes splits into an empty array and takes the
				// M010 fallback.
				if (parts.length > 0) {
					GlobalSettings.setDeviceType(parts[0]
							.toUpperCase());
				} else {
					GlobalSettings.setDeviceType("M010");
				}
			} else {
				GlobalSettings.setDeviceType("M010");
			}
		} else {
			GlobalSettings.setReaderContactless(false);
			GlobalSettings.setDeviceType("M010");
		}
	}

	/**
	 * Cancels the pending retry first so it cannot fire mid-teardown, and resets the pass flags so
	 * the next run starts with a first TMS pass. Collaborators are released here with true, where
	 * normal completion paths pass false or the success value. updateState is not changed.
	 */
	public void cleanup() {
		timeoutHandler.removeMessages(BLUETOOTH_TIMEOUT_WHAT);
		resetFlags();
		if (bluetoothHandler != null && bluetoothHandler.isMuiraDeviceConnected()) {
			bluetoothHandler.closeBluetoothConnection();
		}
		if (autoActivate && registrationValidator != null) {
			registrationValidator.cancel();
			registrationValidator = null;
		}
		if (deviceInfoService != null) {
			deviceInfoService.closeDeviceInfoService(true);
			deviceInfoService = null;
		}
		if (tmsUpdater != null) {
			tmsUpdater.release(true);
			tmsUpdater = null;
		}
		if (keyInjector != null) {
			keyInjector.stop(true);
			keyInjector = null;
		}
	}

	private void notifyTmsCheck(boolean status) {
		if (status == false && listener != null) {
			listener.onWaitForReaderConnection();
		}
	}
	
	private void resetFlags() {
		tmsEmpty = false;
		tmsUpdateStarted = false;
	}
	
	@Override
	public void onError(MIURAError error) {
		int finalError = 45010;
		switch (error.getErrorCode()) {
			
			case 1005:
			case 1006:
				finalError = 45010;
				
				deviceInfoService.closeDeviceInfoService(true);
				deviceInfoService = null;
				break;
				
			case 1007:
				finalError = 20000;
				updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_INITIAL;
				
				deviceInfoService.closeDeviceInfoService(true);
				deviceInfoService = null;
				break;
				
			case 1008:
			case 10009:
				bluetoothHandler.closeBluetoothConnection();
				finalError = 20000;
				
				if (timeoutHandler.hasMessages(BLUETOOTH_TIMEOUT_WHAT) == false && !inBackground) {
					timeoutHandler.sendEmptyMessageDelayed(BLUETOOTH_TIMEOUT_WHAT, 8000L);
				}
				break;
			
			default:
				break;
		}
		
		notifyError(finalError, error.getErrorCode(), error.getErrorMessage());
	}
	
	@Override
	public void onCardReaderConnected() {
		if (listener != null)
			listener.onCardReaderConnected();
	}

	@Override
	public void onKeyInjectionError(ErrorHolder errorHolder) {
		if (errorHolder.getExternalError() == 0)
			errorHolder.setExternalError(45006);
		
		boolean shouldNotify = true;
		if (isRecoverableError(errorHolder)) {
			bluetoothHandler.closeBluetoothConnection();
			shouldNotify = false;
			if (!timeoutHandler.hasMessages(BLUETOOTH_TIMEOUT_WHAT) && !inBackground) {
				timeoutHandler.sendEmptyMessageDelayed(BLUETOOTH_TIMEOUT_WHAT, 15000L);
			}
		}
		
		if (errorHolder.getInternalError() == 1007) {
			keyInjector.stop(true);
			keyInjector = null;
		}
		
		if (shouldNotify) {
			ErrorHolder holder = new ErrorHolder();
			holder.setExternalError(errorHolder.getExternalError());
			holder.setInternalError(errorHolder.getInternalError());
			holder.setInternalErrorMessage(errorHolder.getInternalErrorMessage());
			if (listener != null)
				listener.onError(holder);
		}
	}
	
	private boolean isRecoverableError(ErrorHolder errorHolder) {
		if (errorHolder.getInternalError() == 1002 || 
				errorHolder.getInternalError() == 10009 ||
				errorHolder.getInternalError() == 1008)
			return true;
		return false;
	}

	@Override
	public void onKeyInjectionProgress(float progress) {
		if (listener != null)
			listener.onProgress(progress, "Updating Security Settings");
	}

	@Override
	public void onKeyInjectionComplete() {
		if (keyInjector != null) {
			keyInjector.stop(false);
			keyInjector = null;
		}
		
		tmsUpdateStarted = true;
		if (!tmsEmpty) {
			updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_POST_DEVICE_INFO;
			processState(null);
		} else {
			if (saveDeviceInfo(deviceInfoResponse)) {
				processState(null);
			}
		}
	}

	@Override
	public void onKeyInjectionStarted() {
		if (listener != null)
			listener.onProgress(0, "Checking Security Updates");
	}

	@Override
	public void onUpdateProgress(int progress, String update) {
		if (listener != null)
			listener.onProgress(progress, update);
	}

	@Override
	public void onFailure(ErrorHolder errorHolder) {
		if (errorHolder.getInternalError() == 1007) {
			tmsUpdater.release(false);
			tmsUpdater = null;
		}
		bluetoothHandler.closeBluetoothConnection();
		notifyError(errorHolder.getExternalError(), errorHolder.getInternalError(), 
				errorHolder.getInternalErrorMessage());
	}

	@Override
	public void onFinished(boolean success, boolean tmsEmpty) {
		// Releases the updater with the success flag and keeps tmsEmpty for
		// onKeyInjectionComplete; debug mode completes the second pass without storing a
		// signature.
		SdkLogger.logMessage(logTag, "TMS complete");
		
		if (tmsUpdater != null) {
			tmsUpdater.release(success);
			tmsUpdater = null;
		}
		
		this.tmsEmpty = tmsEmpty;
		// First pass: go on to key injection, delayed 8 s when TMS files were installed. Second
		// pass: store the signature when TMS was empty, otherwise read device info again.
		if (!tmsUpdateStarted) {
			updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_RKI;
			if (success) {
				timeoutHandler.sendEmptyMessageDelayed(BLUETOOTH_TIMEOUT_WHAT, 8000L);
			} else {
				processState(null);
			}
			return;
		} else {
			if (GlobalSettings.getDebugMode()) {
				updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_COMPLETED;
				processState(null);
				return;
			}
			
			if (!tmsEmpty) {
				updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_POST_DEVICE_INFO;
				processState(null);
			} else {
				if (saveDeviceInfo(deviceInfoResponse)) {
					processState(null);
				}
			}
		}
		
	}

	@Override
	public void onStart() {
		if (listener == null)
			return;
		
		// The label depends on whether the updater reports its TMS data as validated; tmsUpdater
		// is set by the TMS step.
		if (tmsUpdater.isTmsValidated() ==  false)
			listener.onProgress(0, "Checking for Updates");
		else
			listener.onProgress(0, "Verifying Configurations");
	}

	@Override
	public void onUpdateNeeded() {
		// The state moves only when a listener exists to be asked; without one, the run stays in
		// TMS.
		if (listener != null) {
			updateState = DeviceUpdateState.DEVICE_UPDATE_STATE_WAITING_FOR_TMS_CONFIRMATION;
			listener.onWaitingForTms();
		}
	}
	
}
