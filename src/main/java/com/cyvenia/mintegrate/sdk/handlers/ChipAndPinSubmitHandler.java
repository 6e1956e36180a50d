package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.ApplicationInfo;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURATransactionService;
import com.cyvenia.mintegrate.chipandpin.driver.util.ConfigLoader;
import com.cyvenia.mintegrate.core.CardDetectionModeController;
import com.cyvenia.mintegrate.core.ErrorCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.TransactionCallback;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.models.ApplicationSelectionItem;
import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitVoidRequest;
import com.cyvenia.mintegrate.core.requests.VerifySignatureRequest;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.core.responses.UpdateTransactionStatusResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.reader.ReaderListener;
import com.cyvenia.mintegrate.sdk.utils.ApiKeyJsonBuilder;
import com.cyvenia.mintegrate.sdk.utils.CryptoHelper;
import com.cyvenia.mintegrate.sdk.utils.LocationTracker;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.NetworkUtils;
import com.cyvenia.mintegrate.sdk.utils.ReaderUpdateManager;
import com.cyvenia.mintegrate.sdk.utils.ScreenFlags;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.utils.StorageUtils;
import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;
import com.cyvenia.mintegrate.sdk.validations.CancelRequest;
import com.cyvenia.mintegrate.sdk.validations.PurchaseRequest;
import com.cyvenia.mintegrate.sdk.validations.ReceiptsRequest;
import com.cyvenia.mintegrate.sdk.validations.SignatureConfirmation;
import com.cyvenia.mintegrate.sdk.validations.TransactionTokenRequest;
import com.cyvenia.mintegrate.sdk.validations.UpdateTransactionStatusRequest;
import com.cyvenia.mintegrate.sdk.validations.Validation;
import com.cyvenia.mintegrate.sdk.validations.mock.MockClient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChipAndPinSubmitHandler implements ConfigLoader.ConfigLoadListener,
        MIURATransactionService.MIURATransactionServiceListener,
        CardDetectionModeController.CardDetectionModeEvent,
        RequestHandle,
        ReaderListener,
        LocationTracker.LocationCallback,
        ReaderUpdateManager.UpdateListener {

    /**
     * Startup stages held in globalState. publish() has no case for STATE_AWAITING_ACCOUNT,
     * STATE_READY or STATE_COMPLETE, so a publish() call in those stages does nothing. These are
     * source-retained int constants, so nothing checks that globalState holds one of them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GlobalState {
        int STATE_INITIAL = 0;
        int STATE_VALIDATING = 1;
        int STATE_AWAITING_ACCOUNT = 2;
        int STATE_ACCOUNT_SELECTED = 3;
        int STATE_CONNECTING = 4;
        int STATE_READY = 5;
        int STATE_PROCESSING = 6;
        int STATE_COMPLETE = 7;
    }

    /**
     * Which request follows once a transaction token has been fetched.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface SubmitStep {
        /**
         * STEP_A is the value set in the constructor. It matches neither branch in
         * requestTransactionToken(), so a token fetched while in STEP_A starts no request.
         */
        int STEP_A = 0;
        /**
         * Set by requestReversal(). Once the token arrives, cancelAuthorisation() runs.
         */
        int STEP_B = 1;
        /**
         * Set by requestOnlineAuthorisation(). Once the token arrives, startOnlineAuthorisation()
         * runs.
         */
        int STEP_C = 2;
    }

    /**
     * The only message code the timeout Handler reacts to; scheduleTimeout() posts it and
     * cancelTimeout() removes it.
     */
    private static final int MSG_TIMEOUT = 2;

    /**
     * Steps of the reader transaction held in state. Declaration order matters: isProgressing()
     * tests an ordinal range, and the error posts report state.ordinal() as the startup stage, so
     * inserting or moving a constant changes both.
     */
    public enum ChipAndPinState {

        ChipAndPinSubmitHandlerStateInitial,
        ChipAndPinSubmitHandlerStateParseAccountSelectionFile,
        ChipAndPinSubmitHandlerStateWaitingForCard,
        ChipAndPinSubmitHandlerStateProcessing,
        ChipAndPinSubmitHandlerStateWaitingForApplicationSelection,
        ChipAndPinSubmitHandlerStateWaitingForPIN,
        ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation,
        ChipAndPinSubmitHandlerStateWaitingForDuplicateTransFoundDecision,
        ChipAndPinSubmitHandlerStateWaitingForRemoveCard,
        ChipAndPinSubmitHandlerStateWaitingForSignature,
        ChipAndPinSubmitHandlerStateWaitingForSignatureVerification,
        ChipAndPinSubmitHandlerStateContactlessFallback,
        ChipAndPinSubmitHandlerStateCompleted,
        ChipAndPinSubmitHandlerStateCancelled;

        /**
         * Returns a new array of every state in declaration order, so a caller may change it
         * without affecting the enum.
         */
        public static ChipAndPinState[] copyValues() {
            return values().clone();
        }

        /**
         * Looks a state up by its exact constant name as returned by name(). Enum.valueOf throws
         * IllegalArgumentException for an unknown name and NullPointerException for null. The text
         * from toString() does not match, because of its prefix.
         */
        public static ChipAndPinState fromName(String name) {
            return Enum.valueOf(ChipAndPinState.class, name);
        }

        @Override
        public String toString() {
            return "ChipAndPinSubmitHandlerState: " + this.name();
        }
    }

    /**
     * Tag for every log line written by this handler and by CancelTransactionCallback.
     */
    String logTag = ChipAndPinSubmitHandler.class.getSimpleName();
    /**
     * Current startup stage, one of GlobalState. It is written through setGlobalState(), except in
     * onUpdateCompleted().
     */
    private int globalState;
    private Activity activity;
    private SubmitRequestBase submitRequest;
    /**
     * Reader-transaction step. It is package-private so CancelTransactionCallback can read and set
     * it.
     */
    ChipAndPinState state;
    /**
     * Created by startTransaction() and set to null by cancel() and failConnection(). Most uses
     * check for null because reader and server callbacks can arrive after either.
     */
    MIURATransactionService transactionService;
    /**
     * The result handed to the app on completion. populateTransactionResponse(), the purchase
     * reply and the cancel reply fill it in step by step.
     */
    SubmitPaymentResponse paymentResponse;
    protected Session session;
    /**
     * Per-transaction data built up across the flow: EMV data, server transaction id, reversal
     * reason, signature image, and the check-duplicate and streamed flags.
     */
    protected UpdateFile transactionData;
    /**
     * Saved by onWaitForRemoveCard() so that failConnection(), pause() and handleError() can
     * finish the transaction with it when the reader stops answering.
     */
    private MIURATransactionResponse lastTransactionResponse;
    TransactionCallback transactionCallback;
    private PurchaseRequest purchaseRequest;
    private ReaderUpdateManager updateManager;
    private final CardDetectionModeController cardDetectionController = new CardDetectionModeController(this);
    /**
     * Set when the reader connection drops while the online authorisation is in flight. The
     * purchase reply then reverses the approved transaction instead of passing it to the reader.
     */
    private boolean onlineAuthPending = false;
    /**
     * Non-null only while a reversal request is in flight; CancelTransactionCallback ignores
     * replies once it is null.
     */
    CancelRequest cancelValidator;
    /**
     * Non-null only while a signature confirmation is in flight; its listener ignores replies once
     * it is null.
     */
    private SignatureConfirmation approvalValidator;
    private ReceiptsRequest receiptRequest;
    /**
     * Non-null only while a token request is in flight; its listener ignores replies once it is
     * null.
     */
    private TransactionTokenRequest tokenRequest;
    private LocationTracker locationTracker;
    /**
     * Reversal reason stored when the merchant receipt cannot be fetched;
     * CancelTransactionCallback picks the receipt text for this value.
     */
    private final int receiptErrorCode = 43;
    private final Object lock = new Object();
    /**
     * Main-looper Handler, used only for the MSG_TIMEOUT message.
     */
    private Handler handler;
    /**
     * Set by onConfigLoaded() from the terminal settings file and put into every payment request.
     */
    private AccountSelectionConfig accountSelectionConfig;
    private ConfigLoader accountSelectionParser;
    /**
     * Set by resume() and cleared by pause(). While it is set, connection loss is ignored and
     * handleError() posts nothing.
     */
    private boolean paused = false;
    /**
     * These flags, countryCode and pureEftposAids are copied once from the region configuration in
     * the constructor and go into each MIURAPaymentRequest.
     */
    private boolean contactlessSupported = false;
    private boolean cardSwipeSupported = false;
    private boolean eftposSupported = false;
    private boolean pinBypassSupported = false;
    private boolean forceOnlinePinForCredit = false;
    private ArrayList pureEftposAids;
    private String countryCode = "";
    /**
     * One of SubmitStep. It is read when a token arrives, to choose between reversal and online
     * authorisation.
     */
    private int pendingRequest;

    /**
     * Throws IllegalArgumentException when no region configuration is registered for
     * SessionStore's region code, so a handler never exists without its flags. Apart from keeping
     * the screen on, the constructor only builds objects; nothing is sent to the server or the
     * reader until publish() runs in STATE_INITIAL.
     */
    public ChipAndPinSubmitHandler(SubmitRequestBase submitRequest, final Activity activity, final Session session) {
        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateInitial);
        setGlobalState(GlobalState.STATE_INITIAL);

        //Grab flags
        ReceiptDetails dto = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        if (dto == null) {
            throw new IllegalArgumentException("failed to initialise region configuration");
        }
        contactlessSupported = dto.isContactlessSupported();
        cardSwipeSupported = dto.isSwipeSupported();
        eftposSupported = dto.isEftposSupported();
        pinBypassSupported = dto.isPinBypassSupported();
        countryCode = dto.getReaderCountryCode();
        forceOnlinePinForCredit = dto.isForceOnlinePinForCredit();
        pureEftposAids = dto.getPureEftposAids();

        this.submitRequest = submitRequest;
        this.paymentResponse = new SubmitPaymentResponse();
        this.transactionData = new UpdateFile(dto.isLegacyPosEntryMode());
        this.pendingRequest = SubmitStep.STEP_A;
        this.session = session;
        this.activity = activity;

        // Whether the reader must be registered is passed to the update manager together with the
        // merchant auth token.
        boolean requiresActivation = dto.isReaderRegistration();
        updateManager = new ReaderUpdateManager(this, requiresActivation, true,submitRequest.getAuthToken());
        // Keeps the screen on for the whole transaction; cancel() undoes this.
        ScreenFlags.keepScreenOn(this.activity);
        // Timeouts are dispatched on the main looper, so handleTimeout() runs on the main thread
        // whichever thread scheduled the timeout.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIMEOUT:
                        handleTimeout();
                        return true;
                }
                // Returning false leaves any other message code to the default handling.
                return false;
            }
        });
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectionError(com.mintpayments.mintegrate.deviceconnections.error.Error error) {
    }

    @Override
    public void onConnectionLost() {
        // While paused, the loss is ignored; pause() later continues according to the stage.
        LogUtil.logWithTag(logTag, "Connection Lost");
        if (paused) {
            return;
        }
        this.failConnection();
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Reader bytes are forwarded only in STATE_PROCESSING and only when a transaction service
        // exists. In earlier stages they are dropped here.
        switch (globalState) {
            case GlobalState.STATE_PROCESSING:
                if (transactionService == null) {
                    return;
                }
                transactionService.onDataReceived(data);
                break;

            default:
                break;
        }
    }

    // Listen for a payment mode change event.
    @Override
    public synchronized void onNewPaymentMode(CardDetectionModeController.CARD_DETECTION_MODE newMode) {
        // A null mode is ignored and the current transaction continues.
        if (newMode == null) {
            return;
        }

        // Contactless is refused when the region does not support it, or when handleError() has
        // marked the card as streamed (reader code 9001). The running reader transaction is left
        // as it is.
        if ((newMode == CardDetectionModeController.CARD_DETECTION_MODE.CONTACTLESS) && (contactlessSupported == false
                || transactionData.isStreamed() == true)) {

            // Configuration error.
            postError(transactionCallback, session, 0, "", 10023, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return;
        }

        // The new mode is stored on the request because buildPaymentRequest() reads it from there.
        // transactionService must be non-null, so a mode change is only valid after
        // startTransaction().
        submitRequest.setCardDetectionMode(newMode);
        // Restart
        transactionService.abortAndUnregisterEvents("");
        // The running reader transaction is aborted and a new one is started with the new mode. It
        // uses the amount that startTransaction() already normalised and stored back.
        MIURAPaymentRequest chipAndPinRequest = buildPaymentRequest();
        transactionService.startTransactionWithAmount(chipAndPinRequest);
    }

    /**
     * Decides what a lost reader connection means for the current step. During online
     * authorisation the outcome is deferred to the purchase reply. While waiting for card removal,
     * the saved response finishes the transaction. In the signature, completed, cancelled and
     * initial steps the loss is ignored. In every other step the transaction service is closed and
     * error 20000 is posted.
     */
    private void failConnection() {

        if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {
            // Flag the lost connection; it is handled once the online authorisation returns.
            onlineAuthPending = true;
        } else if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForRemoveCard) {
            onTransactionFinished(lastTransactionResponse);
        } else {
            if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignature
                    || state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification
                    || state == ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted
                    || state == ChipAndPinState.ChipAndPinSubmitHandlerStateCancelled
                    || state == ChipAndPinState.ChipAndPinSubmitHandlerStateInitial) {
                return;
            }

            // Fail the transaction
            if (transactionService != null) {
                // Nulling the service makes later reader callbacks skip their transactionService
                // calls.
                transactionService.closeTransaction();
                transactionService = null;
            }

            // postError() receives 20000 as both the internal and the user code, with a null
            // message.
            ErrorHolder error = new ErrorHolder();
            error.setInternalError(20000);
            error.setInternalErrorMessage("Unable to connect to card reader, please ensure card reader is active and try again.");
            postError(transactionCallback, session, error.getInternalError(), null, 20000, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        }
    }

    /**
     * Runs when a scheduled timeout fires. The reversal reason is recorded first, then a reversal
     * is requested through requestReversal(). The reason is set first because
     * cancelAuthorisation() reads it later from transactionData.
     */
    private void handleTimeout() {
        if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignature
                || state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification) {
            // The signature steps record the signature-timeout reason, which
            // CancelTransactionCallback later turns into its timeout text.
            if (transactionData != null) {
                transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.CUSTOMER_SIGNATURE_TIMEOUT.getCode());
            }

            // Cancel the online authorization
            requestReversal();
        } else if (transactionService != null) {
            if (transactionData != null) {
                transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.PROCESSOR_TIMEOUT.getCode());
            }

            requestReversal();
        }
    }

    /**
     * Must be set before publish() is first called, because postError() and most callbacks return
     * early while it is null.
     */
    protected void setTransactionCallback(TransactionCallback callback) {
        transactionCallback = callback;
    }

    // Prompt the terminal to cancel transaction.
    @Override
    public void start() {
        // Handles a user cancel request. The action depends on the reader step; in steps other
        // than the two checked below, only the timeout is cancelled.
        LogUtil.logWithTag(logTag, "cancel");

        // Cancelling the timeout first stops it from starting a second reversal alongside this
        // one.
        cancelTimeout();
        // The local copy shadows the field, so both checks read one snapshot of the state.
        ChipAndPinState state = getState();
        if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForDuplicateTransFoundDecision) {
            transactionService.abortTransactionOnError("Transaction-Error-User cancelled");
            // STATE_COMPLETE has no publish() case, so later app calls to publish() do nothing.
            setGlobalState(GlobalState.STATE_COMPLETE);
            postError(transactionCallback, session, 0, null, 10014, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        } else if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification
                || state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignature) {
            if (transactionData != null) {
                transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.CUSTOMER_CANCELLED.getCode());
            }
            requestReversal();
        }
    }

    @Override
    public void cancel() {
        // Releases everything the handler holds: timeout, screen flag, reader listener, in-flight
        // requests, reader transaction, update manager and location tracker.
        cancelTimeout();
        LogUtil.logWithTag(logTag, "CloseSession");

        ScreenFlags.allowScreenOff(activity);

        // Stops reader events reaching this handler; advanceState() registered it when processing
        // began.
        ReaderController.getInstance().removeListener(this);

        // transactionCallback is cleared before the requests below are disconnected, so any reply
        // that still arrives, and any later postError(), returns without reaching the app.
        activity = null;
        transactionCallback = null;

        // With state back at Initial, handleError() posts nothing for a late reader error.
        setGlobalState(GlobalState.STATE_INITIAL);
        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateInitial);

        disconnectRequests();

        if (transactionService != null) {
            transactionService.closeTransaction();
            transactionService = null;
        }

        if (updateManager != null) {
            updateManager.reset();
            updateManager = null;
        }

        if (locationTracker != null) {
            locationTracker.stopUpdates();
            locationTracker = null;
        }
    }

    @Override
    public void pause() {
        // Acts only after resume() has set paused. The flag is cleared first, so a second call
        // does nothing.
        if (!paused) {
            return;
        }

        paused = false;

        switch (globalState) {
            case GlobalState.STATE_PROCESSING:
                if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignature
                        || state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification) {
                    // The signature wait gets a fresh 60-second timeout; scheduleTimeout() removes
                    // any timeout still queued.
                    scheduleTimeout(60000);
                } else if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForRemoveCard) {
                    // The card-removal step is finished with the response saved by
                    // onWaitForRemoveCard(), because onConnectionLost() ignored any loss while
                    // paused.
                    onTransactionFinished(lastTransactionResponse);
                }
                break;

            case GlobalState.STATE_CONNECTING:
                if (updateManager != null) {
                    // Continues an update that resume() stopped through abortUpdate().
                    updateManager.resumeConnection();
                }
                break;

            default:
                break;
        }

        if (locationTracker != null) {
            // Restarts the location updates that resume() stopped.
            locationTracker.startUpdates(false);
        }
    }

    @Override
    public void resume() {
        // Acts only once until pause() clears the flag. It drops every in-flight server request,
        // then ends the transaction if it is in the middle of the reader steps or of validation.
        if (paused == true) {
            return;
        }

        paused = true;

        disconnectRequests();

        // States with ordinals 2 to 7 (WaitingForCard to WaitingForDuplicateTransFoundDecision)
        // fail with 10001. The state is set to Completed before the post, so the reported stage is
        // 12, not the step that was interrupted.
        if (isProgressing() == true) {
            setGlobalState(GlobalState.STATE_COMPLETE);
            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);

            if (transactionService != null) {
                transactionService.closeTransaction();
            }

            postError(transactionCallback, session, 0, null, 10001, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        } else if (globalState == GlobalState.STATE_CONNECTING) {
            // While connecting, only the update is aborted; pause() resumes it later.
            updateManager.abortUpdate();
        } else if (globalState == GlobalState.STATE_VALIDATING) {
            // Validation is ended too. Because STATE_COMPLETE is set just before the post, the
            // startupStage posted is 7.
            setGlobalState(GlobalState.STATE_COMPLETE);
            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);

            postError(transactionCallback, session, 0, null, 10001, globalState /*startupStage*/, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
        }

        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }
    }

    /**
     * Disconnects each in-flight server request and nulls its field. The token, cancel and
     * signature listeners, and the purchase error listener, test these fields, so replies that
     * still arrive are ignored.
     */
    private void disconnectRequests() {
        if (purchaseRequest != null) {
            purchaseRequest.disconnectAsync();
            purchaseRequest = null;
        }

        if (cancelValidator != null) {
            cancelValidator.disconnectAsync();
            cancelValidator = null;
        }

        if (approvalValidator != null) {
            approvalValidator.disconnectAsync();
            approvalValidator = null;
        }

        if (tokenRequest != null) {
            tokenRequest.disconnectAsync();
            tokenRequest = null;
        }
    }

    /**
     * True only for the six states from WaitingForCard (ordinal 2) to
     * WaitingForDuplicateTransFoundDecision (ordinal 7). For example, WaitingForRemoveCard (8) and
     * the signature states are not counted, so resume() does not fail them.
     */
    private boolean isProgressing() {
        LogUtil.logWithTag(logTag, "isPaymentProgressing: " + state.toString());
        boolean progressing = false;
        int stateValue = state.ordinal();

        if (stateValue >= ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForCard.ordinal()
                && stateValue <= ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForDuplicateTransFoundDecision.ordinal()) {
            progressing = true;
        }

        return progressing;
    }

    /**
     * Checks only that every argument is non-null and that a region configuration exists. It
     * throws MintegrateException for a null argument and IllegalArgumentException when the
     * configuration is missing. It starts no work, and an empty argument list passes.
     */
    @Override
    public void execute(Object... params) throws MintegrateException {

        // Validate objects.
        for (Object o : params) {
            if (o == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }

        ReceiptDetails dto = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        if (dto == null) {
            throw new IllegalArgumentException("failed to initialise region configuration");
        }
    }

    @Override
    public void onUpdateCompleted() {
        // When the reader update is done, the startup moves to STATE_PROCESSING. publish(null)
        // then enters advanceState(), which from Initial registers the reader listener and loads
        // the account-selection file.
        globalState = GlobalState.STATE_PROCESSING;
        publish(null);
    }

    // Reader update progress, forwarded to the app.
    @Override
    public void onProgress(final float progress, final String message) {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (transactionCallback != null) {
                    // The progress value is truncated to an int, e.g. 42.9 becomes 42.
                    transactionCallback.onUpdatingReader(message, (int) progress);
                }
            }
        });
    }

    @Override
    public void onFailure(ErrorHolder error) {
        // The origin defaults to the TMS marker and is refined from the update manager's state as
        // read after reset(). The stage reported is globalState.
        MintegrateError.DebugDetails.OriginStates originState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
        int errorCode = error.getExternalError();

        if (updateManager != null && errorCode == 20000) {
        }

        updateManager.reset();

        switch (updateManager.getState()) {
            case STATE_READER_ACTIVATION:
                originState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER;
                break;
            case STATE_TMS:
                originState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
                break;
            case STATE_RKI:
                originState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_KEY_INJECTION;
                break;
            default:
                break;
        }

        postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), globalState /*startupStage*/, originState);
    }

    @Override
    public void onUpdateCheckStart() {
        // If the app is in the background when the update check starts, the transaction is aborted
        // and 10001 is posted. Otherwise nothing happens.
        if (transactionCallback == null) {
            return;
        }

        if (paused) {
            transactionService.abortTransactionOnError("Transaction-Error");
            postError(transactionCallback, session, 0, "The application went to background.", 10001, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return;
        }
    }

    @Override
    public void onWaitingForTms() {
        // Re-enters publish() in the current stage. In STATE_CONNECTING this asks the update
        // manager to process its state again.
        publish(null);
    }

    /**
     * Waiting to detect card - callback using cardDetectionController to monitor mode changes
     */
    @Override
    public void onPrepareWaitForCard() {
        if (transactionCallback == null) {
            return;
        }

        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForCard);
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Contactless is offered only when both the connected reader and the region
                // support it. On two booleans, & gives the same result as &&.
                cardDetectionController.setContactlessSupported(SessionStore.isReaderContactless() & contactlessSupported);

                transactionCallback.onPrepareToWaitForCard(session, cardDetectionController);
            }
        });
    }

    @Override
    public void onCardDetected() {
        LogUtil.logWithTag(logTag, "onCardDetected");
        if (transactionCallback == null) {
            return;
        }

        // Processing is set before the app is told, so reader errors from now on follow the
        // Processing rules in handleError().
        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateProcessing);
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                transactionCallback.onProgress("Processing Please Wait");
            }
        });
    }

    @Override
    public void onApplicationSelection(final ArrayList<MIURAApplicationSummary> applications) {
        LogUtil.logWithTag(logTag, "onApplicationSelection");
        if (transactionCallback == null) {
            return;
        }

        // A null list is ignored and the state is not changed, so the app is not asked to choose.
        if (applications != null) {
            ArrayList<ApplicationSelectionItem> myApplications = new ArrayList<ApplicationSelectionItem>();
            for (MIURAApplicationSummary summary : applications) {
                ApplicationSelectionItem item = new ApplicationSelectionItem();
                item.setAidICC(summary.getApplicationId());
                item.setApplicationLabel(summary.getApplicationLabel());
                myApplications.add(item);
            }

            final ArrayList<ApplicationSelectionItem> items = (ArrayList<ApplicationSelectionItem>) myApplications.clone();
            // The app answers by calling publish() with the chosen ApplicationSelectionItem, and
            // advanceState() passes that item to the reader.
            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForApplicationSelection);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    transactionCallback.onCardApplicationSelection(session, items);
                }
            });
        }
    }

    @Override
    public void onOnlineAuthorisationRequired(String emvData, String authCode, MIURATransactionResponse response) {
        LogUtil.logWithTag(logTag, "onlineAuthorization Request");

        // The reader response fills paymentResponse first. The EMV data and auth code then go into
        // transactionData, where startOnlineAuthorisation() reads them once the token arrives.
        populateTransactionResponse(response);
        transactionData.setChipAndPin(response.isChipnPin());
        // Either contactless flag marks the transaction as contactless.
        transactionData.setContactless(response.isContactlessTransaction() | response.isContactlessMagStripeTransaction());
        transactionData.setEmvData(emvData);
        transactionData.setSupplementaryEmvData(authCode);
        requestOnlineAuthorisation();
    }

    /**
     * A subclass must return a new, non-null PurchaseRequest. startOnlineAuthorisation() calls its
     * setters straight away, and this base version returns null.
     */
    protected PurchaseRequest buildRequest() {
        // This is a template method.
        return null;
    }

    /**
     * Sends the purchase to the server using the token just stored by requestTransactionToken().
     * The EMV data and entry type come from the reader response.
     */
    private void startOnlineAuthorisation() {
        LogUtil.logWithTag(logTag, "performOnlineAuthorization");

        purchaseRequest = buildRequest();
        purchaseRequest.setAmount(submitRequest.getAmount());
        purchaseRequest.setEmvData(transactionData.getEmvData());
        purchaseRequest.setPosEntryType(transactionData.getPosEntryType());
        purchaseRequest.setConfirmed(transactionData.isInstalled());
        // After a 409 reply, advanceState() clears this flag before resending, so the second
        // attempt is sent without the duplicate check.
        purchaseRequest.setCheckDuplicate(transactionData.isCheckDuplicate());
        purchaseRequest.setTransactionData(transactionData);
        purchaseRequest.setExternalData(ApiKeyJsonBuilder.buildRequestJson(submitRequest.getExternalData()));
        purchaseRequest.setAuthToken(submitRequest.getAuthToken());
        // The token that requestTransactionToken() stored just before calling this method.
        purchaseRequest.setTransactionToken(SessionStore.getTransactionToken());
        purchaseRequest.setNotes(submitRequest.getNotes());
        purchaseRequest.setGstDescription(submitRequest.getGSTDescription());

        purchaseRequest.submit(new PurchaseRequest.PurchaseListener() {
            @Override
            public void onSuccess(OnlineAuthResponse onlineAuthResponse) {
                // Clearing the field first means a later onError for this request returns at its
                // guard.
                purchaseRequest = null;

                // If the transaction is already completed, the reply is dropped and nothing is
                // reversed.
                if (getState() == ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted) {
                    // Terminated.
                    return;
                }

                if (onlineAuthResponse != null) {
                    // Response codes are compared as strings. On 200, what the server returned is
                    // stored before the code decides how to continue.
                    if (onlineAuthResponse.getResponseCode().compareTo("200") == 0) {
                        // Store the transaction details.
                        transactionData.setTransactionId(onlineAuthResponse.getTransactionId());
                        // paymentResponse gets the same four values, so the app sees them whatever
                        // the reader does next.
                        transactionData.setCardHolderName(onlineAuthResponse.getCardHolderName());
                        transactionData.setApplicationLabel(onlineAuthResponse.getApplicationLabel());
                        transactionData.setMerchantTradingName(onlineAuthResponse.getMerchantTradingName());

                        paymentResponse.setTransactionRequestID(transactionData.getTransactionId());
                        paymentResponse.setCardHolderName(transactionData.getCardHolderName());
                        paymentResponse.setApplicationLabel(transactionData.getApplicationLabel());
                        paymentResponse.setMerchantTradingName(transactionData.getMerchantTradingName());

                        // Only a reply that finds the state unchanged continues the reader
                        // transaction. If handleError() moved the state, for example to Cancelled
                        // during a reader error, the approved transaction is reversed in the else
                        // branch instead.
                        if (getState() == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {
                            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateProcessing);

                            if (transactionService != null) {
                                // A connection lost during the request makes the approval
                                // unusable. It is reversed with the terminal-disconnected reason,
                                // and the flag is reset.
                                if (onlineAuthPending) {
                                    if (transactionData != null) {
                                        transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.TERMINAL_DISCONNECTED.getCode());
                                    }
                                    requestReversal();
                                    onlineAuthPending = false;
                                } else {
                                    // The reader gets the server's data, transaction id and
                                    // message. A PENDING_SIGNATURE status, in any case, is passed
                                    // as a pending transaction; any other status leaves the
                                    // ApplicationInfo default.
                                    ApplicationInfo applicationInfo = new ApplicationInfo();
                                    applicationInfo.setFailed(false);
                                    applicationInfo.setTransactionId(onlineAuthResponse.getTransactionId());
                                    applicationInfo.setData(onlineAuthResponse.getData());
                                    applicationInfo.setErrorMessage(onlineAuthResponse.getErrorMessage());

                                    if (onlineAuthResponse.getStatus() != null) {
                                        if (onlineAuthResponse.getStatus().equalsIgnoreCase("PENDING_SIGNATURE")) {
                                            applicationInfo.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);
                                        }
                                    }

                                    // The string code becomes an int, e.g. "200" gives 200.
                                    applicationInfo.setResponseCode(Integer.valueOf(onlineAuthResponse.getResponseCode()));
                                    transactionService.onFinishOnlineAuthorisation(applicationInfo);
                                }
                            }
                        } else {
                            requestReversal();
                        }
                    } else {
                        // A 409 response is treated as a duplicate. A subclass decides through
                        // notifyDuplicate(), and advanceState() resumes from the
                        // duplicate-decision state.
                        if (onlineAuthResponse.getResponseCode().compareTo(String.valueOf(409)) == 0) {
                            if (getState() == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {
                                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForDuplicateTransFoundDecision);
                                notifyDuplicate();
                            } else {
                                // A 409 that arrives after the state has changed is reported with
                                // internal code 1004 and user code 10028.
                                postError(transactionCallback, session, 1004, "ICC Card Not Detected", 10028, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                            }
                        } else if (onlineAuthResponse.getResponseCode().compareTo(String.valueOf(65)) == 0) {
                            // Response code 65: the reader continues the transaction.
                            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateProcessing);

                            if (transactionService != null) {
                                ApplicationInfo applicationInfo = new ApplicationInfo();
                                // failed is true, so the reader carries on with a failed online
                                // result. Codes other than 200, 409 and 65 change nothing here.
                                applicationInfo.setFailed(true);
                                applicationInfo.setTransactionId(onlineAuthResponse.getTransactionId());
                                applicationInfo.setData(onlineAuthResponse.getData());
                                applicationInfo.setErrorMessage(onlineAuthResponse.getErrorMessage());

                                applicationInfo.setResponseCode(Integer.valueOf(onlineAuthResponse.getResponseCode()));
                                transactionService.onFinishOnlineAuthorisation(applicationInfo);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                // A dropped request, or a handler whose callback has been cleared, ignores the
                // error.
                if (transactionCallback == null || purchaseRequest == null) {
                    return;
                }

                purchaseRequest = null;

                if (transactionCallback == null) {
                    return;
                }

                // Errors that arrive in any other state are dropped without a post.
                if (state == ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {
                    // Internal code 65 moves back to Processing and posts nothing, so the reader
                    // finishes on its own. Any other code completes the transaction and is posted
                    // below.
                    if (error.getInternalError() == 65) {
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateProcessing);
                    } else {
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                    }

                    if (transactionService != null) {
                        ApplicationInfo applicationInfo = new ApplicationInfo();
                        applicationInfo.setFailed(true);
                        // The reader gets only the failure flag and the internal code.
                        applicationInfo.setResponseCode(Integer.valueOf(error.getInternalError()));
                        transactionService.onFinishOnlineAuthorisation(applicationInfo);
                    }

                    // External code 45007 also removes the current reader's entry from the stored
                    // device info.
                    if (error.getExternalError() == 45007) {
                        removeDeviceInfo();
                    }

                    if (error.getInternalError() != 65) {
                        // state.ordinal() is 12 (Completed) here, because the state was set above.
                        postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                    }
                }
            }
        });
    }

    /**
     * Called after a 409 reply, with the state at WaitingForDuplicateTransFoundDecision. The base
     * version does nothing and leaves the transaction in that state. From there, publish() resends
     * without the duplicate check and start() aborts with 10014.
     */
    protected void notifyDuplicate() {
        // This is a template method.
    }

    @Override
    public void onWaitForUpdateTransactionStatus(MIURATransactionResponse response) {
        // The second-generation EMV data is stored first because updateTransactionStatus() reads
        // it.
        transactionData.setSecondGenEmvData(response.getSecondGenCrypto());
        updateTransactionStatus(false);
    }

    /**
     * Reports the transaction status to the server; with skipUpdate set the result is not passed on.
     */
    private void updateTransactionStatus(final boolean skipUpdate) {
        // The server reference is the request id in paymentResponse, last set from the purchase or
        // reader response.
        final UpdateTransactionStatusRequest request = new UpdateTransactionStatusRequest(SessionStore.getAppContext());
        request.setAuthToken(submitRequest.getAuthToken());
        request.setTransactionReference(paymentResponse.getTransactionRequestID());
        request.setEmvData(transactionData.getSecondGenEmvData());
        request.setPosEntryType(transactionData.getPosEntryType());

        request.updateTransactionStatus(new UpdateTransactionStatusRequest.UpdateTransactionStatusListener() {

            @Override
            public void onSuccess(UpdateTransactionStatusResponse updateTranResponse) {
                // With skipUpdate set, both results are ignored. onTransactionFinished() uses this
                // for a declined card whose reader returned second-generation data.
                if (!skipUpdate) {
                    // A 200, in any case, tells the reader the update succeeded. Any other code
                    // tells the reader it failed and posts 10001.
                    if (updateTranResponse.getResponseCode().compareToIgnoreCase("200") == 0) {

                        if (transactionService != null) {
                            transactionService.updateTransactionStatus(true);
                        }
                    } else {
                        if (transactionService != null) {
                            transactionService.updateTransactionStatus(false);
                        }

                        postError(transactionCallback, session, 0, "Unable to process transaction, please try again.", 10001, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                    }
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                if (!skipUpdate) {
                    if (transactionService != null) {
                        transactionService.updateTransactionStatus(false);
                    }

                    // The user code in this branch is 10013 whatever the request reported.
                    postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), 10013, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_UPDATE_TRAN_STATUS);
                }
            }
        });
    }

    @Override
    public void onWaitForRemoveCard(MIURATransactionResponse response) {
        LogUtil.logWithTag(logTag, "onWaitForRemoveCard");
        // Kept so that failConnection(), pause() and handleError() can finish the transaction
        // later without the reader.
        lastTransactionResponse = response;
        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForRemoveCard);
        populateTransactionResponse(response);
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the Runnable, because cancel() may clear the callback before it
                // runs.
                if (session == null || transactionCallback == null) {
                    return;
                }
                transactionCallback.onWaitForRemoveCard(session, paymentResponse);
            }
        });
    }

    @Override
    public void onTransactionFinished(MIURATransactionResponse response) {
        LogUtil.logWithTag(logTag, "onTransactionFinished");
        if (transactionCallback == null) {
            return;
        }

        // The refund and void flags are set even when the response is null.
        paymentResponse.setIsTransactionRefund(isRefundTransaction());
        paymentResponse.setIsTransactionVoid(isVoidTransaction());
        if (response != null) {
            populateTransactionResponse(response);

            // A declined card that returned second-generation data still has its status sent to
            // the server, with skipUpdate, so the reader is not told the result.
            if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED && response.getSecondGenCrypto() != null && !response.getSecondGenCrypto().isEmpty()) {
                updateTransactionStatus(true);
            }

            // A declined transaction completes at once, even if the reader asked for a signature.
            if (!response.isSignatureRequired() || (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED)) {
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        transactionCallback.onCompletion(session, paymentResponse);
                    }
                });
            } else {
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignature);
                // With sign-on-paper, the merchant receipt is fetched first and ReceiptCallback
                // then asks for the signature with a 120-second timeout. Otherwise the app is
                // asked at once, with no receipt data and a 60-second timeout.
                if (submitRequest.isSignOnPaper()) {
                    requestSignatureReceipt();
                } else {
                    scheduleTimeout(60000);
                    notifySignatureReceipt(null);
                }
            }
        } else {
            // Missing transaction data.
            paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.DECLINED);
            // It is reported as declined and completed.
            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    transactionCallback.onCompletion(session, paymentResponse);
                }
            });
        }
    }

    @Override
    public void onTerminalStatusChanged(final int status, final String message) {
        LogUtil.logWithTag(logTag, "onTerminalStatusChanged");

        if (transactionCallback == null) {
            return;
        }

        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // status carries a TerminalStatus ordinal. PIN entry, application selection and
                // processing go to onProgress(); every other status goes to
                // onReaderStatusMessageReceived().
                if (status == MIURATransactionService.TerminalStatus.TERMINAL_STATUS_PIN_ENTRY.ordinal()
                        || status == MIURATransactionService.TerminalStatus.TERMINAL_STATUS_APPLICATION_SELECTION.ordinal()
                        || status == MIURATransactionService.TerminalStatus.TERMINAL_STATUS_TRANSACTION_PROCESSING.ordinal()) {
                    transactionCallback.onProgress(message);
                } else {
                    transactionCallback.onReaderStatusMessageReceived(message);
                }
            }
        });
    }

    @Override
    public void onError(MIURAError error) {
        // Converts the reader error and records its reversal reason before routing it. A null
        // reversal reason leaves the stored one untouched. The six listed reasons are copied as
        // they are, and any other reason is stored as 24.
        ErrorHolder errorHolder = new ErrorHolder();
        errorHolder.setInternalErrorMessage(error.getErrorMessage());
        errorHolder.setInternalError(error.getErrorCode());

        if (error.getReversalReasonCode() != null) {
            switch (error.getReversalReasonCode()) {
                case TERMINAL_ERROR:
                    transactionData.setReversalReason(error.getReversalReasonCode().getCode());
                    break;
                case CUSTOMER_CANCELLED:
                    transactionData.setReversalReason(error.getReversalReasonCode().getCode());
                    break;
                case PROCESSOR_TIMEOUT:
                    transactionData.setReversalReason(error.getReversalReasonCode().getCode());
                    break;
                case MAC_VALIDATION_ERROR:
                    transactionData.setReversalReason(error.getReversalReasonCode().getCode());
                    break;
                case CHIP_DECLINED:
                    transactionData.setReversalReason(error.getReversalReasonCode().getCode());
                    break;
                case TERMINAL_DISCONNECTED:
                    transactionData.setReversalReason(error.getReversalReasonCode().getCode());
                    break;
                default:
                    transactionData.setReversalReason(24);
                    break;
            }
        }

        // Codes 1007 and 1008 close the reader transaction, overwrite the reason with
        // terminal-disconnected and fall through to handleError() in default. 1009 is still
        // matched though it follows default: it stores the error's second-generation EMV data and
        // goes straight to a reversal, without handleError().
        switch (error.getErrorCode()) {
            case 1007:
            case 1008:
                if (transactionService != null) {
                    transactionService.closeTransaction();
                }
                if (transactionData != null) {
                    transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.TERMINAL_DISCONNECTED.getCode());
                }
            default:
                handleError(errorHolder);
                break;
            case 1009:
                transactionData.setSecondGenEmvData(error.getSecondGenCryptoEMV());
                requestReversal();
                break;
        }
    }

    /**
     * Keeps the reversal reasons 0x18 (24), 0x1C (28) and 0x21 (33) and maps every other value to
     * 24. cancelAuthorisation() sends the result to the server. E.g. the receipt reason 43 is sent
     * as 24, while CancelTransactionCallback still reads 43 from transactionData for its text.
     */
    private int normaliseErrorCode(int reason) {
        switch (reason) {
            case 0x18:
                return reason;
            case 0x1C:
                return reason;
            case 0x21:
                return reason;
        }

        return 24;
    }

    @Override
    public void publish(Object data) {
        LogUtil.logWithTag(logTag, state.toString());
        LogUtil.logWithTag(logTag, "ChipAndPinGlobalState: " + globalState);

        // Runs the startup stages. A stage either ends by calling publish() again, or starts
        // asynchronous work whose callback does.
        switch (globalState) {
            // State machine used by stages after initialising the SDK.
            case GlobalState.STATE_INITIAL:
                // A null or empty amount fails with 10005 before any server call.
                String amount = submitRequest.getAmount();
                if (amount == null || amount.equals("")) {
                    postError(transactionCallback, session, 0, "", 10005, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                    return;
                }

                // A contactless-only request in a region without contactless fails with 10023.
                if ((contactlessSupported == false) && (submitRequest.getCardDetectionMode() == CardDetectionModeController.CARD_DETECTION_MODE.CONTACTLESS)) {
                    postError(transactionCallback, session, 0, "", 10023, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                    return;
                }

                // Moves straight on to validation by a recursive call with the same data.
                setGlobalState(GlobalState.STATE_VALIDATING);
                publish(data);
                break;

            case GlobalState.STATE_VALIDATING:
                // Validate type.
                String path = (submitRequest instanceof SubmitPaymentRequest) ? "SUBMIT_PAYMENT" : "SUBMIT_REFUND";
                // Only SubmitPaymentRequest uses SUBMIT_PAYMENT. Refunds, voids and any other
                // request kind are validated as SUBMIT_REFUND.
                validateRequestType(path);
                break;

            case GlobalState.STATE_ACCOUNT_SELECTED:
                // Here data must be the merchant's signature, which RefundHandler waits for in this
                // stage. Any other type throws ClassCastException.
                String merchantSignature = (String) data;
                // The pending timeout is cancelled and the merchant signature is stored. The flow
                // then moves on to connecting the reader, passing submitRequest as data, which
                // that stage does not read.
                cancelTimeout();
                transactionData.setMerchantSignatureImage(merchantSignature);
                setGlobalState(GlobalState.STATE_CONNECTING);
                publish(submitRequest);
                break;

            case GlobalState.STATE_CONNECTING:
                if (transactionCallback == null) {
                    return;
                }
                // The location tracker is created once; pause() and resume() start and stop its
                // updates.
                if (locationTracker == null) {
                    locationTracker = new LocationTracker(SessionStore.getAppContext(), this);
                    locationTracker.startUpdates(false);
                }
                // The update manager was built with this handler as its listener.
                // onUpdateCompleted() later moves the startup on to STATE_PROCESSING.
                updateManager.processState(null);
                break;

            case GlobalState.STATE_PROCESSING:
                // From here on, all app input is handled by the reader-step state machine.
                advanceState(data);
                break;
        }
    }

    /**
     * Moves the reader transaction one step on, using data the app supplies for the step it is
     * waiting in. States without a case, such as Processing, WaitingForCard or
     * WaitingForOnlineAuthorisation, ignore the call.
     */
    private void advanceState(Object data) {
        switch (state) {

            case ChipAndPinSubmitHandlerStateInitial:
                // Reader events reach this handler only from here on; cancel() removes the
                // listener.
                ReaderController.getInstance().addListener(this);
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateParseAccountSelectionFile);
                // Because of the state just set, the recursive call starts loading the file.
                advanceState(null);
                break;

            case ChipAndPinSubmitHandlerStateParseAccountSelectionFile: {
                accountSelectionParser = new ConfigLoader(this);
                // Loads the terminal settings file from storage. onConfigLoaded() starts the
                // reader transaction, and onConfigError() ends the startup.
                accountSelectionParser.loadConfig(SessionStore.getAppContext(), StorageUtils.getStoragePath(SessionStore.getAppContext(), SharedPreferencesUtil.getTerminalSettingsFileName(SessionStore.getAppContext())), false);
            }
            break;

            // The app has chosen an application; pass it on to the reader.
            case ChipAndPinSubmitHandlerStateWaitingForApplicationSelection:
                // Processing is set first. An invalid selection therefore leaves the transaction
                // in Processing without telling the reader, and so does a missing transaction
                // service.
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateProcessing);
                ApplicationSelectionItem item = (ApplicationSelectionItem) data;
                MIURAApplicationSummary applicationSummary = new MIURAApplicationSummary();
                if (item == null || item.getAidICC() == null || item.getApplicationLabel() == null) {
                    LogUtil.logWithTag(logTag, "Application not selected.. Error!!");
                } else {
                    // Populate the MIURAApplicationSummary
                    applicationSummary.setApplicationId(item.getAidICC());
                    applicationSummary.setApplicationLabel(item.getApplicationLabel());
                    if (transactionService == null) {
                        return;
                    }
                    transactionService.onFinishApplicationSelection(applicationSummary);
                }
                break;

            case ChipAndPinSubmitHandlerStateWaitingForDuplicateTransFoundDecision:
                // Reached when the app publishes after a 409. The purchase is resent with the
                // duplicate check off, through a new token.
                transactionData.setCheckDuplicate(false);
                requestOnlineAuthorisation();
                break;

            case ChipAndPinSubmitHandlerStateWaitingForSignature:
                // Verification is set before handleSignature() runs, so the app's next publish()
                // with a VerifySignatureRequest reaches the verification case.
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification);
                handleSignature(data);
                break;

            case ChipAndPinSubmitHandlerStateWaitingForSignatureVerification:
                // data must be a VerifySignatureRequest or null; any other type throws
                // ClassCastException.
                VerifySignatureRequest verifySignature = (VerifySignatureRequest) data;

                if (verifySignature == null) {
                    // With no request, the timeout restarts and 10004 is posted; the state stays
                    // at verification.
                    scheduleTimeout(60000);
                    postError(transactionCallback, session, 0, null, 10004, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                } else if (verifySignature.isCancelling()) {
                    // Cancelling returns to the signature step with a fresh timeout, so the app
                    // can publish a new signature.
                    setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForSignature);
                    scheduleTimeout(60000);
                } else if (isPinCorrect(verifySignature.getPin())) {
                    cancelTimeout();
                    confirmSignature();
                } else {
                    // A wrong PIN posts 10003 and stays in verification for another try. On the
                    // last attempt the timeout is not restarted, so the one set earlier keeps
                    // running.
                    if (!verifySignature.isLastAttempt()) {
                        scheduleTimeout(60000);
                    }
                    postError(transactionCallback, session, 0, null, 10003, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                }

                break;

            case ChipAndPinSubmitHandlerStateCompleted:
                // A publish() after completion closes the reader transaction, marks the startup
                // complete and reports completion with the same paymentResponse.
                if (transactionCallback == null) {
                    return;
                }

                if (transactionService != null) {
                    transactionService.closeTransaction();
                }

                setGlobalState(GlobalState.STATE_COMPLETE);
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        transactionCallback.onCompletion(session, paymentResponse);
                    }
                });
                break;

            case ChipAndPinSubmitHandlerStateContactlessFallback: {
                // The fallback restarts with chip and swipe only, which creates a new transaction
                // service.
                submitRequest.setCardDetectionMode(CardDetectionModeController.CARD_DETECTION_MODE.CHIP_SWIPE);
                startTransaction();
            }
            break;
        }
    }

    /**
     * Decrypts the PIN stored in preferences and compares it with the entered one, ignoring case.
     * A null PIN, or a stored value that decrypts to null, gives false.
     */
    private boolean isPinCorrect(String pin) {
        if (pin == null) {
            return false;
        }

        String pinSaved = SharedPreferencesUtil.getPin(SessionStore.getAppContext());
        String decryptedPin = CryptoHelper.getInstance().decrypt(pinSaved);

        if (decryptedPin != null) {
            if (decryptedPin.compareToIgnoreCase(pin) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the reader request from the region flags, the loaded account-selection config and
     * submitRequest; the reader handles application selection itself. CONTACTLESS and CHIP_SWIPE
     * map directly to payment modes. Any other mode, or none, means all interfaces when
     * contactless is supported and chip otherwise.
     */
    private MIURAPaymentRequest buildPaymentRequest() {
        MIURAPaymentRequest chipAndPinRequest = new MIURAPaymentRequest();
        chipAndPinRequest.setOfflineMode(false);
        chipAndPinRequest.setIsContactlessSupported(contactlessSupported);
        chipAndPinRequest.setIsRefund(isRefundTransaction());
        chipAndPinRequest.setIsVoid(isVoidTransaction());
        // The amount is the value startTransaction() normalised, e.g. "1250" for "12.50".
        chipAndPinRequest.setAmount(submitRequest.getAmount());
        chipAndPinRequest.setIsEFTPOSSupported(eftposSupported);
        chipAndPinRequest.setShouldDeviceHandleApplicationSelection(true);
        chipAndPinRequest.setCountryCode(countryCode);
        chipAndPinRequest.setPinBypassSupported(pinBypassSupported);
        chipAndPinRequest.setPureEFTPOSAids(pureEftposAids);
        chipAndPinRequest.setAccountSelectionConfig(accountSelectionConfig);
        chipAndPinRequest.setForceOnlinePinForCredit(forceOnlinePinForCredit);

        if (submitRequest.getCardDetectionMode() != null) {
            switch (submitRequest.getCardDetectionMode()) {
                case CONTACTLESS:
                    chipAndPinRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CONTACTLESS);
                    break;
                case CHIP_SWIPE:
                    chipAndPinRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CHIP);
                    break;
                default:
                    if (contactlessSupported == true) {
                        chipAndPinRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL);
                    } else {
                        chipAndPinRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CHIP);
                    }
                    break;
            }
        } else {
            if (contactlessSupported == true) {
                chipAndPinRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL);
            } else {
                chipAndPinRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CHIP);
            }
        }

        return chipAndPinRequest;
    }

    /**
     * Asks the server whether this app package may run the operation named by path.
     */
    private void validateRequestType(String path) {
        Validation validation = new Validation(SessionStore.getAppContext().getPackageName(), path);
        validation.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse validationResponse) {
                int code = 200;
                // The response code must parse as an int. The flow moves on only for 200 while
                // still in STATE_VALIDATING, so a validation that resume() ended is not restarted,
                // and any other code does nothing.
                int actual = Integer.valueOf(validationResponse.getResponseCode());
                if ((actual == code) && (globalState == GlobalState.STATE_VALIDATING)) {
                    // Refunds and voids wait in STATE_AWAITING_ACCOUNT, where publish() does
                    // nothing until the global state is set to STATE_ACCOUNT_SELECTED. Payments go
                    // on to connecting.
                    if (submitRequest instanceof SubmitRefundRequest || submitRequest instanceof SubmitVoidRequest) {
                        setGlobalState(GlobalState.STATE_AWAITING_ACCOUNT);
                    } else {
                        setGlobalState(GlobalState.STATE_CONNECTING);
                    }
                    // For a payment, this call runs STATE_CONNECTING at once.
                    publish(null);
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                // Validation errors report stage 0 and the access-control origin.
                if (transactionService != null) {
                    transactionService.abortTransactionOnError("Transaction-Error");
                }
                postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), 0 /*startupStage*/, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
            }
        });
    }

    /**
     * Sends the signature image and the second-generation EMV data for the server transaction id,
     * and completes the payment when the server approves.
     */
    private void confirmSignature() {
        approvalValidator = new SignatureConfirmation(SessionStore.getAppContext());
        approvalValidator.setDeviceIp(NetworkUtils.getIpAddress(true));
        approvalValidator.setSignatureImage(transactionData.getSignatureImage());
        approvalValidator.setSessionId(TimeZone.getDefault().getDisplayName());
        approvalValidator.setTransactionReference(transactionData.getTransactionId());
        approvalValidator.setAuthToken(submitRequest.getAuthToken());
        approvalValidator.setPosEntryType(transactionData.getPosEntryType());
        approvalValidator.setEmvData(transactionData.getSecondGenEmvData());

        approvalValidator.confirmSignature(new SignatureConfirmation.Listener() {
            @Override
            public void onSuccess(OnlineAuthResponse onlineAuthResponse) {
                // A reply that comes after disconnectRequests(), or after an earlier reply, finds
                // the field null and is ignored.
                if (approvalValidator == null) {
                    return;
                }

                approvalValidator = null;

                if (transactionCallback == null) {
                    return;
                }

                // On 200 the payment is marked approved and the reader is told. The app is then
                // called directly on the listener's thread, not through runOnMainThread.
                if (onlineAuthResponse.getResponseCode().compareToIgnoreCase("200") == 0) {
                    paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.APPROVED);
                    if (transactionService != null) {
                        transactionService.onTransactionApproved();
                    }

                    setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                    transactionCallback.onCompletion(session, paymentResponse);
                } else {
                    // Any other code posts 10001 without changing the state.
                    postError(transactionCallback, session, 0, "Unable to process transaction, please try again.", 10001, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                if (transactionCallback == null || approvalValidator == null) {
                    return;
                }

                approvalValidator = null;

                // An error aborts the reader transaction, completes it and posts the error with
                // stage 12.
                if (transactionService != null) {
                    transactionService.abortTransactionOnError("Transaction-Error");
                }

                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
            }
        });

    }

    /**
     * The state writers are synchronized on this handler, as is onNewPaymentMode().
     */
    protected synchronized void setState(ChipAndPinState state) {
        this.state = state;
    }

    protected int getGlobalState() {
        return globalState;
    }

    protected synchronized void setGlobalState(int state) {
        this.globalState = state;
    }

    /**
     * Copies a reader response into paymentResponse: amount, masked PAN, date, request id, account
     * type, card scheme and status, plus the server-provided names already held in
     * transactionData. It also stores the response's second-generation EMV data, replacing any
     * held before.
     */
    private void populateTransactionResponse(MIURATransactionResponse response) {
        paymentResponse.setIsTransactionRefund(isRefundTransaction());
        paymentResponse.setIsTransactionVoid(isVoidTransaction());
        // The scheme starts at NONE and is replaced only when the PAN prefix falls in one of the
        // ranges below.
        paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.NONE);
        paymentResponse.setTransactionAmount(String.valueOf(response.getAmountAuthorized()));
        paymentResponse.setMaskedPAN(response.getMaskedPan());
        paymentResponse.setTransactionDate(response.getTransactionDate());
        paymentResponse.setTransactionRequestID(response.getTransactionRequestId());
        paymentResponse.setCardHolderName(transactionData.getCardHolderName());
        paymentResponse.setApplicationLabel(transactionData.getApplicationLabel());
        paymentResponse.setMerchantTradingName(transactionData.getMerchantTradingName());
        transactionData.setSecondGenEmvData(response.getSecondGenCrypto());

        if (response.getAccountType() != null) {
            // default shares the CREDIT branch, so any account type not listed maps to CREDIT, as
            // a null type does.
            switch (response.getAccountType()) {
                case CHEQUE:
                    paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CHEQUE);
                    break;
                case SAVING:
                    paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.SAVING);
                    break;
                default:
                case CREDIT:
                    paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CREDIT);
                    break;
                case CURRENT:
                    paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CURRENT);
                    break;
                case CREDIT_LINE:
                    paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CREDIT_LINE);
                    break;
                case DEFAULT:
                    paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.DEFAULT);
                    break;
            }
        } else {
            paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CREDIT);
        }

        // The first six characters of the masked PAN pick the scheme. The PAN must be longer than
        // six characters, and the six must be digits because Integer.valueOf parses them. E.g.
        // "455701******1234" gives 455701, which is within 400000–499999, so VISA. 510000–559999
        // and 222100–272099 give MASTERCARD, 340000–349999 and 370000–379999 give AMEX, and
        // 620000–629900 gives UICC.
        if ((paymentResponse.getMaskedPAN() != null) && (paymentResponse.getMaskedPAN().length() > 6)) {
            int cardNumberRange = Integer.valueOf(paymentResponse.getMaskedPAN().substring(0, 6));
            if ((cardNumberRange >= 400000) && (cardNumberRange <= 499999)) {
                paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.VISA);
            } else if (((cardNumberRange >= 510000) && (cardNumberRange <= 559999)) || ((cardNumberRange >= 222100) && (cardNumberRange <= 272099))) {
                paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.MASTERCARD);
            } else if (((cardNumberRange >= 340000) && (cardNumberRange <= 349999)) || ((cardNumberRange >= 370000) && (cardNumberRange <= 379999))) {
                paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.AMEX);
            } else if ((cardNumberRange >= 620000) && (cardNumberRange <= 629900)) {
                paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.UICC);
            }
        }

        // Any status other than approved, cancelled or declined is reported as PENDING. A decline
        // keeps the reader's decline reason when one is given.
        if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_APPROVED) {
            paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.APPROVED);
        } else if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_CANCELLED) {
            paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.CANCELLED);
        } else if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED) {
            if (response.getDeclineReason() != null) {
                paymentResponse.setDeclineReason(response.getDeclineReason());
            }

            paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.DECLINED);
        } else {
            paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.PENDING);
        }
    }

    /**
     * Rewrites the stored device info without entries whose serial number equals
     * SessionStore.getReaderSerialNumber(). Entries without a serial number are also dropped.
     */
    private void removeDeviceInfo() {
        try {
            JSONArray info = SharedPreferencesUtil.getDeviceInfo(SessionStore.getAppContext());
            JSONArray savedInfo = new JSONArray();
            // With no stored info, an empty array is written.
            if (info != null) {

                for (int i = 0; i < info.length(); i++) {
                    JSONObject entry = info.getJSONObject(i);
                    if (entry.has("serialnumber") == true) {
                        String serialNumber = entry.getString("serialnumber");
                        // Entries whose serial number differs from the current reader's are kept.
                        if (serialNumber.compareTo(SessionStore.getReaderSerialNumber()) != 0) {
                            savedInfo.put(info.getJSONObject(i));
                        }
                    }
                }
            }

            // If reading an entry throws JSONException, this write is skipped and the stored info
            // stays as it was.
            SharedPreferencesUtil.putDeviceInfo(savedInfo, SessionStore.getAppContext());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a reader error to an app error code for the current state. Some codes also move the
     * state or set the check-duplicate and streamed flags; the streamed flag later restricts
     * contactless. The default code is 10001.
     */
    private void handleError(ErrorHolder error) {
        LogUtil.logWithTag(logTag, "errors state: " + state);
        LogUtil.logWithTag(logTag, "ErrorHolder message: " + error.getInternalErrorMessage());
        LogUtil.logWithTag(logTag, "ErrorHolder code: " + error.getInternalError());

        // postMessage decides whether the mapped code reaches the app. While paused nothing is
        // posted, except that the duplicate-decision case turns posting back on for 1004.
        boolean postMessage = true;
        boolean openProcess = false;
        int errorCode = 10001;

        if (paused == true) {
            postMessage = false;
        }
        // Each step maps reader codes to app codes and may move the state. States without a case,
        // ParseAccountSelectionFile and ContactlessFallback, post 10001.
        switch (state) {
            case ChipAndPinSubmitHandlerStateInitial:
                postMessage = false;
                break;

            // While waiting for a card, most codes keep the state, but 1005, 1007 and 2002
            // complete the transaction. Unlisted codes give 10010.
            case ChipAndPinSubmitHandlerStateWaitingForCard:
                if (error != null) {
                    switch (error.getInternalError()) {
                        case 1001:
                            transactionData.setCheckDuplicate(true);
                            errorCode = 10010;
                            break;
                        case 1005:
                            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                            errorCode = 10015;
                            break;
                        case 1007:
                            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                            errorCode = 20000;
                            break;
                        case 2002:
                            setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                            errorCode = 10015;
                            break;
                        case 2005:
                            errorCode = 10024;
                            transactionData.setCheckDuplicate(true);
                            break;
                        case 2007:
                            errorCode = 10025;
                            transactionData.setCheckDuplicate(true);
                            break;
                        case 2009:
                            errorCode = 10023;
                            transactionData.setCheckDuplicate(true);
                            break;
                        case 2015:
                            transactionData.setCheckDuplicate(true);
                            errorCode = 10032;
                            break;
                        case 8103:
                            errorCode = 10007;
                            break;
                        case 9001:
                            errorCode = 10006;
                            // 9001 marks the card as streamed, which later stops a switch to
                            // contactless in onNewPaymentMode().
                            transactionData.setStreamed(true);
                            break;
                        case 40769:
                            errorCode = 10014;
                            break;
                        default:
                            errorCode = 10010;
                            break;
                    }
                }
                break;

            case ChipAndPinSubmitHandlerStateProcessing: {
                // Once the server has issued a transaction id, any error except 1004 reverses that
                // transaction instead of posting a code.
                String transId = transactionData.getTransactionId();
                if ((transId != null) && (error.getInternalError() != 1004)) {
                    requestReversal();
                    return;
                }
                // Without a transaction id, the code is mapped. 2007 and 2008 go back to
                // WaitingForCard, the codes with a setState to Completed end the transaction, and
                // unlisted codes post 10001 with the state left in Processing.
                switch (error.getInternalError()) {
                    case 1001:
                        transactionData.setCheckDuplicate(true);
                        errorCode = 10010;
                        break;
                    case 1004:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10028;
                        break;
                    case 2003:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10021;
                        break;
                    case 2004:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10018;
                        break;
                    case 2006:
                    case 10004:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10030;
                        break;
                    case 2007:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForCard);
                        errorCode = 10025;
                        transactionData.setCheckDuplicate(true);
                        break;
                    case 2008:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForCard);
                        errorCode = 10026;
                        transactionData.setCheckDuplicate(true);
                        break;
                    case 8103:
                        transactionData.setCheckDuplicate(true);
                        errorCode = 10007;
                        break;
                    case 9001:
                        transactionData.setCheckDuplicate(true);
                        transactionData.setStreamed(true);
                        errorCode = 10006;
                        break;
                    case 40741:
                        errorCode = 10017;
                        break;
                    case 40769:
                        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10014;
                        break;
                    default:
                        break;
                }
            }
            break;

            case ChipAndPinSubmitHandlerStateWaitingForApplicationSelection:
                // Any error during application selection completes the transaction; 1004 posts
                // 10028 and other codes post 10001.
                if (error.getInternalError() == 1004) {
                    errorCode = 10028;
                }
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                break;

            // A PIN-step error keeps the state; 1004 posts 10028 and other codes post 10001.
            case ChipAndPinSubmitHandlerStateWaitingForPIN:
                if (error != null && error.getInternalError() == 1004) {
                    errorCode = 10028;
                }
                break;

            case ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation:
                // During online authorisation the error only cancels and nothing is posted. The
                // purchase reply then finds the state changed and reverses an approval.
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCancelled);
                postMessage = false;
                if (transactionService != null) {
                    transactionService.showMessageOnDevice("Cancelling");
                }
                break;

            case ChipAndPinSubmitHandlerStateWaitingForDuplicateTransFoundDecision:
                // Completes the transaction. 1004 posts 10028 even while paused; other codes post
                // 10001 unless paused.
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                if (error.getInternalError() == 1004) {
                    errorCode = 10028;
                    postMessage = true;
                }
                break;

            case ChipAndPinSubmitHandlerStateWaitingForSignature:
            case ChipAndPinSubmitHandlerStateCompleted:
            case ChipAndPinSubmitHandlerStateCancelled:
                if (openProcess) {
                    postMessage = false;
                }
                break;

            case ChipAndPinSubmitHandlerStateWaitingForSignatureVerification:
                // Errors during signature verification post 10003.
                errorCode = 10003;
                break;

            case ChipAndPinSubmitHandlerStateWaitingForRemoveCard:
                // Errors during card removal finish the transaction with the saved reader response
                // instead of posting.
                postMessage = false;
                onTransactionFinished(lastTransactionResponse);
                break;
        }

        if (postMessage) {
            // The stage reported is the state after any change above, e.g. 12 when the case
            // completed the transaction.
            postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), errorCode, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
        }
    }

    /**
     * Reverses the current server transaction. The app and the reader show a cancelling message,
     * then a token is fetched with STEP_B so that cancelAuthorisation() runs when it arrives. The
     * reversal reason must already be in transactionData.
     */
    private void requestReversal() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                transactionCallback.onProgress("Cancelling Transaction...");
            }
        });

        if (transactionService != null) {
            transactionService.showMessageOnDevice("Cancelling");
        }

        pendingRequest = SubmitStep.STEP_B;
        requestTransactionToken();
    }

    /**
     * Sets STEP_C so that the token fetch leads to startOnlineAuthorisation(). It serves both the
     * first authorisation and the resend after a duplicate.
     */
    private void requestOnlineAuthorisation() {
        pendingRequest = SubmitStep.STEP_C;
        requestTransactionToken();
    }

    /**
     * data must be a String or null. A missing or empty signature posts 10002 unless the signature
     * is on paper, in which case MockClient's sign-on signature image is stored.
     */
    private void handleSignature(final Object data) {
        if (transactionCallback == null) {
            return;
        }

        if (data == null || ((String) data).length() == 0) {
            if (!submitRequest.isSignOnPaper()) {
                postError(transactionCallback, session, 0, null, 10002, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                return;
            }
            transactionData.setSignatureImage(MockClient.getApproveSignOnSignature());
        } else {
            transactionData.setSignatureImage((String) data);
        }

        // When signature verification is turned on in preferences, the app is asked to verify,
        // with a 60-second timeout, and answers with a VerifySignatureRequest through publish().
        // Otherwise the signature is confirmed with the server at once.
        if (SharedPreferencesUtil.getSignatureStatus(SessionStore.getAppContext())) {
            scheduleTimeout(60000);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    transactionCallback.onWaitForSignatureVerification(session);
                }
            });
        } else {
            confirmSignature();
        }
    }

    /**
     * The guard reads the field, not the callback argument, so once cancel() clears the field
     * every error is dropped, whatever callback is passed.
     */
    protected void postError(ErrorCallback callback, Session session, int errorCode, String errorMessage, int userErrorCode, int startupStage, MintegrateError.DebugDetails.OriginStates stage) {
        if (transactionCallback == null) {
            return;
        }
        MintegrateError.postErrorMessage(callback, session, errorCode, errorMessage, userErrorCode, startupStage, stage);
    }

    /**
     * Builds the reversal for the server transaction id, using the token just fetched.
     * Second-generation EMV data is sent when present and non-empty; otherwise the
     * first-generation data from the online request is sent.
     */
    private void cancelAuthorisation() {
        // The field is set before submit(), so CancelTransactionCallback's guard accepts the
        // reply.
        cancelValidator = new CancelRequest();
        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation);
        cancelValidator.setTransactionReference(transactionData.getTransactionId());
        if (transactionData.getSecondGenEmvData() != null && !transactionData.getSecondGenEmvData().isEmpty()) {
            cancelValidator.setEmvData(transactionData.getSecondGenEmvData());
        } else {
            cancelValidator.setEmvData(transactionData.getEmvData());
        }

        cancelValidator.setPosEntryType(transactionData.getPosEntryType());
        cancelValidator.setAuthToken(submitRequest.getAuthToken());
        cancelValidator.setTransactionToken(SessionStore.getTransactionToken());
        // The stored reason is normalised first, e.g. 28 is sent as "28" and 43 as "24".
        int reason = normaliseErrorCode(transactionData.getReversalReason());
        cancelValidator.setReversalReasonCode(String.valueOf(reason));
        cancelValidator.submit(new CancelTransactionCallback(this));
    }

    /**
     * Fetches a fresh transaction token, then runs the step held in pendingRequest. The state is
     * WaitingForOnlineAuthorisation while the fetch is in flight, so handleError() and
     * failConnection() treat this time like the authorisation itself.
     */
    private void requestTransactionToken() {
        setState(ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation);
        tokenRequest = new TransactionTokenRequest();
        tokenRequest.setAuthToken(submitRequest.getAuthToken());
        tokenRequest.requestTransactionToken(new TransactionTokenRequest.TransactionTokenListener() {
            @Override
            public void onSuccess(TransactionTokenResponse tokenResponse) {
                // A reply after disconnectRequests() finds the field null and is ignored.
                if (tokenRequest == null) {
                    return;
                }

                tokenRequest = null;

                if (transactionCallback == null) {
                    return;
                }

                if ((tokenResponse != null) && (tokenResponse.getResponseCode() != null) && (tokenResponse.getResponseCode().compareToIgnoreCase("200") == 0)) {
                    // The token is stored in SessionStore, where startOnlineAuthorisation() and
                    // cancelAuthorisation() read it.
                    SessionStore.setTransactionToken(tokenResponse.getTransactionToken());
                    LogUtil.logWithTag(logTag, "getTransactionToken : 200 : " + pendingRequest);

                    // STEP_A starts nothing. A null or non-200 reply starts nothing either and
                    // leaves the state at WaitingForOnlineAuthorisation.
                    if (pendingRequest == SubmitStep.STEP_B) {
                        cancelAuthorisation();
                    } else if (pendingRequest == SubmitStep.STEP_C) {
                        startOnlineAuthorisation();
                    }
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                if (tokenRequest == null) {
                    return;
                }

                tokenRequest = null;

                if (transactionCallback == null) {
                    return;
                }

                if (transactionService != null) {
                    transactionService.abortTransactionOnError("Transaction-Error");
                }

                // A token error ends the transaction: the reader is aborted and the error is
                // posted with stage 12.
                setState(ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                postError(transactionCallback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
            }
        });
    }

    private boolean isRefundTransaction() {
        if (submitRequest instanceof SubmitRefundRequest) {
            return true;
        }

        return false;
    }

    private boolean isVoidTransaction() {
        if (submitRequest instanceof SubmitVoidRequest) {
            return true;
        }

        return false;
    }

    @Override
    public void onLocation(Location location) {
    }

    @Override
    public void onRetryDelay(int timeToWait) {

    }

    @Override
    public void onConfigLoaded(AccountSelectionConfig config) {
        // The config must be stored before startTransaction() builds the first payment request
        // from it.
        accountSelectionConfig = config;
        startTransaction();
    }

    @Override
    public void onConfigError(MIURAError parseError) {
        // A config load error ends the startup and posts 10001 with the loader's error code.
        setGlobalState(GlobalState.STATE_COMPLETE);
        postError(transactionCallback, session, parseError.getErrorCode(), parseError.getErrorMessage(), 10001, state.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
    }

    /**
     * A new timeout replaces any pending one, so at most one is queued. delay is in milliseconds.
     */
    protected void scheduleTimeout(int delay) {
        cancelTimeout();
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, delay);
    }

    protected void cancelTimeout() {
        if (handler.hasMessages(MSG_TIMEOUT)) {
            handler.removeMessages(MSG_TIMEOUT);
        }
    }

    protected ChipAndPinState getState() {
        return state;
    }

    /**
     * Checks with the server that SEND_RECEIPT is allowed for this app package, then fetches the
     * merchant receipt. A non-200 code or an error reverses the transaction with the receipt
     * reason.
     */
    private void requestSignatureReceipt() {
        Validation validation = new Validation(SessionStore.getAppContext().getPackageName(), "SEND_RECEIPT");
        validation.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse validationResponse) {
                int code = 200;
                int actual = Integer.valueOf(validationResponse.getResponseCode());
                if ((actual == code)) {
                    fetchMerchantReceipt();
                } else {
                    handleReceiptFailure();
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                handleReceiptFailure();
            }
        });
    }

    private void fetchMerchantReceipt() {
        // The bank copy is requested as a bmp image; ReceiptCallback decodes it and asks the app
        // for the signature.
        receiptRequest = new ReceiptsRequest();
        receiptRequest.setAuthToken(submitRequest.getAuthToken());
        receiptRequest.setTransactionId(paymentResponse.getTransactionRequestID());
        receiptRequest.setAcceptImageType("bmp");
        receiptRequest.setPrinterModel("POSzle");

        receiptRequest.setBankCopy(true);
        receiptRequest.getReceipt(new ReceiptCallback(this));
    }

    /**
     * Package-private so ReceiptCallback can call it. It records reason 43 and requests a
     * reversal.
     */
    final void handleReceiptFailure() {
        if (transactionData != null) {
            transactionData.setReversalReason(receiptErrorCode);
        }

        requestReversal();
    }

    private void notifySignatureReceipt(final byte[] receipt) {
        // receipt is null on the electronic-signature path from onTransactionFinished().
        paymentResponse.setReceiptData(receipt);
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                transactionCallback.onWaitForSignature(session, paymentResponse);
            }
        });
    }

    protected void setSubmitRequest(SubmitRequestBase submitRequest) {
        this.submitRequest = submitRequest;
    }

    private void startTransaction() {
        // Strips every '.' and ',' and stores the integer, e.g. "12.50" becomes 1250 and
        // "1,234.56" becomes 123456. Any other non-digit character makes Integer.valueOf throw
        // NumberFormatException.
        Integer integer = Integer.valueOf((this.submitRequest.getAmount()).replaceAll("\\.", "").replaceAll("\\,", ""));
        this.submitRequest.setAmount(String.valueOf(integer));

        // Each start creates a new service on the connector from ReaderController, including the
        // contactless-fallback restart.
        transactionService = new MIURATransactionService(this, ReaderController.getInstance().getConnector());
        MIURAPaymentRequest request = buildPaymentRequest();
        if (request == null) {
            return;
        }

        LogUtil.logWithTag(logTag, "Start transaction......");
        transactionService.startTransactionWithAmount(request);

    }
}
