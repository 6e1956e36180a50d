/*
 * Drives one chip-and-PIN payment or refund through two nested state machines: deliver() switches
 * on the GlobalState and, once in CHIP_PIN_GLOBAL_STATE_PAYMENT, hands over to
 * handlePaymentState(), which switches on the PaymentState. The outer path is INITIAL (amount
 * check), ACCESS_MAC (AppValidator), then for refunds GET_TRANSACTION_DETAILS and
 * WAIT_FOR_MERCHANT_SIGNATURE, then DEVICE_UPDATE (DeviceUpdateManager), and finally PAYMENT after
 * onUpdateCompleted. In the payment phase, MIURATransactionService listener events move the
 * PaymentState forward, and caller callbacks are posted to the main thread. Online authorisation
 * and server-side cancel both fetch a transaction token first, and the static pendingRequest
 * decides which one runs when the token arrives. Connect retries and signature timeouts are
 * Handler messages; abort() and finish() pause and resume the flow around backgrounding, and
 * retry() releases everything.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.cyvenia.mintegrate.android.printer.PrinterInfo;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURATransactionService;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.models.ApplicationSelectionItem;
import com.cyvenia.mintegrate.core.requests.CardDetectionModeController;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.PrintReceiptRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.core.requests.VerifySignatureRequest;
import com.cyvenia.mintegrate.core.responses.BaseResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.LocationHelper;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.dto.CardInfo;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.sdk.refund.RefundValidator;
import com.cyvenia.mintegrate.sdk.utils.ActivityUtils;
import com.cyvenia.mintegrate.sdk.utils.DeviceUpdateManager;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.utils.MainThreadExecutor;
import com.cyvenia.mintegrate.sdk.utils.RequestJsonBuilder;
import com.cyvenia.mintegrate.sdk.utils.ScreenFlags;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.CancelTransactionRequest;
import com.cyvenia.mintegrate.sdk.validations.PurchaseValidation;
import com.cyvenia.mintegrate.sdk.validations.SecondGenCryptoRequest;
import com.cyvenia.mintegrate.sdk.validations.SignatureConfirmer;
import com.cyvenia.mintegrate.sdk.validations.TransactionTokenFetcher;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 ChipAndPinSubmitHandler class handles the task executions of ChipnPin payment and refund
 */
