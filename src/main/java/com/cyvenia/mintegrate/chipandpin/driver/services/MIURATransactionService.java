/*
 * Runs one card payment on a card reader as a state machine over a connector.
 * startTransactionWithAmount builds the per-transaction objects and prompts for a card or tap.
 * From then on each reader reply arrives through onEvent and is dispatched on the current
 * TransactionState, and the chosen handler sends the next reader command through sendCommand. The
 * listener chooses an application or account, performs online authorisation and receives errors
 * and the final result; the host result returns through onFinishOnlineAuthorisation, which may
 * check a MAC by writing a file to the reader before the card session continues. Commands sent
 * with a timer arm TimerManager, whose expiry lands in onTimerComplete, and the transaction and
 * wait states are static fields shared by every instance.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import android.bluetooth.BluetoothDevice;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvDecoder;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.parser.TransactionResponseParser;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ExtendedTransactionRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.KernelResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.OptionRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SelectAidRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SelectionConfigureRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetCardDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.TransactionDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.TransactionRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.ApplicationInfo;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardEventParser;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.AccountSelector;
import com.cyvenia.mintegrate.chipandpin.driver.util.DateTimeUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.PaymentFlowRules;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the AccountSelector's listener (onAccountSelProcessCompleted, onUserSelectionRequired),
 * as the TimerManager's listener (onTimerComplete), and as the listener of the
 * MIURAWriteFileService created for MAC checking (onCompleteWriteFile, onErrorWriteFile,
 * onProgress). prepareTransaction registers it with TimerManager through a static setter, so the
 * most recently prepared service receives the timeouts.
 */
