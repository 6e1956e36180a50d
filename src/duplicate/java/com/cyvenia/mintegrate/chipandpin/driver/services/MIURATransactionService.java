/*
 * Runs one card payment on a Bluetooth card reader as a state machine. startTranscationWithAmount
 * connects, or reuses a live connection, and then startTransaction. Each reader reply arrives
 * through EventBus as a ParsedResponse, and onEvent sends it to a handler chosen by the current
 * TransactionState. Handlers send the next command with sendCommand3, which can also start a
 * TimerManager timer whose expiry runs onTimerComplete, and they change the state so the next
 * reply reaches the right handler. When the host must authorise, the listener receives the
 * collected TLV text and answers through onFinishOnlineAuthorisation, which continues the card
 * session, verifies a MAC through a file write, or finishes a swiped sale. currentState and
 * timeoutState are static, so all instances share them.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.deviceinfo.TransactionResponseParser;
import com.cyvenia.mintegrate.chipandpin.driver.deviceinfo.TransactionResponseParser.CardType;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.dto.PaymentState;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApplicationSelectionRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ConfigureLimitsRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.DisplayRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.EmvDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.EmvFlagsRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest.PaymentMode;
import com.cyvenia.mintegrate.chipandpin.driver.request.MiuraCommandRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.OnlineAuthorizationRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ProcessDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.TagDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse.AccountType;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse.MIURATransactionStatus;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse.ReversalReason;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.Tag48Parser;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData.ResponseCode;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvParser;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.PaymentFlowRules;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils.Task;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimeFormat;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/*
 * Service class for driver MIURA SDK.  Executes Transaction logic between MIURA Driver and PED/MIURA Device
 * once a Bluetooth connection is established.  MIURATransactionService will handle all transaction 
 * details and logic requirements using driver's other services. 
 */