public class ChipAndPinSubmitHandler implements
		MIURATransactionService.MIURATransactionServiceListener, RequestTask, PrintReceiptRequest.PrintReceiptCallback, LocationHelper.LocationCallback, DeviceUpdateManager.DeviceUpdateListener {

	/**
	 * Set only by setPaymentCallback; retry() sets it back to null. Almost every event handler
	 * returns early when it is null, so clearing it silences all further caller notifications.
	 */
	protected RequestBase.PaymentsChipnPinCallback paymentCallback;
	/**
	 * The payment or refund request. Its runtime class alone decides isRefund(), and when the
	 * reader is connected its amount is overwritten with a digits-only string.
	 */
	RequestBase request;
	/**
	 * A new instance is created for each connect attempt in handlePaymentState. abort() and
	 * cancelValidators() close it and set it to null, which is why most uses check it for null
	 * first.
	 */
	MIURATransactionService transactionService;
    /**
     * The outer phase that deliver() switches on. It is written through setGlobalState except in
     * onUpdateCompleted, which assigns it directly.
     */
    private GlobalState globalState;
    /**
     * The inner phase. Besides handlePaymentState, it is read by handleError, abort,
     * isPaymentProgressing and the receipt callbacks, and its ordinal is sent as the state in
     * posted errors.
     */
    PaymentState paymentState;
	/**
	 * Each asynchronous request below is kept in its field while outstanding. Its callbacks return
	 * early when the field is already null, so a result arriving after cancelValidators() or after
	 * a first result is ignored.
	 */
	PurchaseValidation onlineAuthValidator;
	CancelTransactionRequest cancelValidator;
	/**
	 * A single response object that populateResponse, the online-auth result and the cancel result
	 * fill in step by step. The same instance is passed to every caller callback.
	 */
	SubmitPaymentResponse paymentResponse;
	/**
	 * Collects the EMV data, transaction id, signature images, reversal reason and the voided and
	 * server-error flags that the later server requests read.
	 */
	TransactionData transactionData;
	protected Session session;
	SignatureConfirmer approvalValidator;
	private Activity activity;
	/**
	 * The last response given to onWaitForRemoveCard. finish() and handleError replay it through
	 * onTransactionFinished.
	 */
	private MIURATransactionResponse transactionResponse;
	private TransactionTokenFetcher tokenRequester; 
	private GetTransactionDetailsResponse transactionDetails;
	private SendReceiptRequest sendReceiptRequest;
	private PrintReceiptRequest printReceiptRequest;
	private LocationHelper locationHelper;
	/**
	 * Set by abort() and cleared by finish(). While true, connect retries are not scheduled and
	 * handleError posts no errors.
	 */
	private boolean inBackground = false;
	/**
	 * Carries the two delayed messages below. Removing them is how cancel, background and
	 * successful events stop a pending timeout.
	 */
	private Handler timeoutHandler;
	/**
	 * Set by onTransactionTimeout. A successful server cancel reads it to choose the reader
	 * message and then clears it, and finish() clears it too.
	 */
	boolean timedOut = false;
	private final int MESSAGE_CONNECT_TIMEOUT = 1;
	private final int MESSAGE_SIGNATURE_TIMEOUT = 2;
	/**
	 * Delay in milliseconds before MESSAGE_CONNECT_TIMEOUT fires after a failed connect, which
	 * makes onConnectTimeout start a new connect attempt.
	 */
	private final int CONNECT_RETRY_DELAY_MS = 2000;
	/**
	 * Static, so it is shared by every instance, and each constructor resets it.
	 * requestTransactionToken's success reads it to choose between cancel and online
	 * authorisation, and the online-auth success checks it to detect a cancel that was requested
	 * meanwhile.
	 */
	private static PendingRequestType pendingRequest;
	private String tag = ChipAndPinSubmitHandler.class.getSimpleName();
	private SendReceiptHandler sendReceiptTask;
	private PrintReceiptHandler printTask;
	private DeviceUpdateManager deviceUpdater;
	/**
	 * Callback given to SendReceiptHandler. Errors go straight to the caller, and completion goes
	 * to handleCompletion, which ends the flow in the Completed state.
	 */
	private RequestBase.Callback requestCallback = new RequestBase.Callback() {
		@Override
		public void onError(Session session, MintegrateError.Error error) {
			handleErrorResponse(session, error);
		}

		@Override
		public void onCompletion(Session session, BaseResponse response) {
			handleCompletion(session, response);
		}
	};

	/**
	 * PendingRequestType represents the request which is pending until
	 * a transaction token has been fetched
	 */
	private enum PendingRequestType {
		/**
		 * Set by the constructor. With this value, a token fetch success starts neither cancel nor
		 * online authorisation.
		 */
		CHIP_PIN_INITIAL,
		CHIP_PIN_CANCEL_TRANSACTION, 
		CHIP_PIN_ONLINE_AUTHORIZATION
	}

	/**
	 * GlobalState are the overall phases of a payment/refund
	 */
	public enum GlobalState{
		/**
		 * The constants are reached in roughly this order, but abort() can jump back to INITIAL
		 * from ACCESS_MAC or from the payment phase.
		 */
		CHIP_PIN_GLOBAL_STATE_INITIAL,
		CHIP_PIN_GLOBAL_STATE_ACCESS_MAC,
		CHIP_PIN_GET_TRANSACTION_DETAILS,
		CHIP_AND_PIN_GLOBAL_STATE_WAIT_FOR_MERCHANT_SIGNATURE,
		CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE,
		CHIP_PIN_GLOBAL_STATE_PAYMENT,
		CHIP_PIN_GLOBAL_STATE_COMPLETED,
	}

	/**
	 * PaymentState are the different phases of payment/refund workflow
	 */
	public enum PaymentState {
		/**
		 * The constant order matters: isPaymentProgressing compares ordinals from WaitingForCard
		 * to WaitingForOnlineAuthorisation, so inserting or moving a constant changes which states
		 * count as in progress and changes the state numbers sent with errors.
		 */
		ChipAndPinSubmitHandlerStateInitial,
		ChipAndPinSubmitHandlerStateValidateRefund,
		ChipAndPinSubmitHandlerStateConnectPINPad,
		ChipAndPinSubmitHandlerStateWaitingToConnectPINPad,
		ChipAndPinSubmitHandlerStateWaitingForCard,
		ChipAndPinSubmitHandlerStateProcessing,
		ChipAndPinSubmitHandlerStateWaitingForApplicationSelection,
		ChipAndPinSubmitHandlerStateWaitingForPIN,
		ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation,
		ChipAndPinSubmitHandlerStateWaitingForRemoveCard,
		ChipAndPinSubmitHandlerStateWaitingForSignature,
		ChipAndPinSubmitHandlerStateWaitingForSignatureVerification,
		ChipAndPinSubmitHandlerStateWaitingForSendReceipt,
        ChipAndPinSubmitHandlerStateWaitingForPrinterSelection,
		ChipAndPinSubmitHandlerStateAutoPrintInProgress,
		ChipAndPinSubmitHandlerStateContactlessFallback,
		ChipAndPinSubmitHandlerStateCompleted,
		ChipAndPinSubmitHandlerStateCancelled
	}

    /**
     * Receipt Callback routine to wait for printer Selection
     * @param session
     * @param printerList
     */
	@Override
	public void onWaitForPrinterSelection(Session session, ArrayList<PrinterInfo> printerList) {
        // The state is set first so that the caller's next deliver() with a printer choice is
        // routed to printTask by handlePaymentState.
        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForPrinterSelection);
        // The event is forwarded only to the print request's own callback, if it has one;
        // paymentCallback is not told.
        if (this.printReceiptRequest.getPrintReceiptCallback() != null) {
            this.printReceiptRequest.getPrintReceiptCallback().onWaitForPrinterSelection(session, printerList);
        }
    }

    /**
     * Receipt Callback routine to Signal start of printing
     */
    @Override
    public void onStartPrinting() {
        // Forwarded only when the print request carries its own callback.
        if (this.printReceiptRequest.getPrintReceiptCallback() != null) {
            this.printReceiptRequest.getPrintReceiptCallback().onStartPrinting();
        }
    }

    /**
     * Receipt Callback routine to wait for send receipt/Error Handler
     * @param session
     * @param error Object
     */
	@Override
	public void onError(Session session, MintegrateError.Error error) {
        // Receives errors from the print handler. Codes 50002 and 50003 put the flow back in
        // WaitingForSendReceipt so the caller can try another receipt; any other code leaves the
        // state as it is, and in both cases the error is passed on when a caller is set.
        if (paymentCallback == null) return;
		switch (error.getCode()) {
			case 50002:
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
				break;
            case 50003:
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
				break;

		}

		paymentCallback.onError(session, error);
    }

    /**
     * Receipt Callback routine to wait for send receipt/Completion method
     * @param session
     * @param response Object
     */
	@Override
	public void onCompletion(Session session, BaseResponse response) {	
		// Completion from the print handler. After an automatic print the caller is asked for a
		// receipt again; in any state other than the two checked here, the completion is ignored.
		if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateAutoPrintInProgress) {
			setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
			if (paymentCallback != null) {
				paymentCallback.onWaitForSendReceipt(session, paymentResponse);
            }
		}
        else if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForPrinterSelection) {
            // A print after manual printer selection ends the flow, while an auto-print request
            // returns to waiting for a receipt choice.
            if (!printReceiptRequest.isAutoPrint()) {
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                // With the global state still PAYMENT, deliver(null) runs the Completed case,
                // which closes the reader and posts onCompletion.
                deliver(null);
            }
            else {
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);

                if (paymentCallback != null) {
                    paymentCallback.onWaitForSendReceipt(session, paymentResponse);
                }
            }
        }
    }

	 /**
     * Payment Callback routine to set the Callback instance if callback instance is of paymentcallback type
     * @param c callback instance
     */
    protected void setPaymentCallback(RequestBase.Callback c) {
        // Any other callback type is ignored, which leaves paymentCallback unchanged (null if it
        // was never set), so events and errors are then dropped.
        if (c instanceof RequestBase.PaymentsChipnPinCallback) {
            this.paymentCallback = (RequestBase.PaymentsChipnPinCallback) c;
        }
    }

    /**
     * Set Request instance
     * @param request instance
     */
    protected void setRequest(RequestBase request) {
        this.request = request;
    }

    /**
     * Constructor, set default values for State of payment and reverse reason initialization
     */
	public ChipAndPinSubmitHandler(final Activity activity, Session session) {
        // Both states start at their initial values. paymentResponse and transactionData are
        // created here, so later code can read them without null checks.
        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateInitial);
		setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_INITIAL);
		paymentResponse = new SubmitPaymentResponse();
		transactionData = new TransactionData();
		// Because pendingRequest is static, this also resets the value for any other instance
		// still running.
		pendingRequest = PendingRequestType.CHIP_PIN_INITIAL;
		this.session = session;
		this.activity = activity;
		// The screen stays on until retry() calls allowScreenOff with the same activity.
		ScreenFlags.keepScreenOn(this.activity);
		// The update manager reports back to this object through onUpdateCompleted, onProgress and
		// onError(ErrorHolder).
		this.deviceUpdater = new DeviceUpdateManager(this.activity, this, true, true);
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// both timeout messages are handled on that thread, and that thread needs a Looper.
		timeoutHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
					case MESSAGE_CONNECT_TIMEOUT:
						onConnectTimeout();
						break;
					case MESSAGE_SIGNATURE_TIMEOUT:
						onTransactionTimeout();
						break;
				}
			}
		};
	}

    /**
     * Handles connection time out event
     */
	private void onConnectTimeout()
	{
		// In the payment phase a timeout resets the state to ConnectPINPad, and deliver() then
		// builds a new service and starts a new transaction. In the device-update phase deliver()
		// asks the update manager to process again. While in background nothing happens; finish()
		// sends the message again.
		if (!this.inBackground) {
			LogUtils.logDebug(this.tag, "Bt connection timeout.. Connect now.. " );
			if(this.globalState == GlobalState.CHIP_PIN_GLOBAL_STATE_PAYMENT){
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateConnectPINPad);
				deliver(null);
			}
			else if(this.globalState == GlobalState.CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE){
				deliver(null);
			}
		}
		else
		{
			LogUtils.logDebug(this.tag, "App in background");
		}
	}

    /**
     * Handles transaction time out events
     */
	private void onTransactionTimeout()
	{
		// While the refund waits for the merchant signature, the timeout only posts error 10027;
		// the state is unchanged.
		if(this.globalState == GlobalState.CHIP_AND_PIN_GLOBAL_STATE_WAIT_FOR_MERCHANT_SIGNATURE){
            postError(paymentCallback, session, 0, "", 10027, paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        }
		//Here transaction object check required to make sure transaction is not timed out already
		else if (transactionService != null)
		{
			// The reversal reason is set only when a reader response already exists, and
			// cancelTransaction then fetches a token and cancels on the server.
			LogUtils.logDebug(this.tag, "TIMEOUT_AFTER_X_SECONDS");
			this.timedOut = true;
			if (transactionResponse != null) {
				transactionResponse.setReversalReason(MIURATransactionResponse.ReversalReason.PROCESSOR_TIMEOUT);
			}
			this.cancelTransaction();
		}
	}

    /**
     * Cancels the current transaction on request of the customer
     */
	@Override
	public void start(){
		// Both timeouts are removed first, so a timeout cannot start a second cancel after this
		// one. The CUSTOMER_CANCELLED code stored here is later sent as the signed token by
		// startCancelTransaction.
		LogUtils.logDebug(this.tag, "cancel");
		this.timeoutHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
		this.timeoutHandler.removeMessages(MESSAGE_SIGNATURE_TIMEOUT);
		if (this.transactionData != null) {
            this.transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.CUSTOMER_CANCELLED.getCode());
        }

		this.cancelTransaction();
	}

    /**
     * Closes the session and releases all resources
     */
	@Override
	public void retry(){
		// Releases the instance: after activity and paymentCallback are set to null, most listener
		// methods return early and nothing else reaches the caller.
		LogUtils.logDebug(this.tag, "CloseSession");
		ScreenFlags.allowScreenOff(this.activity);
		this.activity = null;
		this.paymentCallback = null;
		setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_INITIAL);
		setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateInitial);
        this.timeoutHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
        this.timeoutHandler.removeMessages(MESSAGE_SIGNATURE_TIMEOUT);

		// The update manager is cleaned up and dropped, so a later DEVICE_UPDATE deliver or
		// background event does not find it.
		if(this.deviceUpdater != null){
			this.deviceUpdater.cleanup();
			this.deviceUpdater = null;
		}
		// Cancels all outstanding server requests and closes the reader service.
		cancelValidators();
		if (this.locationHelper != null) {
			this.locationHelper.stopLocationUpdates();
			this.locationHelper = null;
		}
	}

    /**
     * Resumes the workflow when the app comes back from background
     */
	@Override
	public void finish() {
		// Does nothing unless abort() set inBackground. Only states that abort() left in the
		// PAYMENT phase are resumed here, because abort() moves in-progress payments to INITIAL.
		if (!this.inBackground)
			return;

		this.inBackground = false;
		this.timedOut = false;
		switch (globalState) {
			case CHIP_PIN_GLOBAL_STATE_PAYMENT: {
				if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateConnectPINPad) {
					// Sent without delay, so onConnectTimeout reconnects at once.
					this.timeoutHandler.sendEmptyMessage(MESSAGE_CONNECT_TIMEOUT);
				} else if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForSignature || paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification) {
					// A fresh 60-second signature timeout replaces the one abort() removed.
					this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
				} else if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForRemoveCard) {
					//The card may have been removed while the app was in background
					onTransactionFinished(this.transactionResponse);
				}
				break;
			}

			case CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE: {
				if (this.deviceUpdater != null) {
					this.deviceUpdater.onForeground();
				}
				break;
			}
		}

		// Location updates restart only if deliver() created the helper during the device update.
		if (this.locationHelper != null) {
			this.locationHelper.startLocationUpdates(false);
		}
	}

    /**
     * Stops the workflow when the app goes to background
     */
	@Override
	public void abort() {
		// Returns if already in background, so repeated calls post no second error. Error code:
		// 10011 once a transaction id exists; 10013 without an id while waiting for online
		// authorisation; otherwise 10001.
		if (this.inBackground)
            return;

		this.inBackground = true;
		if (this.timeoutHandler.hasMessages(MESSAGE_CONNECT_TIMEOUT)) {
            this.timeoutHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
        }

		if (this.timeoutHandler.hasMessages(MESSAGE_SIGNATURE_TIMEOUT)) {
            this.timeoutHandler.removeMessages(MESSAGE_SIGNATURE_TIMEOUT);
        }

		int errorCode = 10001;
		if (isPaymentProgressing()) {
			if (transactionData.getTransactionId() == null && paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {
			    // If we were about to do online auth let's say it was lost.
				errorCode = 10013;
			} else if (transactionData.getTransactionId() != null) {
			    // Is tranid known yet
				errorCode = 10011;
			}
			// The state is changed before posting, so the error carries the Cancelled ordinal
			// rather than the state that was interrupted.
			setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCancelled);
			setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_INITIAL);
			postError(paymentCallback, session, 0, null, errorCode, paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
			// Closed and set to null here, so the later cancelValidators() call does not close it
			// a second time.
			if (transactionService != null) {
				transactionService.closeTransaction(true);
				transactionService = null;
			}
		} else {
		    //This is use-case when tms fails, need to notify device connection lost & error msg
			if (globalState == GlobalState.CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE) {
				this.deviceUpdater.onBackground();
			}

			if(globalState == GlobalState.CHIP_PIN_GLOBAL_STATE_ACCESS_MAC) {
				postError(paymentCallback, session, 0, null, errorCode, globalState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
				// Resetting to INITIAL makes a late access-check success ignored, because
				// validateAccessMac acts only while the state is still ACCESS_MAC.
				setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_INITIAL);
			}
		}
		// Runs in both branches, so no outstanding request can act on the flow after it goes to
		// background.
		cancelValidators();
		if (this.locationHelper != null) {
			this.locationHelper.stopLocationUpdates();
		}

	}

    /**
     * Cancels all the validations
     */
	private void cancelValidators() {
		// Each request is cancelled and its field set to null. The null field is what makes a late
		// callback return early.
		if (this.onlineAuthValidator != null){
			this.onlineAuthValidator.cancel();
			this.onlineAuthValidator = null;
		}
		if (this.cancelValidator != null){
			this.cancelValidator.cancel();
			this.cancelValidator = null;
		}

		if (this.approvalValidator != null){
			this.approvalValidator.cancel();
			this.approvalValidator = null;
		}

		if (this.tokenRequester != null){
			this.tokenRequester.cancel();
			this.tokenRequester = null;
		}
		
		// The reader service is closed last, after all server requests are cancelled.
		if (this.transactionService != null) {
			this.transactionService.closeTransaction(true);
			this.transactionService = null;
		}
	}

    /**
     * @returns if a payment is in progress or not
     */
	private boolean isPaymentProgressing()
	{
		LogUtils.logDebug(this.tag, "isPaymentProgressing: mState: " + this.paymentState);
		// Inclusive ordinal range: WaitingForCard, Processing, WaitingForApplicationSelection,
		// WaitingForPIN and WaitingForOnlineAuthorisation count as in progress; ConnectPINPad, the
		// signature states and the receipt states do not.
		if ((this.paymentState.ordinal() >= PaymentState.ChipAndPinSubmitHandlerStateWaitingForCard.ordinal()) && (this.paymentState.ordinal() <= PaymentState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation.ordinal()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Delivers the object for processing based on global state
     * @param data object
     */
	@Override
	public void deliver(Object data) {
		LogUtils.logDebug(this.tag, "Payment state: " + this.paymentState);
		LogUtils.logDebug(this.tag, "Global state: " + this.globalState);
	    // Every entry point runs through this switch. COMPLETED has no case, so any deliver()
	    // after completion is ignored.
	    switch (this.globalState) {
			case CHIP_PIN_GLOBAL_STATE_PAYMENT: {
				handlePaymentState(data);
				break;
			}

			case CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE: {
				// Without a caller the update is not started.
				if (this.paymentCallback == null) return;

				//Start location updates if not started yet
				if (this.locationHelper == null) {
					this.locationHelper = new LocationHelper(this.activity, this);
					this.locationHelper.startLocationUpdates(false);
				}

				// The update finishes asynchronously through onUpdateCompleted, or fails through
				// onError(ErrorHolder).
				this.deviceUpdater.processState(null);
				break;
			}

			case CHIP_PIN_GLOBAL_STATE_INITIAL : {
			    String amount = "";
                // A refund is checked against its refundable amount and a payment against its
                // amount.
                if (isRefund()) {
                    amount = this.request.getRefundableAmount();
                } else {
                    amount = this.request.getAmount();
                }

                // Request should have an amount (for refund, an refundable amount)
                if (amount == null || amount.equals("")) {
                    // The global state stays INITIAL, so the caller can fix the request and
                    // deliver again.
                    postError(paymentCallback, session, 0, "", 10005, paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                    return;
                }
                else {
                    // Moves straight on in the same call to the access check.
                    setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_ACCESS_MAC);
                    deliver(data);
                }
                break;
            }

			case CHIP_PIN_GLOBAL_STATE_ACCESS_MAC: {
				String requestType = "";
                // Any request that is not a SubmitPaymentRequest is validated as a refund.
                if (this.request instanceof SubmitPaymentRequest) {
					requestType = "SUBMIT_PAYMENT";
				} else {
					requestType = "SUBMIT_REFUND";
                }

				validateAccessMac(requestType);
                break;
            }

			case CHIP_PIN_GET_TRANSACTION_DETAILS: {
                fetchTransactionDetails();
                break;
            }

			case CHIP_AND_PIN_GLOBAL_STATE_WAIT_FOR_MERCHANT_SIGNATURE: {
                // The data must be a String, or the cast throws ClassCastException. It is later
                // sent as the merchant signature image of a refund.
                data = (String) data;
                // Clears the 60-second timer started when the caller was asked for the merchant
                // signature.
                this.timeoutHandler.removeMessages(MESSAGE_SIGNATURE_TIMEOUT);
				transactionData.setMerchantSignatureImage((String) data);
                // The refund then goes through the device update like a payment; the data passed
                // here is not read by that case.
                setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE);
                deliver(this.request);
				break;
			}
		}
	}

    /**
     * Delivers the object for processing based on payment state
     * @param data object
     */
	private void handlePaymentState(Object data) {
		// States without a case here, such as WaitingToConnectPINPad, Processing or Cancelled,
		// ignore the delivered data.
		switch (this.paymentState) {
			case ChipAndPinSubmitHandlerStateInitial: {
                // Recurses at once into the ConnectPINPad case.
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateConnectPINPad);
                handlePaymentState(null);
				break;
            }

			case ChipAndPinSubmitHandlerStateConnectPINPad: {
				// Set before the reader is started, so a connect failure reaches handleError in
				// WaitingToConnectPINPad, which schedules the retry.
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingToConnectPINPad);

                String amount = null;
                // Both separators are removed to get an integer amount: "12.50" becomes "1250",
                // and "1,234.56" becomes "123456".
                if (this.request instanceof SubmitRefundRequest) {
                    amount = this.request.getRefundableAmount().replaceAll("\\.", "");
                } else {
                    amount = this.request.getAmount().replaceAll("\\.", "");
                }
                // Integer.valueOf throws NumberFormatException for any remaining non-digit text or
                // for values above 2147483647.
                Integer totalAmount = Integer.valueOf(amount.replaceAll("\\,", ""));
                // The request keeps the digits-only amount. A later reconnect of a payment reads
                // "1250" back unchanged, while a refund always re-reads its refundable amount.
                this.request.setAmount(String.valueOf(totalAmount));
                // A new service per attempt; the old one was already closed by handleError before
                // the retry.
                this.transactionService = new MIURATransactionService(this);
                LogUtils.logDebug(this.tag, "Start transaction: " + this);
                MIURAPaymentRequest paymentRequest = buildPaymentRequest();
                if (paymentRequest != null) {
                    this.transactionService.startTranscationWithAmount(paymentRequest);
                }
                break;
            }

			case ChipAndPinSubmitHandlerStateWaitingForApplicationSelection: {
                // The state moves to Processing even when the item is unusable; in that case the
                // reader gets no answer and only a log line is written.
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateProcessing);
                ApplicationSelectionItem item = (ApplicationSelectionItem) data;
                MIURAApplicationSummary applicationSelection = new MIURAApplicationSummary();
                if (item != null && (item.getAidICC() != null && item.getApplicationLabel() != null)) {
                    applicationSelection.setApplicationId(item.getAidICC());
                    applicationSelection.setApplicationLabel(item.getApplicationLabel());
                    if (this.transactionService != null) {
                        transactionService.onFinishApplicationSelection(applicationSelection);
                    }
                }
                else {
                    LogUtils.logDebug(this.tag, "Application not selected.. Error!!");
                }
                break;
            }

			case ChipAndPinSubmitHandlerStateWaitingForSignature: {
                // The timer stops once the signature arrives; handleSignature starts a new one if
                // PIN verification follows.
                this.timeoutHandler.removeMessages(MESSAGE_SIGNATURE_TIMEOUT);
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification);
                handleSignature(data);
                break;
            }

			case ChipAndPinSubmitHandlerStateWaitingForSignatureVerification: {
                // Data must be a VerifySignatureRequest or null, otherwise the cast throws
                // ClassCastException.
                VerifySignatureRequest signatureData = (VerifySignatureRequest) data;

                this.timeoutHandler.removeMessages(MESSAGE_SIGNATURE_TIMEOUT);

                // If signature verification is being cancelled, wait for the signature again
                if (signatureData != null && signatureData.isCancelling()) {
                    setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSignature);
                    this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
                    return;
                }

                // When the signature-status preference is off, this state does nothing with the
                // delivered data.
                if (SharedPreferencesUtil.getSignatureStatus(this.activity)) {
                    if (signatureData == null) {
                        this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
                        // No verification data: error 10004 is posted and the timer re-armed; the
                        // state stays so the caller can deliver again.
                        postError(this.paymentCallback, this.session, 0, null, 10004, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                        return;
                    } else if (signatureData.getPin() == null || SharedPreferencesUtil.getPin(this.activity).compareToIgnoreCase(signatureData.getPin()) != 0) {
                        if (!signatureData.isLastAttempt()) this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
                        postError(this.paymentCallback, this.session, 0, null, 10003, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                        return;
                    }
                    // The PIN matched, so the signature is sent for approval.
                    startApprovalValidation();
                }
                break;
            }

			case ChipAndPinSubmitHandlerStateWaitingForSendReceipt: {
                // The receipt choice depends on the data type: a send request, a print request, or
                // anything else (including null), which ends the flow without a receipt.
                if (data instanceof SendReceiptRequest) {
                    this.sendReceiptRequest = (SendReceiptRequest) data;
                    // Both receipt requests are given the current auth token and the transaction
                    // id that online authorisation or cancel recorded.
                    this.sendReceiptRequest.setAuthToken(GlobalSettings.getAuthToken());
                    this.sendReceiptRequest.setTransactionRequestId(transactionData.getTransactionId());
                    sendReceipt();
                }
                else if (data instanceof PrintReceiptRequest) {
                    this.printReceiptRequest = (PrintReceiptRequest) data;
                    this.printReceiptRequest.setTransactionRequestId(transactionData.getTransactionId());
                    this.printReceiptRequest.setAuthToken(GlobalSettings.getAuthToken());
                    startPrinting(this.printReceiptRequest);
                }
                else {
                    handleCompletion(this.session, this.paymentResponse);
                }
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForPrinterSelection: {
                // Hands the caller's printer choice to the print handler created in startPrinting.
                this.printTask.deliver(data);
                break;
            }

			case ChipAndPinSubmitHandlerStateCompleted: {
                // The final step: the reader is closed, the outer state becomes COMPLETED so
                // deliver() then ignores input, and onCompletion is posted to the main thread.
                if (this.paymentCallback == null) return;
                if (this.transactionService != null) this.transactionService.closeTransaction(true);
                setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_COMPLETED);
                MainThreadExecutor.MainThreadTask task = new MainThreadExecutor.MainThreadTask() {
                    @Override
                    public void execute() {
                        paymentCallback.onCompletion(session, paymentResponse);
                    }
                };
                MainThreadExecutor.getInstance().postToMainThread(task);
				break;
            }

            case ChipAndPinSubmitHandlerStateContactlessFallback : {
                // Forces chip-only mode and reconnects; deliver() comes back here because the
                // global state is still PAYMENT.
                this.request.setCardDetectionMode(RequestBase.CARD_DETECTION_MODE.CARD_DETECTION_MODE_CHIP);
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateConnectPINPad);
                deliver(this.request);
                break;
            }
        }
    }

    /**
     * Build Payment Request for miura reader
     * @returns Payment request to miura
     */
    final MIURAPaymentRequest buildPaymentRequest() {
		// Most settings are fixed for every transaction; only the refund flag, the amount and the
		// payment mode depend on the request.
		MIURAPaymentRequest paymentRequest = new MIURAPaymentRequest();
		paymentRequest.setOfflineMode(true);
		paymentRequest.setIsContactlessSupported(true);
		paymentRequest.setIsRefund(isRefund());
		// By now this is the digits-only amount that the ConnectPINPad case wrote back into the
		// request.
		paymentRequest.setAmount(this.request.getAmount());
		paymentRequest.setIsEFTPOSSupported(true);
		paymentRequest.setShouldDeviceHandleApplicationSelection(true);
		paymentRequest.setCountryCode("0036");
		paymentRequest.setPinBypassSupported(false);
		// Chip and contactless modes map directly; a null mode or any other mode lets the reader
		// accept all card types.
		if (this.request.getDetectionMode() != null) {
			switch (this.request.getDetectionMode()) {
				case CARD_DETECTION_MODE_CHIP:
					paymentRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CHIP);
					break;

				case CARD_DETECTION_MODE_CONTACTLESS:
					paymentRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CONTACTLESS);
					break;

				default:
					paymentRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL);
					break;
			}
		}
		else {
			paymentRequest.setPaymentMode(MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL);

		}
		return paymentRequest;
	}

    /**
     * Fetch the transaction details for a refund
     */
	private void fetchTransactionDetails() {
        // Reached only for SubmitRefundRequest, because validateAccessMac routes only refunds to
        // this state.
        SubmitRefundRequest submitRefundRequest = (SubmitRefundRequest)this.request;
		GetTransactionDetailsRequest getTransactionDetailsRequest = new GetTransactionDetailsRequest();
		GetTransactionsResponse.TransactionSummary transaction = new GetTransactionsResponse.TransactionSummary();
		transaction.setTransactionRequestId(submitRefundRequest.getRefundSourceTransactionRequestId());
		getTransactionDetailsRequest.setTransactionSummary(transaction);
		getTransactionDetailsRequest.setAuthToken(submitRefundRequest.getAuthToken());
		getTransactionDetailsRequest.setAmount(submitRefundRequest.getRefundableAmount());		
		// The source transaction is looked up and checked against the refundable amount before the
		// reader is used.
		RefundValidator validator = new RefundValidator(getTransactionDetailsRequest);
		validator.checkRefund(new RefundValidator.RefundCallback() {
			@Override
			public void onResult(GetTransactionDetailsResponse transaction,
								 boolean sucess, ErrorHolder info) {
				if (sucess)
				{
					transactionDetails = transaction;
					// The outer state is set before the caller is asked, so the caller's deliver()
					// with the signature reaches the right case.
					setGlobalState(GlobalState.CHIP_AND_PIN_GLOBAL_STATE_WAIT_FOR_MERCHANT_SIGNATURE);
					if (paymentCallback != null)
					{
						try
						{
							((SubmitRefundRequest.onRefundEventListenerWithMerchantSignature) paymentCallback).onWaitForMerchantSignature(session, transactionDetails);
							timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
						}
						catch (ClassCastException e)
						{
							throw new ClassCastException(activity.toString() + " must implement " + SubmitRefundRequest.onRefundEventListenerWithMerchantSignature.class.getName());
						}
					}
				}
				else
				{
					// Failure ends the flow; the error carries the GET_TRANSACTION_DETAILS ordinal
					// instead of the payment state.
					setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
					postError(paymentCallback, session, 0, info.getInternalErrorMessage(), info.getExternalError(), GlobalState.CHIP_PIN_GET_TRANSACTION_DETAILS.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
				}
			}
		});
	}

    /**
     * Send receipt to payment server
     */
	private void sendReceipt() {
		try {
            // The handler reports through requestCallback, so its completion ends the flow via
            // handleCompletion.
            this.sendReceiptTask = new SendReceiptHandler(this.sendReceiptRequest, this.requestCallback, session, this.activity);
            this.sendReceiptTask.deliver(null);
        }
        catch (MintegrateException exception) {
            LogUtils.logInfo(this.tag, exception.getMessage());
            // If the handler cannot be created, 50001 is posted and the state stays
            // WaitingForSendReceipt so another receipt can be tried.
            postError(this.paymentCallback, session, 0, null, 50001, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        }
    }

    /**
     * Performs validation using PCI Client to Access Control Server
     */
	private void validateAccessMac(String requestType){
		// The access check is keyed by the app's package name and the request type string.
		AppValidator appLauncher = new AppValidator(this.activity.getPackageName(), requestType);
		appLauncher.validate(new AppValidator.ValidationCallback(){
			@Override
			public void onSuccess(ValidationResponse response) {
				// Integer.valueOf throws NumberFormatException for a non-numeric response code. A
				// numeric code other than 200 does nothing.
				Integer responseCode = Integer.valueOf(response.getResponseCode());

				// The state check drops a success that arrives after abort() reset the outer state
				// to INITIAL.
				if(responseCode == 200 && globalState == GlobalState.CHIP_PIN_GLOBAL_STATE_ACCESS_MAC){
					if(request instanceof SubmitRefundRequest){
						setGlobalState(GlobalState.CHIP_PIN_GET_TRANSACTION_DETAILS);
					} else {
						setGlobalState(GlobalState.CHIP_PIN_GLOBAL_STATE_DEVICE_UPDATE);
					}
					deliver(null);
				}
			}

			@Override
			public void onError(ErrorHolder errorDetails) {
				// The error is posted directly through MintegrateError rather than postError, so
				// postError's paymentCallback null check does not apply here.
				if(transactionService != null) transactionService.abortTransactionOnError("Transaction-Error");
				MintegrateError.postErrorMessage(paymentCallback, session, errorDetails.getInternalError(), errorDetails.getInternalErrorMessage(), errorDetails.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
			}
		});
	}

	/**
	 * Listener of the signature confirmation; the main thread tasks read the handler through it.
	 */
	abstract class ApprovalCallback implements SignatureConfirmer.SignatureCallback {
		/**
		 * The field holds the enclosing instance; the callbacks below use the outer fields
		 * directly.
		 */
		final ChipAndPinSubmitHandler handler = ChipAndPinSubmitHandler.this;
	}

	/**
	 * Listener of the cancel request, after which the receipt is prompted for.
	 */
	abstract class ReceiptPromptCallback implements CancelTransactionRequest.CancelTransactionListener {
		final ChipAndPinSubmitHandler handler = ChipAndPinSubmitHandler.this;
	}

	/**
	 * Listener of the online authorisation.
	 */
	abstract class OnlineAuthorisationCallback implements PurchaseValidation.PurchaseListener {
		final ChipAndPinSubmitHandler handler = ChipAndPinSubmitHandler.this;
	}

    /**
     * Starts validation and waits for approval
     */
	private void startApprovalValidation() {		
		// The confirmation sends the captured signature image, the device IP, the default time
		// zone's display name as the session id, the transaction id and the auth token.
		this.approvalValidator = new SignatureConfirmer();
		this.approvalValidator.setDeviceIp(ActivityUtils.getDeviceIp(true));
		this.approvalValidator.setSignatureImage(transactionData.getSignatureImage());
		this.approvalValidator.setSessionId(TimeZone.getDefault().getDisplayName());
		this.approvalValidator.setTransactionReference(transactionData.getTransactionId());
		this.approvalValidator.setAuthToken(GlobalSettings.getAuthToken());
		this.approvalValidator.submit(new ApprovalCallback(){
			@Override
			public void onSuccess(OnlineAuthResponse result) {
				// A null field means the request was cancelled or already answered, so the result
				// is dropped.
				if(approvalValidator == null) return;
				approvalValidator = null;

				if (paymentCallback == null) {
                    return;
                }

				// Only a "200" code moves on; any other code leaves the state unchanged and
				// nothing is posted.
				if (result.getResponseCode().compareToIgnoreCase("200") == 0) {
					setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
					class WaitForReceiptCallback extends MainThreadExecutor.MainThreadTask {

						@Override
						public void execute() {
							if (paymentCallback != null) {
								paymentCallback.onWaitForSendReceipt(session, paymentResponse);
                            }
						}
					}
					
					MainThreadExecutor.getInstance().postToMainThread(new WaitForReceiptCallback());

                    // We should notify the MIURA device that transaction has been approved
                    if (transactionService != null) transactionService.onTransactionApproved();
                }
			}

			@Override
			public void onError(ErrorHolder info) {
				// The check on approvalValidator makes a cancelled request's error silent.
				if (paymentCallback == null || approvalValidator == null){
					return;
                }
				approvalValidator = null;

				//We should tell MIURA device that we're no longer going with this transaction because we had an error
                if (transactionService != null) transactionService.abortTransactionOnError("Transaction-Error");
                // The error carries the Completed ordinal, because the state is set before
                // posting.
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                postError(paymentCallback, session, info.getInternalError(), info.getInternalErrorMessage(), info.getExternalError(), paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
			}
		});
	}

    /**
     * Set payment state
     * @param state {STATE}
     */
    private synchronized void setPaymentState(PaymentState state) {
        // Both setters lock on this instance; handleSignature, startCancelTransaction and
        // onUpdateCompleted assign the fields directly instead.
        this.paymentState = state;
    }

    /**
     * Set Global state
     * @param state {STATE}
     */
    private synchronized void setGlobalState(GlobalState state) {
        this.globalState = state;
    }

	@Override
	public void execute(Object... args) throws MintegrateException {
		// Only checks that no argument is null. An empty argument list passes, and nothing else
		// happens.
		for (Object i : args) {
	        if (i == null) {
	            throw new MintegrateException("Object passed to Mintegrate SDK is null");
	        }
	    }		
	}

	@Override
	public void onUpdateCompleted() {
		// deliver(null) then starts handlePaymentState from Initial, which moves through
		// ConnectPINPad to connecting the reader.
		globalState = GlobalState.CHIP_PIN_GLOBAL_STATE_PAYMENT;
		this.deliver(null);
	}

	@Override
	public void onProgress(final float progress, final String message) {
		// The float progress is truncated when passed on, so 42.9 becomes 42.
		LogUtils.logInfo(this.tag, "onProgress: " + progress + " state: " + this.globalState);
		class OnProgressCallback extends MainThreadExecutor.MainThreadTask {
			@Override
			public void execute() {
				if (paymentCallback != null) {
					paymentCallback.onUpdatingReader(message, (int) progress);
	            }
			}
		}

		OnProgressCallback callback = new OnProgressCallback();
		MainThreadExecutor.getInstance().postToMainThread(callback);
	}

	@Override
	public void onError(ErrorHolder info) {
		//We need to ensure partner is notified of failed TMS update
		MintegrateError.DebugDetails.OriginStates orignState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
		// The error origin follows the update step: activation reports OTHER, TMS reports TMS, key
		// injection reports KEY_INJECTION, and any other step keeps the default TMS.
		switch (this.deviceUpdater.getUpdateState()) {
			case DEVICE_UPDATE_STATE_DEVICE_ACTIVATION: {
				orignState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER;
				break;
			}

			case DEVICE_UPDATE_STATE_TMS: {
				orignState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_TMS;
				break;
			}

			case DEVICE_UPDATE_STATE_RKI:
				orignState = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_KEY_INJECTION;
		}
		// The state sent is the outer state's ordinal, because this happens during the device
		// update.
		postError(paymentCallback, session, info.getInternalError(), info.getInternalErrorMessage(), info.getExternalError(), globalState.ordinal(), orignState);
	}

	//MIURATransactionServiceListener methods
	@Override
	public void onCardReaderConnected() {
		// Without a caller the event is ignored and the reader transaction is left running.
		if (this.paymentCallback == null) {
            return;
        }

		LogUtils.logDebug(this.tag, "onCardReaderConnected: " + this.session);
		// A connection that completes while in background is aborted on the reader and reported as
		// 10001.
		if (this.inBackground) {
			this.transactionService.abortTransactionOnError("Transaction-Error");
			postError(this.paymentCallback, this.session, 0, "The application went to background.", 10001, paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
		}
		else {
			// The connection succeeded, so any queued connect retry is cancelled.
			timeoutHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
			class PinPadConnectedCallback extends MainThreadExecutor.MainThreadTask {
				@Override
				public void execute() {
					paymentCallback.onReaderConnected(session);
				}
			}
			
			MainThreadExecutor.getInstance().postToMainThread(new PinPadConnectedCallback());
		}
	}

	@Override
	public void onWaitingForTms() {
		// Routed through deliver(): in the device-update phase this calls processState again; in
		// the payment phase it re-runs the current payment state with null data.
		deliver(null);
	}

	@Override
	public void onWaitForReaderConnection() {
		class WaitForReaderConnectionCallback extends MainThreadExecutor.MainThreadTask {

			@Override
			public void execute() {
				if (paymentCallback != null) {
					paymentCallback.onWaitForReaderConnection(session);
                }
			}
		}	
		
		MainThreadExecutor.getInstance().postToMainThread(
				new WaitForReaderConnectionCallback());
	}
	
	@Override
    public void onPrepareWaitForCard() {
		// Entering WaitingForCard starts the range that isPaymentProgressing counts as in
		// progress.
		if (paymentCallback == null) {
            return;
        }

		setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForCard);
		class PrepareWaitForCardCallback extends MainThreadExecutor.MainThreadTask {
			@Override
			public void execute() {

				CardDetectionModeController cardDetectionModeController;

				// Lets the caller switch between chip and contactless while the reader waits for a
				// card.
				cardDetectionModeController = new CardDetectionModeController(new CardDetectionModeController.CardDetectionModeEvent() {
					@Override
					public void onNewPaymentMode(RequestBase.CARD_DETECTION_MODE cardDetectionMode) {					
						if (cardDetectionMode == null)
							return;
						
						// A voided transaction is not aborted and restarted when the mode changes;
						// error 10023 is posted instead.
						boolean isForceTransaction = transactionData.isVoided(); // Force transaction if current transaction is voided.	
												
						//If current transaction is voided do not try to abort it!
						if (isForceTransaction){
							// A voided transaction is not restarted; the caller gets 10023 and the
							// reader transaction is left as it is.
							postError(paymentCallback, session, 0, "", 10023, paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
							return;
						}					
						
						// The new mode is stored on the request, so buildPaymentRequest picks it
						// up for the restarted transaction and any later reconnect.
						request.setCardDetectionMode(cardDetectionMode);
						// The running reader transaction is aborted and a new one started on the
						// same service, with the same amount and the new mode.
						transactionService.abortAndUnregisterEvents("");	
						
						// Start new transaction.
						MIURAPaymentRequest paymentRequest = buildPaymentRequest();
						transactionService.startTranscationWithAmount(paymentRequest);
					}
				});
							
				// The controller is told whether the reader supports contactless before the caller
				// receives it.
				cardDetectionModeController.setContactlessSupported(GlobalSettings.isReaderContactless());
				
				paymentCallback.onPrepareToWaitForCard(session, cardDetectionModeController);
			}
		}
		
		MainThreadExecutor.getInstance().postToMainThread(new PrepareWaitForCardCallback());
	}

	@Override
	public void onCardDetected() {
		if (paymentCallback == null) {
            return;
        }

		// The callback must implement the chip-and-PIN listener of the payment or refund request,
		// otherwise the cast throws ClassCastException on the main thread.
		setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateProcessing);
		class OnCardDetectedCallback extends MainThreadExecutor.MainThreadTask {
			@Override
			public void execute() {
				if (request instanceof SubmitPaymentRequest) {
					((SubmitPaymentRequest.onEventListenerChipnPin)paymentCallback).onPaymentProgress(session);
                } else {
					((SubmitRefundRequest.onEventListenerChipnPin)paymentCallback).onRefundProgress(session);
                }
			}
		}
		
		MainThreadExecutor.getInstance().postToMainThread(new OnCardDetectedCallback());
	}

	@Override
	public void onApplicationSelection(ArrayList<MIURAApplicationSummary> applications) {
		if (paymentCallback == null) {
            return;
        }

		// A null list is ignored and the state is unchanged. The caller answers with an
		// ApplicationSelectionItem through deliver(), which the WaitingForApplicationSelection
		// case reads.
		if (applications != null) {
			LogUtils.logDebug(this.tag, "onApplicationSelection: " + this);
			ArrayList<ApplicationSelectionItem> items = new ArrayList<ApplicationSelectionItem>();
			for (MIURAApplicationSummary app : applications) {
				ApplicationSelectionItem item = new ApplicationSelectionItem();
				item.setAidICC(app.getApplicationId());
				item.setApplicationLabel(app.getApplicationLabel());
				items.add(item);
			}
			
			// ArrayList.clone is shallow: the copy holds the same item objects.
			final ArrayList<ApplicationSelectionItem> itemsCopy = (ArrayList<ApplicationSelectionItem>) items.clone();
    			
			setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForApplicationSelection);
	
			MainThreadExecutor.getInstance().postToMainThread(
				new MainThreadExecutor.MainThreadTask() {
					@Override
					public void execute() {
						paymentCallback.onCardApplicationSelection(session, itemsCopy);
					}
				});
		}
	}

	@Override
	public void onOnlineAuthorisationRequired(String request, MIURATransactionResponse response) {
		LogUtils.logDebug(this.tag, "onlineAuthorization Request received");
		// Fills paymentResponse from the reader data before the server is contacted.
		populateResponse(response);	
		// The transactionData fields are filled from the reader response here. The EMV data is
		// later sent by startOnlineAuthValidation and used as the fallback in
		// startCancelTransaction.
		this.transactionData.setChipAndPin(response.isChipnPin()); 
		// The non-short-circuit | evaluates both reader calls; either flag marks the transaction
		// as contactless.
		this.transactionData.setContactless(response.IsContactlessTransaction() | response.IsContactlessMagStripeTransaction());
		this.transactionData.setEmvData(request);
		this.setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation);
		// Fetches a transaction token first; its success then runs startOnlineAuthValidation
		// because pendingRequest is set to online authorisation.
		startOnlineAuthorisation();		
	}

    /**
     * Starts validation and online auth
     */
	private void startOnlineAuthValidation() {
		// Built only after a fresh transaction token is stored in GlobalSettings. The reader's EMV
		// request data is sent as is.
		this.onlineAuthValidator = new PurchaseValidation(isRefund());
		this.onlineAuthValidator.setTransactionAmount(this.request.getAmount());
		this.onlineAuthValidator.setEmvData(this.transactionData.getEmvData());
		this.onlineAuthValidator.setPosEntryType(this.transactionData.getPosEntryType());
		// Set when handleError saw internal error 9001, so the next authorisation is sent in
		// offline mode.
		this.onlineAuthValidator.setOfflineMode(transactionData.isServerError());
		if (isRefund()) {
			// A refund sends the source transaction id and the merchant signature; a payment sends
			// its surcharge. The else branch assumes every non-refund request is a
			// SubmitPaymentRequest.
			SubmitRefundRequest submitRefundRequest = (SubmitRefundRequest)this.request;
			this.onlineAuthValidator.setTransactionReference(submitRefundRequest.getRefundSourceTransactionRequestId());
			this.onlineAuthValidator.setMerchantSignatureImage(this.transactionData.getMerchantSignatureImage());
		} else {
		    SubmitPaymentRequest submitPaymentRequest = (SubmitPaymentRequest)this.request;
		    this.onlineAuthValidator.setSurcharge(submitPaymentRequest.getSurchargeAmount());
        }

        this.onlineAuthValidator.setExternalData(RequestJsonBuilder.buildRequest(this.request.getExternalData()));
		this.onlineAuthValidator.setAuthToken(GlobalSettings.getAuthToken());
		this.onlineAuthValidator.setTransactionToken(GlobalSettings.getTransactionToken());
		this.onlineAuthValidator.setNotes(this.request.getNotes());
		this.onlineAuthValidator.submitPurchase(new OnlineAuthorisationCallback(){
			@Override
			public void onSuccess(OnlineAuthResponse result) {
				// Drops results after a cancel, a background move, retry(), or a first result.
				if (paymentCallback == null || onlineAuthValidator == null) return;
				onlineAuthValidator = null;

				if (result != null && result.getResponseCode().compareTo("200")==0) {
					// The ids are stored before the state check, so a cancel that follows can
					// reference this transaction id.
					transactionData.setTransactionId(result.getTransactionId());
					transactionData.setCardHolderName(result.getCardHolderName());
					transactionData.setApplicationLabel(result.getApplicationLabel());
                    transactionData.setMerchantTradingName(result.getMerchantTradingName());
					paymentResponse.setTransactionRequestID(transactionData.getTransactionId());
					paymentResponse.setCardHolderName(transactionData.getCardHolderName());
					paymentResponse.setApplicationLabel(transactionData.getApplicationLabel());
					paymentResponse.setMerchantTradingName(transactionData.getMerchantTradingName());

                    // The state changes, or a cancel is pending, if the flow was cancelled, timed
                    // out or sent to background while authorisation was outstanding. In that case
                    // the result from the server is not passed to the reader; the transaction is
                    // cancelled with the server instead.
                    if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation
                            && pendingRequest == PendingRequestType.CHIP_PIN_ONLINE_AUTHORIZATION) {
    					setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateProcessing);
    					if (transactionService != null){
    						// The server data is lower-cased with Locale.US so the result does not
    						// depend on the device locale; the response code is passed as an int.
    						transactionService.onFinishOnlineAuthorisation(result.getData().toLowerCase(Locale.US), result.getTransactionId(), false, Integer.valueOf(result.getResponseCode()));
    					}
                    }
					else {
						// Cancelled meanwhile: a CancelTransactionCallback built from this
						// listener is posted to the main thread, and the approved transaction is
						// then cancelled on the server.
						CancelTransactionCallback cancelTransactionCallback = new CancelTransactionCallback(this);
						MainThreadExecutor.getInstance().postToMainThread(cancelTransactionCallback);
                        cancelTransaction();
                    }

                }
				else{
					// A declined authorisation is still passed to the reader with the decline
					// flag. Code 65 keeps the flow in Processing, and any other code completes it.
					if (Integer.valueOf(result.getResponseCode()) == 65) {
						setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateProcessing);
					}
					else {
						setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                    }

                    if (transactionService != null) {
                        transactionService.onFinishOnlineAuthorisation("", "", true, Integer.valueOf(result.getResponseCode()));
                    }

                }
			}

			@Override
			public void onError(ErrorHolder info) {
				if (paymentCallback == null || onlineAuthValidator == null) {
					return;
                }

				onlineAuthValidator = null;
				if (paymentCallback == null) return;

				// Errors after the state has moved on are ignored.
				if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {

					if (info.getInternalError() == 65) {
						setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateProcessing);
                    }
					else {
						setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                    }

                    if (transactionService != null) {
                        transactionService.onFinishOnlineAuthorisation("", "", true, info.getInternalError());
                    }

					// For external error 45007 the stored info for the current reader is removed.
					if (info.getExternalError() == 45007) {
						removeCurrentDeviceInfo();
					}

					// Code 65 is handled by the reader path alone, with no error posted to the
					// caller.
					if (info.getInternalError() != 65) {
						postError(paymentCallback, session, info.getInternalError(), info.getInternalErrorMessage(), info.getExternalError(), paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                    }
                }
			}
		});
	}

	@Override
	public void onWaitForRemoveCard(MIURATransactionResponse response) {
		// Kept so finish() and handleError can replay onTransactionFinished after the card is
		// removed.
		this.transactionResponse = response;
		this.setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForRemoveCard);		
		populateResponse(response);
		class OnWaitForRemoveCardCallback extends MainThreadExecutor.MainThreadTask{
			@Override
			public void execute() {
				if (session != null && paymentCallback != null) {
					paymentCallback.onWaitForRemoveCard(session, paymentResponse);
                }
			}
		}

		MainThreadExecutor.getInstance().postToMainThread(new OnWaitForRemoveCardCallback());
	}

	@Override
	public void onTransactionFinished(final MIURATransactionResponse response) {
		// Without a caller the final result is not processed.
		if (paymentCallback == null) return;

        if (this.isRefund()) {
			paymentResponse.setIsTransactionRefund(true);
		}

		if (response != null) {
			populateResponse(response);
			
			//Submit the second generation cryptogram for the transaction
			if (response.getSecondGenCrypto() != null && !response.getSecondGenCrypto().isEmpty()) {
				MainThreadExecutor.getInstance().runNow(new Runnable(){
					@Override
					public void run() {
						final SecondGenCryptoRequest cryptoRequest = new SecondGenCryptoRequest();
						cryptoRequest.setAuthToken(GlobalSettings.getAuthToken());
						cryptoRequest.setPosEntryType(transactionData.getPosEntryType());
						cryptoRequest.setEmvData(response.getSecondGenCrypto());
						cryptoRequest.setTransactionReference(transactionData.getTransactionId());
						cryptoRequest.submit(new SecondGenCryptoRequest.TransactionInfoListener() {

							@Override
							public void onSuccess(CardInfo cardSummary) {
							}

							@Override
							public void onError(ErrorHolder info) {
							}
						});
					}					
				});
			}
			
			// A signature is asked for only when the transaction was approved and the reader
			// requires one; the 60-second timeout is started before the caller is told.
			if (response.isSignatureRequired() && response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_APPROVED) {
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSignature);
				timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
				class OnSignatureTaskCallback extends MainThreadExecutor.MainThreadTask {
					@Override
					public void execute() {

						paymentCallback.onWaitForSignature(session, paymentResponse);
					}
				}	
				
				MainThreadExecutor.getInstance().postToMainThread(new OnSignatureTaskCallback());
			}
			else {
				// All other outcomes go straight to the receipt step with the status set by
				// populateResponse.
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
				MainThreadExecutor.getInstance().postToMainThread(new MainThreadExecutor.MainThreadTask() {

					@Override
					public void execute() {
						paymentCallback.onWaitForSendReceipt(session, paymentResponse);
					}
				});
			}
		}
		else {
			// Without a reader response the transaction is reported as declined and the flow still
			// offers a receipt.
			paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.DECLINED);
			setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);

			MainThreadExecutor.getInstance().postToMainThread(new MainThreadExecutor.MainThreadTask() {

				@Override
				public void execute() {
					paymentCallback.onWaitForSendReceipt(session, paymentResponse);
				}
			});
		}
	}

	@Override
	public void onTerminalStatusChanged(int statusMessageLineNumber, final String message) {
        // Only the message text is passed to the caller; the line number is not.
        if (paymentCallback == null) return;

		MainThreadExecutor.getInstance().postToMainThread(new MainThreadExecutor.MainThreadTask() {
            @Override
	        public void execute() {
				paymentCallback.onReaderStatusMessageReceived(message);
			}
		});
	}

	@Override
	public void onError(MIURAError error) {
		// The reader error is copied into an ErrorHolder so handleError can map it the same way as
		// other errors.
		ErrorHolder holder = new ErrorHolder();
		holder.setInternalErrorMessage(error.getErrorMessage());
		holder.setInternalError(error.getErrorCode());

		if (error.getReversalReasonCode() != null) {
			// Three reversal reasons are stored for the later cancel request; any other reason
			// leaves the stored one unchanged.
			switch (error.getReversalReasonCode()){
				case TERMINAL_ERROR:
					transactionData.setReversalReason(error.getReversalReasonCode().getCode());
					break;
				case CUSTOMER_CANCELLED:
					transactionData.setReversalReason(error.getReversalReasonCode().getCode());
					break;
				case PROCESSOR_TIMEOUT:
					transactionData.setReversalReason(error.getReversalReasonCode().getCode());
					break;
				default:
					break;
			}
		}

		switch (error.getErrorCode()) {
			case 1007:
			case 1008:
				// For 1007 and 1008 the reader is closed and TERMINAL_ERROR replaces any reason
				// set just above.
				if(transactionService != null) transactionService.closeTransaction(true);
				if (transactionData != null) {
					transactionData.setReversalReason(MIURATransactionResponse.ReversalReason.TERMINAL_ERROR.getCode());
				}
				break;

			case 1009: {
				// For error 1009, the second generation EMV data is stored so
				// startCancelTransaction sends it in place of the first EMV data. The method
				// returns without calling handleError.
				transactionData.setSecondGenEmvData(error.getSecondGenCryptoEMV()); 
				this.cancelTransaction();
				return;
			}

			default: {
				break;
			}
		}
		// All other codes, including 1007 and 1008, are mapped per state in handleError.
		handleError(holder);
	}

    /**
     * Populate the received response with attributes from the SDK
     * @param response
     */
	private void populateResponse(MIURATransactionResponse response) {
		// Rewrites the card fields of paymentResponse from the reader response. The name, label
		// and trading name come from transactionData, which stays empty until online authorisation
		// succeeds.
		if (isRefund()) {
			paymentResponse.setIsTransactionRefund(true);
        }

		paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.NONE); //gets set when we parse the first 6 chars of the MaskedPAN
		paymentResponse.setTransactionAmount(String.valueOf(response.getAmountAuthorized()));
		paymentResponse.setMaskedPAN(response.getMaskedPan());
		paymentResponse.setTransactionDate(response.getTransactionDate());
		paymentResponse.setTransactionRequestID(response.getTransactionRequestId());
		paymentResponse.setCardHolderName(transactionData.getCardHolderName());
		paymentResponse.setApplicationLabel(transactionData.getApplicationLabel());
		paymentResponse.setMerchantTradingName(transactionData.getMerchantTradingName());
		//Is there a surcharge
		if(this.request instanceof SubmitPaymentRequest){
			// The surcharge is "0" for refunds and for payments without one.
			paymentResponse.setSurchargeAmount(((SubmitPaymentRequest) this.request).getSurchargeAmount() == null?"0":((SubmitPaymentRequest) this.request).getSurchargeAmount());
		} else {
			paymentResponse.setSurchargeAmount("0");
		}
		
		// Cheque and saving map directly; a null or any other account type is reported as credit.
		if (response.getAccountType() != null) {
			switch (response.getAccountType()) {
				case CHEQUE: 
					paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CHEQUE);
					break;
	
				case SAVING: 
					paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.SAVING);
					break;
	
				case CREDIT: 
					paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CREDIT);
					break;

				default:
					paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CREDIT);
					break;
			}
		}
		else{
			paymentResponse.setAccountType(SubmitPaymentResponse.AccountType.CREDIT);
		}

		// The first six characters must be digits, or Integer.valueOf throws
		// NumberFormatException. Example: "476173******0119" gives 476173, which is in
		// 400000–499999, so VISA; "371449******8431" gives 371449, so AMEX.
		if (paymentResponse.getMaskedPAN() != null && paymentResponse.getMaskedPAN().length() > 6) {
			// VISA cards always start with a ‘4’  
			// International MasterCard ranges from 51xxxxxx to 55xxxxxx
			// AMEX cards all start with a ‘3’ - 3x
			// Extract int from first 6 chars
			int intFirst6MaskedPAN = Integer.valueOf(paymentResponse.getMaskedPAN().substring(0, 6));
			// Compare
			if (intFirst6MaskedPAN >= 400000 && intFirst6MaskedPAN <= 499999) {
				paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.VISA);
			}
			else if (intFirst6MaskedPAN >= 510000 && intFirst6MaskedPAN <= 559999) {
				paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.MASTERCARD);
			}
			else if ((intFirst6MaskedPAN >= 340000 && intFirst6MaskedPAN <= 349999) || (intFirst6MaskedPAN >= 370000 && intFirst6MaskedPAN <= 379999)) {
				paymentResponse.setCardScheme(SubmitPaymentResponse.CARD_SCHEMES.AMEX);
			}	
		}
		// Approved, cancelled and declined are mapped; any other reader status leaves the earlier
		// status in paymentResponse.
		if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_APPROVED) {
			paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.APPROVED);
		}
		else if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_CANCELLED) {
			paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.CANCELLED);
		}
		else if (response.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED) {
			if (response.getDeclineReason() != null) {
				paymentResponse.setDeclineReason(response.getDeclineReason());
			}

			paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.DECLINED);
		}
	}

	final void removeCurrentDeviceInfo() {
		try {
			// Rebuilds the stored device list without the current reader. Example: entries with
			// serials A and B plus one with no serialnumber key, with current serial B, leave only
			// A, because entries without the key are not copied either.
			JSONArray jsonArr = SharedPreferencesUtil.getDeviceInfo(activity.getApplicationContext());
			JSONArray jsonArr2 = new JSONArray();
			if (jsonArr != null) {
				for (int i=0;i<jsonArr.length();i++)
				{
					JSONObject deviceInfo = jsonArr.getJSONObject(i);
					if (deviceInfo.has("serialnumber")) {
						// We don't want to keep any info about current device
						if (deviceInfo.getString("serialnumber").compareTo(GlobalSettings.getDeviceSerial()) != 0) 
							jsonArr2.put(jsonArr.getJSONObject(i));
						}			
				}
			}

			// A null stored list results in an empty list being written. On JSONException the
			// trace is printed and nothing is written.
			SharedPreferencesUtil.putDeviceInfo(jsonArr2, activity.getApplicationContext());
		}
		catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

    private void cancelOnlineAuthValidator() {
        // Cancels the stored online-auth validator but leaves the field set; the field must not be
        // null when this is called.
        this.onlineAuthValidator.cancel();
    }

    /**
     * Handles any errors in the SDK
     * @param errorHolder object
     */
    private void handleError(ErrorHolder errorHolder)
    {
        // The default code is 10001, and errors are posted unless in background. Each payment
        // state below can change the code, the state or whether to post. Example: WaitingForCard
        // with internal 1002 gives 20000, returns to ConnectPINPad and queues a reconnect after
        // 2000 ms.
        int errorCode = 10001;
        boolean postError = !this.inBackground;
        boolean completion = false;
        switch (this.paymentState) {
            case ChipAndPinSubmitHandlerStateInitial: {
                // Errors before any connect attempt are not reported.
                postError = false;
                break;
            }

            case ChipAndPinSubmitHandlerStateConnectPINPad: {
                errorCode = 20000;
                break;
            }

            // A failed connect closes the service and schedules a retry. The hasMessages check
            // keeps only one retry queued, and none is queued while in background.
            case ChipAndPinSubmitHandlerStateWaitingToConnectPINPad: {
                if (transactionService != null) {
                    transactionService.closeTransaction(true);
                }

                errorCode = 20000;
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateConnectPINPad);
                if (!this.timeoutHandler.hasMessages(MESSAGE_CONNECT_TIMEOUT) && !inBackground) {
                    this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TIMEOUT, CONNECT_RETRY_DELAY_MS);
                }
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForCard: {
                // With a null holder the code stays 10001. Codes 1001, 2005, 2007 and 2009 mark
                // the transaction voided, which makes a later mode switch post 10023 instead of
                // restarting.
                if (errorHolder != null) {
                    switch (errorHolder.getInternalError()) {
                        case 1001:
                            this.transactionData.setVoided(true);
                            errorCode = 10007;
                            break;

                        case 1002:
                        case 1007:
                            errorCode = 20000;
                            setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateConnectPINPad);
                            if (!this.timeoutHandler.hasMessages(MESSAGE_CONNECT_TIMEOUT) && !inBackground) {
                                this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TIMEOUT, CONNECT_RETRY_DELAY_MS);
                            }
                            break;

                        case 1005:
                            setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                            errorCode = 10015;
                            break;

                        case 2002:
                            setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                            errorCode = 10015;
                            break;

                        case 2005:
                            errorCode = 10024;
                            this.transactionData.setVoided(true);
                            break;

                        case 2007:
                            errorCode = 10025;
                            this.transactionData.setVoided(true);
                            break;
                        case 2009:
                            errorCode = 10023;
                            this.transactionData.setVoided(true);
                            break;
                        case 8103:
                            errorCode = 10007;
                            break;
                        case 9001:
                            errorCode = 10006;
                            // 9001 marks a server error, so the next online authorisation is sent
                            // in offline mode.
                            this.transactionData.setServerError(true);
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
            }

            case ChipAndPinSubmitHandlerStateProcessing: {
                // Once the server has a transaction id, any error other than 1004 cancels it on
                // the server instead of posting here.
                if (this.transactionData.getTransactionId() != null && errorHolder.getInternalError() != 1004) {
                    this.cancelTransaction();
                    return;
                }

                switch (errorHolder.getInternalError()) {
                    case 1001:
                        this.transactionData.setVoided(true);
                        errorCode = 10010;
                        break;
                    case 1004:
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10028;
                        break;

                    case 2003:
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10021;
                        break;

                    case 2004:
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10018;
                        break;

                    case 2006:
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10030;
                        break;

                    case 2007:
                        // 2007 and 2008 return to WaitingForCard with the transaction voided;
                        // codes not listed keep 10001 and the Processing state.
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForCard);
                        errorCode = 10025;
                        this.transactionData.setVoided(true);
                        break;

                    case 2008:
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForCard);
                        errorCode = 10026;
                        this.transactionData.setVoided(true);
                        break;
                    case 8103:
                        this.transactionData.setVoided(true);
                        errorCode = 10007;
                        break;
                    case 9001:
                        this.transactionData.setVoided(true);
                        this.transactionData.setServerError(true);
                        errorCode = 10006;
                        break;
                    case 40741:
                        errorCode = 10017;
                        break;
                    case 40769:
                        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                        errorCode = 10014;
                        break;
                }
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForApplicationSelection: {
                // Any error during application selection ends the flow; 1004 is reported as 10028.
                if(errorHolder != null && errorHolder.getInternalError() == 1004) {
                    errorCode = 10028;
                }
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForPIN: {
                if(errorHolder != null && errorHolder.getInternalError() == 1004)
                    errorCode = 10028;
                break;
            }

            // The online-auth callbacks report their own errors, so this path only completes the
            // flow.
            case ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation: {
                setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
                postError = false;
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForSignature:
            case ChipAndPinSubmitHandlerStateWaitingForSendReceipt:
            case ChipAndPinSubmitHandlerStateCompleted:
            case ChipAndPinSubmitHandlerStateCancelled: {
                // With completion false, these states post the error unless in background.
                if(completion)
                    postError = false;
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForSignatureVerification: {
                errorCode = 10003;
                break;
            }

            case ChipAndPinSubmitHandlerStateWaitingForRemoveCard: {
                postError = false;
                // The card was removed with the error, so the stored response is replayed and the
                // flow continues instead of failing.
                onTransactionFinished(transactionResponse);
                break;
            }
        }

        // The ordinal is read after the state changes above, so it reports the state the flow was
        // left in.
        if(postError) postError(paymentCallback, session, errorHolder.getInternalError(), errorHolder.getInternalErrorMessage(), errorCode, paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
    }

    /**
     * Get a transaction token and cancel the transaction
     */
	final void cancelTransaction() {
		LogUtils.logInfo(this.tag, "getTransactionTokenAndCancelTransaction");
        // WaitingForOnlineAuthorisation is reused for the cancel. An online authorisation still
        // outstanding then sees pendingRequest changed and cancels instead of passing its result
        // to the reader.
        pendingRequest = PendingRequestType.CHIP_PIN_CANCEL_TRANSACTION;
        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation);
		requestTransactionToken();
    }

    /**
     * Get request token and start online validation
     */
	private void startOnlineAuthorisation() {
        // When the token arrives, requestTransactionToken reads this value and starts the online
        // authorisation.
        pendingRequest = PendingRequestType.CHIP_PIN_ONLINE_AUTHORIZATION;
        requestTransactionToken();
    }

    /**
     * Handles signature from the caller and starts signature validation check
     */
	private void handleSignature(Object data) {
		if (paymentCallback == null) return;

		// The data must be a String. An empty or null signature posts 10002 and leaves the state
		// at WaitingForSignatureVerification with no timer running.
		String signature = (String) data;
		if (signature == null || signature.length() == 0) {
			postError(paymentCallback, session, 0, null, 10002, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
			return;
		}

		transactionData.setSignatureImage(signature);

		// With the signature-status preference on, the caller must first verify with the stored
		// PIN under a 60-second timeout; otherwise approval starts at once.
		if (SharedPreferencesUtil.getSignatureStatus(this.activity)){
			paymentState = PaymentState.ChipAndPinSubmitHandlerStateWaitingForSignatureVerification;
			this.timeoutHandler.sendEmptyMessageDelayed(MESSAGE_SIGNATURE_TIMEOUT, 60000);
			class WaitForCallback extends MainThreadExecutor.MainThreadTask{
				@Override
				public void execute() {
					paymentCallback.onWaitForSignatureVerification(session);
				}
			}		
			
			MainThreadExecutor.getInstance().postToMainThread(new WaitForCallback());
		}
		else {	
			startApprovalValidation();
		}
	}

    /**
     * Posts errors to the caller
     */
	private void postError(RequestBase.Callback paymentCallback, Session session, int internalError, String internalErrorMessage, int externalError, int state, MintegrateError.DebugDetails.OriginStates states) {
		// The null check reads the field, while the message goes to the callback passed in; every
		// call here passes the field itself.
		if (this.paymentCallback != null) {
			MintegrateError.postErrorMessage(paymentCallback, session, internalError, internalErrorMessage, externalError, state, states);
		}
	}


    /**
     * Performs cancellation of transaction with payment server when the payment is cancelled by the user
     */
	private void startCancelTransaction() {
		LogUtils.logInfo(this.tag, "CancelTransaction");	
		// Set directly so the onError below can tell whether the cancel is still current.
		paymentState = PaymentState.ChipAndPinSubmitHandlerStateCancelled;
		cancelValidator = new CancelTransactionRequest();
		cancelValidator.setTransactionReference(transactionData.getTransactionId());
		// The second-generation EMV data stored for reader error 1009 takes precedence; otherwise
		// the first EMV data from online authorisation is sent.
		if (transactionData.getSecondGenEmvData() != null && !transactionData.getSecondGenEmvData().isEmpty()) {
			cancelValidator.setEmvData(transactionData.getSecondGenEmvData());
		}
		else {
			cancelValidator.setEmvData(transactionData.getEmvData());
		}
		
		cancelValidator.setPosEntryType(transactionData.getPosEntryType());
		cancelValidator.setAuthToken(GlobalSettings.getAuthToken());
		cancelValidator.setTransactionToken(GlobalSettings.getTransactionToken());
		// The reversal reason code is sent as a decimal string in the signed-token field.
		cancelValidator.setSignedToken(String.valueOf(transactionData.getReversalReason()));
		
		cancelValidator.submit(new ReceiptPromptCallback() {
			@Override
			public void onSuccess(OnlineAuthResponse result) {
				if (paymentCallback == null || cancelValidator == null) return;

				cancelValidator = null;
				// Only "200" moves on; the cancelled status and the server's transaction id are
				// stored, and the reader is told the cancel succeeded.
				if (result != null && result.getResponseCode().compareTo(String.valueOf(200)) == 0) {
					paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.CANCELLED);
					paymentResponse.setTransactionRequestID(result.getTransactionId());
					if (transactionService != null) {
						String deviceMessage = null;
						// After a timeout the reader shows a timeout message once, and the flag is
						// cleared.
						if(timedOut){
							deviceMessage = "Transaction Cancelled-Time Out-Waiting for-Signature";
							timedOut = false;
						}
						transactionService.onFinishCancelTransaction(true, deviceMessage);
					}
					setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
					class SendReceiptCallback extends MainThreadExecutor.MainThreadTask {
						@Override
						public void execute() {
							paymentCallback.onWaitForSendReceipt(session, paymentResponse);
						}
					}

					MainThreadExecutor.getInstance().postToMainThread(new SendReceiptCallback());
				}
            }

				@Override
				public void onError(ErrorHolder info) {
					if (paymentCallback == null || cancelValidator == null) return;

					cancelValidator = null;
					// The error is reported only if nothing moved the state on; the reader is told
					// the cancel failed and the flow completes.
					if (paymentState == PaymentState.ChipAndPinSubmitHandlerStateCancelled) {
						if (transactionService != null) transactionService.onFinishCancelTransaction(false, null);
						setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
						postError(paymentCallback, session, info.getInternalError(), info.getInternalErrorMessage(), info.getExternalError(), paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
					}
				}
		});
    }

    /**
     * Get a transaction token
     */
	private void requestTransactionToken() {
		// The token is stored globally in GlobalSettings, where startOnlineAuthValidation and
		// startCancelTransaction read it.
		this.tokenRequester = new TransactionTokenFetcher();
		this.tokenRequester.setAuthToken(GlobalSettings.getAuthToken());
		this.tokenRequester.fetch(new TransactionTokenFetcher.TransactionTokenListener(){ 
			@Override
			public void onSuccess(TransactionTokenResponse result) {
				if (tokenRequester == null) return;
				tokenRequester = null;

				if(paymentCallback == null) return;

				// A success without a "200" code starts neither action and posts nothing.
				if (result != null && result.getResponseCode() != null && result.getResponseCode().compareToIgnoreCase("200") == 0) {
					GlobalSettings.setTransactionToken(result.getTransactionToken());
					LogUtils.logDebug(tag, "getTransactionToken : 200 : " + pendingRequest);
					if (pendingRequest == PendingRequestType.CHIP_PIN_CANCEL_TRANSACTION) {
						startCancelTransaction();
					}
					else if (pendingRequest == PendingRequestType.CHIP_PIN_ONLINE_AUTHORIZATION) {
						startOnlineAuthValidation();				
					}				
				}
			}

			@Override
			public void onError(ErrorHolder info) {
				if (tokenRequester == null) return;
				tokenRequester = null;

				if(paymentCallback == null) return;

				// A failed token fetch aborts the reader transaction and ends the flow, whichever
				// action was pending.
				if(transactionService != null) transactionService.abortTransactionOnError("Transaction-Error");
				setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
				postError(paymentCallback, session, info.getInternalError(), info.getInternalErrorMessage(), info.getExternalError(), paymentState.ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
			}
		});
    }

    /**
     * @return True if this is a refund
     */
	private boolean isRefund()
	{
		// Only the request's class decides this; a null request counts as a payment.
		boolean refund = false;
		if (this.request instanceof SubmitRefundRequest) {
			refund = true;
		}
		return refund;
	}

	@Override
	public void onLocationFound(Location location) {
		
	}

	@Override
	public void onRetryDelay(int delay) {
		
	}

    /**
     * Callback method from prior receipt task to perform next task
     * @param session
     * @param result
     */
	private void handleCompletion(Session session, BaseResponse result) {
        // Both parameters are ignored; the Completed case closes the reader and posts onCompletion
        // to the caller.
        setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateCompleted);
        handlePaymentState(null);
	}

	private void handleErrorResponse(Session session, MintegrateError.Error error) {
        // Receipt errors from requestCallback reach the caller unchanged, and the state stays
        // WaitingForSendReceipt.
        if (paymentCallback == null) return;
		paymentCallback.onError(session, error);
	}

    /**
     * Start printing receipt
     */
    private void startPrinting(PrintReceiptRequest printRequest) {

        // Auto-print sets AutoPrintInProgress, so onCompletion returns to the receipt prompt;
        // manual printing sets WaitingForPrinterSelection, so deliver() forwards the printer
        // choice to printTask.
        if (printRequest.isAutoPrint()) {
            setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateAutoPrintInProgress);
        }
        else {
            setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForPrinterSelection);
        }

        try {
            // This object is the print handler's callback, so its events arrive in
            // onWaitForPrinterSelection, onStartPrinting, onError and onCompletion.
            this.printTask = new PrintReceiptHandler(printRequest, this, session, activity);
            this.printTask.deliver(null);
        }
        catch (MintegrateException e) {
            // If the print task cannot be created, the state returns to WaitingForSendReceipt and
            // the caller is told with 50001.
            e.printStackTrace();
            setPaymentState(PaymentState.ChipAndPinSubmitHandlerStateWaitingForSendReceipt);
            postError(this.paymentCallback, session, 0, null, 50001, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        }
    }



}
