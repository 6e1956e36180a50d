/*
 * Runs a card reader update as a state machine that moves INITIAL, ACCESS_MAC, UPDATING,
 * COMPLETED, each step driven by a deliver call. In ACCESS_MAC, deliver asks the access control
 * server through AppValidator for "CHECK_UPDATE". A 200 reply moves to UPDATING and hands control
 * to DeviceUpdateManager. That manager reports back through the DeviceUpdateListener methods, and
 * they pass connection, waiting and progress events to the ReaderUpdateCallback on the main
 * thread. Completion moves to COMPLETED and posts onCompletion, while errors go through postError.
 * The screen is kept on from construction; retry lets it turn off, tears down the updater and
 * drops the callback, and every task posted later checks the callback first.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.BaseResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.constants.SdkConstants;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.DeviceUpdateManager;
import com.cyvenia.mintegrate.sdk.utils.MainThreadExecutor;
import com.cyvenia.mintegrate.sdk.utils.ScreenFlags;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;

/**
 * The handler is also the DeviceUpdateManager's listener, because the constructor passes this into
 * it.
 */
public class ReaderUpdateHandler implements RequestTask, DeviceUpdateManager.DeviceUpdateListener {
    private Activity activity;
    private Session session;
    private RequestBase request;
    /**
     * Held as the narrower ReaderUpdateCallback so progress and reader events can be reported; the
     * constructor casts it.
     */
    private RequestBase.ReaderUpdateCallback callback;

    private DeviceUpdateManager deviceUpdater;
    private UpdateState state;
    /**
     * The latest access-control validator; stopValidation cancels it but leaves the field set.
     */
    private AppValidator validation;
    /**
     * Taken from the enum's class, so the value is "UpdateState", not the handler's name.
     */
    private String tag = UpdateState.class.getSimpleName();

    public enum UpdateState {
        /**
         * Initial state
         */
        READER_UPDATE_STATE_INITIAL,
        /**
         * Checking with the access control server whether the update may proceed
         */
        READER_UPDATE_STATE_ACCESS_MAC,

        /**
         * We are updating the terminal
         */
        READER_UPDATE_STATE_UPDATING,

        /**
         * Final state
         */
        READER_UPDATE_STATE_COMPLETED;

        // returns a copy of all states
        public static UpdateState[] allStates() {
            return UpdateState.values().clone();
        }

        // convert string to enum
        public static UpdateState fromName(String name) {
            return Enum.valueOf(UpdateState.class, name);
        }
    }

    public ReaderUpdateHandler(RequestBase request,
                               RequestBase.Callback callback,
                               Session session,
                               Activity activity)

        throws MintegrateException {
        this.session = session;
        this.request = request;
        // A callback that is not a ReaderUpdateCallback fails with ClassCastException here, before
        // the null check; a null callback passes the cast and is rejected by execute.
        this.callback = (RequestBase.ReaderUpdateCallback) callback;
        this.activity = activity;
        // Null arguments are rejected here, after session and request are stored but before the
        // screen flag, state and device updater are set.
        execute(activity, request, callback);

        // The screen stays on until retry calls allowScreenOff.
        ScreenFlags.keepScreenOn(this.activity);
        this.state = UpdateState.READER_UPDATE_STATE_INITIAL;
        // The updater is created with this handler as its listener, so every onProgress, onError
        // and connection event below comes from it.
        this.deviceUpdater = new DeviceUpdateManager(this.activity, this, false, true);

        // use the request's auth token as the session token
        GlobalSettings.setSessionToken(request.getAuthToken());
    }