public class MIURATransactionService extends BaseEventService implements TimerManager.TimeoutListener,
		MIURAWriteFileService.WriteFileListener {
	// States of the transaction state machine
	private enum TransactionState {
		/**
		 * Start state. onEvent has no case for it, so a ParsedResponse that arrives in this state
		 * is dropped.
		 */
		TransactionServiceState_Initial, 
		TransactionServiceState_WaitingFor_Payment_Selection, 
		TransactionServiceState_WaitingFor_CardStatusChange_CardInserted, 
		TransactionServiceState_Transaction_Processing, 
		/**
		 * While the listener chooses an application, onEvent watches only for card removal,
		 * through handleCardRemovedResponse.
		 */
		TransactionServiceState_Application_Selection, 
		TransactionServiceState_Online_Authorization, 
		TransactionServiceState_Verify_Response, 
		TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Approved, 
		TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Declined, 
		TransactionServiceState_WaitingFor_CardStatusChange_CardRemoved, 
		/**
		 * End state. Like Initial it has no case in onEvent, so any later reply is ignored.
		 */
		TransactionServiceState_Transaction_Complete; 

		/**
		 * Returns the constants in declaration order, the same result as values().
		 */
		public static TransactionState[] getAllStates() {
			return TransactionState.class.getEnumConstants();
		}

		/**
		 * Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
		 * NullPointerException for null.
		 */
		public static TransactionState stateFromName(String stateName) {
			return Enum.valueOf(TransactionState.class, stateName);
		}
	}

	private String logTag = MIURATransactionService.class.getSimpleName();

	/**
	 * Limit for chip read failures. handleFallback raises fallbackCount, and reaching 3 switches
	 * the prompt from inserting again to swiping. fallbackCount is reset to 0 in connectAndStart
	 * alone, so the count spans one connectAndStart call.
	 */
	private final int maxFallbackAttempts = 3;
	private int fallbackCount = 0;

	// amount of the current transaction, in cents
	private String amount;
	/**
	 * Set by checkApprovalCode when the host reply carries an approving 8A code, and cleared in
	 * connectAndStart. If set, a later E5 reply or a timeout reports error 1009 and asks for a
	 * reversal instead of a plain decline.
	 */
	private boolean offlineApproved;
	/**
	 * Host authorisation reply in upper case, stored by onFinishOnlineAuthorisation and read by
	 * handleMacVerification, handleContinueTransaction and finishTransaction.
	 */
	private String responseData;

	// Track 2 data of the current card
	private String track2Data;
	/**
	 * Three characters cut from track 2 by handleMagStripeRead. isFallForward reads its first
	 * digit and handleMagStripePostCardTypeSelection reads its third, so both need a prior
	 * successful swipe read.
	 */
	private String serviceCode;
	/**
	 * True only when the request supports contactless and its mode is contactless or all;
	 * startTransaction uses it to choose between tap and insert or swipe.
	 */
	private boolean contactlessEnabled;
	/**
	 * Extra TLV text added to the authorisation data. startTransaction empties it,
	 * handleCardInserted appends a DFA208 element when a tap is detected, and
	 * handlePaymentSelection passes it to parseCardType.
	 */
	private StringBuffer contactlessData = new StringBuffer();

	// Variables which deal with event logic
	private static TransactionState currentState;
	/**
	 * Receives every callback. closeTransaction sets it to null.
	 */
	private MIURATransactionServiceListener listener;

	/**
	 * Once true, sendContactlessSelect sends nothing. No code in this class sets it back to false,
	 * so the select display goes out at most once per instance.
	 */
	private boolean paymentSelectSent;

	/**
	 * Set in connectAndStart and set to null by closeTransaction when it closes the link.
	 * sendCommand3 does not use this field and looks the handler up on each send.
	 */
	private BluetoothHandler bluetoothHandler;
	/**
	 * Reset to credit by startTransaction and replaced by parseCardType in handlePaymentSelection.
	 * isEftposAccount and the PIN prompt label in requestPinEntry both depend on it.
	 */
	private CardType cardType;
	/**
	 * Result object filled in across the flow and handed to the listener on authorisation, removal
	 * prompts and completion.
	 */
	private MIURATransactionResponse transactionResponse;
	/**
	 * Holds the latest reply passed to setResponse. getTagValue and the other queries read that
	 * reply, so setResponse must come first in each handler.
	 */
	private TransactionResponseParser emvSession;
	/**
	 * Per-transaction flags; startTranscationWithAmount sets this to null so startTransaction
	 * builds new ones. Some flags are used beyond their names: cancelled becomes true once online
	 * authorisation has been requested, refund marks a pending cancellation for
	 * onFinishOnlineAuthorisation, and approved decides whether a swipe is accepted.
	 */
	private PaymentState transactionFlags;
	private MIURAPaymentRequest paymentRequest;
	/**
	 * Rebuilt by startTransaction from the current payment request and flags; its decisions pick
	 * between account selection, PIN entry and continuing the card session.
	 */
	private PaymentFlowRules cardDecisionHelper;
	/**
	 * Created in handleMacVerification to write the MAC file, and reset and dropped in
	 * closeTransaction.
	 */
	private MIURAWriteFileService macWriter;
	/**
	 * Tag to hex value pairs encoded as TLV for host authorisation. Nothing in this class clears
	 * it, so entries stay across transactions on one instance. HashMap iteration order is
	 * unspecified, so the order of the encoded elements is not fixed.
	 */
	private HashMap<String, String> emvTags = new HashMap<String, String>();
	/**
	 * Hex MAC cut out of the host reply; onCompleteWriteFile sends it once the MAC file has been
	 * written.
	 */
	private String macValue;

	/**
	 * Static like currentState, so all instances share it; onTimerComplete reads it to choose the
	 * timeout text and error.
	 */
	private static TimeoutState timeoutState;

	/**
	 * Records what a running timer waits for. onTimerComplete first checks for the card wait
	 * state, and only then for these values.
	 */
	private enum TimeoutState {
		TRANSACTION_TIME_NONE, 
		TRANSACTION_TIMEOUT_WAIT_FOR_PIN, 
		TRANSACTION_TIMEOUT_WAIT_FOR_CARD, 
		TRANSACTION_TIMEOUT_WAIT_FOR_ACCOUNT_SELECTION;

		/**
		 * Returns the constants in declaration order.
		 */
		public static TimeoutState[] getAllTimeouts() {
			return TimeoutState.class.getEnumConstants();
		}

		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown name.
		 */
		public static TimeoutState timeoutFromName(String timeoutName) {
			return Enum.valueOf(TimeoutState.class, timeoutName);
		}
	}

	/**
	 * Setting Initial here also resets the state for any other instance, because currentState is
	 * static.
	 */
	public MIURATransactionService(MIURATransactionServiceListener listener) {
		this.listener = listener;

		setState(TransactionState.TransactionServiceState_Initial);

		// In case it registered before and not unregistered
		unregisterEvents();
	}

	/**
	 * Connection result from the Bluetooth layer. Event delivery is cancelled, so subscribers of
	 * lower priority do not also handle it. Success starts the transaction, but only when a
	 * listener is set. Failure stops events and timers, resets both state fields, closes the link
	 * and passes on the result's code and message.
	 */
	@Override
	public void onEvent(DriverResult result) {
		EventBus.getDefault().cancelEventDelivery(result);

		if (result.getSuccess()) {

			// Notify listener that it has connected to card reader
			if (listener != null) {
				listener.onCardReaderConnected();
				// startTransaction returns at once when this transaction's flags already exist
				// with the same payment mode, so a repeated success event does not restart a
				// running payment.
				startTransaction();
			}

		} else {
			unregisterEvents();

			TimerManager.cancelAllTimers();

			// reset variables
			currentState = TransactionState.TransactionServiceState_Initial;
			// Clearing the timeout reason stops a later timeout from reporting a stale PIN or
			// account wait.
			timeoutState = TimeoutState.TRANSACTION_TIME_NONE;

			// Close the bluetooth connection
			bluetoothHandler.closeBluetoothConnection();

			if (listener != null) {
				MIURAError error = new MIURAError();
				error.setErrorCode(result.getErrorCode());
				error.setErrorMessage(result.getMessage());

				listener.onError(error);

			}
		}
	}

	/**
	 * Routes each reader reply by the current state. Delivery is cancelled first so other
	 * subscribers do not also act on it, and the reply is logged before dispatch.
	 */
	@Override
	public void onEvent(ParsedResponse result) {
		LogUtils.log(logTag, "onEvent: ");
		EventBus.getDefault().cancelEventDelivery(result);

		logResponse(result);

		switch (getState()) {

		case TransactionServiceState_WaitingFor_Payment_Selection:
			handlePaymentSelection(result);
			break;

		case TransactionServiceState_WaitingFor_CardStatusChange_CardInserted:
			handleCardInserted(result);
			break;

		case TransactionServiceState_Application_Selection:
			// A reply in application selection means only a status change, so it goes to the card
			// removal check.
			handleCardRemovedResponse(result);
			break;
			
		case TransactionServiceState_Transaction_Processing:
			handleTransactionResponse(result);
			break;

		case TransactionServiceState_Verify_Response:
			handleVerifyResponse(result);
			break;

		case TransactionServiceState_Online_Authorization:
			// While the host decides, an error reply goes to handleErrorResponse. A chip card
			// reply for a chip and PIN sale, with no cancellation pending yet, is taken as the
			// card leaving. Any other reply is ignored.
			emvSession.setResponse(result);
			if (result.hasError()) {
				handleErrorResponse(result);
			} else if (transactionResponse.isChipnPin() && 
					(emvSession.isChipCardResponse(result) && !transactionFlags.getRefund())) {
				// Signed chooses the card-removed wording later. Because the state is online
				// authorisation, handleCancelTransaction only shows Cancelling and sets refund;
				// the error reaches the listener when onFinishOnlineAuthorisation sees that flag.
				// The refund check above keeps a second such reply from cancelling again.
				transactionFlags.setSigned(true);
				if (transactionResponse != null) {
					transactionResponse.setReversalReason(ReversalReason.CUSTOMER_CANCELLED);
				}
				handleCancelTransaction();
			}

			break;

		case TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Approved:
			handleApprovedResponse(result);
			break;

		case TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Declined:
			handleDeclinedResponse(result);
			break;

		case TransactionServiceState_WaitingFor_CardStatusChange_CardRemoved:
			handleBertlvEvent(result);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Handles the reply to the MAC tag data that onCompleteWriteFile sends. A failure or a reply
	 * that isn't approved online resets the reader and reports error 1009 with a terminal error
	 * reversal reason. Success continues a chip session, or finishes a swiped sale.
	 */
	private void handleVerifyResponse(ParsedResponse response) {
		ResponseData outcome = response.getCardOutcome();
		if (outcome != null) {
			ResponseCode code = outcome.getResponseCode();
			// An outcome whose code is not EE leaves the timer running and waits for the next
			// reply. A reply with no outcome at all goes on to the checks below.
			if (code == null || code != ResponseCode.EE) {
				return;
			}
		}
		TimerManager.cancelAllTimers();
		emvSession.setResponse(response);
		if (response.hasError() || !emvSession.isApprovedOnline(response)) {
			LogUtils.log(logTag, "handleVerifyMACResponse: FAILED");
			abortAndUnregisterEvents("Transaction-Error");

			if (listener != null) {
				MIURAError error = new MIURAError();
				error.setErrorCode(1009);
				error
						.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed");
				error.setReversalReasonCode(ReversalReason.TERMINAL_ERROR);
				listener.onError(error);
			}
		} else {
			LogUtils.log(logTag, "handleVerifyMACResponse: SUCCESS");
			// Returning to processing sends the reply to the continue command, or a later one, to
			// handleTransactionResponse.
			setState(TransactionState.TransactionServiceState_Transaction_Processing);
			
			if (transactionResponse.isChipnPin()) {
				handleContinueTransaction();
			} else {
				finishTransaction();
			}
		}
	}

	private void startTransaction() {
		// Once the flags exist, a repeated connection result with the same payment mode returns at
		// once, keeping the transaction already running. A new transaction or a change of mode
		// rebuilds the per-transaction objects below.
		if (transactionFlags != null) {
			if (paymentRequest.getPaymentMode() != transactionFlags.getPaymentMode()) {
				LogUtils.log(logTag, "Current Mode :" + transactionFlags.getPaymentMode());
				LogUtils.log(logTag, "New Mode :" + paymentRequest.getPaymentMode());
			} else {
				return;
			}
		}

		// Fresh objects for the new transaction. The account type stays credit until the reader
		// reports a selection in handlePaymentSelection.
		transactionResponse = new MIURATransactionResponse();
		emvSession = new TransactionResponseParser();
		transactionFlags = new PaymentState();
		// Registers this class for timeouts and cancels any timer still running, such as the 100
		// ms timer connectAndStart starts before calling here on a live connection.
		TimerManager.setTimeoutListener(this);
		TimerManager.cancelAllTimers();
		cardType = CardType.CARD_TYPE_CREDIT;
		cardDecisionHelper = new PaymentFlowRules(paymentRequest, transactionFlags);
		
		transactionResponse.setAccountType(AccountType.CREDIT);
		// Emptied so a DFA208 element from an earlier tap isn't sent with this transaction.
		contactlessData.delete(0, contactlessData.length());
		
		transactionFlags.setPaymentMode(paymentRequest.getPaymentMode());
		transactionResponse.isChipnPin(true);
		
		// contactlessEnabled implies mode contactless or all. In contactless mode the sale is not
		// chip and PIN; in mode all isChipnPin stays true, so an insert still works.
		if (contactlessEnabled) {
			transactionResponse.setContactlessTransaction(true);	
			if (paymentRequest.getPaymentMode() != PaymentMode.MIURA_PAYMENT_MODE_ALL) {
				transactionResponse.isChipnPin(false);
			}
		}
		
		setState(TransactionState.TransactionServiceState_Initial);
		
		// In contactless mode only the amount goes out, with no timer. In mode all the select
		// display is sent first, once per instance. Without contactless, the insert or swipe
		// prompt starts a 60 s timer.
		if (transactionResponse.IsContactlessTransaction()) {
			if (paymentRequest.getPaymentMode() == PaymentMode.MIURA_PAYMENT_MODE_ALL) {
				sendContactlessSelect();
			}
			sendAmountRequest();
		} else {
			promptForCard(true);
		}
		
		// Replies to the commands above are routed by the state when they arrive, which from here
		// is the wait for a card.
		setState(TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardInserted);

		if (listener != null) {
			listener.onPrepareWaitForCard();
		}
	}

	/**
	 * Sends the select display with a 60 s timer, at most once for the life of this instance.
	 */
	private void sendContactlessSelect() {
		if (!paymentSelectSent) {
			DisplayRequest displayRequest = new DisplayRequest();
			sendCommand3(displayRequest, true, 60000);
			paymentSelectSent = true;
		}
	}

	/**
	 * Online PIN reply for an account card. Both DFAE04 and DFAE05 must be present, otherwise it
	 * returns and waits for a later reply. The host data is rebuilt as TLV for chip and PIN
	 * account cards, and taken from the raw buffer otherwise. An error reply stops events and
	 * timers and reports error 10001.
	 */
	private void handleOnlinePinResponse(ParsedResponse result) {
		if (!result.hasError()) {
			emvSession.setResponse(result);
			String promptId = emvSession.getTagValue("DFAE04");
			String promptLabel = emvSession.getTagValue("DFAE05");

			if (promptId == null || promptLabel == null) 
				return;
			
			// The PIN wait is over, so the last timer is cancelled and the timeout reason cleared;
			// a later timeout then reports the generic abort.
			TimerManager.cancelLastTimer();
			setTimeoutState(TimeoutState.TRANSACTION_TIME_NONE);

			StringBuffer authData = new StringBuffer();

			if (isEftposAccount() && transactionResponse.isChipnPin()) {
				authData.append(emvSession.buildTlvData(result).toString());
			} else {
				authData.append(result.getDataBuffer().toString());
			}
			
			sendDisplayText("Authorising-Please Wait");
			setState(TransactionState.TransactionServiceState_Online_Authorization);
			// processE5Response and handleTemplateE3 read this flag as authorisation already
			// requested, which stops them from asking the host twice.
			transactionFlags.setCancelled(true);
			
			// A final copy is needed because the anonymous Task reads it later on the main thread.
			final String data = authData.toString();
			
			ThreadUtils.runOnMainThread(new Task() {
				@Override
				public void onComplete() {
					if (listener != null) {
						listener.onTerminalStatusChanged(0, "Authorising Please Wait");
						listener.onOnlineAuthorisationRequired(data, transactionResponse);
					}
				}
			});
			
		} else {
			unregisterFromEventBus();
			TimerManager.cancelAllTimers();
			MIURAError error = new MIURAError();
			error.setErrorCode(10001);
			error.setErrorMessage("Get Onine PIN Error");

			if (listener != null) {
				listener.onError(error);
			}
		}
	}

	/**
	 * Builds host authorisation data from emvTags after a PIN step. The second argument true skips
	 * the DFAE04 and DFAE05 check; handleTransactionResponse passes true for a 0c reply, and
	 * handleTemplateE1 passes false. An error reply reports 10001 but, unlike
	 * handleOnlinePinResponse, keeps events registered.
	 */
	private void processOnlineAuthorisation(ParsedResponse result,
			boolean ifUnsignedPinCheckNotRequired) {
		emvSession.setResponse(result);
		if (!result.hasError()) {
			if (!ifUnsignedPinCheckNotRequired) {
				String promptId = emvSession.getTagValue("DFAE04");
				String promptLabel = emvSession.getTagValue("DFAE05");

				if (promptId == null || promptLabel == null) return;
			}

			transactionFlags.setPinEntered(false);
			ResponseData responseData = result.getCardOutcome();
			if (responseData != null) {
				ArrayList<String> outcomeTags = responseData.getTags();

				// Skip the first tag/value pair
				if (outcomeTags != null) {
					// The tag list alternates tag and value. Starting at 2 skips the first pair,
					// and ++i moves to the value. For example [A, a, B, b, C, c] adds B=b and C=c.
					for (int i = 2; i < outcomeTags.size(); i++) {
						emvTags.put(outcomeTags.get(i), outcomeTags.get(++i));
					}
				}
			}

			StringBuffer auth = new StringBuffer();
			TlvElement element = new TlvElement();

			// One TlvElement is reused; each encode runs before the next setTag, so no values are
			// mixed.
			for (String key : emvTags.keySet()) {
				element.setTag(key);
				element.setValue(emvTags.get(key));

				auth.append(element.encode());
			}

			TimerManager.cancelLastTimer();
			setTimeoutState(TimeoutState.TRANSACTION_TIME_NONE);

			setState(TransactionState.TransactionServiceState_Online_Authorization);
			sendDisplayText("Authorising-Please Wait");
			transactionFlags.setCancelled(true);
			
			// Copied into a final buffer so the main-thread Task can read it after this method
			// returns.
			final StringBuffer data = new StringBuffer(auth);
			
			ThreadUtils.runOnMainThread(new Task() {
				@Override
				public void onComplete() {
					if (listener != null) {
						listener.onTerminalStatusChanged(0, "Authorising Please Wait");
						listener.onOnlineAuthorisationRequired(data.toString(), transactionResponse);
					}
				}
			});
		} else {
			MIURAError error = new MIURAError();
			error.setErrorCode(10001);
			error.setErrorMessage("Get Onine PIN Error");

			if (listener != null) {
				listener.onError(error);
			}
		}
	}

	/**
	 * Waits in the declined state for the card to leave. The listener gets the finished response
	 * first; then the reader shows the decline, the state becomes complete, the reader is reset,
	 * and events stop.
	 */
	private void handleDeclinedResponse(ParsedResponse result) {
		if (result != null) {
			ResponseData responseData = result.getCardOutcome();
			if (responseData != null) {
				ArrayList<String> temp = responseData.getTags();
				Tag48Parser parser = new Tag48Parser();

				// The reader's tag list must parse. In that case only a result with card present
				// cleared completes the decline; any other event in this state is ignored.
				if (parser.parse(temp)) {
					if (!parser.isCardPresent()) {
						if (listener != null) {
							listener.onTransactionFinished(transactionResponse);
						}

						sendDisplayText("Transaction-Declined");
						setState(TransactionState.TransactionServiceState_Transaction_Complete);
						// Null means no further text; the decline text was already sent above.
						abortAndUnregisterEvents(null);
					}
				}
			}
		}
	}

	/**
	 * Removal during application selection ends the payment with error 1004. Signed is set so
	 * onFinishCancelTransaction later shows the card-removed text.
	 */
	private void handleCardRemovedResponse(ParsedResponse result) {
		if (result != null) {
			ResponseData responseData = result.getCardOutcome();
			if (responseData != null) {
				ArrayList<String> temp = responseData.getTags();
				
				Tag48Parser parser = new Tag48Parser();

				if (parser.parse(temp)) {
					// In application-selection state, a status with card present cleared is treated as
					// card removal. It aborts with error 1004.
					if (!parser.isCardPresent()) {
						transactionFlags.setSigned(true);
						abortAndUnregisterEvents("Transaction-Cancelled-Card Removed-During Payment");
						
						if (listener != null) {
							MIURAError error = new MIURAError();
							error.setErrorCode(1004);
							error.setErrorMessage("ICC Card Not Detected");
							listener.onError(error);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Waits for the card to leave after an approval. The approved status is written only inside
	 * the listener check. The display follows the signature flag, then timers and events stop
	 * without a reset, unlike the declined path.
	 */
	private void handleApprovedResponse(ParsedResponse result) {
		if (result.getCardOutcome() == null) {
			return;
		} else if (result.getCardOutcome().getTags() == null) {
			return;
		}
		ArrayList<String> temp = result.getCardOutcome().getTags();
		Tag48Parser parser = new Tag48Parser();

		if (parser.parse(temp)) {
			if (!parser.isCardPresent()) {
				if (listener != null) {
					transactionResponse
							.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_APPROVED);
					listener.onTransactionFinished(transactionResponse);
				}

				if (transactionResponse.isSignatureRequired()) {
					sendDisplayText("Approved With -Signature");
				} else {
					sendDisplayText("Transaction-Approved");
				}

				setState(TransactionState.TransactionServiceState_Transaction_Complete);
				TimerManager.cancelAllTimers();
				unregisterEvents();
			}
		}
	}

	/**
	 * Main handler during processing: the outcome template code chooses a handler, E0 is only
	 * logged, and EE acts only for account cards. A reply with no outcome matters only when a PIN
	 * was entered or the card is an account card. Data 08 then cancels with error 40769, and 0c
	 * continues to online authorisation for a non-account card with a PIN. Error replies go to
	 * handleErrorResponse.
	 */
	private void handleTransactionResponse(ParsedResponse result) {
		emvSession.setResponse(result);
		if (!result.hasError()) {
			ResponseData responseData = result.getCardOutcome();
			if (responseData != null) {
				switch (responseData.getResponseCode()) {
				case E0:
					LogUtils.log(logTag, "E0 template");
					break;
				case E1:
					LogUtils.log(logTag, "E1 template");
					handleTemplateE1(result);
					break;
				case E2:
					LogUtils.log(logTag, "E2 template");
					handleTemplateE2(result);
					break;
				case E3:
					LogUtils.log(logTag, "E3 template");
					handleTemplateE3(result);
					break;
				case E4:
					LogUtils.log(logTag, "E4 template");
					handleTemplateE4(result);
					break;
				case E5:
					LogUtils.log(logTag, "E5 template");
					processE5Response(result);
					break;
				case E6:
					LogUtils.log(logTag, "E6 template");
					handleTemplateE6(result);
					break;
				case EE:
					LogUtils.log(logTag, "EE template");
					if (isEftposAccount()) {
						processEEResponse(result);
					}
					break;
				default:
					LogUtils.log(logTag, "default case! Nothing to process the response");
					break;
				}
			} else if (transactionFlags.getPinEntered() || isEftposAccount()) {
				if (result != null && result.getDataBuffer() != null
						&& result.getDataBuffer().toString().compareToIgnoreCase("08") == 0) {
					transactionResponse
							.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_CANCELLED);
					transactionResponse.setSignatureRequired(false);

					MIURAError error = new MIURAError();
					error.setErrorCode(40769);
					error.setErrorMessage("User cancelled");
					sendDisplayText(error.getErrorMessage());
					listener.onError(error);

				} else if (result.getDataBuffer().toString().compareToIgnoreCase("0c") == 0
						&& !isEftposAccount() && transactionFlags.getPinEntered()) {
					processOnlineAuthorisation(result, true);
				}
			}
		} else {
			handleErrorResponse(result);
		}
	}

	/**
	 * Status while waiting for a contactless tap, passed by handleErrorResponse. The contactless
	 * flag is cleared first, so later steps treat the sale as insert or swipe. 9f43 asks for the
	 * select again, which sends nothing after the first time. 9f41 cancels with 40769 and stops
	 * events. 9f42 runs the timeout path now. 9f44 only sets the approved flag. Any other code
	 * reports 2009 for 9f0d, or 2005, and prompts for insert or swipe.
	 */
	private void handleContactlessStatus(String statusCode) {
		transactionResponse.setContactlessTransaction(false);
		if (statusCode.equalsIgnoreCase("9f43")) {
			sendContactlessSelect();
		} else if (statusCode.equalsIgnoreCase("9f41")) {
			MIURAError error = new MIURAError();
			error.setErrorCode(40769);
			error.setErrorMessage("User cancelled");
			sendDisplayText(error.getErrorMessage());
			notifyError(error, true);
		} else if (statusCode.equalsIgnoreCase("9f42")) {
			onTimerComplete();
		} else if (statusCode.equalsIgnoreCase("9f44")) {
			// Approved is the flag that lets handleCardInserted and handleMagStripeRead accept a
			// swipe.
			transactionFlags.setApproved(true);
		} else {
			final MIURAError error = new MIURAError();
			if (statusCode.equalsIgnoreCase("9f0d")) {
				error.setErrorCode(2009);
				error.setErrorMessage("Contactless transaction not supported");
			} else {
				error.setErrorCode(2005);
				error.setErrorMessage("Please insert or swipe card");
				
			}
			
			// The error is posted to the main thread, while the prompt below is sent now, so the
			// prompt can reach the reader before the listener hears of the error.
			ThreadUtils.runOnMainThread(new Task() { 
				@Override
				public void onComplete() {
					notifyError(error, false);
				}
			}); 
			promptForCard(true);
		}
	}

	/**
	 * Acts on a reply that carries an error status. The two status bytes are joined and lowered,
	 * for example 9F and 41 give 9f41. All timers are cancelled first, so each early return below
	 * leaves the transaction without a timer unless it starts one.
	 */
	private void handleErrorResponse(ParsedResponse result) {
		if (result.hasError()) {
			String upr = result.getSw1() + result.getSw2();
			upr = upr.toLowerCase();
			TimerManager.cancelAllTimers();

			// Waiting for a card: a contactless sale hands the status to handleContactlessStatus,
			// and 9f41 or 9fff on an insert restarts the 60 s wait and keeps the state.
			if (currentState == TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardInserted) {
				if (transactionResponse.IsContactlessTransaction()) {
					handleContactlessStatus(upr);
					return;
				} else if (upr.equalsIgnoreCase("9f41")
						|| upr.equalsIgnoreCase("9fff")) {
					TimerManager.startTimer(60000);
					return;
				}
			}

			// A 9f41 during processing or authorisation of a contactless magstripe sale, and any
			// 9f43, are ignored, with timers already cancelled.
			if ((transactionResponse.IsContactlessMagStripeTransaction()
					&& (currentState == TransactionState.TransactionServiceState_Transaction_Processing || currentState == TransactionState.TransactionServiceState_Online_Authorization)
					&& upr.equalsIgnoreCase("9f41"))	
					|| upr.equalsIgnoreCase("9f43")) {
				return;
			} else if (upr.equalsIgnoreCase("9f41")) {
				// handleTemplateE2 sets declined just before it resets the reader for
				// confirmation. While that flag is set, a 9f41 reply goes on to PIN entry instead
				// of cancelling.
				if (transactionFlags.getDeclined()) {
					transactionFlags.setDeclined(false);
					requestPinEntry();
				} else {				
					MIURAError error = new MIURAError();
					error.setErrorCode(40769);
					error.setErrorMessage("User cancelled");
					sendDisplayText(error.getErrorMessage());
					notifyError(error, true);
				}
			} else if (upr.equalsIgnoreCase("9f28")
					|| upr.equalsIgnoreCase("9f30")) {
				// 9f28 and 9f30 count as chip read failures.
				handleFallback();
			} else {
				// Any other status takes its error from the parser. 40739 is handled as a
				// cancellation with the card-removed text; other codes go to the listener on the
				// main thread and are shown on the reader.
				MIURAError error = emvSession.getError();
				LogUtils.log(logTag, "Error: " + error.getErrorCode());

				if (error.getErrorCode() == 40739) {
					transactionFlags.setSigned(true);
					handleCancelTransaction();
				} else {
					final MIURAError txnError = error;
					ThreadUtils.runOnMainThread(new Task() {

						@Override
						public void onComplete() {
							if (listener != null) {
								
								notifyError(txnError, false);
								
							}
						}
					});
					sendDisplayText(error.getErrorMessage());
				}

				// These other statuses end the transaction. The 9f41 and fallback paths above keep
				// it running.
				setState(TransactionState.TransactionServiceState_Transaction_Complete);
				TimerManager.cancelAllTimers();
				unregisterEvents();
			}
		}
	}

	/**
	 * Sends the amount, country code and refund flag for a contactless sale, with no timer.
	 * this.amount is needed because the local variable hides the field.
	 */
	private void sendAmountRequest() {
		EmvDataRequest amount = new EmvDataRequest();
		amount.buildEmvData(this.amount, paymentRequest.getCountryCode(),
				paymentRequest.IsRefund());

		sendCommand3(amount, false, 0);
	}

	/**
	 * Prompts for a card and starts a 60 s timer. showAmount also goes into the approved flag, so
	 * a prompt without the amount means swipes are not accepted. For amount 1250 the value becomes
	 * 12.50, giving "Please Insert or-Swipe Card- Purchase -Amount:$12.50". With showAmount false
	 * the text is "Please-Insert Card- Purchase". Double.valueOf throws NumberFormatException for
	 * text that isn't a number.
	 */
	private void promptForCard(boolean showAmount) {
		if (transactionResponse != null) {
			transactionResponse.setContactlessTransaction(false);
		}
		transactionFlags.setApproved(showAmount);
		String currency = "0.00";
		double dollarFormat = Double.valueOf(amount).doubleValue() / 100.0;
		DecimalFormat df = new DecimalFormat(currency);
		currency = df.format(dollarFormat);

		String text = "Purchase";

		if (paymentRequest.IsRefund()) {
			text = "Refund";
		}

		currency = String.format(
				"Please Insert or-Swipe Card- %s -Amount:$%s", text, currency);
		if (showAmount == false) {
			currency = String.format("Please-Insert Card- %s", text);
		}

		sendDisplayText(currency);
		DisplayRequest request = new DisplayRequest();
		sendCommand3(request, true, 60000);
	}

	/**
	 * Marks a pending cancellation in the refund flag. Outside online authorisation it resets the
	 * reader, shows the removed or plain cancel text and reports error 1004 with the response's
	 * reversal reason. During authorisation it only shows Cancelling; the error comes from
	 * onFinishOnlineAuthorisation when it sees the flag.
	 */
	private void handleCancelTransaction() {
		LogUtils.log(logTag, "handleCancelTransaction");
		transactionFlags.setRefund(true);

		if (currentState != TransactionState.TransactionServiceState_Online_Authorization) {
			ResetRequest reset = new ResetRequest();
			sendCommand3(reset, false, 0);

			if (transactionFlags.getSigned()) {
				sendDisplayText("Transaction-Cancelled-Card Removed-During Payment");
			} else {
				sendDisplayText("Transaction-Cancelled");
			}

			if (listener != null) {
				MIURAError error = new MIURAError();
				error.setErrorCode(1004);
				error.setErrorMessage("ICC Card Not Detected");
				error.setReversalReasonCode(this.transactionResponse
						.getReversalReason());
				notifyError(error, false);
			}
		} else {
			sendDisplayText("Cancelling");
			// Notify listener that transaction is being cancelled
			if (listener != null) {
				listener.onTerminalStatusChanged(0, "Cancelling..");
			}
		}
	}

	/**
	 * Counts a chip failure and waits in the card removed state, so handleBertlvEvent prompts
	 * again once the card leaves. Failures one and two report 1001 and ask for reinsertion with
	 * swipes blocked. The third makes the count 3, reports 9001, asks for a swipe and allows it.
	 */
	private void handleFallback() {
		LogUtils.log(logTag, "handleFallback");

		final MIURAError error = new MIURAError();
		transactionResponse.setContactlessTransaction(false);
		fallbackCount++;
		setState(TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardRemoved);
		if (fallbackCount < maxFallbackAttempts) {
			error.setErrorCode(1001);
			error.setErrorMessage("ICC Chip Error, Not EMV Compatible");
			sendDisplayText("Card Error-Please Remove-Card and Try-Again");
			
			transactionFlags.setApproved(false);
		} else {
			error.setErrorCode(9001);
			error.setErrorMessage("ICC chip error, fall back allowed");
			sendDisplayText("Card Error- -Please Swipe-Card");
			
			transactionFlags.setApproved(true);
		}

		if (listener != null) {
			
			notifyError(error, false);
			
		}
	}

	/**
	 * E1 after a PIN step goes to online authorisation. For an account card on chip and PIN it is
	 * the online PIN reply; in any other case it is ignored.
	 */
	private void handleTemplateE1(ParsedResponse result) {
		if (transactionFlags.getPinEntered()) {
			processOnlineAuthorisation(result, false);
		} else if (isEftposAccount() && transactionResponse.isChipnPin()) {
			// Process online PIN
			handleOnlinePinResponse(result);
		}
	}

	/**
	 * An application list means selection is needed. Account cards take the first entry at once,
	 * while other cards wait for the listener's choice in the application selection state. Without
	 * a list a chip sale needs track 2 in DFAE57. The reader is then reset when the helper asks
	 * for confirmation, with declined set so handleErrorResponse goes on to PIN entry, or account
	 * selection is asked for.
	 */
	private void handleTemplateE2(ParsedResponse result) {
		// check for application selection
		emvSession.setResponse(result);

		final ArrayList<MIURAApplicationSummary> applications = emvSession
				.getApplicationSummaries();

		if (applications != null) {
			TimerManager.cancelLastTimer();

			if (isEftposAccount()) {
				this.onFinishApplicationSelection(applications.get(0));
			} else {
				sendDisplayText("Application-Selection");
				setState(TransactionState.TransactionServiceState_Application_Selection);

				ThreadUtils.runOnMainThread(new Task() {
					@Override
					public void onComplete() {
						if (listener != null) {
							listener.onApplicationSelection(applications);
						}
					}
				});
			}
		} else if (transactionResponse.isChipnPin()) {

			String result2 = emvSession.getTagValue("DFAE57");

			if (result2 != null) {
				track2Data = result2;

				if (!emvSession.hasRequiredTags()
						&& emvSession.hasCardholderAndLabel()) {
					emvSession.addPendingTags(result.getCardOutcome().getTags());
				}

				TimerManager.cancelLastTimer();
				
				if (cardDecisionHelper.needsConfirmation(isEftposAccount())) {
					transactionFlags.setDeclined(true);
					ResetRequest reset = new ResetRequest();
					sendCommand3(reset, false, 0);
				} else {
					requestAccountSelection();
				}
			}
		}
	}

	/**
	 * Handles an E3 result. A refund that has not yet gone to the host is sent for online
	 * authorisation. Otherwise, with no prior authorisation the card is rejected with 2006. After
	 * authorisation the sale is approved with the second cryptogram: a chip sale waits for
	 * removal, and any other sale completes at once, but only when a listener is set.
	 */
	private void handleTemplateE3(final ParsedResponse result) {
		TimerManager.cancelAllTimers();

		emvSession.fillTransactionResponse(transactionResponse);

		if (paymentRequest.IsRefund() && transactionFlags.getCancelled() == false) {
			setState(TransactionState.TransactionServiceState_Online_Authorization);
			sendDisplayText("Authorising-Please Wait");

			String auth = result.getDataBuffer().toString();
			
			//ADDING CONTACTLESS TAG 
			if (!result.getDataBuffer().toString().contains("DFA208") && 
					(paymentRequest.IsEFTPOSSupported() || transactionResponse.IsContactlessTransaction())) {
				auth += contactlessData;
			}
			
			final String authData = auth;
			
			ThreadUtils.runOnMainThread(new Task() {
				@Override
				public void onComplete() {
					if (listener != null) {
						listener.onTerminalStatusChanged(0, "Authorising Please Wait");
						// Here the flag is set on the main thread and only when a listener exists,
						// unlike the E4 and E5 paths, which set it at once.
						transactionFlags.setCancelled(true);
						
						listener.onOnlineAuthorisationRequired(authData, transactionResponse);
					}
				}
			});
		} else {
			if (transactionFlags.getCancelled() == false) {
				handleCardRemovedResponseFallback();
				return;
			} else if (isEftposAccount()) {
				transactionResponse.setSignatureRequired(false);
			}

			transactionResponse.setSecondGenCrypto(result.getDataBuffer()
					.toString());
			transactionResponse
					.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_APPROVED);

			if (transactionResponse.isChipnPin()) {
				ThreadUtils.runOnMainThread(new Task() {
					@Override
					public void onComplete() {
						if (listener != null) {
							listener.onWaitForRemoveCard(transactionResponse);
						}
					}
				});
				
				setState(TransactionState.TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Approved);
				sendDisplayText("Please Remove-Card");
			} else if (listener != null){
				setState(TransactionState.TransactionServiceState_Transaction_Complete);
				sendDisplayText("Transaction-Approved");
				listener.onTransactionFinished(transactionResponse);
			}
		}

	}

	/**
	 * Resets the reader with the card-not-supported text, stops events and reports error 2006.
	 */
	private void handleCardRemovedResponseFallback() {
		final MIURAError error = new MIURAError();

		abortAndUnregisterEvents("Transaction -Error-Card Not-Supported");

		if (listener != null) {
			error.setErrorCode(2006);
			error.setErrorMessage("Invalid EMV Card.");

			notifyError(error, false);
		}
	}

	/**
	 * E4 asks for online authorisation. Account cards never need a signature, and the PIN timer is
	 * cancelled. The listener is called on the current thread here, while E3 and E5 post to the
	 * main thread.
	 */
	private void handleTemplateE4(final ParsedResponse result) {
		// Authorize the transaction online
		emvSession.fillTransactionResponse(transactionResponse);

		if (isEftposAccount()) {
			transactionResponse.setSignatureRequired(false);
		}
		
		TimerManager.cancelLastTimer();
		setTimeoutState(TimeoutState.TRANSACTION_TIME_NONE);

		if (listener != null) {
			StringBuilder authBuilder = new StringBuilder();

			authBuilder.append(result.getDataBuffer().toString());
			
			//ADDING CONTACTLESS TAG 
			if (!result.getDataBuffer().toString().contains("DFA208") && 
					(paymentRequest.IsEFTPOSSupported() || transactionResponse.IsContactlessTransaction())) {
				authBuilder.append(contactlessData);
			}
			
			setState(TransactionState.TransactionServiceState_Online_Authorization);
			sendDisplayText("Authorising-Please Wait");
			transactionFlags.setCancelled(true);
			
			if (listener != null) {
				listener.onTerminalStatusChanged(0, "Authorising Please Wait");
				listener.onOnlineAuthorisationRequired(authBuilder.toString(),
						transactionResponse);
			}

		}
	}

	/**
	 * Handles an E5 result; the branches are tried in order. A pending confirmation clears
	 * declined and goes to PIN entry. A refund not yet sent goes to online authorisation. With no
	 * prior authorisation the card is rejected. After authorisation the second cryptogram is kept,
	 * and the result depends on whether the host approved.
	 */
	private void processE5Response(final ParsedResponse result) {
		LogUtils.log(logTag, "processE5Response");

		TimerManager.cancelAllTimers();

		emvSession.fillTransactionResponse(transactionResponse);

		if (transactionFlags.getDeclined()) {
			transactionFlags.setDeclined(false);

			if (!emvSession.hasRequiredTags()
					&& emvSession.hasCardholderAndLabel()) {
				emvSession.addPendingTags(result.getCardOutcome().getTags());
			}

			requestPinEntry();
		} else if (paymentRequest.IsRefund() == true && transactionFlags.getCancelled() == false
				&& listener != null) {
			String auth = result.getDataBuffer().toString();
			
			//ADDING CONTACTLESS TAG 
			if (!result.getDataBuffer().toString().contains("DFA208") && 
					(paymentRequest.IsEFTPOSSupported() || transactionResponse.IsContactlessTransaction())) {
				auth += contactlessData;
			} 
			
			setState(TransactionState.TransactionServiceState_Online_Authorization);
			sendDisplayText("Authorising-Please Wait");
			transactionFlags.setCancelled(true);
			
			final String authBuilder = auth;
			
			ThreadUtils.runOnMainThread(new Task() {
				@Override
				public void onComplete() {
					if (listener != null) {
						listener.onTerminalStatusChanged(0, "Authorising Please Wait");
						listener.onOnlineAuthorisationRequired(authBuilder, transactionResponse);
					}
				}
			});

		} else if (transactionFlags.getCancelled() == false) {
			handleCardRemovedResponseFallback();
		} else {
			transactionResponse.setSecondGenCrypto(result.getDataBuffer()
					.toString());

			// The host approved in checkApprovalCode, yet an E5 reply came afterwards. The code
			// treats this as a failure and reports error 1009 with a terminal error reversal.
			// Without host approval the sale is marked declined; a chip sale then waits for
			// removal, a contactless sale finishes, and any other sale only keeps the status.
			if (offlineApproved) {
				ThreadUtils.runOnMainThread(new Task() {
					@Override
					public void onComplete() {
						if (listener != null) {
							listener.onTerminalStatusChanged(0, "Transaction Error.\n Reverting Transaction.");							
						}
					}
				});
				
				abortAndUnregisterEvents("Transaction-Error");

				if (listener != null) {
					LogUtils.log(logTag, "Continue Transaction error");
					MIURAError error = new MIURAError();
					error.setErrorCode(1009);
					error
							.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed");
					error.setSecondGenCryptoEMV(result.getDataBuffer().toString());
					if (transactionResponse != null) {
						transactionResponse.setReversalReason(ReversalReason.TERMINAL_ERROR);
					}
					error.setReversalReasonCode(ReversalReason.TERMINAL_ERROR);
					notifyError(error, false);
				}
			} else {
				transactionResponse
						.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);
	
				if (transactionResponse.isChipnPin()) {
					ThreadUtils.runOnMainThread(new Task() {
						@Override
						public void onComplete() {
							if (listener != null) {
								listener.onWaitForRemoveCard(transactionResponse);
							}
						}
					});
	
					setState(TransactionState.TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Declined);
					sendDisplayText("Please Remove-Card");
				}  else if (listener != null && transactionResponse.IsContactlessTransaction()) {
					sendDisplayText("Transaction-Declined");
					listener.onTransactionFinished(transactionResponse);
					setState(TransactionState.TransactionServiceState_Transaction_Complete);
				}
			}
		}
	}

	/**
	 * E6 carries a status message, so it is passed to processUnsolicitedEvents.
	 */
	private void handleTemplateE6(ParsedResponse result) {
		processUnsolicitedEvents(result);
	}

	/**
	 * Only logs; no state, timer or listener change follows an EE reply.
	 */
	private void processEEResponse(ParsedResponse result) {
		LogUtils.log(logTag, "Processing EE Response..");
	}

	/**
	 * Passes a status message from the reader to the listener. Only unsolicited replies without an
	 * error that contain an E6 tag count. The status is the value after C3 and the text is the
	 * value after C4, decoded from hex. Integer.valueOf reads decimal, so a value 12 gives 12; a
	 * value with hex letters throws NumberFormatException, which is caught and the status dropped.
	 */
	private void processUnsolicitedEvents(ParsedResponse result) {
		LogUtils.log(logTag, "Processing unsolicited events..");

		if (!result.isSolicited() && !result.hasError()) {
			ResponseData responseData = result.getCardOutcome();
			if (responseData != null && responseData.getTags() != null) {
				ArrayList<String> temp = responseData.getTags();
				if (temp.contains("e6") || temp.contains("E6")) {
					int index1 = temp.indexOf("C3");
					int index2 = temp.indexOf("C4");
					if (index1 != -1 && index2 != -1) {
						final String statusCode = temp.get(index1 + 1);
						final String statusText = temp.get(index2 + 1);
						ThreadUtils.runOnMainThread(new Task() {
							@Override
							public void onComplete() {
								try {
									if (listener != null) {
										listener.onTerminalStatusChanged(
												Integer.valueOf(statusCode),
												HexUtil.hexToAscii(statusText));
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}

		}
	}

	/**
	 * The card-removal wait after a chip failure. A removal goes back to waiting for a card with a
	 * 60 s timer. It shows an insert prompt while fewer than 3 failures are counted and a swipe
	 * prompt after. For amount 500 after the third failure the text is "Please Swipe Card-
	 * Purchase -Amount:$5.00". Only display text is sent here, with no new DisplayRequest.
	 */
	private void handleBertlvEvent(ParsedResponse result) {
		if (result.getCardOutcome() == null) {
			return;
		} else if (result.getCardOutcome().getTags() == null) {
			return;
		}
		
		LogUtils.log(logTag, "MIURABERTLVEvent received: "
				+ result.getCardOutcome().getTags().toString());

		// Only an E1 status whose card present flag is cleared counts as removal. The prompt then returns
		// to waiting for a card.
		if (result.getCardOutcome().getResponseCode() == ResponseCode.E1) {
			ArrayList<String> temp = result.getCardOutcome().getTags();
			TimerManager.cancelLastTimer();
			Tag48Parser parser = new Tag48Parser();

			if (parser.parse(temp)) {
				if (!parser.isCardPresent()) {
					setState(TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardInserted);
					String currency = "0.00";
					double dollarFormat = Double.valueOf(amount).doubleValue() / 100.0;
					DecimalFormat df = new DecimalFormat(currency);
					currency = df.format(dollarFormat);

					String text = "Purchase";

					if (paymentRequest.IsRefund()) {
						text = "Refund";
					}

					if (fallbackCount < maxFallbackAttempts) {
						currency = String.format(
								"Please Insert-Card- %s -Amount:$%s", text,
								currency);
					} else {
						currency = String.format(
								"Please Swipe Card- %s -Amount:$%s", text,
								currency);
					}
					
					TimerManager.startTimer(60000);

					sendDisplayText(currency);
				}
			}
		}
	}

	/**
	 * Account selection result. An error reply goes to handleErrorResponse, and a null card type
	 * keeps waiting. Cheque and savings drop the signature and go on without bypass; credit uses
	 * the request's bypass setting, and none asks again.
	 */
	private void handlePaymentSelection(ParsedResponse result) {
		emvSession.setResponse(result);
		cardType = emvSession.parseCardType(contactlessData);
		
		if (result.hasError()) {
			handleErrorResponse(result);
			return;
		}
		
		if (cardType == null) return;

		TimerManager.cancelLastTimer();
		// The index lookup relies on AccountType.getAll() listing types in the same order as the
		// CardType constants; reordering either enum changes the mapped account.
		transactionResponse.setAccountType(AccountType.getAll()[cardType.ordinal()]);
		
		switch (cardType) {
		case CARD_TYPE_CHEQUE:
		case CARD_TYPE_SAVINGS:
			transactionResponse.setSignatureRequired(false);
			handleMagStripeSelection(false);
			break;
			
		case CARD_TYPE_CREDIT:
			handleMagStripeSelection(paymentRequest.isPinBypassSupported());
			break;
			
		case CARD_TYPE_NONE:
			requestAccountSelection();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Keeps any DFA208 value for later TLV data. A swiped sale continues by service code. A chip
	 * sale either sends an application selection request with the bypass flag and a 60 s PIN wait,
	 * or starts the card session, as the helper decides.
	 */
	private void handleMagStripeSelection(boolean byPass) {
		String result = emvSession.getTagValue("DFA208");
		if (result != null) {
			emvTags.put("DFA208", result);
		}

		if (!transactionResponse.isChipnPin()) {
			handleMagStripePostCardTypeSelection();
		} else {
			setState(TransactionState.TransactionServiceState_Transaction_Processing);

			if (cardDecisionHelper.canSkipAuthorization()) {
				setTimeoutState(TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_PIN);
				ApplicationSelectionRequest selection = new ApplicationSelectionRequest(
						byPass);
				sendCommand3(selection, true, 60000);
			} else {
				sendStartTransaction();
			}
		}
	}

	/**
	 * Handles replies while waiting for a card. Errors go to handleErrorResponse. An E1 status
	 * tells chip, magstripe or magstripe failure apart. An E3, E4, E5 or E6 result during a
	 * contactless sale means a tap was processed, and it is sent on as a transaction reply.
	 */
	private void handleCardInserted(ParsedResponse result) {

		if (result.hasError()) {
			
			emvSession.setResponse(result);
			handleErrorResponse(result);
			return;
		}

		if (result.getCardOutcome() == null) {
			return;
		} else if (result.getCardOutcome().getTags() == null) {
			return;
		}
		
		if (result.getCardOutcome().getResponseCode() == ResponseCode.E1) {

			ArrayList<String> tag09List = result.getCardOutcome().getTags();
			Tag48Parser parser = new Tag48Parser();

			if (parser.parse(tag09List)) {
				// Card present without magstripe is the chip path. Magstripe alone is a magstripe
				// read. Magstripe failure counts as a failed read only while swiping is allowed.
				if (parser.isCardPresent() && !parser.isMagstripe()) {
					
					TimerManager.cancelLastTimer();
					
					// Once 3 chip failures are counted, a chip insertion is refused with 9001 and
					// a swipe prompt. That branch, including its timer and state change, runs only
					// when a listener is set.
					if (fallbackCount < maxFallbackAttempts) {
						// Without the chip card flag the chip event counts toward fallback.
						if (parser.isChipCard()) {
							transactionResponse.isChipnPin(true);
							transactionResponse.setContactlessTransaction(false);
							
							ThreadUtils.runOnMainThread(new Task() {
								@Override
								public void onComplete() {
									if (listener != null) {
										listener.onCardDetected();
									}
								}
							});
							// Requests that support account cards in the default country ask for
							// the account first; other cases start the card session.
							if (paymentRequest.IsEFTPOSSupported() 
									&& cardDecisionHelper.isDefaultCountry()) {
								requestAccountSelection();
							} else {
								setState(TransactionState.TransactionServiceState_Transaction_Processing);
								sendStartTransaction();
							}
						} else {
							handleFallback();
						}
					} else {
						if (listener != null) {
							final MIURAError error = new MIURAError();
							error.setErrorCode(9001);
							error.setErrorMessage("ICC chip error, fall back allowed");
							listener.onError(error);
							LogUtils.log(logTag, "Fall back error");
							TimerManager.startTimer(60000);
							setState(TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardRemoved);
							sendDisplayText("Card Error- -Please Swipe-Card");
						}
					}
				//CARD READ MAG STRIPE
				} else if (parser.isMagstripe()) {
					TimerManager.cancelLastTimer();
					handleMagStripeRead(result);
				} else if (parser.isMagstripeFailure() && transactionFlags.getApproved()) {
					if (transactionFlags.getTipEntered() == false) {
						transactionFlags.setTipEntered(true);
					} else {
						final MIURAError error = new MIURAError();
						error.setErrorCode(2006);
						error.setErrorMessage("Invalid EMV Card.");
						notifyError(error, false);
						
						String text = "Purchase";
						if (paymentRequest.IsRefund()) {
							text = "Refund";
						}

						String currency = "0.00";
						double dollarFormat = (Double.valueOf(amount)) / 100.0;
						DecimalFormat df = new DecimalFormat(currency);
						currency = df.format(dollarFormat);

						sendDisplayText(String.format("Unable to read card-Please try again-%s-$%s", text, currency));
					}
				}
			}
		} else if (result.getCardOutcome().getResponseCode() == ResponseCode.E4
				|| result.getCardOutcome().getResponseCode() == ResponseCode.E5
				|| result.getCardOutcome().getResponseCode() == ResponseCode.E3
				|| result.getCardOutcome().getResponseCode() == ResponseCode.E6) {

			// A tap is handled as a contactless sale with no signature and no chip and PIN. The
			// DFA208 element is recorded, the state moves to processing, and the same reply goes
			// through handleTransactionResponse.
			if (transactionResponse.IsContactlessTransaction()) {
				transactionResponse.setSignatureRequired(false);
				transactionResponse.isChipnPin(false);
				
				TimerManager.cancelLastTimer();

				if (listener != null) {
					listener.onCardDetected();
				}

				setState(TransactionState.TransactionServiceState_Transaction_Processing);
				contactlessData.append("DFA2080133");

				handleTransactionResponse(result);
			}
		}
	}

	/**
	 * Starts the chip card session. It shows the processing text, tells the listener on the main
	 * thread and marks a PIN wait. It lets the helper set the device selection first and sends the
	 * flags request with a 60 s timer.
	 */
	private void sendStartTransaction() {
		sendDisplayText("Processing-Please Wait");
		ThreadUtils.runOnMainThread(new Task() {
			@Override
			public void onComplete() {
				if (listener != null) {
					listener.onTerminalStatusChanged(0,
							"Processing Please Wait");
				}
			}
		});

		LogUtils.log(logTag, "Sending start transaction");
		setTimeoutState(TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_PIN);

		EmvFlagsRequest emvFlagsRequest = new EmvFlagsRequest();

		cardDecisionHelper.configureDeviceSelection(isEftposAccount());

		emvFlagsRequest.buildEmvFlags(amount,
				paymentRequest.IsDeviceHandleApplicationSelection(),
				transactionFlags.getEftposSelected());
		sendCommand3(emvFlagsRequest, true, 60000);
	}

	// Magstripe card read: reads track 2 and continues with the swipe flow
	private void handleMagStripeRead(ParsedResponse result) {
		if (!transactionResponse.IsContactlessMagStripeTransaction()
				&& ((fallbackCount < maxFallbackAttempts && transactionFlags
						.getManualEntry()) || (fallbackCount < maxFallbackAttempts && transactionFlags
						.getApproved() == false))) {
			TimerManager.startTimer(60000);
			return;
		} else {
			transactionResponse.isChipnPin(false);
			transactionResponse.setContactlessTransaction(false);
		}

		emvSession.setResponse(result);
		ResponseData responseData = result.getCardOutcome();

		if (responseData != null) {
			ArrayList<String> cardDetailsList = responseData.getTags();

			if (cardDetailsList != null && cardDetailsList.size() > 0) {
				String tag02 = emvSession.getTagValue("DFAE02");
				String tag03 = emvSession.getTagValue("DFAE03");
				String tag22 = emvSession.getTagValue("DFAE22");

				try {
					if (tag02 != null && tag03 != null && tag22 != null) {
						emvTags.put("DFAE02", tag02);
						emvTags.put("DFAE03", tag03);
						emvTags.put("DFAE22", tag22);

						track2Data = HexUtil.hexToAscii(tag22);

						String[] track2Array = track2Data.split("=");

						if (track2Array.length != 2) {
							return;
						}

						String maskedPan = track2Array[0].substring(1);
						transactionResponse.setMaskedPan(maskedPan);
						serviceCode = track2Array[1].substring(4, 7);

						if (!isFallForward()) {
							ThreadUtils.runOnMainThread(new Task() {
								@Override
								public void onComplete() {
									listener.onCardDetected();
								}
							});
							// Account selection comes first when the request supports account
							// cards; otherwise the service code decides the next step at once.
							if (paymentRequest.IsEFTPOSSupported()) {
								requestAccountSelection();
							} else {
								handleMagStripePostCardTypeSelection();
							}

						} else {
							TimerManager.startTimer(60000);
						}
					} else {
						// Any of the three tags missing means the swipe could not be used,
						// reported as 10016 with events kept, so the customer can swipe again.
						if (listener != null) {
							MIURAError error = new MIURAError();
							error.setErrorCode(10016);
							error.setErrorMessage("Unable to read card, please try again");
							notifyError(error, false);
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();

					MIURAError error = new MIURAError();
					error.setErrorCode(10016);
					error.setErrorMessage("Unable to read card, please try again");
					notifyError(error, false);
				}
			}
		}
	}

	// A swiped chip card (service code 2xx or 6xx) must be inserted instead
	public boolean isFallForward() {
		String code;

		if (emvSession.isAmexPan(track2Data)) {
			transactionFlags.setManualEntry(false);
			return false;
		}

		code = serviceCode.substring(0, 1);

		if (!(code.compareToIgnoreCase("2") == 0 || code.compareToIgnoreCase("6") == 0)
				|| fallbackCount >= maxFallbackAttempts) {
			return false;
		} else {
			transactionFlags.setManualEntry(true);
			transactionFlags.setApproved(false);
			
			String currency = "0.00";
			double dollarFormat = Double.valueOf(amount).doubleValue() / 100.0;
			DecimalFormat df = new DecimalFormat(currency);
			currency = df.format(dollarFormat);

			String text = "Purchase";

			if (paymentRequest.IsRefund()) {
				text = "Refund";
			}

			currency = String.format(
					"Please Insert-Card- %s -Amount:$%s", text,
					currency);
			sendDisplayText(currency);

			MIURAError error = new MIURAError();
			error.setErrorCode(8103);
			error.setErrorMessage("Magstripe not allowed, fall forward");
			notifyError(error, false);

			return true;
		}
	}

	// Continues a magstripe transaction once the account type is known
	public void handleMagStripePostCardTypeSelection() {
		setState(TransactionState.TransactionServiceState_Transaction_Processing);
		
		String code = serviceCode.substring(2, 3);

		if (!isEftposAccount()) {
			if (cardDecisionHelper.isSelectionAllowed(code)) {
				// Service Code allows for this transaction type
				transactionFlags.setPinEntered(false);
				StringBuilder auth = new StringBuilder();
				TlvElement element = new TlvElement();

				for (String key : emvTags.keySet()) {
					element.setTag(key);
					element.setValue(emvTags.get(key));

					auth.append(element.encode());
				}
				
				setState(TransactionState.TransactionServiceState_Online_Authorization);
				sendDisplayText("Authorising-Please Wait");
				transactionFlags.setCancelled(true);
				
				final StringBuffer data = new StringBuffer(auth);
				ThreadUtils.runOnMainThread(new Task() {
					@Override
					public void onComplete() {
						listener.onTerminalStatusChanged(0, "Authorising Please Wait");
						listener.onOnlineAuthorisationRequired(data.toString(),transactionResponse);
					}
				});
			} else if (code.compareToIgnoreCase("3") == 0
					|| code.compareToIgnoreCase("4") == 0) {
				sendDisplayText("Transaction-Error");
				TimerManager.cancelAllTimers();
				
				unregisterFromEventBus();

				MIURAError error = new MIURAError();
				error.setErrorCode(10004);
				error.setErrorMessage("Transaction not supported");
				
				listener.onError(error);
			} else {
				transactionFlags.setPinEntered(true);

				if (cardDecisionHelper.isEftposOption1(code)) {
					transactionFlags.setCashback(true);
				}

				requestPinEntry();
			}
		} else {
			transactionFlags.setPinEntered(true);
			requestPinEntry();
		}
	}

	/**
	 * Sends the PIN entry request with a 60 s timer and a PIN timeout reason. The label shown
	 * follows the card type: fixed text for cheque and savings, the brand taken from track 2 for
	 * credit, and "MAG test" otherwise. The online flag is set only when the request supports
	 * bypass and cashback is marked.
	 */
	private void requestPinEntry() {
		String appLabel = "MAG test";

		switch (cardType) {
		case CARD_TYPE_CHEQUE:

			appLabel = "CHQ Account";
			break;

		case CARD_TYPE_SAVINGS:

			appLabel = "SAV Account";
			break;

		case CARD_TYPE_CREDIT:

			appLabel = emvSession.getCardBrand(track2Data);
			break;

		default:

			break;
		}
		
		setTimeoutState(TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_PIN);

		OnlineAuthorizationRequest selection = new OnlineAuthorizationRequest();
		selection.setAccountNumber(amount);
		selection.setApplicationLabel(appLabel);
		selection.setMerchantData(track2Data);

		if (paymentRequest.isPinBypassSupported() && transactionFlags.getCashback()) {
			selection.setOnlineFlag(true);
		}

		selection.buildAuthRequest(transactionFlags.getPinEntered(),
				paymentRequest.getCountryCode());

		sendCommand3(selection, true, 60000);
	}

	/*
	 * Starts a new Transaction.
	 * @param paymentRequest contains the attributes of the Payment Transaction. 
	 */
	public void startTranscationWithAmount(MIURAPaymentRequest paymentRequest) {
		boolean contactless = (paymentRequest.getPaymentMode() == PaymentMode.MIURA_PAYMENT_MODE_CONTACTLESS || 
				paymentRequest.getPaymentMode() == PaymentMode.MIURA_PAYMENT_MODE_ALL);
		
		contactlessEnabled = paymentRequest.IsContactlessSupported() & contactless;	
		this.paymentRequest = paymentRequest;
		transactionFlags = null;
	
		connectAndStart(paymentRequest.getAmount(), contactlessEnabled);
	}

	/**
	 * Finds the paired reader and starts or connects. With no reader found it reports 10009. A 100
	 * ms timer is started, and the fallback count, amount and host approval are reset. On a live
	 * link the transaction starts now; otherwise it starts from the connection success event in
	 * onEvent.
	 */
	private void connectAndStart(String amount, boolean contactless) {
		contactlessEnabled = contactless;
		
		bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);

		if (!(bluetoothHandler.iteratePairedDevice())) {
			return;
		}

		if (!bluetoothHandler.isMiuraDeviceFound()) {
			if (listener != null) {
				MIURAError error = new MIURAError();
				error.setErrorCode(10009);
				error.setErrorMessage("Card reader not paired.");
				notifyError(error, false);
			}

			return;
		}

		TimerManager.startTimer(100);
		fallbackCount = 0;
		this.amount = amount;
		this.offlineApproved = false;

		setState(TransactionState.TransactionServiceState_Initial);

		if (!bluetoothHandler.isMuiraDeviceConnected()) {
			bluetoothHandler.connectToDevice();
		} else {
			startTransaction();
		}
		
	}

	/*
	 * Ends the Transaction
	 * 
	 * @param closeBluetooth If TRUE and Bluetooth Connection with the Device is established, Disconnects the Bluetooth Connection 
	 */
	public void closeTransaction(boolean closeBluetooth) {
		unregisterEvents();

		TimerManager.cancelAllTimers();
		
		if (transactionFlags != null) {
			transactionFlags.setRefund(false);
		}

		if (bluetoothHandler != null && closeBluetooth) {
			bluetoothHandler.closeBluetoothConnection();
			bluetoothHandler = null;
		}

		if (macWriter != null) {
			macWriter.reset();
			macWriter = null;
		}

		this.listener = null;
	}

	// Shows the cancellation result on the card reader
	public void onFinishCancelTransaction(boolean userCancelled, String message) {
		LogUtils.log(logTag, "onFinishCancelTransaction");

		if (bluetoothHandler == null || !bluetoothHandler.isMuiraDeviceConnected()) {
			return;
		}

		if (userCancelled) {
			if (message != null) {
				sendDisplayText(message);
			} else if (transactionFlags.getSigned()) {
				transactionFlags.setSigned(false);
				sendDisplayText("Transaction-Cancelled-Card Removed-During Payment");
			} else {
				sendDisplayText("Transaction-Cancelled");
			}
		} else {
			sendDisplayText("Transaction-Error");
		}
	}

	// Result of the online authorisation, passed back by the listener
	public void onFinishOnlineAuthorisation(final String response,
			String transactionRequestId, boolean isApproved, int reason) {
		LogUtils.log(logTag, "onFinishOnlineAuthorisation: ");
		if(isApproved) {
			transactionFlags.setRefund(false);
			setState(TransactionState.TransactionServiceState_Transaction_Complete);
			
			if (transactionResponse.IsContactlessTransaction() && reason == 65 && !paymentRequest.IsRefund()) {
				abortWithMessage(null);
				
				MIURAError error = new MIURAError();
				error.setErrorCode(2008);
				error.setErrorMessage("Transaction retry, please insert card");
				notifyError(error, false);
				
				setState(TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardInserted);
				promptForCard(false);				
			} else {
				String message = "Transaction-Cancelled-Unable to Process-Transaction";
				abortAndUnregisterEvents(message);	
			}
		} else if (transactionFlags.getRefund()) {
			LogUtils.log(logTag, "mNeedToCancelTransaction: True");
			transactionFlags.setRefund(false);
			
			if (listener != null) {
				MIURAError error = new MIURAError();
				error.setErrorCode(1009);
				error
						.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed");
				if (transactionResponse != null) {
					error.setReversalReasonCode(transactionResponse.getReversalReason());
				}
				
				notifyError(error, false);
			}
		} else {
			// Upper case with Locale.US lets handleMacVerification find DFAE06 in a reply sent in
			// lower case.
			responseData = response.toUpperCase(Locale.US);
			setState(TransactionState.TransactionServiceState_Transaction_Processing);
	
			transactionResponse.setTransactionRequestId(transactionRequestId);
	
			if (paymentRequest != null && paymentRequest.IsEFTPOSSupported() && !paymentRequest.IsOfflineMode()) {
				if (transactionResponse.isChipnPin() && cardDecisionHelper.canContinueTransaction(isEftposAccount())) {					
					handleContinueTransaction();
				} else {					
					handleMacVerification();
				}
			} else {
				if (transactionResponse.isChipnPin()) {
					handleContinueTransaction();
				} else {
					finishTransaction();
				}
			}
		}
	}

	/**
	 * Splits the MAC out of the host reply. The two hex characters after DFAE06 give the MAC
	 * length in bytes. For "...DFAE0604A1B2C3D4..." the length is 4, so 6+2+8 characters are
	 * removed and macValue is "A1B2C3D4". The rest is written to MAC.data, and onCompleteWriteFile
	 * then sends the MAC. A reply too short for these cuts reports 1009. Without DFAE06 the
	 * session continues directly.
	 */
	private void handleMacVerification() {
		final String mac = "DFAE06";

		// The verify state is set before the write, because both write callbacks act only in that
		// state.
		setState(TransactionState.TransactionServiceState_Verify_Response);
		
		int index = responseData.indexOf(mac);

		if (index != -1) {
			try {
				StringBuffer authBuild = new StringBuffer(responseData);
				final int hexification = 2;
				LogUtils.log(logTag, "WithMAC: " + responseData);

				int length = HexUtil.hexToInt(responseData.substring(index + mac.length(), index + mac.length() + hexification));

				authBuild = authBuild.delete(index, index + mac.length() + hexification + (length * 2));

				int start = index + mac.length() + hexification;
				macValue = responseData.substring(start, start + (length * 2));

				LogUtils.log(logTag, "Without MAC: " + authBuild);
				LogUtils.log(logTag, "MAC: " + macValue);

				macWriter = new MIURAWriteFileService("MAC.data",
						bluetoothHandler, this);

				final String name = "MAC.data";
				macWriter.writeString(name, authBuild.toString());
			} catch (StringIndexOutOfBoundsException exception) {
				abortAndUnregisterEvents("Transaction-Error");

				if (listener != null) {
					LogUtils.log(logTag, "Continue Transaction error");
					MIURAError error = new MIURAError();
					error.setErrorCode(1009);
					error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed");
					error.setReversalReasonCode(ReversalReason.TERMINAL_ERROR);
					notifyError(error, true);
				}
			}
		} else {
			handleContinueTransaction();
		}
	}

	/**
	 * Continues the chip session with the host reply. checkApprovalCode sets offlineApproved and
	 * puts the code in builder; a code that doesn't approve is turned into a decline reason. When
	 * the helper allows it and the request is not offline, the reply goes back to the reader with
	 * the default timer. Otherwise the reader is reset for a refund, and the sale waits for
	 * removal as approved or declined, needing a signature when the code is 08.
	 */
	private void handleContinueTransaction() {
		StringBuilder builder = new StringBuilder();

		if (!checkApprovalCode(responseData, builder)) {
			String declineReason = emvSession.describeResponseCode(builder.toString());
			transactionResponse.setDeclineReason(declineReason);
		}

		if (cardDecisionHelper.canContinueTransaction(isEftposAccount())
				&& !paymentRequest.IsOfflineMode()) {
			LogUtils.log(logTag, "MIURAContinueTransactionPacket: ");
			ApplicationSelectionRequest request = new ApplicationSelectionRequest(
					responseData);
			sendCommand3(request, true, 0);
		} else {
			LogUtils.log(logTag, "MIURAContinueTransactionPacket: else ");
			if (paymentRequest.IsRefund()) {
				ResetRequest reset = new ResetRequest();
				sendCommand3(reset, false, 0);
			}

			if (!offlineApproved) {
				sendDisplayText("Please Remove-Card");
				transactionResponse
						.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);
				setState(TransactionState.TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Declined);
			} else {
				sendDisplayText("Please Remove-Card");
				
				transactionResponse
						.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_APPROVED);

				if (builder.toString().compareToIgnoreCase("08") == 0) {
					transactionResponse.setSignatureRequired(true);
				} else {
					transactionResponse.setSignatureRequired(false);
				}
				setState(TransactionState.TransactionServiceState_WaitingFor_DisplayText_PleaseRemoveCard_Response_Transaction_Approved);
			}
			
			ThreadUtils.runOnMainThread(new Task() {

				@Override
				public void onComplete() {
					if (listener != null && transactionResponse.isChipnPin()) {
						listener.onWaitForRemoveCard(transactionResponse);
					}
				}
			});
		}
	}

	/**
	 * Finishes a sale with no chip session. The two branches below both depend on offlineApproved
	 * from checkApprovalCode, so one runs: code 08 gives approved with signature, 00 gives
	 * approved, anything else is declined with a reason. Any RuntimeException is printed and the
	 * listener isn't told.
	 */
	private void finishTransaction() {
		StringBuilder builder = new StringBuilder();

		transactionResponse.setTransactionDate(TimeFormat.formatToday("yyMMdd"));

		try {
			if (checkApprovalCode(responseData, builder)) {
				transactionResponse.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_APPROVED);
				transactionResponse.setAmountAuthorized(amount);

				if (builder.toString().compareToIgnoreCase("08") == 0) {
					sendDisplayText("Approved With -Signature");
					transactionResponse.setSignatureRequired(true);
				} else {
					sendDisplayText("Transaction-Approved");
					transactionResponse.setSignatureRequired(false);
				}
			}

			if (!offlineApproved) {
				transactionResponse
						.setTransactionStatus(MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);

				String declineReason = emvSession.describeResponseCode(builder.toString());
				transactionResponse.setDeclineReason(declineReason);
				transactionResponse.setSignatureRequired(false);
				sendDisplayText("Transaction-Declined");
			}

			if (listener != null) {
				listener.onTransactionFinished(transactionResponse);
			}
		} catch (RuntimeException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Cancels timers, resets the reader and shows the optional text; events stay registered.
	 */
	private void abortWithMessage(String display) {
		TimerManager.cancelAllTimers();

		ResetRequest reset = new ResetRequest();
		sendCommand3(reset, false, 0);

		if (display != null) {
			sendDisplayText(display);
		}
	}

	/*
	 * Resets the card reader, optionally shows a message and stops receiving events.
	 * @param display message to show on the card reader, or null for none.
	 */
	public void abortAndUnregisterEvents(String display) {
		// Resets the reader, shows the text if any, then stops receiving events.
		abortWithMessage(display);
		unregisterEvents();
	}

	/**
	 * Reads the host's 8A code. The text is parsed as TLV, the value after 8A is turned from hex
	 * to ASCII, and 00, 08, 10 or 11 set offlineApproved. For value "3030" the code is "00", which
	 * approves. offlineApproved is cleared first, so each call replaces the last result; without
	 * 8A it returns false and builder stays empty.
	 */
	private boolean checkApprovalCode(String retrieved, StringBuilder builder) {
		offlineApproved = false;
		TlvParser parser = new TlvParser();

		parser.loadResponse(retrieved);
		parser.parse();

		ResponseData data = parser.getResult();

		parser.clearEntries();

		if (data != null) {
			ArrayList<String> tags = data.getTags();

			if (tags != null && tags.contains("8A")) {
				final String code = "8A";
				int index = tags.indexOf(code) + 1;
				String result = tags.get(index);
				result = HexUtil.hexToAscii(result);

				if (result.compareToIgnoreCase("00") == 0
						|| result.compareToIgnoreCase("08") == 0
						|| result.compareToIgnoreCase("10") == 0
						|| result.compareToIgnoreCase("11") == 0) {
					offlineApproved = true;
				}

				builder.append(result);
			}
		}

		return offlineApproved;
	}

	/**
	 * Sends the chosen application to the reader with the default timer. It is called by the
	 * listener after onApplicationSelection, and directly by handleTemplateE2 for account cards.
	 */
	public void onFinishApplicationSelection(
			MIURAApplicationSummary applicationSummary) {
		LogUtils.log(logTag, "onFinishApplicationSelection: ");
		setState(TransactionState.TransactionServiceState_Transaction_Processing);

		sendDisplayText("Processing-Please Wait");
		ThreadUtils.runOnMainThread(new Task() {

			@Override
			public void onComplete() {
				if (listener != null) {
					listener.onTerminalStatusChanged(0,
							"Processing Please Wait");
				}
			}
		});

		ApplicationSelectionRequest request = new ApplicationSelectionRequest(
				applicationSummary);
		sendCommand3(request, true, 0);
	}

	/**
	 * Same as abortAndUnregisterEvents, for callers outside the flow.
	 */
	public void abortTransactionOnError(String message) {
		abortAndUnregisterEvents(message);
	}

	/*
	 * Sends a Approved Transaction Message to the User Interface of the mPed or MIURADevice  
	 */
	public void onTransactionApproved() {
		sendDisplayText("Transaction-Approved");
	}

	/* Removes MIURATransactionService Event Listener from the Application  */
	public void unregisterEvents() {
		super.unregisterFromEventBus();
	}

	// Ask the card reader for the account type
	private void requestAccountSelection() {
		ConfigureLimitsRequest limits = new ConfigureLimitsRequest();
		limits.buildLimitsRequest(true, 1, true, 31, true, 16);
		sendCommand3(limits, true, 60000);

		setState(TransactionState.TransactionServiceState_WaitingFor_Payment_Selection);
		setTimeoutState(TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_ACCOUNT_SELECTION);

		ThreadUtils.runOnMainThread(new Task() {

			@Override
			public void onComplete() {
				if (listener != null) {
					listener.onTerminalStatusChanged(0,
							"Please Select Account");
				}
			}
		});
	}

	/**
	 * Null or empty text is skipped. Lines are formatted by TextUtils and sent with no timer, so
	 * display updates never start a timeout.
	 */
	private void sendDisplayText(String message) {
		if (message == null || message.isEmpty())
			return;

		ProcessDataRequest request = new ProcessDataRequest(
				TextUtils.formatLines(message));
		sendCommand3(request, false, 0);
	}

	/**
	 * Guards the shared static state with this instance's monitor.
	 */
	private synchronized void setState(TransactionState state) {
		currentState = state;
	}

	private synchronized TransactionState getState() {
		return currentState;
	}
	
	private synchronized void setTimeoutState(TimeoutState state) {
		timeoutState = state;
	}

	private synchronized TimeoutState getTimeoutState() {
		return timeoutState;
	}

	/**
	 * Sends a command to the reader. It looks the handler up on every send rather than using the
	 * bluetoothHandler field. With startTimer false no timer starts; a length of 0 starts the
	 * default timer, and 60000 starts a 60 s timer.
	 */
	private void sendCommand3(MiuraCommandRequest command,
			boolean startTimer, int timerLength) {
		LogUtils.log("SendCommand: ", command.getClass().getSimpleName());

		BluetoothHandler mHandler = BluetoothHandler.getBluetoothHandler(
				AppState.getAppContext(), listener);
		mHandler.sendCommand(command.toBytes());

		if (startTimer) {
			LogUtils.log(logTag, "Add timer - send command");
			if (timerLength == 0) {
				TimerManager.startDefaultTimer();
			} else {
				TimerManager.startTimer(timerLength);
			}
		}
	}

	/**
	 * Handles any expired timer. The reader is reset, then the text is chosen by the card wait
	 * state first, then by the timeout reason. The error puts host approval first: a PIN timeout
	 * after the host approved shows the PIN text but reports 1009 with a processor timeout
	 * reversal. Otherwise it reports 2002, 2003, 2004 or 1005. The reason is cleared, and events
	 * and timers stop.
	 */
	@Override
	public void onTimerComplete() {

		LogUtils.log(logTag, "Timeout occured");

		ResetRequest reset = new ResetRequest();
		sendCommand3(reset, false, 0);

		if (currentState == TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardInserted) {

			sendDisplayText("Transaction-Cancelled-Time Out-Waiting for Card");
		} else if (getTimeoutState() == TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_PIN) {
			sendDisplayText("Transaction-Cancelled-Time Out Waiting-for PIN");
		} else if (getTimeoutState() == TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_ACCOUNT_SELECTION) {
			if (transactionResponse.isChipnPin()) {
				sendDisplayText("Transaction-Cancelled-Please Remove-Card");	
			} else {
				sendDisplayText("Transaction-Cancelled");
			}
		} else {
			sendDisplayText("Transaction-Aborted");
		}

		MIURAError error = new MIURAError();

		if (offlineApproved) {
			LogUtils.log(logTag, "Continue Transaction error");
			
			error.setErrorCode(1009);
			error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed");
			error.setReversalReasonCode(ReversalReason.PROCESSOR_TIMEOUT);
		
		} else if (currentState == TransactionState.TransactionServiceState_WaitingFor_CardStatusChange_CardInserted) {			
			error.setErrorCode(2002);
			error.setErrorMessage("Time Out Wait for Card");			
		} else if (getTimeoutState() == TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_PIN) {
			error.setErrorCode(2003);
			error.setErrorMessage("Time Out Wait for PIN");			
		} else if (getTimeoutState() == TimeoutState.TRANSACTION_TIMEOUT_WAIT_FOR_ACCOUNT_SELECTION) {
			error.setErrorCode(2004);
			error.setErrorMessage("Time Out Wait for Account Selection");
		} else {	
			error.setErrorCode(1005);
			error.setErrorMessage("Transaction cancelled due to timeout.");
		}
		
		setTimeoutState(TimeoutState.TRANSACTION_TIME_NONE);

		notifyError(error, true);
	}

	// RULES
	private boolean isEftposAccount() {
		boolean isEFTPOS = false;

		if (paymentRequest.IsEFTPOSSupported() && cardType != null) {

			switch (cardType) {
			case CARD_TYPE_CHEQUE:
			case CARD_TYPE_SAVINGS:
				isEFTPOS = true;
				break;
			default:
				break;
			}
		}

		return isEFTPOS;
	}

	/**
	 * Logs the state, the raw reply and its tags in tag and value pairs.
	 */
	private void logResponse(ParsedResponse response) {
		if (response != null) {
			LogUtils.log(logTag, "State: " + currentState);
			LogUtils.log(logTag, "Complete Response: " + response.getRawBuffer());

			ResponseData responseData = response.getCardOutcome();

			if (responseData != null) {
				ArrayList<String> tempArray = responseData.getTags();

				if (tempArray != null && tempArray.size() > 0) {
					for (int i = 0; i < tempArray.size(); i++) {
						LogUtils.log("TAG", tempArray.get(i++));
						LogUtils.log("Value", tempArray.get(i));
					}
				}
			}
		}
	}

	/**
	 * Callbacks from the payment flow. Some are posted to the main thread through ThreadUtils and
	 * some are called directly on the thread that handles the reply, so implementations should not
	 * assume one thread. onOnlineAuthorisationRequired expects a later call to
	 * onFinishOnlineAuthorisation, and onApplicationSelection a call to
	 * onFinishApplicationSelection.
	 */
	public interface MIURATransactionServiceListener extends BaseDriverListener {

		/**
		 * Executed when a Contact / Contactless Payment Card is detected
		 */
		void onCardDetected();

		/**
		 * Executed when the cardholder has to choose one of the card's
		 * EMV applications.
		 */
		void onApplicationSelection(
				ArrayList<MIURAApplicationSummary> appSelection);

		/**
		 * Executed when the transaction has to be authorised online.
		 */
		void onOnlineAuthorisationRequired(String message,
				MIURATransactionResponse transactionResponse);

		/**
		 * Executed when the Transaction finishes
		 * @param transactionResponse
		 */
		void onTransactionFinished(
				MIURATransactionResponse transactionResponse);

		/**
		 * Executed when the terminal status changes.
		 * @param statusCode: status code
		 * @param text: Description of Event
		 */
		void onTerminalStatusChanged(int statusCode, String text);

		/**
		 * Executed before waiting for a Payment Card.  Allows time for UI Mods  
		 */
		void onPrepareWaitForCard();

		/**
		 * Executed when the card has to be removed from the card reader.  Allows time for UI Mods  
		 * @param transactionResponse
		 */
		void onWaitForRemoveCard(MIURATransactionResponse transactionResponse);

	}

	/**
	 * Write progress isn't used.
	 */
	@Override
	public void onProgress(float progress) {
	}

	/**
	 * Once MAC.data is written, and only while still verifying, the MAC is sent against that file
	 * with a 60 s timer; the reply goes to handleVerifyResponse.
	 */
	@Override
	public void onCompleteWriteFile(String message) {
		if (getState() == TransactionState.TransactionServiceState_Verify_Response) {
			TagDataRequest tag = new TagDataRequest();
			tag.buildTagData("MAC.data", this.macValue);
			sendCommand3(tag, true, 60000);
		}
	}

	/**
	 * A failed MAC file write while verifying resets the reader and reports 1009 with a terminal
	 * error reversal, stopping events.
	 */
	@Override
	public void onErrorWriteFile(MIURAError error) {
		if (getState() == TransactionState.TransactionServiceState_Verify_Response) {
			abortAndUnregisterEvents("Transaction-Error");

			if (listener != null) {
				LogUtils.log(logTag, "Continue Transaction error");
				MIURAError reversal = new MIURAError();
				reversal.setErrorCode(1009);
				reversal.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed");
				reversal.setReversalReasonCode(ReversalReason.TERMINAL_ERROR);
				notifyError(reversal, true);
			}
		}
	}
	
	/**
	 * Reports an error to the listener; with unregister true it first cancels timers and stops
	 * events, which ends the transaction.
	 */
	private void notifyError(MIURAError error, boolean unregister) {
		if (unregister) {
			TimerManager.cancelAllTimers();
			unregisterEvents();
		}

		if (listener != null) {
			listener.onError(error);
		}
	}

}
