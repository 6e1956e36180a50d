/*
 * Downloads card-reader update files listed by a TMS response and installs them on the reader one
 * group at a time, reporting to an UpdateListener. fetchTms requests the list, and queueFiles
 * turns each map entry into a named group while putting every file into one download queue.
 * downloadNext starts AutoUpdateService for the head of that queue, and onUpdateResult chains to
 * the next download. Once the queue is empty, streaming is switched on and the head group goes to
 * the install service, whose onComplete and onError callbacks finish, move on after a delayed
 * reconnect, or fail. release clears the listener, which stops the download chain.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAInstallConfigureFilesService;
import com.cyvenia.mintegrate.core.models.CardDetails;
import com.cyvenia.mintegrate.core.responses.TMSResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.AppDirectory;
import com.cyvenia.mintegrate.sdk.utils.AutoUpdateReceiver;
import com.cyvenia.mintegrate.sdk.utils.AutoUpdateService;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.utils.ValidationUtils;
import com.cyvenia.mintegrate.sdk.validations.TmsFileUploader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AutoUpdateManager implements
		MIURAInstallConfigureFilesService.MIURAInstallConfigureFilesListener, AutoUpdateReceiver.Listener {

	private final String tag = AutoUpdateManager.class.getSimpleName();
	
	private static final String SERVICE_NOT_REGISTERED_MESSAGE = "AutoUpdate service is not registered in AndroidManifest file";
	private Context context;
	private AutoUpdateReceiver autoUpdateReceiver;

	/**
	 * Files still to download, in queue order across all groups; downloadNext removes the head, so
	 * it must not be empty when called.
	 */
	private LinkedList<CardDetails> pendingFiles = new LinkedList<CardDetails>();
	private MIURAInstallConfigureFilesService installService;
	/**
	 * Groups waiting to be installed; the head is the group being streamed, and onComplete removes
	 * it.
	 */
	private LinkedList<UpdateFileGroup> fileGroups = new LinkedList<UpdateFileGroup>();
	
	/**
	 * Set once every download has finished and installing has begun; reconnectDevice and onError
	 * only stream or schedule retries while it is true.
	 */
	public boolean streaming = false;
	
	private CardDetails currentFile;
	/**
	 * Name of the group being installed, shown in install progress messages.
	 */
	private String currentFileName = "";
	private UpdateListener listener;
	private TmsFileUploader tmsRequest;

	private BluetoothHandler bluetoothHandler;
	private TMSResponse tmsResponse;
	/**
	 * Set after the first 200 response that carries files; a later 200 with files is then reported
	 * as a failure with 45009.
	 */
	private boolean tmsValidated = false;
	/**
	 * Set by a 200 response with no files and passed to every onFinished call.
	 */
	private boolean tmsEmpty = false;

	private MIURAGetDeviceInfoResponse deviceInfo;

	private final int RETRY_MESSAGE = 1;

	/**
	 * Created without a Looper argument, so retry messages run on the thread that built this
	 * manager; RETRY_MESSAGE leads to reconnectDevice.
	 */
	private Handler retryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RETRY_MESSAGE:
				reconnectDevice();
				break;
			}
		}

	};

	public AutoUpdateManager(UpdateListener listener, Context context,
			MIURAGetDeviceInfoResponse deviceInfo) {
		this.listener = listener;
		this.context = context;
		this.deviceInfo = deviceInfo;
		// The receiver travels with each download intent and reaches onUpdateResult once
		// downloadNext has set this manager as its listener.
		autoUpdateReceiver = new AutoUpdateReceiver(new Handler());
		
		// Construction throws IllegalStateException unless the manifest check passes, so an
		// instance always has an install service.
		if(ValidationUtils.isAutoUpdateServiceInstalled(this.context))
			installService = new MIURAInstallConfigureFilesService(this);
		else
			throw new IllegalStateException(SERVICE_NOT_REGISTERED_MESSAGE);
	}

	/**
	 * Runs from the retry handler: looks for a paired reader and, if one connects while streaming
	 * with groups left, streams the head group and drops any other pending retry message.
	 */
	private void reconnectDevice() {

		LogUtils.logInfo(tag, "do device reconnection");
		bluetoothHandler = BluetoothHandler.getBluetoothHandler(context, this);

		if (bluetoothHandler != null) {
			boolean connected = bluetoothHandler.iteratePairedDevice();
			if (connected) {
				LogUtils.logInfo(tag, "Card reader is connected");
				LogUtils.logInfo(tag, "isStreaming : " + streaming);
				LogUtils.logInfo(tag, "the size of queue :" + fileGroups.size());
				if (streaming && !fileGroups.isEmpty()) {
					streamCurrentGroup();
					retryHandler.removeMessages(RETRY_MESSAGE);
				}
			}
		}
	}

	/**
	 * Queues the files of the response stored by the last accepted fetchTms, for example after
	 * onUpdateNeeded; it needs such a response to have been stored.
	 */
	public void installTmsData() {
		queueFiles(tmsResponse.getData());
	}

	public void fetchTms(boolean isRetry) {

		if (listener != null)
			listener.onStart();

		tmsRequest = new TmsFileUploader(deviceInfo);
		tmsRequest.uploadTmsFiles(new TmsFileUploader.TmsCallback() {

			@Override
			public void onSuccess(TMSResponse response, boolean offline) {

				// Cleared on either outcome so release only cancels a request still in flight.
				tmsRequest = null;

				if (response != null) {

					String responseCode = response.getResponseCode();
					// Codes are compared as strings and only "200" and "201" are handled; any
					// other code, or a null response, ends the callback without telling the
					// listener.
					boolean isOk = responseCode.equals(String.valueOf(200));
					boolean isOkNoData = responseCode.equals(String
							.valueOf(201));

					if (isOk || isOkNoData) {

						GlobalSettings.setTmsUpgradeRequired(offline);

						int data = response.getData().size();

						// Stored even when installing is deferred, so installTmsData can queue
						// these files later.
						tmsResponse = response;
						
						/*failed if already validated and data > 0*/
						if (tmsValidated && isOk && data != 0) {
							if (listener != null)
								listener.onFailure(ErrorUtils
										.createErrorHolder("TMS validation failed",
												0,
												45009));
							return;
						}

						/*mark tmsempty if 200 with data == 0*/
						if (isOk && data == 0) {
							tmsEmpty = true;
						}

						/*no files in queue*/
						if (data == 0) {							

							if (listener != null) {
								listener.onFinished(false, tmsEmpty);
							}

						} else {
							/*check validation if not done*/
							if (isRetry && !tmsValidated) {
								
								// A first retry call that gets 200 with 3 files lands here instead
								// of queueing, then sets tmsValidated below, so a further 200 with
								// files fails with 45009.
								if (listener != null)
									listener.onUpdateNeeded();

							} else {
								queueFiles(response.getData());
							}
						}

						// Only a 200 with files marks validation; a 201 with files is queued but
						// leaves tmsValidated unset.
						if (isOk && data != 0)
							tmsValidated = true;

					}

				}

			}

			@Override
			public void onError(ErrorHolder error) {

				tmsRequest = null;
				// The install service is stopped before the failure is reported.
				installService.stop(true);

				if (listener != null)
					listener.onFailure(error);
			}

		});
	}

	/**
	 * Each map key becomes a group name and each CardDetails label a key in that group's map,
	 * pointing at the local path from AppDirectory; every file also joins pendingFiles in the same
	 * order. A label repeated in one group keeps one map entry but is downloaded once per
	 * occurrence. Ends by starting the first download.
	 */
	private void queueFiles(Map<String, List<CardDetails>> data) {
		for (Map.Entry<String, List<CardDetails>> entry : data.entrySet()) {

			UpdateFileGroup updateGroup = new UpdateFileGroup();
			updateGroup.setName(entry.getKey());

			List<CardDetails> vals = entry.getValue();
			for (CardDetails i : vals) {
				pendingFiles.add(i);
				LogUtils.logInfo(tag, "filename:" + i.getLabel());
				updateGroup.getFiles().put(i.getLabel(),
						AppDirectory.getFilePath(context, i.getLabel()));
			}

			fileGroups.add(updateGroup);
		}

		downloadNext();
	}

	/**
	 * Takes the head of pendingFiles and asks AutoUpdateService to fetch it from the configured
	 * server URL with the file's detail appended, passing the label as name and the code as type.
	 */
	private void downloadNext() {

		// After release the listener is null and the download chain stops here.
		if (listener == null)
			return;

		currentFile = pendingFiles.removeFirst();

		autoUpdateReceiver.setListener(this);

		Intent intent = new Intent(context, AutoUpdateService.class);
		intent.putExtra("url",
				GlobalSettings.getServerUrl() + currentFile.getDetail());
		intent.putExtra("fileName", currentFile.getLabel());
		intent.putExtra("fileType", currentFile.getCode());
		intent.putExtra("receiver", autoUpdateReceiver);
		context.startService(intent);

	}

	/**
	 * Installs every file of the head group in one installFiles call and resets progress to 0;
	 * getFirst throws if no group is queued.
	 */
	public void streamCurrentGroup() {

		UpdateFileGroup current = fileGroups.getFirst();
		LogUtils.logInfo(tag, "Streaming => " + current.getName());

		for (String i : current.getFiles().values())
			LogUtils.logInfo(tag, "Streaming file: => " + i);

		currentFileName = current.getName();

		installService.installFiles(current.getFiles());

		if (listener != null)
			listener.onUpdateProgress(0, "Installing " + current.getName());
	}

	public boolean isTmsValidated() {
		return tmsValidated;
	}

	/**
	 * Called after each finished download: fetches the next file or, when none remain, turns on
	 * streaming, gets the Bluetooth handler and starts installing the first group, so nothing is
	 * installed before all files are downloaded.
	 */
	private void advanceFiles() {

		if (listener == null)
			return;

		if (!pendingFiles.isEmpty()) {
			downloadNext();
		} else {
			currentFile = null;
			streaming = true;
			bluetoothHandler = BluetoothHandler
					.getBluetoothHandler(context, this);
			streamCurrentGroup();
		}
	}

	/**
	 * Install errors stop the service; while streaming, codes accepted by isRetryableError
	 * schedule a reconnect 15000 ms later, and any other error, or any error before streaming,
	 * goes to the listener with 45003.
	 */
	@Override
	public void onError(MIURAError error) {
		installService.stop(true);

		if (streaming && isRetryableError(error)) {
			retryHandler.sendEmptyMessageDelayed(RETRY_MESSAGE, 15000);
		} else if (listener != null) {
			listener.onFailure(ErrorUtils.createErrorHolder(error.getErrorMessage(),
					error.getErrorCode(),
					45003));
		}
	}

	/**
	 * Only the four listed codes count as retryable.
	 */
	private boolean isRetryableError(MIURAError error) {
		int errorCode = error.getErrorCode();

		if (errorCode == 1002 || errorCode == 10009 || errorCode == 1008
				|| errorCode == 1007)
			return true;
		else
			return false;
	}

	@Override
	public void onCardReaderConnected() {

	}

	/**
	 * The install service reports a fraction; 0.457 becomes (int) 45.7 = 45, so values are
	 * truncated, not rounded.
	 */
	@Override
	public void onProgress(float percentProgress) {
		if (listener != null)
			listener.onUpdateProgress((int) (percentProgress * 100), "Installing "
					+ currentFileName);
	}

	/**
	 * Called when a group has been installed: drops it, then either ends all work with
	 * onFinished(true, ...) or stops the service and waits 15000 ms for reconnectDevice to stream
	 * the next group.
	 */
	@Override
	public void onComplete() {

		LogUtils.logInfo(tag, "Streaming finished");

		fileGroups.removeFirst();
		if (fileGroups.isEmpty() && listener != null) {
			LogUtils.logInfo(tag, "streaming all files, call TMSComplete");
			installService.stop(false);
			streaming = false;
			listener.onFinished(true, tmsEmpty);
		} else {
			installService.stop(true);
			retryHandler.sendEmptyMessageDelayed(RETRY_MESSAGE, 15000);
		}
	}

	/**
	 * Detaches the listener first so later callbacks do not report, then removes pending retries,
	 * optionally closes the Bluetooth link, stops the install service and cancels a TMS request
	 * still in flight.
	 */
	public void release(boolean closeConnection) {
		listener = null;
		streaming = false;
		currentFileName = "";
		currentFile = null;
		retryHandler.removeMessages(RETRY_MESSAGE);

		if (closeConnection && bluetoothHandler != null)
			bluetoothHandler.closeBluetoothConnection();

		installService.stop(false);

		if (tmsRequest != null)
			tmsRequest.cancel();
	}

	/**
	 * On a download error the listener gets the message with the result code and 45008, and the
	 * queue is not advanced, so the remaining files stay in pendingFiles; completion moves on to
	 * the next file.
	 */
	@Override
	public void onUpdateResult(int resultCode, Bundle resultData) {
		// 10001: download progress, 10002: download error, 10003: download finished
		if (resultCode == AutoUpdateService.PROGRESS_CODE) {
			int progress = resultData.getInt("progress");
			String fileType = resultData.getString("fileType");

			if (listener != null)
				listener.onUpdateProgress(progress, "Downloading " + fileType);

		} else if (resultCode == AutoUpdateService.ERROR_CODE) {

			if (listener != null) {
				String message = resultData.getString("errorMessage");
				listener.onFailure(ErrorUtils.createErrorHolder(message,
						resultCode,
						45008));
			}

		} else if (resultCode == AutoUpdateService.COMPLETE_CODE) {
			advanceFiles();
		}
	}

	/**
	 * onFinished gets true after all groups are installed and false when TMS returned no files;
	 * its second value is true only after a 200 response with no files.
	 */
	public interface UpdateListener {
		public void onStart();

		public void onUpdateProgress(int percent, String fileInfo);

		public void onFinished(boolean success, boolean tmsEmpty);

		public void onFailure(ErrorHolder error);

		public void onUpdateNeeded();
	}

	/**
	 * One TMS map entry: its key as name and a map from file label to local path; getFiles returns
	 * the live map, which queueFiles fills directly.
	 */
	class UpdateFileGroup {
		private String name = "";
		private HashMap<String, String> files = new HashMap<String, String>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public HashMap<String, String> getFiles() {
			return files;
		}

	}
}