    @Override
    public void deliver(Object param) {
        switch (state) {
            case READER_UPDATE_STATE_INITIAL:
                // From INITIAL, the state moves to ACCESS_MAC and deliver calls itself with the
                // same param, so one call starts the access check at once.
                setState(UpdateState.READER_UPDATE_STATE_ACCESS_MAC);
                deliver(param);
                break;
            case READER_UPDATE_STATE_ACCESS_MAC:
                // Nothing more happens here; loadPage's callback moves the state on when the
                // server answers.
                loadPage("CHECK_UPDATE");
                break;
            case READER_UPDATE_STATE_UPDATING:
                // Reaching UPDATING hands control to the device updater; later progress arrives
                // through the listener methods.
                deviceUpdater.processState(null); //There's an update in progress
                break;
            case READER_UPDATE_STATE_COMPLETED: {
                final BaseResponse response = new BaseResponse();

                // The completion is posted to the main thread, and the callback is checked when
                // the task runs, so a retry in between drops the report.
                MainThreadExecutor.getInstance().postToMainThread
                    ( new MainThreadExecutor.MainThreadTask() {
                        @Override
                        public void execute() {
                            if (callback != null)
                                callback.onCompletion( session, response);
                        }
                    });
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        // start() clears any earlier device updater and validation work rather than beginning a
        // new update.
        deviceUpdater.cleanup();
        // stopValidation cancels the validator but keeps the reference.
        stopValidation();
    }

    @Override
    public void retry() {

        // retry releases the screen, cleans up and drops the updater, and cancels validation, but
        // it does not reset state.
        ScreenFlags.allowScreenOff(activity);
        if (deviceUpdater != null) {
            deviceUpdater.cleanup();
            deviceUpdater = null;
        }

        stopValidation();

        // With the callback null, every task posted later checks it and reports nothing, including
        // errors sent through postError.
        callback = null;
    }

    @Override
    public void execute(Object... args) throws MintegrateException {
        // check all objects for null
        for (Object object : args) {
            if (object == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }
    }

    @Override
    public void finish() {
    }

    @Override
    public void abort() {
        // abort acts only while the access check or the update is running; in INITIAL or COMPLETED
        // it does nothing.
        if ((state == UpdateState.READER_UPDATE_STATE_ACCESS_MAC) || (state == UpdateState.READER_UPDATE_STATE_UPDATING)) {

            stopValidation();
            if (deviceUpdater != null) {
                deviceUpdater.onBackground();
            }

            // The background error always has external code 45003, stateOrdinal 0 and the
            // access-control origin, even when it happens during UPDATING.
            postError( callback, session, SdkConstants.backgroundErrorCode,
                       SdkConstants.backgroundMessage, 45003,
                       0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
        }
    }

    private void postError(final RequestBase.Callback callback, final Session session,
                           final int internalError, final String internalErrorMessage,
                           final int externalError, final int stateOrdinal,
                           final  MintegrateError.DebugDetails.OriginStates origin) {
        // The guard inside reads the handler's current callback field, but the report goes to the
        // callback captured when postError was called; the two can differ only if the field
        // changed in between.
        MainThreadExecutor.getInstance().postToMainThread
            ( new MainThreadExecutor.MainThreadTask() {
                @Override
                public void execute() {
                    // only report while this handler still has a callback
                    if (ReaderUpdateHandler.this.callback != null) {
                        MintegrateError.postErrorMessage( callback, session,
                            internalError, internalErrorMessage, externalError, stateOrdinal, origin);
                    }
                }
            });
    }

    // --------------- end of base services ----------------------

    @Override
    public void onUpdateCompleted() {
        // Completion of the update triggers the success callback.
        setState(UpdateState.READER_UPDATE_STATE_COMPLETED);
        // With the state now COMPLETED, this deliver posts onCompletion with an empty
        // BaseResponse.
        deliver(null);
    }

    @Override
    public void onProgress(final float progress, final String message) {
        MainThreadExecutor.getInstance().postToMainThread
            ( new MainThreadExecutor.MainThreadTask() {
                @Override
                public void execute() {
                    if (callback != null) {
                        // The progress float is cut to an int, so 42.9 is reported as 42.
                        callback.onUpdatingReader(message, (int) progress);
                    }
                }
            });
    }

    @Override
    public void onError(ErrorHolder errorHolder) {
        // Defaults to TMS so any device updater state other than RKI is reported with the TMS
        // origin.
        MintegrateError.DebugDetails.OriginStates origin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;

        switch (deviceUpdater.getUpdateState()) {
            case DEVICE_UPDATE_STATE_TMS:
                origin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
            break;
            case DEVICE_UPDATE_STATE_RKI:
                origin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_KEY_INJECTION;
            break;
        }

        // The handler's own state ordinal goes with the error, for example 2 for UPDATING and 1
        // for ACCESS_MAC.
        postError(callback, session, errorHolder.getInternalError(),
            errorHolder.getInternalErrorMessage(), errorHolder.getExternalError(),
            state.ordinal(), origin);
    }


    @Override
    public void onCardReaderConnected() {
        MainThreadExecutor.getInstance().postToMainThread
            ( new MainThreadExecutor.MainThreadTask() {
                @Override
                public void execute() {
                    if (callback != null) {
                        callback.onReaderConnected(session);
                    }
                }
            });
    }

    @Override
    public void onWaitingForTms() {
        MainThreadExecutor.getInstance().postToMainThread
            ( new MainThreadExecutor.MainThreadTask() {
                @Override
                public void execute() {
                    if (callback != null) {
                        callback.onReaderUpdateRequired(session);
                    }
                }
            });
    }

    @Override
    public void onWaitForReaderConnection() {
        MainThreadExecutor.getInstance().postToMainThread
            ( new MainThreadExecutor.MainThreadTask() {
                @Override
                public void execute() {
                    if (callback != null) {
                        callback.onWaitForReaderConnection(session);
                    }
                }
            });
    }

    //-------------------- Utilities ---------------------------
    private void loadPage(final String page) {
        // Each call replaces the stored validator with a new one for the given page.
        validation = new AppValidator(activity.getPackageName(), page );
        validation.validate( new AppValidator.ValidationCallback() {
                @Override
                public void onSuccess(final ValidationResponse response) {
                    // The state must still be ACCESS_MAC, so a late answer after abort or
                    // completion does not restart the update; a code other than 200 ends the flow
                    // with nothing reported.
                    if (Integer.valueOf(response.getResponseCode()) == 200 && state == UpdateState.READER_UPDATE_STATE_ACCESS_MAC) {
                        setState( UpdateState.READER_UPDATE_STATE_UPDATING);
                        // deliver in UPDATING calls deviceUpdater.processState(null), which starts
                        // the device update.
                        deliver(null);
                    }
                }

                @Override
                public void onError(ErrorHolder errorHolder) {

                    // Access-check errors are reported with stateOrdinal 0 and the access-control
                    // origin.
                    postError(callback, session, errorHolder.getInternalError(),
                        errorHolder.getInternalErrorMessage(), errorHolder.getExternalError(),
                        0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                }
            }
        );
    }

    private void stopValidation() {
        // The field is not cleared, so later calls cancel the same validator again.
        if (validation != null) {
            validation.cancel();
        }
    }

    private void setState(UpdateState state) {
        this.state = state;
    }
}
