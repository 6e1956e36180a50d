/*
 * Drives a reader update through an int state machine: START, CHECKING_UPDATE, UPDATING,
 * COMPLETED. publish acts on the current state. START needs a connected reader, CHECKING_UPDATE
 * validates the "CHECK_UPDATE" operation, and UPDATING hands control to ReaderUpdateManager. The
 * manager reports back through the UpdateListener methods, which move to COMPLETED or post errors.
 * The constructor keeps the screen on and needs a gateway config for the stored region code.
 * cancel and a resume from background reset the manager and post no further results to a cancelled
 * caller. Results reach the ReaderUpdateCallback on the main thread.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.chipandpin.driver.services.MIURATransactionService;
import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.ReaderUpdateCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.constants.SdkConstants;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.utils.ReaderUpdateManager;
import com.cyvenia.mintegrate.sdk.utils.ScreenFlags;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;
import com.cyvenia.mintegrate.sdk.validations.Validation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
public class ReaderUpdateHandler implements RequestHandle, ReaderUpdateManager.UpdateListener{

    private String tag = ReaderUpdateHandler.class.getSimpleName();

    private Session session;

    private ReaderUpdateCallback callback;

    private RequestBase request;

    /**
     * Holds one ReaderUpdateState value and is changed only through setState.
     */
    private int state;

    private Activity activity;

    private ReaderUpdateManager updateChecker;

    /**
     * The validation that is running, kept so it can be released; releasing does not clear the
     * field.
     */
    private Validation validation;

    public ReaderUpdateHandler(RequestBase requestBase, ReaderUpdateCallback callback, Session session, Activity activity)
            throws MintegrateException {
        this.session = session;
        request = requestBase;
        this.callback = callback;
        this.activity = activity;
        // Throws MintegrateException if the activity, request or callback is null, before the
        // screen flag is set.
        execute(activity, requestBase, callback);
        ScreenFlags.keepScreenOn(this.activity);
        state = ReaderUpdateState.START;
        if (GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode()) == null) {
            // The screen-on flag is undone before throwing, so a failed construction does not
            // leave it set.
            ScreenFlags.allowScreenOff(this.activity);
            throw new MintegrateException("No gateway config found for the stored key");
        }
        final boolean sandboxMode = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode()).isSandboxMode();
        // The sandbox flag comes from the region's gateway config, and the request's auth token is
        // passed to the manager.
        updateChecker = new ReaderUpdateManager(this, sandboxMode, false, request.getAuthToken());
    }

    @Override
    public void publish(final Object err) {
        switch (state) {
            case ReaderUpdateState.START:
                if (ReaderController.getInstance().isConnected()) {
                    setState(ReaderUpdateState.CHECKING_UPDATE);
                    // Runs again in the new state, which starts validation.
                    publish(err);
                }else{
                    // A reader that is not connected gives external error 20000 with internal code
                    // 0, an empty message and origin OTHER.
                    postError(callback, session,
                            0,
                            "",
                            20000,
                            0,
                            MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                }
                break;
            case ReaderUpdateState.CHECKING_UPDATE:
                startValidation("CHECK_UPDATE");
                break;
            case ReaderUpdateState.UPDATING:
                if (updateChecker != null) {
                    // The manager does the update and reports through onProgress,
                    // onUpdateCompleted, onFailure or onWaitingForTms.
                    updateChecker.processState(null);
                }
                break;
            case ReaderUpdateState.COMPLETED:
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompletion(session);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void start() {
        // Resets the manager and releases validation but keeps the current state, so the next
        // publish goes on from where it was.
        updateChecker.reset();
        releaseValidation();
    }

    @Override
    public void cancel() {
        ScreenFlags.allowScreenOff(activity);
        if (updateChecker != null) {
            updateChecker.reset();
            updateChecker = null;
        }

        if (ReaderController.getInstance().isConnected()) {
            // A new transaction service on the connected device is used only to cancel the
            // reader's current operation.
            MIURATransactionService miuraTransactionService = new MIURATransactionService(
                    ReaderController.getInstance().getConnectedDevice());
            miuraTransactionService.cancelTransaction();
        }
        releaseValidation();
        // Cleared last; postError and the main-thread callbacks check this field and drop anything
        // that arrives later.
        callback = null;
    }

    private void releaseValidation() {
        if (validation != null) {
            validation.release();
        }
    }

    @Override
    public void execute(Object... obj) throws MintegrateException {
        for(Object o: obj){
            if (o == null)
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        releaseValidation();
        if (updateChecker != null) {
            updateChecker.reset();
        }
        // Every resume posts background error 45003, which ends the update for the caller.
        postError(callback, session, SdkConstants.backgroundErrorCode, SdkConstants.backgroundMessage, 45003, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
    }

    private void postError(final DefaultCallback callback, final Session session, final int errorCode, final String errMessage, final int errorSubCode, final int marker, final MintegrateError.DebugDetails.OriginStates sourceOrigin) {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Skip the error if the handler was cancelled in the meantime
                if (ReaderUpdateHandler.this.callback != null) {
                    MintegrateError.postErrorMessage(callback, session, errorCode, errMessage, errorSubCode, marker, sourceOrigin);
                }
            }
        });
    }


    @Override
    public void onUpdateCompleted() {
        setState(ReaderUpdateState.COMPLETED);
        publish(null);
    }

    @Override
    public void onProgress(final float progress, final String label) {
        // Progress is cut to an int, so 57.9 becomes 57.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onUpdatingReader(label, (int) progress);
                }
            }
        });
    }

    @Override
    public void onFailure(ErrorHolder err) {
        MintegrateError.DebugDetails.OriginStates sourceOrigin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
        int internalError = err.getInternalError();
        // Internal errors 10009 and 1008 leave the manager's state as it is; any other error
        // resets it.
        if (updateChecker != null &&
                internalError != 10009 &&
                internalError != 1008) {
            updateChecker.reset();
        }
        // The origin follows the manager's phase: RKI is marked as key injection, and TMS or any
        // other phase is marked as TMS.
        switch (updateChecker.getState()) {
            case STATE_TMS:
                sourceOrigin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
                break;
            case STATE_RKI:
                sourceOrigin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_KEY_INJECTION;
                break;
        }
        // The marker is the handler's state number, for example 2 while UPDATING.
        postError(callback, session, err.getInternalError(), err.getInternalErrorMessage(), err.getExternalError(), state, sourceOrigin);
    }

    @Override
    public void onUpdateCheckStart() {

    }

    @Override
    public void onWaitingForTms() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onReaderUpdateRequired(session);
                }
            }
        });
    }

    private void startValidation(String operation) {
        validation = new Validation(SessionStore.getAppContext().getPackageName(), operation);
        validation.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse response) {
                if (Integer.valueOf(response.getResponseCode()) == 200) {
                    // Moves on only from CHECKING_UPDATE, so a late success after a state change
                    // does not start the update again.
                    if (state == ReaderUpdateState.CHECKING_UPDATE) {
                        setState(ReaderUpdateState.UPDATING);
                        publish(null);
                    }
                }
            }

            @Override
            public void onError(ErrorHolder err) {
                postError(callback, session, err.getInternalError(), err.getInternalErrorMessage(), err.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
            }
        });
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Int constants in the order of the flow; SOURCE retention means the annotation type is not
     * kept in the class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface ReaderUpdateState {
        int START = 0;
        int CHECKING_UPDATE = 1;
        int UPDATING = 2;
        int COMPLETED = 3;
    }

}
