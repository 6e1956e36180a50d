/*
 * Downloads the terminal configuration files listed by a TMS response and installs them on the
 * card reader one group at a time. requestTmsData asks TmsUpgrade for the file list; its onSuccess
 * either reports an error or completion, stops with onNoCustomization, or hands the groups to
 * queueFileGroups. Each file is downloaded in turn through AutoUpdateService, whose results come
 * back to onReceiveResult. When the last download finishes, the head of fileGroups is streamed: a
 * Customization group is verified by MAC and any other group goes to the install service.
 * onComplete removes that head group and then streams the next one, reconnects the reader, or
 * finishes with onUpdateComplete.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAInstallConfigureFilesService;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAVerifyMACService;
import com.cyvenia.mintegrate.core.models.CardDetails;
import com.cyvenia.mintegrate.core.responses.TMSResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.utils.AutoUpdateReceiver;
import com.cyvenia.mintegrate.sdk.utils.AutoUpdateService;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.utils.StorageUtils;
import com.cyvenia.mintegrate.sdk.utils.ValidationUtils;
import com.cyvenia.mintegrate.sdk.validations.TmsUpgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TerminalSettingsUpdater implements MIURAInstallConfigureFilesService.MIURAInstallConfigureFilesListener, MIURAVerifyMACService.MiuraVerifyMacServiceListener, AutoUpdateReceiver.ResultListener {

    private final  String TAG = TerminalSettingsUpdater.class.getSimpleName();
    private  static final String NOT_REGISTERED_MESSAGE = "AutoUpdate service is not registered in AndroidManifest file";
    /**
     * Files still to be downloaded, across all queued groups; downloadNextFile takes them from the
     * front one at a time.
     */
    private LinkedList<CardDetails> pendingFiles = new LinkedList<>();

    private MIURAInstallConfigureFilesService installService;
    /**
     * Groups in the response map's iteration order; the head is the group being streamed, and
     * onComplete removes it when it finishes.
     */
    private LinkedList<FileGroup> fileGroups = new LinkedList<>();
    private final String customizationType = "Customization";
    private String pendingFileName;
    private CardDetails currentFile;
    private AutoUpdateReceiver updateReceiver;
    private MIURAGetDeviceInfoResponse deviceInfo;
    private MIURAVerifyMACService macVerifier;
    public boolean updating = false;
    private TMSResponse tmsResponse;
    /**
     * Becomes true after a 200 response that lists at least one group; while it is true, another
     * such response is reported as error 45009. A restart of a Customization group clears it.
     */
    private boolean tmsValidated = false;
    /**
     * Set once a 200 response arrives with no groups and never cleared in this class; it is passed
     * to onUpdateComplete as noFileFound.
     */
    private boolean emptyResponse = false;
    private TerminalSettingsListener listener;
    private TmsUpgrade tmsRequest;
    private String currentGroupName = "";
    private FileGroup currentGroup;
    /**
     * The last queued file whose file type matched Customization; onComplete saves its name and
     * version.
     */
    private CardDetails settingsFile;

    private boolean isCustomizationName(String fileName) {
        // Case-insensitive match, so a name such as CUSTOMIZATION counts; the argument must not be
        // null.
        return !fileName.isEmpty() && fileName.equalsIgnoreCase(customizationType);
    }

    public interface TerminalSettingsListener {
        void onUpdateProgress(int progress, String text);
        void onUpdateError(ErrorHolder error);
        void onUpdateComplete(boolean updated, boolean noFileFound);
        void onStart();
        void onRestart();
        void onNoCustomization();
    }

    public void setDeviceInfo(MIURAGetDeviceInfoResponse response) {
        this.deviceInfo = response;
    }

    /**
     * Queues the groups of the response kept by the last successful requestTmsData call, so that
     * call must have stored one first.
     */
    public void applyTmsResponse() {
        queueFileGroups(this.tmsResponse.getData());
    }

    private boolean hasOnlyCustomization(TMSResponse tmsResponse) {
        // True only for a response with exactly one group whose key matches Customization,
        // ignoring case; Customization plus any other group returns false.
        if(tmsResponse.getData().size() == 1) {
            for (Map.Entry<String, List<CardDetails>> filesGroup : tmsResponse.getData().entrySet()) {
                if (filesGroup.getKey().equalsIgnoreCase(customizationType))
                    return true;
            }
        }
        return false;
    }

    public void requestTmsData(final boolean checkTerminalSettings) {
        if(listener != null)
            listener.onStart();

        // Built from whatever device info setDeviceInfo last stored, and kept referenced until a
        // result arrives so that release can cancel it.
        tmsRequest = new TmsUpgrade(deviceInfo);
        fileGroups.clear();

        tmsRequest.upgradeTms(new TmsUpgrade.Listener() {
            @Override
            public void onSuccess(TMSResponse tmsResponse, boolean upgradeRequired) {
                tmsRequest = null;
                if(tmsResponse == null) return;

                String responseCode = tmsResponse.getResponseCode();
                // Codes are compared as strings; any code other than 200 or 201 leaves all state
                // unchanged and calls no listener.
                boolean isSuccessCode = responseCode.equals(String.valueOf(200));
                boolean isSuccessNoContent = responseCode.equals(String.valueOf(201));

                if(isSuccessCode || isSuccessNoContent) {
                    SessionStore.setTmsUpgradeRequired(upgradeRequired);
                    int groups = tmsResponse.getData().size();
                    TerminalSettingsUpdater.this.tmsResponse = tmsResponse;
                    // Example: a first 200 with two groups passes this check and sets tmsValidated
                    // at the end. A second 200 with groups then stops here with error 45009 and is
                    // not queued. A 201 never reaches this error.
                    if (tmsValidated && isSuccessCode && groups != 0) {
                        if (listener != null) listener.onUpdateError(
                                ErrorFactory.create("TMS validation failed", 0, 45009));
                        return;
                    }
                    // A 201 with no groups reports completion without touching emptyResponse.
                    if (isSuccessCode && groups == 0)
                        emptyResponse = true;

                    if (groups == 0) {
                        if (listener != null) listener.onUpdateComplete(false, emptyResponse);
                    } else if (checkTerminalSettings && !tmsValidated && !hasOnlyCustomization(tmsResponse)) {
                        if (listener != null) listener.onNoCustomization();
                    } else {
                        queueFileGroups(tmsResponse.getData());
                    }
                    // Set after the branches so the checks above still see the value from before
                    // this response.
                    if (isSuccessCode && groups != 0) tmsValidated = true;
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                tmsRequest = null;
                installService.cancel();
                if(listener != null)
                    listener.onUpdateError(error);
            }
        });
    }

    /**
     * Copies each file into a group entry keyed by file name, and stores its local storage path in
     * localPath. The group's path map is built from those entries.
     */
    private void queueFileGroups(Map<String, List<CardDetails>> fileGroups) {
        for(Map.Entry<String, List<CardDetails>> filesGroup : fileGroups.entrySet()) {
            FileGroup group = new FileGroup();
            group.setName(filesGroup.getKey());
            for (CardDetails file : filesGroup.getValue()) {
                // The original object goes to the download queue, while a copy that carries the
                // local storage path goes into the group.
                pendingFiles.add(file);
                LogUtil.logErrorWithTag(TAG, "filename:" + file.getFileName());
                CardDetails storedFile = new CardDetails();
                storedFile.setFileType(file.getFileType());
                storedFile.setMac(file.getMac());
                storedFile.setFileVersion(file.getFileVersion());
                storedFile.setFileName(file.getFileName());
                storedFile.setUrl(file.getUrl());
                storedFile.setLocalPath(StorageUtils.getStoragePath(
                        SessionStore.getAppContext(), file.getFileName()));
                // A second file with the same name in one group replaces the first map entry,
                // though both stay in pendingFiles.
                group.getFiles().put(file.getFileName(), storedFile);

                if(isCustomizationName(file.getFileType())) {
                    settingsFile = file;
                }
            }
            this.fileGroups.add(group);
        }
        // Downloads start as soon as queueing ends, one file per call.
        downloadNextFile();
    }

    private void downloadNextFile() {
        // Does nothing once release has cleared the listener or when no files remain; the empty if
        // body covers both cases.
        if(listener == null || pendingFiles.isEmpty());
        else {
            currentFile = pendingFiles.removeFirst();
            this.updateReceiver.setListener(this);
            Intent intent = new Intent(SessionStore.getAppContext(), AutoUpdateService.class);
            // The download URL is the session's TMS URL followed by the file's url field.
            intent.putExtra("url", SessionStore.getTmsUrl() + currentFile.getUrl());
            intent.putExtra("fileName", currentFile.getFileName());
            intent.putExtra("fileType", currentFile.getFileType());
            // The receiver lets AutoUpdateService report progress, errors and completion back to
            // onReceiveResult; the next file is started only from there.
            intent.putExtra("receiver", this.updateReceiver);
            SessionStore.getAppContext().startService(intent);
        }
    }

    public void streamCurrentGroup(boolean restart) {
        // Needs at least one queued group, because getFirst throws NoSuchElementException on an
        // empty list.
        currentGroup = fileGroups.getFirst();
        LogUtil.logWithTag(TAG, "Streaming => " + currentGroup.name);
        for(CardDetails file : currentGroup.files.values()) {
            LogUtil.logErrorWithTag(TAG, "Streaming file: => " +
                    file.getFileName() + " " + file.getFileVersion());
        }
        currentGroupName = currentGroup.name;
        if(isCustomizationName(currentGroupName)) {
            // With restart set, a Customization group is not installed: tmsValidated is cleared
            // and onRestart is called instead.
            if(restart) {
                tmsValidated = false;
                if (listener != null) listener.onRestart();
                return;
            }

            if(listener != null) {
                listener.onUpdateProgress(0, "Installing terminal settings");
                String mac = "", path = "";
                // The loop keeps the MAC and local path of the last file the map yields; for a
                // one-file group that is the file itself.
                for(CardDetails file :currentGroup.files.values()) {
                    mac = file.getMac();
                    path = file.getLocalPath();
                }
                LogUtil.logErrorWithTag(TAG, "Verifying MAC" + "mac: " + mac + " path:  " + path );
                macVerifier = new MIURAVerifyMACService(this, ReaderController.getInstance().getConnector());
                macVerifier.verifyMac(mac, path, false);
            }
        } else {
            // Other groups are installed by passing a map of file name to local path to the
            // install service; progress then comes through onProgress.
            HashMap<String, String> files = new HashMap<String, String>();
            for(Map.Entry<String, CardDetails> file : currentGroup.getFiles().entrySet()) {
                CardDetails storedFile = file.getValue();
                files.put(storedFile.getFileName(), storedFile.getLocalPath());
                LogUtil.logErrorWithTag(TAG, "Packaging file: => " +
                        storedFile.getFileName() + " " + storedFile.getFileVersion());
            }
            installService.startInstall(files);
            if(listener != null) listener.onUpdateProgress(0, "Installing " + currentGroup.getName());
        }
    }

    public boolean isTmsValidated() {
        return tmsValidated;
    }

    private void onDownloadsFinished() {
        if(listener == null) return;
        // Each completed download pulls the next one; after the last, updating is set and the head
        // group is streamed.
        if(!pendingFiles.isEmpty())
            downloadNextFile();
        else {
            this.currentFile = null;
            updating = true;
            streamCurrentGroup(false);
        }
    }

    @Override
    public void onError(MIURAError error) {
        // Reader errors are reported with external code 45003 and the reader's own error code.
        installService.cancel();
        if(listener != null) listener.onUpdateError(
                ErrorFactory.create(error.getErrorMessage(),
                        error.getErrorCode(),
                        45003)
        );
    }

    @Override
    public void onProgress(float value) {
        // The value is treated as a fraction and truncated, so 0.427 shows as 42.
        if(listener != null) listener.onUpdateProgress((int) (value * 100), "Installing " + currentGroupName);
    }

    @Override
    public void onComplete() {
        FileGroup group = fileGroups.getFirst();
        LogUtil.logErrorWithTag(TAG, "Streaming finished : " + group.description + " " + group.tag);
        boolean terminalSettings = false;

        // settingsFile, captured during queueing, supplies the name and version stored as the
        // installed terminal settings.
        if(isCustomizationName(group.name)) {
            terminalSettings = true;
            SharedPreferencesUtil.saveTerminalSettingsFileName(
                    SessionStore.getAppContext(), settingsFile.getFileName());
            SharedPreferencesUtil.saveTerminalSettingsFileVersion(
                    SessionStore.getAppContext(), settingsFile.getFileVersion());
        }

        fileGroups.removeFirst();
        // If the list is empty but release has cleared the listener, control goes to the else
        // branch instead.
        if(fileGroups.isEmpty() && listener != null) {
            LogUtil.logErrorWithTag(TAG, "streaming all files, call TMSComplete");
            installService.cancel();
            updating = false;
            try {
                // Waits 1.5 seconds on the calling thread before disconnecting. Any exception from
                // the sleep or the disconnect is discarded, and onUpdateComplete is then not
                // called.
                Thread.sleep(1500);
                ReaderController.getInstance().disconnect();
                listener.onUpdateComplete(true, emptyResponse);
            } catch (Exception e) {}
        } else {
            // After a Customization group the next group is streamed at once. After any other
            // group the install service is cancelled and the reader reconnected, and this class
            // does not stream the next group on that path.
            if(terminalSettings)
                streamCurrentGroup(false);
            else {
                installService.cancel();
                ReaderController.getInstance().reconnect();
            }
        }
    }

    public void release() {
        // Clearing the listener first stops further downloads and completion handling, since those
        // paths check it.
        this.listener = null;
        this.updating = false;
        this.currentGroupName = "";
        this.currentFile = null;
        this.installService.cancel();
        if(this.tmsRequest != null) this.tmsRequest.cancel();
        if(this.macVerifier != null) {
            this.macVerifier.cancel();
            this.macVerifier = null;
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        LogUtil.logErrorWithTag(TAG, "onDownLoadResultReceive");
        // The progress label uses the fileType extra, not the file name.
        if (resultCode == AutoUpdateService.PROGRESS_CODE) {
            int progress = resultData.getInt("progress");
            String fileName = resultData.getString("fileType");
            if(listener != null) listener.onUpdateProgress(progress, "Downloading " + fileName);

        } else if (resultCode == AutoUpdateService.ERROR_CODE) {
            if(listener != null) {
                String error = resultData.getString("errorMessage");
                // Download failures use external code 45008 with the result code as the internal
                // code.
                listener.onUpdateError(ErrorFactory.create(error, resultCode, 45008));
            }

        } else if (resultCode == AutoUpdateService.COMPLETE_CODE) {
            onDownloadsFinished();
        }
    }

    public void onTmsDataReceived(byte[] bytes) {
        LogUtil.log("TMS : " + "onDataReceived " + Arrays.toString(bytes));
        // Raw bytes from the reader are passed straight to the install service.
        installService.onDataReceived(bytes);
    }

    /**
     * The group name comes from the response map key and files are keyed by file name; tag and
     * description are never set here and stay empty.
     */
    class FileGroup {
        private String name = "";
        private String tag = "";
        private String description = "";
        private HashMap<String, CardDetails> files = new HashMap<String, CardDetails>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public HashMap<String, CardDetails> getFiles() {
            return files;
        }
    }


    public TerminalSettingsUpdater(TerminalSettingsListener listener) {
        this.listener = listener;
        // new Handler() binds to the looper of the thread running the constructor, so that thread
        // must have one.
        updateReceiver = new AutoUpdateReceiver(new Handler());

        // Checked before the install service is created, so a missing registration throws
        // IllegalStateException and no service is created.
        if(!ValidationUtils.isAutoUpdateServiceRegistered(SessionStore.getAppContext())) {
            throw new IllegalStateException(NOT_REGISTERED_MESSAGE);
        }
        installService = new MIURAInstallConfigureFilesService(this, ReaderController.getInstance().getConnector());
    }
    
}