public class MIURATransactionService extends BaseTransactionService implements AccountSelector.SelectionListener,
        TimerManager.TimerListener, MIURAWriteFileService.WriteFileListener {
    private String logTag = MIURATransactionService.class.getSimpleName();
    /**
     * States of the payment flow. onEvent switches on them to pick a handler, and the states with
     * no case there (Initial, Transaction_Complete) drop reader responses. Transitions are made
     * only through setState, and nothing enforces an order between them.
     */
    private enum TransactionState {Initial, Payment_Selection, WaitingFor_CardStatusChange_CardInserted,
        Transaction_Processing, Application_Selection, Online_Authorization, Verify_Response,
        Update_Transaction_Status, Remove_Card, CardStatusChange_CardRemoved, Transaction_Complete,}
    /**
     * Static, so every instance of the service reads and writes the same state. The constructor
     * resets it to Initial, which also affects a transaction that another instance is running.
     */
    private static TransactionState currentState;
    /**
     * Records what the reader is waiting for from the cardholder. onTimerComplete uses it to
     * choose the timeout message and error code, and handlers set it back to NONE once the awaited
     * reply arrives. Like currentState it is static and shared.
     */
    private enum WaitState {NONE, WAIT_FOR_PIN, WAIT_FOR_CARD, WAIT_FOR_ACCOUNT_SELECTION}
    private static WaitState waitState;
    /**
     * The ordinals are passed to onTerminalStatusChanged as status codes: PIN entry is 0,
     * application selection 1 and transaction processing 2, so reordering the constants changes
     * the codes that listeners see.
     */
    public enum TerminalStatus {TERMINAL_STATUS_PIN_ENTRY, TERMINAL_STATUS_APPLICATION_SELECTION,
        TERMINAL_STATUS_TRANSACTION_PROCESSING}

    /**
     * Each failed chip read counts toward this limit in handleFallback; once fallbackCount reaches
     * 3 the flow asks for a swipe instead of a reinsert.
     */
    private final int maxFallbackAttempts = 3;
    private int fallbackCount = 0;

    /**
     * Kept from the last onUserSelectionRequired call so that an UNKNOWN account reply can show
     * the same selection again.
     */
    String selectionPrompt;
    String selectionSubtitle;
    private MIURATransactionServiceListener listener;
    private String amount;
    private MIURATransactionResponse.AccountType accountType;
    /**
     * Tag-to-value pairs collected from magstripe reads and tag responses.
     * sendOnlineAuthorisationWithTags adds DFA208 and encodes every entry as TLV for the
     * authorisation data. prepareTransaction does not clear it.
     */
    private HashMap<String, String> tagValues = new HashMap<String, String>();
    private ArrayList<AccountSelectionConfig.AccountTags> accountSummaries;
    private ArrayList<AccountSelectionConfig.AccountRecord> accountOptions;
    private AccountSelector accountSelector;
    /**
     * MAC value that verifyMacThenContinue splits off the host continue data. onCompleteWriteFile
     * sends it to the reader after the rest of the data has been written as a file.
     */
    private String macData;
    /**
     * Host continue data, upper-cased, set in the success branch of onFinishOnlineAuthorisation.
     * parseResponseCode reads the response code from it, and handleCancelTransaction treats a
     * non-empty value as a sign that the host has already answered.
     */
    private String continueData;
    private MIURATransactionResponse transactionResponse;
    private TransactionResponseParser emvParser;
    private PaymentFlowRules transactionPolicy;
    private SessionStore sessionStore;
    private String track2Data;
    private MIURAPaymentRequest paymentRequest;
    private com.cyvenia.mintegrate.chipandpin.driver.dto.TransactionState transactionDetails;
    private boolean contactlessSupported;
    private String serviceCode;
    /**
     * Holds a single DFA208 TLV that storeAccountIndex builds from the chosen account index. Its
     * text is appended to authorisation data that does not already contain DFA208, and its last
     * two characters become the DFA208 value in sendOnlineAuthorisationWithTags.
     */
    private StringBuffer eftposTagBuffer = new StringBuffer();
    private MIURAWriteFileService macFileWriter;
    /**
     * True when parseResponseCode found a response code in the accepted set (00, 08, 10 or 11).
     * While it is true, a card decline or a timeout is reported as error 1009, needing reversal,
     * instead of a plain decline or timeout.
     */
    private boolean continueRequired;
    /**
     * Tracks whether enableCardStatusNotifications has sent OptionRequest(true), so that method
     * sends it at most once until disableCardStatusNotifications clears the flag.
     */
    private boolean cardStatusEnabled;

    /**
     * Constructing a service resets the shared static state to Initial, so a new instance changes
     * the state seen by any instance already running. The listener may be null; every callback
     * guarded by a null check is then skipped.
     */
    public MIURATransactionService(MIURATransactionServiceListener listener, Connector connector) {
        super(connector);
        this.listener = listener;
        setState(TransactionState.Initial);
        sessionStore = new SessionStore();
        unregisterEvents();
    }

    /**
     * Uses the shared reader connection.
     */
    public MIURATransactionService(MIURATransactionServiceListener listener) {
        this(listener, ReaderController.getInstance().getConnector());
    }

    /**
     * A service without a listener on the shared reader connection, which is open to the given
     * device; used to stop the reader's current transaction.
     */
    public MIURATransactionService(BluetoothDevice device) {
        this(null, ReaderController.getInstance().getConnector());
    }

    /**
     * Entry point for each reader response delivered by EventBus. The response is routed by the
     * current state, and the handler it reaches decides the next command.
     */
    @Override
    public void onEvent(CardResponse response) {
        DriverLog.logDebug(logTag, "onEvent: ");
        // Stops EventBus from passing this response on to lower-priority subscribers, so only this
        // service acts on it.
        EventBus.getDefault().cancelEventDelivery(response);

        DriverLog.logResponse(logTag, response);
        switch (getState()) {
            case WaitingFor_CardStatusChange_CardInserted:
                handleCardStatusChange(response);
                break;

            case Payment_Selection:
                handleAccountSelectionResponse(response);
                break;
            case Application_Selection:
                handleCardRemovedDuringSelection(response);
                break;
            case Transaction_Processing:
                handleTransactionProcessingResponse(response);
                break;
            case Verify_Response:
                handleVerifyResponse(response);
                break;
            // While the host is authorising, errors go to handleTransactionError. For chip
            // transactions, a card-removal event cancels with a CUSTOMER_CANCELLED reversal
            // reason. The cancelPending check keeps repeated removal events from cancelling twice,
            // and onFinishOnlineAuthorisation later sees cancelPending and reports the host reply
            // as a cancel.
            case Online_Authorization:
                emvParser.setCardResponse(response);
                if (response.isError()) {
                    handleTransactionError(response);
                } else if (transactionResponse.isChipnPin()) {
                    if (emvParser.checkCardRemoved(response, transactionDetails)) {
                        if (!transactionDetails.isCancelPending()) {
                            transactionDetails.setCardRemoved(true);
                            if (transactionResponse != null) {
                                transactionResponse.setReversalReason(MIURATransactionResponse.ReversalReason.CUSTOMER_CANCELLED);
                            }
                            handleCancelTransaction();
                        }
                    }
                }
                break;
            case Remove_Card:
                handleRemoveCardResponse(response);
                break;
            case Update_Transaction_Status:
                handleCardRemovalCheck(response);
                break;
            case CardStatusChange_CardRemoved:
                handleCardReinsertEvent(response);
                break;
        }
    }

    /**
     * Used while the listener decides the final status. An E1 card event only updates the
     * cardRemoved flag, which updateTransactionStatus reads to choose between asking for removal
     * and finishing. Events that fail to parse leave the flag unchanged.
     */
    private void handleCardRemovalCheck(CardResponse response) {
        if (response.getTagValues() != null) {
            if (response.getTagValues().getTemplateType() == TagValueList.TemplateType.E1) {
                if (response.getTagValues() != null) {
                    ArrayList<String> values = response.getTagValues().getValues();
                    CardEventParser eventParser = new CardEventParser();
                    if (eventParser.parseEvents(values)) {
                        transactionDetails.setCardRemoved(!eventParser.isCardPresent());
                    }
                }
            }
        }
    }

    /**
     * Handles the reader's reply to the MAC check started by verifyMacThenContinue and continued
     * in onCompleteWriteFile.
     */
    private void handleVerifyResponse(CardResponse response) {
        TagValueList tagValues = response.getTagValues();
        if (tagValues != null) {
            TagValueList.TemplateType template = tagValues.getTemplateType();

            // Only an unsolicited E1 response (card event) or an EE response goes on to MAC
            // verification; an E1 is only checked for card removal.
            if (response.isSolicited() || template != TagValueList.TemplateType.E1) {
                if (template == null || template != TagValueList.TemplateType.EE) {
                    return;
                }
            }
            if (template == TagValueList.TemplateType.E1) {
                emvParser.checkCardRemoved(response, transactionDetails);
                return;
            }
        }

        // Only an EE reply, or a reply with no tag list, gets here. Traced: a solicited E1 returns
        // at the first test because it is not EE; an unsolicited E1 passes the first test and
        // returns after the card-removal check; an EE passes both. All timers are cancelled
        // because the SetCardDataRequest was sent with a 60-second timer.
        TimerManager.cancelAllTimers();

        emvParser.setCardResponse(response);

        // isFlagSet decides the MAC result. On success a chip transaction continues the card
        // session with finishContinueTransaction. A contactless one first resets the reader kernel
        // through abortAndUnregisterEvents with no message, then completes without further card
        // exchange.
        if (!response.isError() && emvParser.isFlagSet(response)) {
            DriverLog.logDebug(logTag, "handleVerifyMACResponse: SUCCESS");

            setState(TransactionState.Transaction_Processing);
            if (transactionResponse.isChipnPin()) {
                finishContinueTransaction();
            } else {
                if (transactionResponse.isContactlessTransaction()) {
                    abortAndUnregisterEvents(null);
                }

                completeTransactionWithResult();
            }
        } else {
            // A failed check ends the transaction and reports error 1009 with reason
            // MAC_VALIDATION_ERROR, telling the listener that the host approval must be reversed.
            DriverLog.logDebug(logTag, "handleVerifyMACResponse: FAILED");

            abortAndUnregisterEvents("Transaction-Error");
            setState(TransactionState.Transaction_Complete);

            if (listener != null) {
                MIURAError error = new MIURAError();
                error.setErrorCode(1009);
                error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
                error.setReversalReasonCode(MIURATransactionResponse.ReversalReason.MAC_VALIDATION_ERROR);
                listener.onError(error);
            }
        }
    }

    /**
     * Builds fresh per-transaction objects and sends the first reader command. The order matters:
     * transactionDetails must exist before PaymentFlowRules and promptForCard use it, and
     * TimerManager's listener is set before any command schedules a timer.
     */
    private void prepareTransaction() {
        transactionResponse = new MIURATransactionResponse();
        emvParser = new TransactionResponseParser();
        transactionDetails = new com.cyvenia.mintegrate.chipandpin.driver.dto.TransactionState();

        TimerManager.setListener(this);
        TimerManager.cancelAllTimers();

        // Credit is the starting account type; account selection may replace it later.
        accountType = MIURATransactionResponse.AccountType.CREDIT;
        transactionPolicy = new PaymentFlowRules(paymentRequest, transactionDetails);

        accountSelector = new AccountSelector(this);
        accountSelector.setSelectedConfig(paymentRequest.getAccountSelectionConfig());

        transactionResponse.setAccountType(MIURATransactionResponse.AccountType.CREDIT);
        eftposTagBuffer.delete(0, eftposTagBuffer.length());
        transactionDetails.setPaymentMode(paymentRequest.getPaymentMode());

        transactionResponse.setChipnPin(true);

        // contactlessSupported is true only for the CONTACTLESS and ALL modes. Traced: mode
        // CONTACTLESS gives contactless true and chipnPin false; mode ALL keeps both true, so an
        // inserted chip card can still be handled; without contactless support only chipnPin is
        // true.
        if (contactlessSupported) {
            transactionResponse.setContactlessTransaction(true);

            if (paymentRequest.getPaymentMode() != MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL) {
                transactionResponse.setChipnPin(false);
            }
        }

        setState(TransactionState.Initial);

        // A contactless start sends the transaction data and lets the reader wait for a tap; in
        // ALL mode card-status notifications are also turned on so that an inserted or swiped card
        // is reported. Otherwise the cardholder is prompted to insert or swipe.
        if (transactionResponse.isContactlessTransaction()) {
            if (paymentRequest.getPaymentMode() == MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL) {
                enableCardStatusNotifications();
            }

            sendTransactionStart();
        } else {
            promptForCard(true);
        }

        // Any reply handled after this point is dispatched as a wait for card insertion, including
        // replies to the command just sent.
        setState(TransactionState.WaitingFor_CardStatusChange_CardInserted);
        if (listener != null) {
            listener.onPrepareWaitForCard();
        }
    }

    /**
     * Sends the notification request with a 60-second timer only when the flag shows it is not
     * already on.
     */
    private void enableCardStatusNotifications() {
        if (!cardStatusEnabled) {
            sendCommand(new OptionRequest(true), true, 60000);
            cardStatusEnabled = true;
        }
    }

    /**
     * Sends the request every time and without a timer, then clears the flag so that a later
     * enable sends again.
     */
    private void disableCardStatusNotifications() {
        DriverLog.logError("disable card status command");
        sendCommand(new OptionRequest(false), false, 0);
        cardStatusEnabled = false;
    }

    /**
     * Reply to the online PIN command for a chip EFTPOS account. A success reply without both
     * DFAE04 and DFAE05 is ignored, which leaves the PIN timer and WAIT_FOR_PIN in place. With
     * both tags, the oldest timer is cancelled, the raw reply becomes the PIN data, and online
     * authorisation starts.
     */
    private void handleOnlinePinResponse(CardResponse response) {
        if (!response.isError()) {
            emvParser.setCardResponse(response);

            String serialNumber = emvParser.getTagValue("DFAE04");
            String enciphermentType = emvParser.getTagValue("DFAE05");
            if ((serialNumber == null) || (enciphermentType == null)) {
                return;
            }

            TimerManager.cancelOldestTimer();
            setWaitState(WaitState.NONE);
            transactionDetails.setPinData(response.getResponseData().toString());
            showMessageOnDevice("Authorising-Please Wait");

            transactionDetails.setAuthorisationStarted(true);
            startOnlineAuthorisation();
        } else {
            // An error reply unregisters events, cancels all timers and reports error 10001,
            // without a kernel reset.
            unregisterEvents();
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
     * Reply carrying PIN and tags for a magstripe transaction. finished is true on the path from a
     * tagless 0c reply, which skips the DFAE04/DFAE05 check; otherwise a reply that lacks either
     * tag is ignored.
     */
    private void handleTagResponse(CardResponse response, boolean finished) {
        emvParser.setCardResponse(response);

        if (!response.isError()) {
            if (!finished) {
                String serialNumber = emvParser.getTagValue("DFAE04");
                String enciphermentType = emvParser.getTagValue("DFAE05");
                if ((serialNumber == null) || (enciphermentType == null)) {
                    return;
                }
            }

            TagValueList tags = response.getTagValues();
            if (tags != null){
                ArrayList<String> values = tags.getValues();
                if (values != null) {
                    // tag and value entries alternate after the first two entries
                    for (int index = 2; index < values.size(); index++){
                        // Java evaluates the arguments left to right, so the key is read at index
                        // and the value at index+1, and the extra increment plus the loop's own
                        // step move two entries per pass. Worked example: values [v0, v1, DFAE04,
                        // a, DFAE05, b] store DFAE04→a and DFAE05→b.
                        tagValues.put(values.get(index++), values.get(index));
                    }
                }
            }

            TimerManager.cancelOldestTimer();
            setWaitState(WaitState.NONE);

            // Cancels the PIN timer and sends the collected tags, with DFA208, to the host through
            // sendOnlineAuthorisationWithTags.
            sendOnlineAuthorisationWithTags();
        } else {
            MIURAError error = new MIURAError();
            error.setErrorCode(10001);
            error.setErrorMessage("Get Onine PIN Error");
            if (this.listener != null) {
                this.listener.onError(error);
            }
        }
    }

    /**
     * While the listener is choosing an application, a card event showing no card ends the
     * transaction: the reader kernel is reset with a card-removed message and error 1004 is
     * reported. Replies that fail to parse, or that show a card present, are ignored.
     */
    private void handleCardRemovedDuringSelection(CardResponse response) {
        if (response != null) {
            TagValueList tagValues = response.getTagValues();
            if (tagValues != null) {
                ArrayList<String> values = tagValues.getValues();
                CardEventParser eventParser = new CardEventParser();

                if (eventParser.parseEvents(values)) {
                    if (!eventParser.isCardPresent()) {
                        transactionDetails.setCardRemoved(true);

                        abortAndUnregisterEvents("Transaction-Cancelled-Card Removed-During Transaction");
                        if (listener != null) {
                            MIURAError error = new MIURAError();
                            error.setErrorCode(1004);
                            error.setErrorMessage("ICC Card Not Detected");
                            listener.onError(error);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes once the card is out. Card presence defaults to the stored cardRemoved flag and is
     * replaced by a parsed card event when one is given. Calls with null therefore finish at once
     * if the card is recorded as removed, while a reply still showing the card waits for the next
     * event.
     */
    private void handleRemoveCardResponse(CardResponse response) {
        boolean cardPresent = !transactionDetails.isCardRemoved();

        if ((response != null) && (response.getTagValues() != null)) {
            ArrayList<String> tags = response.getTagValues().getValues();
            CardEventParser cardEventParser = new CardEventParser();

            if (cardEventParser.parseEvents(tags)) {
                cardPresent = cardEventParser.isCardPresent();
            }
        }

        if (!cardPresent) {
            // Approved or pending shows a signature or approval message, and declined also resets
            // the kernel. Other statuses show nothing, but the listener still receives the
            // response and the transaction is finished.
            if ((transactionResponse.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_APPROVED)
                    || (transactionResponse.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING)) {
                if (transactionResponse.isSignatureRequired()) {
                    showMessageOnDevice(" Waiting For -Signature");
                } else {
                    showMessageOnDevice("Transaction-Approved");
                }
            } else if (transactionResponse.getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED) {
                showMessageOnDevice("Transaction-Declined");
                abortAndUnregisterEvents(null);
            }
            if (this.listener != null) {
                this.listener.onTransactionFinished(transactionResponse);
            }

            finishTransaction();
        }
    }

    /**
     * Central handler during Transaction_Processing. An error goes to handleTransactionError, a
     * reply with tags is routed by its template, and a tagless reply is read only for magstripe
     * PIN or EFTPOS flows.
     */
    private void handleTransactionProcessingResponse(CardResponse response) {
        emvParser.setCardResponse(response);

        if (!response.isError()) {
            TagValueList tagValues = response.getTagValues();

            if (tagValues != null) {
                // The template of the reply chooses the next step. E0 and unlisted templates are
                // only logged and change nothing, so the flow waits for another reply or a
                // timeout.
                switch (tagValues.getTemplateType()) {
                case E0:
                    DriverLog.logDebug(logTag, "E0 template");
                    break;
                case E1:
                    DriverLog.logDebug(logTag, "E1 template");
                    handleCardDetectedResponse(response);
                    break;
                case E2:
                    DriverLog.logDebug(logTag, "E2 template");
                    handleApplicationSelectionResponse(response);
                    break;
                case E3:
                    DriverLog.logDebug(logTag, "E3 template");
                    handleAuthorisationResponse(response);
                    break;
                case E4:
                    DriverLog.logDebug(logTag, "E4 template");
                    handleContinueResponse(response);
                    break;
                case E5:
                    DriverLog.logDebug(logTag, "E5 template");
                    handleCardDeclineResponse(response);
                    break;
                case E6:
                    DriverLog.logDebug(logTag, "E6 template");
                    handleUnsolicitedResponse(response);
                    break;
                // EE replies are only logged, and only when an EFTPOS account is selected.
                case EE:
                    DriverLog.logDebug(logTag, "EE template");
                    if (isEftposAccountSelected()) {
                        handleEeResponse(response);
                    }
                    break;
                default:
                    DriverLog.logDebug(logTag, "default case! Nothing to process the response");
                    break;
                }
            } else if (transactionDetails.isMagStripePinRequired() || isEftposAccountSelected()) {
                if ((response != null) && (response.getResponseData() != null)
                        && response.getResponseData().toString().compareToIgnoreCase("08") == 0) {
                    transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_CANCELLED);
                    transactionResponse.setSignatureRequired(false);

                    MIURAError error = new MIURAError();
                    error.setErrorCode(40769);
                    error.setErrorMessage("User cancelled");
                    showMessageOnDevice(error.getErrorMessage());

                    listener.onError(error);
                } else if (response.getResponseData().toString().compareToIgnoreCase("0c") == 0) {
                    if (!isEftposAccountSelected()) {
                        if (transactionDetails.isMagStripePinRequired()) {
                            handleTagResponse(response, true);
                        }
                    }
                }
            }
        } else {
            handleTransactionError(response);
        }
    }

    /**
     * Handles a reader status word received while waiting for a contactless tap. The contactless
     * flag is cleared first, so any later reply is handled as a contact card; 9f43 only turns
     * card-status notifications on.
     */
    private void handleContactlessCode(String statusWord) {
        boolean swipeAllowed = true;

        transactionResponse.setContactlessTransaction(false);

        if (statusWord.equalsIgnoreCase("9f43")) {
            enableCardStatusNotifications();
            return;
        }

        // 9f41 reports a user cancel and closes the transaction, 9f42 is handled exactly as a
        // timeout, and 9f44 only allows swiping.
        if (statusWord.equalsIgnoreCase("9f41")) {
            MIURAError error = new MIURAError();
            error.setErrorCode(40769);
            error.setErrorMessage("User cancelled");
            showMessageOnDevice(error.getErrorMessage());

            notifyError(error, true);
        } else if (statusWord.equalsIgnoreCase("9f42")) {
            onTimerComplete();
        } else if (statusWord.equalsIgnoreCase("9f44")) {
            transactionDetails.setSwipeAllowed(true);
        } else {
            // Any other status word reports an error and prompts for a contact card. 9f0d reports
            // contactless as unsupported, 9fc3 refuses swiping, and every other code allows insert
            // or swipe. Example: 9fc3 gives error 2007 and a prompt without the swipe option.
            MIURAError error = new MIURAError();
            if (statusWord.equalsIgnoreCase("9f0d")) {
                error.setErrorCode(2009);
                error.setErrorMessage("Contactless transaction not supported");
            } else if (statusWord.equalsIgnoreCase("9fc3")) {
                error.setErrorCode(2007);
                error.setErrorMessage("Please insert card");
                swipeAllowed = false;
            } else {
                error.setErrorCode(2005);
                error.setErrorMessage("Please insert or swipe card");
            }

            notifyError(error, false);

            promptForCard(swipeAllowed);
        }
    }

    /**
     * Maps an error reply's status word to an action; non-error replies are ignored. statusWord is
     * the two status bytes joined and lower-cased, for example "9F" + "41" gives "9f41".
     */
    private void handleTransactionError(CardResponse response) {
        if (response.isError()) {
            String statusWord = (response.getStatusWord1() + response.getStatusWord2()).toLowerCase();
            TimerManager.cancelAllTimers();

            // While waiting for a card, a contactless start passes the code to
            // handleContactlessCode. A contact wait ignores 9f41 and 9fff and re-arms a 60-second
            // timeout, because all timers were just cancelled.
            if (currentState == TransactionState.WaitingFor_CardStatusChange_CardInserted) {
                if (transactionResponse.isContactlessTransaction()) {
                    handleContactlessCode(statusWord);
                    return;
                } else if (statusWord.equalsIgnoreCase("9f41") || statusWord.equalsIgnoreCase("9fff")) {
                    TimerManager.scheduleTimeout(60000);
                    return;
                }
            }

            // A contactless transaction ignores 9fff in every other state.
            if (transactionResponse.isContactlessTransaction() && statusWord.equalsIgnoreCase("9fff")) {
                return;
            }

            // 9f43 is always ignored, 9f41 only while a contactless magstripe transaction is in progress
            if (transactionResponse.isContactlessMagStripeTransaction()
                    && (currentState == TransactionState.Transaction_Processing || currentState == TransactionState.Online_Authorization)
                    && statusWord.equalsIgnoreCase("9f41") || statusWord.equalsIgnoreCase("9f43")) {
                return;
            }

            // For 9f41 in other states: when handleContinueResponse has set onlinePinPending, the
            // flag is cleared and requestOnlinePin is sent. Otherwise the kernel is reset and a
            // user cancel closes the transaction.
            if (statusWord.equalsIgnoreCase("9f41")) {
                if (transactionDetails.isOnlinePinPending()) {
                    transactionDetails.setOnlinePinPending(false);
                    requestOnlinePin();
                } else {
                    sendCommand(new KernelResetRequest(), false, 0);

                    MIURAError error = new MIURAError();
                    error.setErrorCode(40769);
                    error.setErrorMessage("User cancelled");

                    showMessageOnDevice(error.getErrorMessage());
                    notifyError(error, true);
                }
            } else if (statusWord.equalsIgnoreCase("9f28") || statusWord.equalsIgnoreCase("9f30")) {
                handleFallback();
            } else {
                // Any other code is turned into an error by the parser. Code 40739 is handled as
                // card removal and cancels through handleCancelTransaction instead of being
                // reported directly. In both cases the transaction then ends and events are
                // unregistered.
                MIURAError error = emvParser.buildError();
                DriverLog.logDebug(logTag, "Error: " + error.getErrorCode());

                if (error.getErrorCode() != 40739) {
                    if (listener != null) {
                        notifyError(error, false);
                    }
                    showMessageOnDevice(error.getErrorMessage());
                } else {
                    transactionDetails.setCardRemoved(true);
                    handleCancelTransaction();
                }

                setState(TransactionState.Transaction_Complete);
                TimerManager.cancelAllTimers();
                unregisterEvents();
            }
        }
    }

    /**
     * Starts a contactless transaction. The refund-or-void flag uses the non-short-circuit |, so
     * both getters are always called. No timer is started here.
     */
    private void sendTransactionStart() {
        TransactionDataRequest request = new TransactionDataRequest();
        request.buildTransactionData(amount, paymentRequest.getCountryCode(), paymentRequest.isRefund() | paymentRequest.isVoid());
        sendCommand(request, false, 0);
    }

    /**
     * Prompts for a contact card. The contactless flag is cleared first, and swipeAllowed is
     * stored so that a later magstripe read can be accepted or refused. The amount is shown with
     * "S$" when the policy reports a Singapore code and with "$" otherwise, and the notification
     * request is sent with a 60-second timer.
     */
    private void promptForCard(boolean swipeAllowed) {
        if (transactionResponse != null) {
            transactionResponse.setContactlessTransaction(false);
        }

        transactionDetails.setSwipeAllowed(swipeAllowed);

        String currency = "$";
        if (transactionPolicy.isSingaporeCode()) {
            currency = "S$";
        }

        String transactionAmount = HexUtil.formatAmount(amount, currency);
        String transactionLabel = getTransactionTypeLabel();
        String message;
        if (swipeAllowed) {
            message = String.format("Please Insert or-Swipe Card- %s -Amount:%s", transactionLabel, transactionAmount);
        } else {
            message = String.format("Please Insert-Card- %s -Amount:%s", transactionLabel, transactionAmount);
        }
        showMessageOnDevice(message);

        sendCommand(new OptionRequest(true), true, 60000);
    }

    /**
     * Cancels because the card was removed or a cancel was requested. cancelPending and the
     * CUSTOMER_CANCELLED reversal reason are set in every case, so onFinishOnlineAuthorisation
     * knows to report the host reply as a cancel.
     */
    private void handleCancelTransaction() {
        DriverLog.logDebug(logTag, "handleCancelTransaction: " + currentState);
        transactionDetails.setCancelPending(true);
        transactionResponse.setReversalReason(MIURATransactionResponse.ReversalReason.CUSTOMER_CANCELLED);

        // Outside online authorisation the reader kernel is reset at once. A non-empty
        // continueData means the host has already answered, so the error is 1009 (reversal
        // needed); otherwise it is 1004. Either error carries the current reversal reason, and the
        // transaction is left open because notifyError gets false.
        if (getState() != TransactionState.Online_Authorization) {
            sendCommand(new KernelResetRequest(), false, 0);

            if (listener != null) {
                MIURAError error = new MIURAError();

                if ((continueData != null) && !continueData.isEmpty()) {
                    error.setErrorCode(1009);
                    error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
                    error.setReversalReasonCode(transactionResponse.getReversalReason());

                    showMessageOnDevice("Cancelling-Transaction");
                } else {
                    if (transactionDetails.isCardRemoved()) {
                        showMessageOnDevice("Transaction-Cancelled-Card Removed-During Transaction");
                    } else {
                        showMessageOnDevice("Transaction-Cancelled");
                    }

                    error.setErrorCode(1004);
                    error.setErrorMessage("ICC Card Not Detected");
                }

                error.setReversalReasonCode(transactionResponse.getReversalReason());
                notifyError(error, false);
            }
        } else {
            // During online authorisation no kernel reset is sent, and the host reply still due is
            // handled later through cancelPending. The error closes the transaction: 1004 if the
            // card was removed, otherwise 40769.
            MIURAError error = new MIURAError();

            if (transactionDetails.isCardRemoved()) {
                showMessageOnDevice("Cancelling");
                error.setErrorCode(1004);
                error.setErrorMessage("ICC Card Not Detected");

            } else {
                showMessageOnDevice("User cancelled");
                error.setErrorCode(40769);
                error.setErrorMessage("User cancelled");
            }

            notifyError(error, true);
        }
    }

    /**
     * Counts a failed chip read. Worked example with the limit 3: the first and second failures
     * (count 1 and 2) report error 1001, ask for the card to be removed and inserted again, and
     * refuse swiping; the third (count 3) reports 9001 and allows a swipe. The new state sends the
     * next card event to handleCardReinsertEvent.
     */
    private void handleFallback() {
        DriverLog.logDebug(logTag,"handleFallback");
        transactionResponse.setContactlessTransaction(false);

        fallbackCount++;
        setState(TransactionState.CardStatusChange_CardRemoved);

        MIURAError error = new MIURAError();

        if (fallbackCount < maxFallbackAttempts) {
            error.setErrorCode(1001);
            error.setErrorMessage("ICC Chip Error, Not EMV Compatible");
            showMessageOnDevice("Card Error-Please Remove-Card and Try-Again");
            transactionDetails.setSwipeAllowed(false);
        } else {
            error.setErrorCode(9001);
            error.setErrorMessage("ICC chip error, fall back allowed");
            showMessageOnDevice("Card Error- -Please Swipe-Card");
            transactionDetails.setSwipeAllowed(true);
        }

        if (listener != null) {
            notifyError(error, false);
        }
    }

    /**
     * An unsolicited E1 is a card event and only updates cardRemoved. A solicited E1 carries PIN
     * results: magstripe PIN goes to handleTagResponse and a chip EFTPOS account goes to
     * handleOnlinePinResponse. Other solicited E1 replies are ignored.
     */
    private void handleCardDetectedResponse(CardResponse response) {
        if (!response.isSolicited()) {
            transactionDetails.setCardRemoved(emvParser.checkCardRemoved(response, transactionDetails));
            return;
        }

        if (transactionDetails.isMagStripePinRequired()) {
            handleTagResponse(response, false);
        } else if (isEftposAccountSelected() && transactionResponse.isChipnPin()) {
            handleOnlinePinResponse(response);
        }
    }

    /**
     * Has three outcomes: a list of candidate applications, a selected application with its data,
     * or neither. Directory entries are stored whenever they are parsed.
     */
    private void handleApplicationSelectionResponse(CardResponse response) {
        emvParser.setCardResponse(response);
        ArrayList<MIURAApplicationSummary> applicationSummaries = emvParser.parseApplicationSummaries();
        ArrayList<MIURAApplicationSummary> directoryEntries = emvParser.parseDirectoryEntries();
        if (directoryEntries != null) {
            transactionDetails.setDirectoryEntries(directoryEntries);
        }
        String unknownAID = emvParser.getTagValue("61");
        // With a list of applications, an EFTPOS account takes the first one without asking.
        // Otherwise the listener chooses and answers through onFinishApplicationSelection, and the
        // Application_Selection state makes a card removal in the meantime end the transaction.
        if (applicationSummaries != null) {
            TimerManager.cancelOldestTimer();

            if (isEftposAccountSelected()) {
                onFinishApplicationSelection(applicationSummaries.get(0));
            } else {
                showMessageOnDevice("Application-Selection");
                setState(TransactionState.Application_Selection);

                if (listener != null) {
                    listener.onApplicationSelection(applicationSummaries);
                }
            }
        } else if ((unknownAID == null) && !emvParser.hasEmptyResponse()) {
            // For a chip card with no tag 61 and a non-empty reply, tag 84 is stored as the AID
            // and DFAE57 as track2Data, and then account selection starts; a reply without DFAE57
            // leaves the flow waiting. When hasRequiredTags is false and hasCardholderAndLabel is
            // true, the reply's values are first added as declined tags.
            if (transactionResponse.isChipnPin()) {
                transactionDetails.setAid(emvParser.getTagValue("84"));
                transactionDetails.setEftposAid(emvParser.isPureEftposAid(transactionDetails.getAid(), paymentRequest));

                String track2Value = emvParser.getTagValue("DFAE57");
                if (track2Value != null) {
                    track2Data = track2Value;

                    if (!emvParser.hasRequiredTags() && emvParser.hasCardholderAndLabel()) {
                        emvParser.addDeclinedTags(response.getTagValues().getValues());
                    }

                    TimerManager.cancelOldestTimer();
                    accountSelector.selectAccount(transactionDetails.getAid(), track2Data);
                }
            }
        } else {
            // A reply with tag 61, or an empty reply, is answered with the default
            // application-selection command.
            sendCommand(new SelectAidRequest.Factory().createDefault(), false, 0);
        }
    }

    /**
     * Handles the reader's final result (E3). The parser fills the response first. A UnionPay PAN
     * (first four digits 6200 to 6299) needs a signature when the stored response code is 08, or
     * when it is 00 with a pending host status.
     */
    private void handleAuthorisationResponse(CardResponse response) {
        TimerManager.cancelAllTimers();
        emvParser.populateResponse(transactionResponse);

        if (isUnionPayPan(transactionResponse.getMaskedPan())) {
            if (transactionDetails.getResponseCode().equals("00")
                    && transactionDetails.getAuthorisationResult().getTransactionStatus() != null
                    && transactionDetails.getAuthorisationResult().getTransactionStatus().equals(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING)) {
                transactionResponse.setSignatureRequired(true);
            } else if (transactionDetails.getResponseCode().equals("08")) {
                transactionResponse.setSignatureRequired(true);
            }
        }

        // Sales, and any transaction already sent online, end here; a sale that reaches E3 before
        // authorisation started is treated as an unsupported card. A refund or void before
        // authorisation falls through and is sent online with this reply as the authorisation
        // data.
        if (!paymentRequest.isRefund() && !paymentRequest.isVoid() || transactionDetails.isAuthorisationStarted()) {
            if (!transactionDetails.isAuthorisationStarted()) {
                handleUnsupportedCard();
                return;
            }

            if (isEftposAccountSelected() && !isUnionPayPan(transactionResponse.getMaskedPan())) {
                transactionResponse.setSignatureRequired(false);
            }

            transactionResponse.setSecondGenCrypto(response.getResponseData().toString());

            // With a signature the status is pending and the card must come out first. Without
            // one, the listener decides the final status through onWaitForUpdateTransactionStatus
            // and updateTransactionStatus.
            if (transactionResponse.isSignatureRequired()) {
                transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);

                if (!transactionDetails.isCardRemoved()) {
                    showMessageOnDevice("Please Remove-Card");
                    setState(TransactionState.Remove_Card);
                    requestCardRemoval();
                } else {
                    handleRemoveCardResponse(response);
                }
            } else {
                waitForStatusUpdate();
            }
            return;
        }

        // The stored account TLV is appended only when the reply does not already contain DFA208
        // and EFTPOS or contactless applies; otherwise the data is sent as received.
        String requestData = response.getResponseData().toString();

        if (!response.getResponseData().toString().contains("DFA208")) {
            if (paymentRequest.isEFTPOSSupported() || transactionResponse.isContactlessTransaction()) {
                requestData = requestData + eftposTagBuffer;
            }
        }

        transactionDetails.setAuthorisationData(requestData);
        startOnlineAuthorisation();
    }

    /**
     * Handles the reader asking to go online (E4). The authorisation data is this reply plus, when
     * needed, the account TLV. It is built only when a listener is attached, so with no listener
     * the flow stops here.
     */
    protected void handleContinueResponse(CardResponse response) {
        emvParser.populateResponse(transactionResponse);

        if (isEftposAccountSelected() && !isUnionPayPan(transactionResponse.getMaskedPan())) {
            transactionResponse.setSignatureRequired(false);
        }

        TimerManager.cancelOldestTimer();
        setWaitState(WaitState.NONE);

        if (listener != null) {
            StringBuilder builder = new StringBuilder();

            builder.append(response.getResponseData().toString());

            if (!response.getResponseData().toString().contains("DFA208")) {
                if (paymentRequest.isEFTPOSSupported() || transactionResponse.isContactlessTransaction()) {
                    builder.append(eftposTagBuffer);
                }
            }

            transactionDetails.setAuthorisationData(builder.toString());

            // When the policy wants a PIN prompt for this account and online PIN has not yet been
            // restarted, the chip flow records PIN and CVM results, then resets the kernel with
            // onlinePinPending set. The 9f41 error or E5 reply that follows sees the flag and
            // moves on to requestOnlinePin or startOnlineAuthorisation. Otherwise the data goes
            // online at once.
            if (transactionPolicy.requiresPinPrompt(isEftposAccountSelected())
                    && !transactionDetails.isOnlinePinRestarted() && transactionResponse.isChipnPin()) {
                transactionDetails.setOnlinePinEntered((emvParser.getTagValue("DFAE04") != null));

                String cvmResultsTag = emvParser.getTagValue("9F34");
                // Reads two-character fields of tag 9F34 at offsets 0 and 4. Worked example:
                // "440002" gives code "44" and method "02", which counts, and "040000" gives code
                // "04", which also counts. PIN is marked verified only when the stored CVM result
                // is also "0205". Values shorter than six characters are skipped.
                if ((cvmResultsTag != null) && !transactionDetails.isOfflinePinVerified() && (cvmResultsTag.length() >= 6)) {
                    String code = cvmResultsTag.substring(0, 2);
                    String method = cvmResultsTag.substring(4, 6);
                    boolean pinSuccess = code.equals("04") || code.equals("05");
                    boolean noCvm = code.equals("44") && method.equals("02");
                    if ((pinSuccess || noCvm) && transactionDetails.getCvmResult().equals("0205")) {
                        transactionDetails.setPinVerified(true);
                    }
                }

                setState(TransactionState.Transaction_Processing);
                transactionDetails.setOnlinePinPending(true);
                sendCommand(new KernelResetRequest(), false, 0);
            } else {
                startOnlineAuthorisation();
            }
        }
    }

    /**
     * Handles a card decline (E5). The parser fills the response first, and an EFTPOS account
     * never needs a signature.
     */
    private void handleCardDeclineResponse(CardResponse response) {
        DriverLog.logDebug(logTag, "processE5Response");

        TimerManager.cancelAllTimers();
        emvParser.populateResponse(transactionResponse);

        if (isEftposAccountSelected()) {
            transactionResponse.setSignatureRequired(false);
        }

        // A decline that follows the kernel reset from handleContinueResponse: if offline PIN or
        // CVM is already done the flow goes online now, otherwise it asks for online PIN.
        if (transactionDetails.isOnlinePinPending()) {
            transactionDetails.setOnlinePinPending(false);

            if (transactionDetails.isOfflinePinVerified() || transactionDetails.isCvmCompleted()) {
                startOnlineAuthorisation();
            } else {
                requestOnlinePin();
            }
            return;
        }

        // Branches as the E3 handler does, with one addition: when there is no listener, a refund
        // or void also ends here.
        if (!paymentRequest.isRefund() && !paymentRequest.isVoid()
            || transactionDetails.isAuthorisationStarted() || listener == null) {
            if (!transactionDetails.isAuthorisationStarted()) {
                handleUnsupportedCard();
                return;
            }
            transactionResponse.setSecondGenCrypto(response.getResponseData().toString());

            // A true continueRequired means the host's response code was in the approved set while
            // the card declined. The error is therefore 1009 with reason CHIP_DECLINED and the
            // second crypto data, for reversal, and the transaction is left open.
            if (continueRequired) {
                if (listener != null) {
                    listener.onTerminalStatusChanged(0, "Cancelling");
                }

                if (listener != null) {
                    DriverLog.logDebug(logTag, "Continue Transaction error");

                    showMessageOnDevice("Cancelling");

                    MIURAError error = new MIURAError();
                    error.setErrorCode(1009);
                    error.setErrorMessage("Transaction Cancelled- By Card.");
                    error.setSecondGenCryptoEMV(response.getResponseData().toString());
                    if (transactionResponse != null) {
                        transactionResponse.setReversalReason(MIURATransactionResponse.ReversalReason.CHIP_DECLINED);
                    }
                    error.setReversalReasonCode(MIURATransactionResponse.ReversalReason.CHIP_DECLINED);

                    notifyError(error, false);
                }
            } else {
                // Without host approval the result is a decline. Chip cards wait for removal, or
                // finish at once if the card is already out; contactless transactions finish
                // immediately; other cases do nothing more here.
                transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);

                if (transactionResponse.isChipnPin()) {
                    if (!transactionDetails.isCardRemoved()) {
                        if (listener != null) {
                            listener.onWaitForRemoveCard(transactionResponse);
                        }
                        setState(TransactionState.Remove_Card);
                        showMessageOnDevice("Please Remove-Card");
                    } else {
                        handleRemoveCardResponse(response);
                    }
                } else if (listener != null) {
                    if (transactionResponse.isContactlessTransaction()) {
                        showMessageOnDevice("Transaction-Declined");

                        listener.onTransactionFinished(transactionResponse);
                        finishTransaction();
                    }
                }
            }
            return;
        }
        // A refund or void declined before going online is still sent for online authorisation,
        // with the account TLV appended as in the E3 handler.
        String requestData = response.getResponseData().toString();

        if (!response.getResponseData().toString().contains("DFA208")) {
            if (paymentRequest.isEFTPOSSupported() || transactionResponse.isContactlessTransaction()) {
                requestData = requestData + eftposTagBuffer.toString();
            }
        }

        showMessageOnDevice("Authorising-Please Wait");

        transactionDetails.setAuthorisationStarted(true);
        transactionDetails.setAuthorisationData(requestData);

        startOnlineAuthorisation();
    }

    private void handleUnsolicitedResponse(CardResponse response) {
        processUnsolicitedEvents(response);
    }

    private void handleEeResponse(CardResponse response) {
        DriverLog.logDebug(logTag, "Processing EE Response..");
    }

    /**
     * Turns an unsolicited E6 reply into onTerminalStatusChanged. Each value is read at its tag's
     * index plus one. C3 is parsed as a decimal status code, C4 is converted from hex to ASCII
     * text, and DFA102 values 02 or 05 are stored as the CVM flag. Example: C3 "12" gives status
     * 12, while a value such as "0A" fails to parse and is only printed.
     */
    private void processUnsolicitedEvents(CardResponse response) {
        DriverLog.logDebug(logTag, "Processing unsolicited events..");

        if (!response.isSolicited() && !response.isError()) {
            TagValueList tags = response.getTagValues();

            if ((tags != null) && (tags.getValues() != null)) {
                ArrayList<String> values = tags.getValues();

                if (values.contains("e6") || values.contains("E6")) {
                    int statusCodeIndex = values.indexOf("C3");
                    int messageIndex = values.indexOf("C4");
                    int flagIndex = values.indexOf("DFA102");

                    if ((statusCodeIndex != -1) && (messageIndex != -1)) {
                        String statusCode = values.get(statusCodeIndex + 1);
                        String message = values.get(messageIndex + 1);
                        String flagBit = values.get(flagIndex + 1);

                        if (flagBit != null) {
                            if (flagBit.equals("02") || flagBit.equals( "05")) {
                                transactionDetails.setCvmFlag(flagBit);
                            }
                        }

                        try {
                            if (listener != null) {
                                String statusMessage = HexUtil.hexToAscii(message);
                                listener.onTerminalStatusChanged(Integer.valueOf(statusCode), statusMessage);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * After a failed chip read, waits for the card to be taken out. On a removal event the flow
     * goes back to waiting for a card with a fresh 60-second timer. It prompts for an insert while
     * fallbackCount is below 3 and for a swipe once it reaches 3.
     */
    private void handleCardReinsertEvent(CardResponse response) {
        if ((response.getTagValues() != null) && (response.getTagValues().getValues() != null)) {
            DriverLog.logDebug(logTag, "MIURABERTLVEvent received: " + response.getTagValues().getValues().toString());

            if (response.getTagValues().getTemplateType() == TagValueList.TemplateType.E1) {
                ArrayList<String> values = response.getTagValues().getValues();
                TimerManager.cancelOldestTimer();

                CardEventParser eventParser = new CardEventParser();
                if (eventParser.parseEvents(values)) {
                    if (!eventParser.isCardPresent()) {
                        setState(TransactionState.WaitingFor_CardStatusChange_CardInserted);

                        String currency = "$";
                        if (transactionPolicy.isSingaporeCode()) {
                            currency = "S$";
                        }

                        String transactionAmount = HexUtil.formatAmount(amount, currency);
                        String transactionLabel = getTransactionTypeLabel();
                        String message;

                        if (fallbackCount < maxFallbackAttempts) {
                            message = String.format("Please Insert-Card- %s -Amount:%s", transactionLabel, transactionAmount);
                        } else {
                            message = String.format("Please Swipe Card- %s -Amount:%s", transactionLabel, transactionAmount);
                        }

                        TimerManager.scheduleTimeout(60000);
                        showMessageOnDevice(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the reader's answer to account selection. A reply whose value list contains "48"
     * anywhere is skipped with no other processing.
     */
    private void handleAccountSelectionResponse(CardResponse response) {
        TagValueList tags = response.getTagValues();

        if (tags != null) {
            for (String value : tags.getValues()) {
                if (value.equals("48")) {
                    return;
                }
            }
        }

        emvParser.setCardResponse(response);
        // The parser works out the account type from the reply and the stored account summaries,
        // and may write to eftposTagBuffer. A null type with no error leaves the flow waiting.
        accountType = emvParser.resolveAccountType(eftposTagBuffer, accountSummaries);

        if (response.isError()) {
            handleTransactionError(response);
        } else if (accountType != null) {
            TimerManager.cancelOldestTimer();
            transactionResponse.setAccountType(accountType);

            DriverLog.logDebug(logTag, "selectionType: " + accountType);
            // CREDIT keeps any signature requirement, and the other named accounts clear it.
            // UNKNOWN either picks an account automatically, when hasNoneAccount is true for the
            // DFA208 result, or shows the selection again with the saved prompt and options.
            switch (accountType) {
            case CREDIT:
                finishAccountSelectionFlow();
                break;

            case CREDIT_LINE:
            case SAVING:
            case CHEQUE:
            case CURRENT:
            case DEFAULT:
                transactionResponse.setSignatureRequired(false);

                finishAccountSelectionFlow();
                break;

            case UNKNOWN:
                String resultCode = emvParser.getTagValue("DFA208");

                if (accountSelector.hasNoneAccount(accountSummaries, resultCode)) {
                    accountSelector.chooseAccount(accountSummaries, resultCode);
                } else {
                    onUserSelectionRequired(selectionPrompt, selectionSubtitle, accountOptions, accountSummaries);
                }
                break;
            }
        }
    }

    /**
     * The next step once the account is known: chip cards request PIN through the
     * application-selection command, and magstripe cards go to
     * handleMagStripePostCardTypeSelection.
     */
    private void finishAccountSelectionFlow() {
        if (transactionResponse.isChipnPin()) {
            requestPinEntry();
        } else {
            handleMagStripePostCardTypeSelection();
        }
    }

    /**
     * Handles replies while waiting for a card to be presented. Errors go to
     * handleTransactionError, E1 card events start chip, fallback or magstripe handling, and E3 to
     * E6 templates are the reader's reply to a contactless tap.
     */
    private void handleCardStatusChange(CardResponse response) {
        if (response.isError()) {
            emvParser.setCardResponse(response);
            handleTransactionError(response);
        } else if ((response.getTagValues() != null) && (response.getTagValues().getValues() != null)) {
            if (response.getTagValues().getTemplateType() == TagValueList.TemplateType.E1) {
                ArrayList<String> values = response.getTagValues().getValues();
                CardEventParser eventParser = new CardEventParser();

                if (eventParser.parseEvents(values)) {
                    // For a present card that is not a magstripe: below the fallback limit, a chip
                    // card starts the contact transaction, and a card that is not a chip card
                    // counts as a failed read. At the limit a swipe is required, so error 9001 is
                    // reported and the flow waits for removal with a 60-second timer.
                    if (eventParser.isCardPresent() && !eventParser.isMagstripe()) {
                        TimerManager.cancelOldestTimer();

                        if (fallbackCount < maxFallbackAttempts) {
                            if (eventParser.isChipCard()) {
                                transactionResponse.setChipnPin(true);
                                transactionResponse.setContactlessTransaction(false);
                                if (listener != null) {
                                    listener.onCardDetected();
                                }
                                setState(TransactionState.Transaction_Processing);

                                showMessageOnDevice("Processing-Please Wait");
                                if (listener != null) {
                                    listener.onTerminalStatusChanged(TerminalStatus.TERMINAL_STATUS_TRANSACTION_PROCESSING.ordinal(), "Processing Please Wait");
                                }

                                // WAIT_FOR_PIN is set before the chip transaction data is sent, so
                                // a timeout from here on is reported as a PIN timeout.
                                setWaitState(WaitState.WAIT_FOR_PIN);
                                sendTransactionDataWithExtended();
                            } else {
                                handleFallback();
                            }
                        } else if (listener != null) {
                            MIURAError error = new MIURAError();
                            error.setErrorCode(9001);
                            error.setErrorMessage("ICC chip error, fall back allowed");
                            listener.onError(error);
                            DriverLog.logDebug(logTag, "Fall back error");
                            TimerManager.scheduleTimeout(60000);
                            setState(TransactionState.CardStatusChange_CardRemoved);

                            showMessageOnDevice("Card Error- -Please Swipe-Card");
                        }
                    } else if (eventParser.isMagstripe()) {
                        TimerManager.cancelOldestTimer();
                        handleMagStripeRead(response);
                    } else if (eventParser.isMagstripeFailure()) {
                        // A failed swipe is reported only on the second failure; the first just
                        // sets swipeFailed. Example: two bad swipes in a row give error 2015 and a
                        // retry prompt on the second. Swipe failures are ignored when swiping is
                        // not allowed.
                        if (transactionDetails.isSwipeAllowed()) {
                            if (!transactionDetails.hasSwipeFailed()) {
                                transactionDetails.setSwipeFailed(true);
                            } else {
                                MIURAError error = new MIURAError();
                                error.setErrorCode(2015);
                                error.setErrorMessage("MSR read fail");
                                notifyError(error, false);

                                String currency = "$";
                                if (transactionPolicy.isSingaporeCode()) {
                                    currency = "S$";
                                }

                                String transactionAmount = HexUtil.formatAmount(amount, currency);
                                String transactionLabel = getTransactionTypeLabel();
                                showMessageOnDevice(String.format("Unable to read card-Please try again-%s-%s", transactionLabel, transactionAmount));
                            }
                        }
                    }
                }
            } else if ((response.getTagValues().getTemplateType() == TagValueList.TemplateType.E4)
                    || (response.getTagValues().getTemplateType() == TagValueList.TemplateType.E5)
                    || (response.getTagValues().getTemplateType() == TagValueList.TemplateType.E3)
                    || (response.getTagValues().getTemplateType() == TagValueList.TemplateType.E6)) {
                // For a contactless reply, an E5 decline on a sale asks for the card to be
                // inserted and keeps listening for card events. Otherwise the tap is accepted as a
                // contactless result: notifications are turned off, chipnPin and signature are
                // cleared, and account index 33 is stored.
                if (transactionResponse.isContactlessTransaction()) {
                    if ((response.getTagValues().getTemplateType() == TagValueList.TemplateType.E5) && !paymentRequest.isRefund()) {
                        TimerManager.cancelOldestTimer();

                        MIURAError error = new MIURAError();
                        error.setErrorCode(2007);
                        error.setErrorMessage("Please insert card");
                        if (listener != null) {
                            listener.onError(error);
                        }
                        String currency = "$";
                        if (transactionPolicy.isSingaporeCode()) {
                            currency = "S$";
                        }

                        String transactionAmount = HexUtil.formatAmount(amount, currency);
                        String transactionLabel = getTransactionTypeLabel();

                        showMessageOnDevice(String.format("Please Insert-Card- %s -Amount:%s", transactionLabel, transactionAmount));

                        if (!cardStatusEnabled) {
                            enableCardStatusNotifications();
                        }
                    } else {
                        disableCardStatusNotifications();
                        transactionResponse.setSignatureRequired(false);
                        transactionResponse.setChipnPin(false);

                        TimerManager.cancelOldestTimer();
                        if (listener != null) {
                            listener.onCardDetected();
                        }

                        setState(TransactionState.Transaction_Processing);

                        // 33 is stored as the account index for contactless.
                        storeAccountIndex(33);
                        // Reuses the processing handler, so the E3, E4, E5 or E6 reply is routed
                        // by its template as if it had arrived in Transaction_Processing.
                        handleTransactionProcessingResponse(response);
                    }
                }
            }
        }
    }

    /**
     * Sends the transaction data for a contact chip card. The policy first sets the
     * application-selection data according to whether an EFTPOS account is chosen, and that data
     * goes into the request. Refund or void is flagged as in sendTransactionStart, and a 60-second
     * timer is started.
     */
    private void sendTransactionDataWithExtended() {
        ExtendedTransactionRequest request = new ExtendedTransactionRequest();
        transactionPolicy.configureAppSelection(isEftposAccountSelected());
        request.buildExtendedTransactionData(amount, paymentRequest.isDeviceHandleApplicationSelection(),
                transactionDetails.getSelectionData(), (paymentRequest.isRefund() | paymentRequest.isVoid()));
        sendCommand(request, true, 60000);
    }

    /**
     * Accepts a swipe for a contactless magstripe transaction, once the fallback limit is reached,
     * or when fall-forward is not set and swiping is allowed. Any other swipe re-arms a 60-second
     * wait and is otherwise ignored.
     */
    private void handleMagStripeRead(CardResponse response) {
        if (transactionResponse.isContactlessMagStripeTransaction()
            || ((fallbackCount >= maxFallbackAttempts) || !transactionDetails.isFallForward())
                && ((fallbackCount >= maxFallbackAttempts) || transactionDetails.isSwipeAllowed())) {
            transactionResponse.setIsMagStripe(true);
            transactionResponse.setChipnPin(false);
            transactionResponse.setContactlessTransaction(false);

            emvParser.setCardResponse(response);

            TagValueList tags = response.getTagValues();
            if (tags != null) {
                ArrayList<String> values = tags.getValues();

                if (values != null) {
                    if (values.size() > 0) {
                        String serviceAccountTag = emvParser.getTagValue("DFAE02");
                        String effectiveDateTag = emvParser.getTagValue("DFAE03");
                        String track2Tag = emvParser.getTagValue("DFAE22");

                        try {
                            // All three tags DFAE02, DFAE03 and DFAE22 must be present; otherwise
                            // error 10016 is reported and the swipe is dropped.
                            if ((serviceAccountTag == null) || (effectiveDateTag == null) || (track2Tag == null)) {
                                if (listener != null) {
                                    MIURAError error = new MIURAError();
                                    error.setErrorCode(10016);
                                    error.setErrorMessage("Unable to read card, please try again");
                                    notifyError(error, false);
                                }

                                return;
                            }

                            tagValues.put("DFAE02", serviceAccountTag);
                            tagValues.put("DFAE03", effectiveDateTag);
                            tagValues.put("DFAE22", track2Tag);

                            // Track 2 is hex-decoded and split on '=', and anything other than two
                            // parts ends processing silently. Worked example: "X4111=2512201"
                            // gives PAN "4111" (first character dropped) and service code "201"
                            // (characters 4 to 6 of the second part).
                            track2Data = HexUtil.hexToAscii(track2Tag);
                            String[] track2Components = track2Data.split("=");

                            if (track2Components.length != 2) {
                                return;
                            }

                            String pan = track2Components[0].substring(1);
                            transactionResponse.setMaskedPan(pan);

                            serviceCode = track2Components[1].substring(4, 7);

                            // isFallForward may report an error and prompt for an insert. If it
                            // does, the swipe is not used and a 60-second timer waits for the
                            // chip. Otherwise account selection starts with the masked PAN as its
                            // second argument, where the chip path passes track 2 data.
                            if (!isFallForward()) {
                                disableCardStatusNotifications();
                                listener.onCardDetected();
                                accountSelector.selectAccount(transactionDetails.getAid(), transactionResponse.getMaskedPan());
                            } else {
                                TimerManager.scheduleTimeout(60000);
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
        } else {
            TimerManager.scheduleTimeout(60000);
        }
    }

    /**
     * True when the first four characters, read as a number, fall in 6200 to 6299; for example
     * "6212..." gives true and "4111..." gives false. The PAN must start with four digits, because
     * fewer characters or a non-digit make substring or Integer.valueOf throw.
     */
    private boolean isUnionPayPan(String maskedPan) {
        boolean isUnionPan = false;
        if ((Integer.valueOf(maskedPan.substring(0, 4))) >= 6200 && Integer.valueOf(maskedPan.substring(0, 4)) <= 6299) {
            isUnionPan = true;
        }
        return isUnionPan;
    }

    /**
     * Checks the swipe's service code: a first digit of 2 or 6, while fewer than 3 fallbacks have
     * happened, means the chip must be used. In that case it sets fallForward, refuses further
     * swipes, prompts for an insert and reports error 8103. serviceCode must already be set by
     * handleMagStripeRead.
     */
    public boolean isFallForward() {
        boolean isFallForward = false;

        String firstDigit = serviceCode.substring(0, 1);

        if (((firstDigit.compareToIgnoreCase("2") == 0) || (firstDigit.compareToIgnoreCase("6") == 0))
            && (fallbackCount < maxFallbackAttempts)) {
            transactionDetails.setFallForward(true);
            transactionDetails.setSwipeAllowed(false);
            String currency = "$";
            if (transactionPolicy.isSingaporeCode()) {
                currency = "S$";
            }

            String transactionAmount = HexUtil.formatAmount(amount, currency);
            String transactionLabel = getTransactionTypeLabel();
            showMessageOnDevice(String.format("Please Insert-Card- %s -Amount:%s", transactionLabel, transactionAmount));

            MIURAError error = new MIURAError();
            error.setErrorCode(8103);
            error.setErrorMessage("Magstripe not allowed, fall forward");
            notifyError(error, false);

            isFallForward = true;
        }

        return isFallForward;
    }

    private String getTransactionTypeLabel() {
        String label = "Purchase";

        if (paymentRequest.isRefund()) {
            label = "Refund";
        } else if (paymentRequest.isVoid()) {
            label = "Void";
        }

        return label;
    }

    /**
     * Decides how a swiped card goes online from the third digit of the service code; for example
     * "201" gives digit "1". For non-EFTPOS accounts, a supported digit goes online with tags, 3
     * or 4 are refused with error 10004, and any other digit requires PIN, with online PIN
     * requested only when it is forced for credit. EFTPOS accounts always request online PIN.
     */
    public void handleMagStripePostCardTypeSelection() {
        setState(TransactionState.Transaction_Processing);

        String serviceCodeDigit = serviceCode.substring(2, 3);

        if (!isEftposAccountSelected()) {
            if (transactionPolicy.isSupportedSelection(serviceCodeDigit)) {
                sendOnlineAuthorisationWithTags();
            } else if ((serviceCodeDigit.compareToIgnoreCase("3") == 0) || (serviceCodeDigit.compareToIgnoreCase("4") == 0)) {
                showMessageOnDevice("Transaction-Error-Card Not-Supported");
                TimerManager.cancelAllTimers();
                unregisterEvents();

                MIURAError error = new MIURAError();
                error.setErrorCode(10004);
                error.setErrorMessage("Transaction not supported");
                listener.onError(error);
            } else {
                transactionDetails.setMagStripePinRequired(true);
                if (transactionPolicy.isCheckingSelection(serviceCodeDigit)) {
                    transactionDetails.setCheckingSelection(true);
                }
                if (paymentRequest.isForceOnlinePinForCredit()) {
                    requestOnlinePin();
                } else {
                    sendOnlineAuthorisationWithTags();
                }
            }
        } else {
            transactionDetails.setMagStripePinRequired(true);
            requestOnlinePin();
        }
    }

    /**
     * Hands the stored authorisation and PIN data to the listener and waits in
     * Online_Authorization; the host result comes back through onFinishOnlineAuthorisation.
     */
    protected void startOnlineAuthorisation() {
        setState(TransactionState.Online_Authorization);
        showMessageOnDevice("Authorising-Please Wait");

        transactionDetails.setAuthorisationStarted(true);
        if (listener != null) {
            listener.onTerminalStatusChanged(MIURATransactionService.TerminalStatus.TERMINAL_STATUS_TRANSACTION_PROCESSING.ordinal(), "Authorising Please Wait");

            listener.onOnlineAuthorisationRequired(transactionDetails.getAuthorisationData(), transactionDetails.getPinData(),
                    transactionResponse);
        }
    }

    /**
     * Builds authorisation data for magstripe flows by encoding tagValues as TLV. DFA208 is set to
     * the last two characters of eftposTagBuffer, which must hold at least two characters here.
     * HashMap iteration order is not defined, so the TLV entries may come in any order.
     */
    private void sendOnlineAuthorisationWithTags() {
        transactionDetails.setMagStripePinRequired(false);

        StringBuilder authorisationBuilder = new StringBuilder();
        TlvBuilder builder = new TlvBuilder();

        if (eftposTagBuffer != null) {
             tagValues.put("DFA208", eftposTagBuffer.substring(eftposTagBuffer.length() - 2));
        }

        for (String tag : tagValues.keySet()) {
            builder.setTag(tag);
            builder.setValue(tagValues.get(tag));
            authorisationBuilder.append(builder.build());
        }

        setState(TransactionState.Online_Authorization);

        showMessageOnDevice("Authorising-Please Wait");

        transactionDetails.setAuthorisationStarted(true);
        transactionDetails.setAuthorisationData(authorisationBuilder.toString());

        if (listener != null) {
            listener.onTerminalStatusChanged(TerminalStatus.TERMINAL_STATUS_TRANSACTION_PROCESSING.ordinal(), "Authorising Please Wait");

            listener.onOnlineAuthorisationRequired(transactionDetails.getAuthorisationData(), transactionDetails.getPinData(),
                    transactionResponse);
        }
    }

    /**
     * Requests PIN entry on the reader, labelled with the account name. CREDIT uses the card brand
     * found from track2Data, and other unlisted types keep the default label. The request carries
     * the amount, track 2, a bypass flag when PIN bypass is supported for an EFTPOS AID, and the
     * magstripe PIN flag and country code. A 60-second timer guards it.
     */
    private void requestOnlinePin() {
        String accountName = "MAG test";

        switch (accountType) {
        case CHEQUE:
            accountName = "CHQ Account";
            break;

        case SAVING:
            accountName = "SAV Account";
            break;

        case CURRENT:
            accountName = "Current Account";
            break;

        case CREDIT_LINE:
            accountName = "Credit Line";
            break;

        case DEFAULT:
            accountName = "Default Account";
            break;

        case CREDIT:
            accountName = emvParser.getCardBrand(track2Data);
            break;

        default:
            break;
        }
        setWaitState(WaitState.WAIT_FOR_PIN);

        TransactionRequest request = new TransactionRequest();
        request.setAmount(amount);
        request.setApplicationLabel(accountName);
        request.setTrackData(track2Data);

        if (paymentRequest.isPinBypassSupported()) {
            if (transactionDetails.isEftposAid()) {
                request.setFlag(true);
            }
        }
        request.build(transactionDetails.isMagStripePinRequired(), paymentRequest.getCountryCode());
        sendCommand(request, true, 60000);
    }

    /**
     * Public entry point. It resets the per-transaction counters and flags, then
     * prepareTransaction builds the rest and sends the first command. The request object is kept
     * and read throughout the transaction.
     */
    public void startTransactionWithAmount(MIURAPaymentRequest request) {
        // Contactless is used only when the request supports it and its mode is CONTACTLESS or
        // ALL. The non-short-circuit & evaluates both sides.
        contactlessSupported = request.isContactlessSupported() & ((request.getPaymentMode() == MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_CONTACTLESS)
                || (request.getPaymentMode() == MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_ALL));

        paymentRequest = request;
        setTimeoutMillis(DEFAULT_PRIORITY);

        fallbackCount = 0;
        amount = request.getAmount();
        continueRequired = false;

        setState(TransactionState.Initial);

        prepareTransaction();
    }

    public void startTranscationWithAmount(MIURAPaymentRequest request) {
        startTransactionWithAmount(request);
    }

    public void closeTransaction() {
        closeTransaction(true);
    }

    /**
     * @param closeConnection whether the link to the reader is closed as well
     */
    public void closeTransaction(boolean closeConnection) {
        // Ends the transaction from outside. The kernel is reset only in the Initial, card-wait
        // and online-authorisation states. Afterwards connector and listener are null, so a later
        // start would send no commands and callbacks guarded by null checks would be skipped.
        unregisterEvents();
        TimerManager.cancelAllTimers();

        if ((currentState == TransactionState.WaitingFor_CardStatusChange_CardInserted)
            || (currentState == TransactionState.Initial) || (currentState == TransactionState.Online_Authorization)) {
            sendCommand(new KernelResetRequest(), false, 0);
        }

        if (closeConnection) {
            ConnectionCloser closer = new ConnectionCloser(connector);
            closer.close();
        }

        if (transactionDetails != null) {
            transactionDetails.setCancelPending(false);
        }

        if (macFileWriter != null) {
            macFileWriter.reset();
            macFileWriter = null;
        }

        connector = null;
        listener = null;
    }

    /**
     * Resets the reader's kernel, which stops whatever transaction it is running.
     */
    public void cancelTransaction() {
        abortAndUnregisterEvents(null);
    }

    /**
     * Shows the cancel outcome on the reader while it is still connected. A card-removed cancel
     * shows the removal message and clears the flag, other cancels show cancelMessage, and a
     * non-cancel shows a generic error.
     */
    public void onFinishCancelTransaction(boolean requiresCancelMessage, String cancelMessage) {
        DriverLog.logDebug(logTag, "onFinishCancelTransaction");

        if ((connector != null) && (connector.isConnected())) {
            if (requiresCancelMessage) {
                if (transactionDetails.isCardRemoved()) {
                    transactionDetails.setCardRemoved(false);
                    showMessageOnDevice("Transaction-Cancelled-Card Removed-During Transaction");
                } else {
                    showMessageOnDevice(cancelMessage);
                }
            } else {
                showMessageOnDevice("Transaction-Error");
            }
        }
    }

    /**
     * The host result as separate values: failed takes the same branch as
     * ApplicationInfo.isFailed(), reason is the host's error code.
     */
    public void onFinishOnlineAuthorisation(String response, String transactionRequestId, boolean failed, int reason) {
        ApplicationInfo info = new ApplicationInfo();
        info.setData(response);
        info.setTransactionId(transactionRequestId);
        info.setFailed(failed);
        info.setResponseCode(reason);
        onFinishOnlineAuthorisation(info);
    }

    /**
     * Receives the host result for the request sent through onOnlineAuthorisationRequired. There
     * are three paths: a failed host call, a cancel that happened while waiting, and a normal
     * reply whose continue data drives the rest of the card session. A null info is ignored.
     */
    public void onFinishOnlineAuthorisation(ApplicationInfo info) {
        DriverLog.logDebug(logTag, "onFinishOnlineAuthorisation: ");

        if (info == null) {
            return;
        }

        transactionDetails.setAuthorisationResult(info);

        if (info.isFailed()) {
            transactionDetails.setCancelPending(false);

            if (transactionResponse.isContactlessTransaction()) {
                // A contactless sale that fails with host error 65 is retried as a contact
                // transaction: the kernel is reset, error 2008 is reported, and the cardholder is
                // prompted to insert with swiping refused.
                boolean invalidCardError = info.getErrorCode() == 65;

                if (invalidCardError && !paymentRequest.isRefund() && !paymentRequest.isVoid()) {
                    completeWithMessage(null);

                    MIURAError error = new MIURAError();
                    error.setErrorCode(2008);
                    error.setErrorMessage("Transaction retry, please insert card");
                    notifyError(error, false);

                    setState(TransactionState.WaitingFor_CardStatusChange_CardInserted);

                    promptForCard(false);

                    return;
                }
            }

            setState(TransactionState.Transaction_Complete);

            // Error 1052 shows a not-linked message, and any other failure shows a generic cancel.
            // Both paths reset the kernel, but only the second also unregisters events.
            if (info.getErrorCode() == 1052) {
                completeWithMessage("Transaction-Error-Account Selected-Not Linked to Card");
            } else {
                abortAndUnregisterEvents("Transaction-Cancelled-Unable to Process-Transaction");
            }
        } else if (transactionDetails.isCancelPending()) {
            // The card was removed or a cancel was requested during authorisation. Continue data
            // with a non-approved code is recorded as a decline and passed to
            // handleRemoveCardResponse, which finishes only if the card is recorded as removed. An
            // approved code, or no continue data, is reported as error 1009 for reversal.
            DriverLog.logDebug(logTag, "mNeedToCancelTransaction: True: " + info.getContinueData());
            transactionDetails.setCancelPending(false);

            if ((info.getContinueData() != null) && (!info.getContinueData().isEmpty())) {
                StringBuilder authorisationCode = new StringBuilder();
                continueRequired = parseResponseCode(info.getContinueData(), authorisationCode);

                if (!continueRequired) {
                    transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);
                    String declineReason = null;

                    if ((transactionDetails.getAuthorisationResult() != null) && (transactionDetails.getAuthorisationResult().getDeclineReason() != null)
                        && (!transactionDetails.getAuthorisationResult().getDeclineReason().isEmpty())) {
                        declineReason = transactionDetails.getAuthorisationResult().getDeclineReason();
                    } else {
                        declineReason = emvParser.describeResponseCode(authorisationCode.toString());
                    }

                    transactionResponse.setDeclineReason(declineReason);
                    handleRemoveCardResponse(null);
                } else {
                    MIURAError error = new MIURAError();
                    error.setErrorCode(1009);
                    error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
                    error.setReversalReasonCode(transactionResponse.getReversalReason());

                    notifyError(error, false);
                }
            } else {
                MIURAError error = new MIURAError();
                error.setErrorCode(1009);
                error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
                error.setReversalReasonCode(transactionResponse.getReversalReason());

                notifyError(error, false);
            }
        } else {
            // For a normal reply, continue data is stored upper-cased. When EFTPOS is off, the
            // request is null or it is offline, chip cards continue the card session and others
            // complete from the host code. Otherwise non-chip cards, or chip cards needing no
            // signature, go through MAC checking first, and chip cards needing a signature
            // continue directly.
            continueData = info.getContinueData().toUpperCase(Locale.US);

            setState(TransactionState.Transaction_Processing);

            transactionResponse.setTransactionRequestId(info.getRequestId());
            transactionResponse.setTransactionStatus(info.getTransactionStatus());

            if ((paymentRequest == null) || (!paymentRequest.isEFTPOSSupported()) || paymentRequest.isOfflineMode()) {

                if (transactionResponse.isChipnPin()) {
                    finishContinueTransaction();
                } else {
                    completeTransactionWithResult();
                }
            } else if (!transactionResponse.isChipnPin() || !transactionPolicy.isSignatureRequired(isEftposAccountSelected(),
                    transactionDetails.isOnlinePinRestarted())){
                verifyMacThenContinue();
            } else {
                finishContinueTransaction();
            }
        }
    }

    /**
     * Splits the DFAE06 MAC field out of the continue data, writes the remainder to the reader as
     * file MAC.data and waits in Verify_Response. onCompleteWriteFile then sends the MAC, and the
     * reader's reply goes to handleVerifyResponse. Without DFAE06 the card session continues with
     * no check.
     */
    private void verifyMacThenContinue() {
        setState(TransactionState.Verify_Response);

        int index = continueData.indexOf("DFAE06");

        if (index != -1) {
            try {
                // split the DFAE06 MAC off the continue data; the rest is written to the device for checking
                StringBuffer macBuffer = new StringBuffer(continueData);
                int macSuffixLength = 2;

                DriverLog.logDebug(logTag, "WithMAC: " + continueData);

                // The two hex characters after the tag give the MAC length in bytes. Worked
                // example: "...DFAE0604AABBCCDD" with the tag at index i reads "04", so length is
                // 4 and removeIndex is i+8. The delete removes i to i+16 (tag, length and 8 hex
                // characters), and macData is "AABBCCDD". A field that runs past the end makes a
                // substring throw StringIndexOutOfBoundsException, handled below as a MAC error.
                String validationCode = continueData.substring(index + "DFAE06".length(),
                        index + "DFAE06".length() + macSuffixLength);
                int length = HexUtil.hexToInt(validationCode);
                int removeIndex = index + "DFAE06".length() + macSuffixLength;

                // delete changes macBuffer itself and returns it, so withoutMac and macBuffer are
                // the same object while continueData is left intact.
                StringBuffer withoutMac = macBuffer.delete(index, removeIndex + (length * 2));
                macData = continueData.substring(removeIndex, removeIndex + (length * 2));

                DriverLog.logDebug(logTag, "Without MAC: " + withoutMac);
                DriverLog.logDebug(logTag, "MAC: " + macData);
                macFileWriter = new MIURAWriteFileService(this, connector);
                macFileWriter.startWriteText("MAC.data", withoutMac.toString());
            } catch (StringIndexOutOfBoundsException e) {
                abortAndUnregisterEvents("Transaction-Error");

                if (listener != null) {
                    DriverLog.logDebug(logTag, "Continue Transaction error");
                    MIURAError error = new MIURAError();
                    error.setErrorCode(1009);
                    error.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
                    error.setReversalReasonCode(MIURATransactionResponse.ReversalReason.MAC_VALIDATION_ERROR);

                    notifyError(error, true);
                }
            }
        } else {
            finishContinueTransaction();
        }
    }

    /**
     * Reads the host response code from continueData. For a decline it records the reason: the
     * host's decline text if there is any, else the parser's description of the code.
     */
    private void finishContinueTransaction() {
        StringBuilder authorisationCode = new StringBuilder();

        continueRequired = parseResponseCode(continueData, authorisationCode);

        if (!continueRequired) {
            String declineReason = null;

            if ((transactionDetails.getAuthorisationResult() != null) && (transactionDetails.getAuthorisationResult().getDeclineReason() != null)
                && (!transactionDetails.getAuthorisationResult().getDeclineReason().isEmpty())) {
                declineReason = transactionDetails.getAuthorisationResult().getDeclineReason();
            } else {
                declineReason = emvParser.describeResponseCode(authorisationCode.toString());
            }

            transactionResponse.setDeclineReason(declineReason);
        }

        if (transactionDetails.getResponseCode().equals("00") && isUnionPayPan(transactionResponse.getMaskedPan())
                && transactionDetails.getAuthorisationResult().getTransactionStatus() != null
                && transactionDetails.getAuthorisationResult().getTransactionStatus().equals(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING)) {
            transactionResponse.setSignatureRequired(true);
        }

        // When no signature is needed, or in offline mode, the flow finishes from here, and
        // refunds and voids reset the kernel first. Otherwise the continue data is sent to the
        // reader and its next reply decides.
        if (!transactionPolicy.isSignatureRequired(isEftposAccountSelected(), transactionDetails.isOnlinePinRestarted()) || paymentRequest.isOfflineMode()) {
            DriverLog.logDebug(logTag, "MIURAContinueTransactionPacket: else ");
            if (paymentRequest.isRefund() || paymentRequest.isVoid()) {
                sendCommand(new KernelResetRequest(), false, 0);
            }

            if (!continueRequired) {
                transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);

                if (!transactionDetails.isCardRemoved()) {
                    showMessageOnDevice("Please Remove-Card");

                    setState(TransactionState.Remove_Card);
                    requestCardRemoval();
                } else {
                    handleRemoveCardResponse(null);
                }
            } else {
                // An approved UnionPay card needs a signature for code 08, or for 00 with a
                // pending host status; otherwise it waits for the listener's status. For other
                // cards, only code 08 on a credit account asks for a signature.
                if (isUnionPayPan(transactionResponse.getMaskedPan())) {
                    if (authorisationCode.toString().compareToIgnoreCase("00") == 0
                            && transactionDetails.getAuthorisationResult().getTransactionStatus() != null
                            && transactionDetails.getAuthorisationResult().getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING) {
                        requestSignatureAndRemoveCard();
                    } else if (authorisationCode.toString().compareToIgnoreCase("08") == 0) {
                        requestSignatureAndRemoveCard();
                    } else {
                        waitForStatusUpdate();
                    }
                } else {
                    boolean pinLessCode = (authorisationCode.toString().compareToIgnoreCase("08") == 0);
                    boolean credit = (transactionResponse.getAccountType() == MIURATransactionResponse.AccountType.CREDIT);

                    if (pinLessCode && credit) {
                        transactionResponse.setSignatureRequired(true);
                        transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);

                        if (!transactionDetails.isCardRemoved()) {
                            showMessageOnDevice("Please Remove-Card");
                            setState(TransactionState.Remove_Card);

                            requestCardRemoval();
                        } else {
                            handleRemoveCardResponse(null);
                        }
                    } else {
                        waitForStatusUpdate();
                    }
                }
            }
        } else {
            DriverLog.logDebug(logTag, "MIURAContinueTransactionPacket: ");
            // Passes the continue data back to the reader to complete the card session; a timeout
            // of 0 selects TimerManager's default timeout.
            sendCommand(new SelectAidRequest.Factory().createFromData(continueData), true, 0);
        }
    }

    /**
     * Marks the result as pending with a signature, then either waits for the card to be removed
     * or finishes at once if it already is.
     */
    private void requestSignatureAndRemoveCard() {
        transactionResponse.setSignatureRequired(true);
        transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);

        if (!transactionDetails.isCardRemoved()) {
            showMessageOnDevice("Please Remove-Card");

            setState(TransactionState.Remove_Card);
            requestCardRemoval();
        } else {
            handleRemoveCardResponse(null);
        }
    }

    /**
     * Leaves the final status to the listener. The Update_Transaction_Status state records
     * card-removal events, and the listener answers through updateTransactionStatus.
     */
    private void waitForStatusUpdate() {
        transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);
        setState(TransactionState.Update_Transaction_Status);

        if (listener != null) {
            listener.onWaitForUpdateTransactionStatus(transactionResponse);
        }
    }

    /**
     * Only chip transactions with a listener are told to wait for removal. The removal event
     * itself is handled in Remove_Card by handleRemoveCardResponse.
     */
    private void requestCardRemoval() {
        if ((listener != null) && transactionResponse.isChipnPin()) {
            listener.onWaitForRemoveCard(transactionResponse);
        }
    }

    /**
     * Completes a non-chip transaction from the host continue data. The date is stamped as six
     * digits, two each for year, month and day. Approved codes lead to a signature or to a wait
     * for the listener's status, and other codes give a decline with a reason.
     */
    private void completeTransactionWithResult() {
        StringBuilder responseBuilder = new StringBuilder();
        transactionResponse.setTransactionDate(DateTimeUtil.formatNow("yyMMdd"));
        transactionResponse.setAmountAuthorized(amount);

        try {
            continueRequired = parseResponseCode(continueData, responseBuilder);

            if (continueRequired) {
                if (isUnionPayPan(transactionResponse.getMaskedPan())) {
                    if (responseBuilder.toString().compareToIgnoreCase("00") == 0
                            && transactionDetails.getAuthorisationResult().getTransactionStatus() != null
                            && transactionDetails.getAuthorisationResult().getTransactionStatus() == MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING
                            || responseBuilder.toString().compareToIgnoreCase("08") == 0) {
                        transactionResponse.setSignatureRequired(true);
                        transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);

                        showMessageOnDevice(" Waiting For -Signature");

                        if (listener != null) {
                            listener.onTransactionFinished(transactionResponse);
                            finishTransaction();
                        }
                    } else {
                        waitForStatusUpdate();
                    }
                } else if (transactionDetails.getResponseCode().compareToIgnoreCase("08") == 0) {
                    transactionResponse.setSignatureRequired(true);
                    transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_PENDING);

                    showMessageOnDevice(" Waiting For -Signature");

                    if (listener != null) {
                        listener.onTransactionFinished(transactionResponse);
                        finishTransaction();
                    }
                } else {
                    waitForStatusUpdate();
                }
            } else {
                transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_DECLINED);
                String declineReason = null;

                if ((transactionDetails.getAuthorisationResult() != null) && (transactionDetails.getAuthorisationResult().getDeclineReason() != null) && (!transactionDetails.getAuthorisationResult().getDeclineReason().isEmpty())) {
                    declineReason = transactionDetails.getAuthorisationResult().getDeclineReason();
                } else {
                    declineReason = emvParser.describeResponseCode(responseBuilder.toString());
                }

                transactionResponse.setDeclineReason(declineReason);
                transactionResponse.setSignatureRequired(false);

                showMessageOnDevice("Transaction-Declined");
                if (listener != null) {
                    listener.onTransactionFinished(transactionResponse);
                    finishTransaction();
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, such as the one from parseResponseCode when continueData is
            // null, is only printed, so the listener gets no result from this call.
            e.printStackTrace();
        }
    }

    /**
     * Ends the transaction locally without a kernel reset: events are unregistered, the state is
     * set to complete and timers are cancelled.
     */
    private void finishTransaction() {
        unregisterEvents();
        setState(TransactionState.Transaction_Complete);
        TimerManager.cancelAllTimers();
    }

    /**
     * Cancels timers and resets the reader kernel, and a null message shows nothing. Events stay
     * registered unless the caller unregisters them.
     */
    private void completeWithMessage(String message) {
        TimerManager.cancelAllTimers();
        setState(TransactionState.Transaction_Complete);
        sendCommand(new KernelResetRequest(), false, 0);

        if (message != null) {
            showMessageOnDevice(message);
        }
    }

    public void abortAndUnregisterEvents(String message) {
        completeWithMessage(message);
        unregisterEvents();
    }

    /**
     * Decodes continueData as TLV, takes the value after tag 8A, converts it from hex to ASCII and
     * stores it as the response code. Worked example: an 8A value of "3030" gives "00", approved,
     * and "3531" gives "51", not approved. Without an 8A tag nothing is stored and the result is
     * false.
     */
    private boolean parseResponseCode(String continueData, StringBuilder authorisationCodeBuffer) {
        boolean approved = false;
        TlvDecoder decoder = new TlvDecoder();
        decoder.setData(continueData.toUpperCase());
        decoder.parse();

        TagValueList tagValues = decoder.getTagValueList();
        decoder.clear();

        if (tagValues != null) {
            ArrayList<String> tagList = tagValues.getValues();

            if ((tagList != null) && (tagList.contains("8A"))) {
                int codeIndex = tagList.indexOf("8A");
                String authorisationCode = HexUtil.hexToAscii(tagList.get(codeIndex + 1));

                if ((authorisationCode.compareToIgnoreCase("00") == 0) || authorisationCode.compareToIgnoreCase("08") == 0
                        || authorisationCode.compareToIgnoreCase("10") == 0 || authorisationCode.compareToIgnoreCase("11") == 0) {
                    approved = true;
                }
                authorisationCodeBuffer.append(authorisationCode);
                transactionDetails.setResponseCode(authorisationCodeBuffer.toString());
            }
        }

        return approved;
    }

    /**
     * Called by the listener with the chosen application, or internally for an EFTPOS account. It
     * sends the selection to the reader with the default timeout and returns to
     * Transaction_Processing, so the reply is routed by its template.
     */
    public void onFinishApplicationSelection(MIURAApplicationSummary summary) {
        DriverLog.logDebug(logTag, "onFinishApplicationSelection: ");
        setState(TransactionState.Transaction_Processing);

        showMessageOnDevice("Processing-Please Wait");
        if (listener != null) {
            listener.onTerminalStatusChanged(TerminalStatus.TERMINAL_STATUS_TRANSACTION_PROCESSING.ordinal(), "Processing Please Wait");
        }

        sendCommand(new SelectAidRequest.Factory().createFromSummary(summary), true, 0);
    }


    public void abortTransactionOnError(String message) {
        abortAndUnregisterEvents(message);
    }

    public void onTransactionApproved() {
        showMessageOnDevice("Transaction-Approved");
    }

    public void unregisterEvents() {
        super.unregisterEvents();
    }

    /**
     * Formats text and sends it to the reader display with no timer; null or empty text sends
     * nothing.
     */
    public void showMessageOnDevice(String message) {
        if ((message == null) || message.isEmpty()) {
            return;
        }

        sendCommand(new SetDataRequest(TextFormatter.formatLines(message)), false, 0);
    }

    private synchronized void setState(TransactionState state) {
        currentState = state;
    }

    private synchronized TransactionState getState() {
        return currentState;
    }

    private synchronized void setWaitState(WaitState state) {
        waitState = state;
    }

    private synchronized WaitState getWaitState() {
        return waitState;
    }

    /**
     * Every reader command goes through here. A null connector sends nothing but still starts the
     * timer when asked, and a timeoutMillis of 0 selects TimerManager's default timeout.
     */
    private void sendCommand(ApduRequest request, boolean startTimer, int timeoutMillis) {
        DriverLog.logDebug("SendCommand: ", request.getClass().getSimpleName());

        if (connector != null) {
            connector.sendCommand(request.toBytes());
        }

        if (startTimer) {
            DriverLog.logDebug(logTag, "Add timer - send command");
            if (timeoutMillis == 0) {
                TimerManager.scheduleDefaultTimeout();
            } else {
                TimerManager.scheduleTimeout(timeoutMillis);
            }
        }
    }

    /**
     * Callbacks that the transaction flow drives. onError, used for every error, comes from
     * BaseDriverListener, and onTransactionFinished carries the final response.
     */
    public interface MIURATransactionServiceListener extends BaseDriverListener {
        void onCardDetected();
        void onApplicationSelection(ArrayList<MIURAApplicationSummary> applications);
        /**
         * Listeners that take only the authorisation data get it through the two-argument form.
         */
        default void onOnlineAuthorisationRequired(String authorisationData, String pinData, MIURATransactionResponse transactionResponse) {
            // The default passes the authorisation data on and drops the PIN data. A listener that
            // overrides neither form receives nothing, and the transaction waits in
            // Online_Authorization.
            onOnlineAuthorisationRequired(authorisationData, transactionResponse);
        }
        default void onOnlineAuthorisationRequired(String message, MIURATransactionResponse transactionResponse) {
        }
        void onTransactionFinished(MIURATransactionResponse transactionResponse);
        void onTerminalStatusChanged(int statusCode, String statusMessage);
        void onPrepareWaitForCard();
        default void onWaitForUpdateTransactionStatus(MIURATransactionResponse transactionResponse) {
        }
        void onWaitForRemoveCard(MIURATransactionResponse transactionResponse);
    }

    @Override
    public void onTimerComplete() {
        // Called by TimerManager when a scheduled timeout expires. The kernel is reset, the
        // display shows why, and the transaction closes with an error. continueRequired takes
        // precedence: after host approval the error is 1009 with PROCESSOR_TIMEOUT for reversal.
        // Otherwise the code follows the wait: 2002 card, 2003 PIN, 2004 account, 1005 other.
        DriverLog.logDebug(logTag, "Timeout occured");

        sendCommand(new KernelResetRequest(), false, 0);

        if (currentState == TransactionState.WaitingFor_CardStatusChange_CardInserted) {
            showMessageOnDevice("Transaction-Cancelled-Timeout-Waiting for Card");
        } else if (getWaitState() == WaitState.WAIT_FOR_PIN) {
            showMessageOnDevice("Transaction-Cancelled-Timeout-Waiting for PIN");
        } else if (getWaitState() == WaitState.WAIT_FOR_ACCOUNT_SELECTION) {
            showMessageOnDevice("Transaction-Cancelled-Timeout-Waiting for Account-Selection");
        } else {
            showMessageOnDevice("Transaction-Aborted");
        }

        MIURAError timeoutError = new MIURAError();
        if (continueRequired) {
            DriverLog.logDebug(logTag, "Continue Transaction error");
            timeoutError.setErrorCode(1009);
            timeoutError.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
            timeoutError.setReversalReasonCode(MIURATransactionResponse.ReversalReason.PROCESSOR_TIMEOUT);
        } else if (currentState == TransactionState.WaitingFor_CardStatusChange_CardInserted) {
            timeoutError.setErrorCode(2002);
            timeoutError.setErrorMessage("Time Out Wait for Card");
        } else if (getWaitState() == WaitState.WAIT_FOR_PIN) {
            timeoutError.setErrorCode(2003);
            timeoutError.setErrorMessage("Time Out Wait for PIN");
        } else if (getWaitState() == WaitState.WAIT_FOR_ACCOUNT_SELECTION) {
            timeoutError.setErrorCode(2004);
            timeoutError.setErrorMessage("Time Out Wait for Account Selection");
        } else {
            timeoutError.setErrorCode(1005);
            timeoutError.setErrorMessage("Transaction cancelled due to timeout.");
        }

        setWaitState(WaitState.NONE);
        notifyError(timeoutError, true);
    }

    /**
     * True only with EFTPOS support and an account of cheque, saving, current, credit line or
     * default; CREDIT, UNKNOWN or null give false.
     */
    private boolean isEftposAccountSelected() {
        boolean isEFTPOS = false;

        if (paymentRequest.isEFTPOSSupported() && (accountType != null)) {
            switch (accountType) {
            case CHEQUE:
            case SAVING:
            case CURRENT:
            case CREDIT_LINE:
            case DEFAULT:
                isEFTPOS = true;
                break;

            default:
                break;
            }
        }
        return isEFTPOS;
    }

    @Override
    public void onCompleteWriteFile(String fileName) {
        // Once MAC.data is on the reader, sends the MAC value to check against it with a 60-second
        // timer. This is skipped if the state has left Verify_Response, for example after a
        // cancel.
        if (getState() == TransactionState.Verify_Response) {
            SetCardDataRequest request = new SetCardDataRequest();
            request.setCardData("MAC.data", macData);
            sendCommand(request, true, 60000);
        }
    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void onErrorWriteFile(MIURAError error) {
        // A failed file write during MAC checking ends the transaction as a failed MAC check does,
        // with error 1009 and reason MAC_VALIDATION_ERROR.
        if (getState() == TransactionState.Verify_Response) {
            abortAndUnregisterEvents("Transaction-Error");

            MIURAError reversalError = new MIURAError();
            reversalError.setErrorCode(1009);
            reversalError.setErrorMessage("Continue Transaction Error, Transaction needs to be reversed.");
            reversalError.setReversalReasonCode(MIURATransactionResponse.ReversalReason.MAC_VALIDATION_ERROR);
            notifyError(reversalError, true);
        }
    }

    /**
     * Resets the kernel with an unsupported-card message, unregisters events and reports error
     * 2006.
     */
    private void handleUnsupportedCard() {
        abortAndUnregisterEvents("Transaction-Error-Card Not-Supported");

        if (listener != null) {
            MIURAError error = new MIURAError();
            error.setErrorCode(2006);
            error.setErrorMessage("Invalid EMV Card.");

            notifyError(error, false);
        }
    }

    /**
     * With closeTransaction true, timers are cancelled and events unregistered before the listener
     * hears of the error. With false the flow keeps running, so a later reply or timeout can still
     * arrive.
     */
    private void notifyError(MIURAError error, boolean closeTransaction) {
        if (closeTransaction) {
            TimerManager.cancelAllTimers();
            unregisterEvents();
        }

        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Sends the application-selection command that leads to PIN entry, with a 60-second timer. Its
     * flag is true only when PIN bypass is supported and the account is not EFTPOS.
     */
    private void requestPinEntry() {
        setState(TransactionState.Transaction_Processing);
        setWaitState(WaitState.WAIT_FOR_PIN);

        boolean pinBypassSupported = paymentRequest.isPinBypassSupported();
        boolean requestForceOnlinePin = !isEftposAccountSelected();
        sendCommand(new SelectAidRequest.Factory().createFromFlag(pinBypassSupported & requestForceOnlinePin), true, 60000);
    }

    /**
     * Replaces the buffer with one DFA208 TLV whose value is the decimal index as text; for
     * example 33 gives the value "33".
     */
    private void storeAccountIndex(int index) {
        eftposTagBuffer.delete(0, eftposTagBuffer.length());
        TlvBuilder eftposTag = new TlvBuilder();

        eftposTag.setTag("DFA208");
        eftposTag.setValue(String.valueOf(index));
        eftposTagBuffer.append(eftposTag.build());
    }

    @Override
    public void onAccountSelProcessCompleted(MIURATransactionResponse.AccountType selectedAccount, int transactionResultCode) {
        // Account selection finished without the reader's selection screen. The result code is
        // stored as the account TLV, and the flow goes on to PIN or magstripe handling.
        storeAccountIndex(transactionResultCode);
        accountType = selectedAccount;
        transactionResponse.setAccountType(accountType);
        finishAccountSelectionFlow();
    }

    @Override
    public void onUserSelectionRequired(String title, String subtitle, ArrayList<AccountSelectionConfig.AccountRecord>
            accountRecords, ArrayList<AccountSelectionConfig.AccountTags> accountSummaries) {
        // Shows account selection on the reader. Records with tag 1, 2 or 3 set the cheque,
        // savings or credit entry and take its limit from the record data, and other tags are
        // skipped. A non-numeric tag or data makes Integer.valueOf throw NumberFormatException.
        // The reply arrives in Payment_Selection for handleAccountSelectionResponse.
        this.accountSummaries = accountSummaries;
        this.accountOptions = accountRecords;

        selectionPrompt = title;
        selectionSubtitle = subtitle;

        SelectionConfigureRequest configureRequest = new SelectionConfigureRequest();

        boolean hasChequeAccount = false;
        boolean hasSavingsAccount = false;
        boolean hasCreditAccount = false;

        int chequeLimit = 0;
        int savingsLimit = 0;
        int creditLimit = 0;

        for (AccountSelectionConfig.AccountRecord record : accountRecords) {
            switch (Integer.valueOf(record.getTag())) {

            case 1:
                hasChequeAccount = true;
                chequeLimit = Integer.valueOf(record.getData());
                break;

            case 2:
                hasSavingsAccount = true;
                savingsLimit = Integer.valueOf(record.getData());
                break;

            case 3:
                hasCreditAccount = true;
                creditLimit = Integer.valueOf(record.getData());
                break;
            }
        }
        configureRequest.setLimits(hasChequeAccount, chequeLimit, hasSavingsAccount, savingsLimit, hasCreditAccount, creditLimit);

        sendCommand(configureRequest, true, 60000);

        setState(TransactionState.Payment_Selection);
        setWaitState(WaitState.WAIT_FOR_ACCOUNT_SELECTION);

        if (this.listener != null) {
            this.listener.onTerminalStatusChanged(TerminalStatus.TERMINAL_STATUS_APPLICATION_SELECTION.ordinal(), "Please Select Account");
        }
    }

    /**
     * The listener's answer after onWaitForUpdateTransactionStatus. Approval of a chip card still
     * in the reader waits for removal; otherwise the transaction finishes at once. A non-approval
     * resets the kernel and asks the cardholder to check the receipt.
     */
    public void updateTransactionStatus(boolean transactionApproved) {
        if (transactionApproved) {
            transactionResponse.setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus.MIURA_TRANSACTION_APPROVED);

            if (transactionResponse.isChipnPin()) {
                if (!transactionDetails.isCardRemoved()) {
                    requestCardRemoval();
                    setState(TransactionState.Remove_Card);

                    showMessageOnDevice("Please Remove-Card");
                } else {
                    showMessageOnDevice("Transaction-Approved");

                    listener.onTransactionFinished(transactionResponse);
                    finishTransaction();
                }
            } else if (listener != null) {
                showMessageOnDevice("Transaction-Approved");

                listener.onTransactionFinished(transactionResponse);
                finishTransaction();
            }
        } else {
            abortAndUnregisterEvents("Check Transaction-Receipt");
        }
    }
}
