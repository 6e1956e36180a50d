/*
 * Runs the report and settings jobs: setting up signature verification, moving the app between
 * foreground and background while a request runs, checking whether the reader is up to date, and,
 * after login and any requested test purchases or refund, listing transactions or fetching one
 * transaction's details. Each SDK call is asynchronous. The method passes a callback that stores
 * the outcome in an AtomicReference and closes the session, then polls with Host.await until
 * something is stored. The background job instead uses one Steps object as both payment and
 * reader-update callback. It updates Steps.step between phases so every recorded callback line
 * shows the phase it followed.
 */
package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.core.CardDetectionModeController;
import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.PaymentCallback;
import com.cyvenia.mintegrate.core.ReaderUpdateCallback;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.models.ApplicationSelectionItem;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.responses.AddOnFeatureResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.ReaderStandIn;

/**
 * Example jobs of the merchant's reports and settings: transaction list, transaction details, the
 * signature-verification setting, going to the background and back, and whether the reader is up
 * to date. Inputs: muid, pin (login); purchases (that many purchases, of amount, made earlier:
 * Host.recordPurchase) and refund (amount refunded of the first one);
 * transactions: limit, latest, startDate, endDate, requestId, search, cardHolderName, cardNumber,
 * salesNote; transactionDetails: id (transaction request id) or invoice (invoice number);
 * configure: verification (true/false), verificationPin; background: during (payment or
 * readerUpdate), amount; isDeviceUpdated: update (true runs the reader update first).
 */
public final class ReportJobs {

    private ReportJobs() {
    }

    /**
     * Returns false only when the job is none of the five names handled here. A true result means
     * the job was recognised, not that it succeeded, since a failed login also returns true. The
     * first three jobs run before, and without, the login below.
     */
    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if ("configure".equals(job)) {
            String verification = inputs.getProperty("verification");
            // An absent input passes a null Boolean so the setting is left unchanged; any text
            // other than "true" (case ignored) turns verification off.
            configure(host, verification == null ? null : Boolean.valueOf(verification), inputs.getProperty("verificationPin"));
            return true;
        }
        if ("background".equals(job)) {
            background(host, inputs);
            return true;
        }
        if ("isDeviceUpdated".equals(job)) {
            host.say("isDeviceUpdated: " + Mintegrate.isDeviceUpdated(host));
            // parseBoolean yields false for a missing input, so the update and the second check
            // run only with update=true.
            if (Boolean.parseBoolean(inputs.getProperty("update"))) {
                host.say("reader update: " + ReaderJobs.readerUpdate(host));
                // The reader is disconnected after the update and before the state is read again.
                ReaderJobs.disconnect(host);
                host.say("isDeviceUpdated: " + Mintegrate.isDeviceUpdated(host));
            }
            return true;
        }
        if (!"transactions".equals(job) && !"transactionDetails".equals(job)) {
            return false;
        }
        LoginResponse login = AccountJobs.login(host, inputs);
        if (login == null) {
            return true;
        }
        String authToken = login.getAuthToken();
        List<String> recorded = new ArrayList<String>();
        // The default of 0 records no purchases; a non-numeric value throws NumberFormatException
        // before any request is made.
        int purchases = Integer.parseInt(inputs.getProperty("purchases", "0"));
        for (int i = 0; i < purchases; i++) {
            recorded.add(Host.recordPurchase(authToken, inputs.getProperty("amount", "1000")));
            // The list starts empty and grows by one each pass, so index i is the purchase just
            // recorded.
            host.say("recorded purchase " + recorded.get(i));
        }
        // The refund always applies to the first recorded purchase and is skipped when purchases
        // is 0.
        if (inputs.getProperty("refund") != null && !recorded.isEmpty()) {
            host.say("recorded refund " + Host.recordRefund(authToken, recorded.get(0), inputs.getProperty("refund"))
                    + " of " + recorded.get(0));
        }
        if ("transactions".equals(job)) {
            GetTransactionsRequest request = new GetTransactionsRequest();
            request.setAuthToken(authToken);
            // Defaults ask for the 10 latest records; the other filters stay null when their
            // inputs are absent.
            request.setNumberOfRecords(Integer.parseInt(inputs.getProperty("limit", "10")));
            request.setLatest(Boolean.parseBoolean(inputs.getProperty("latest", "true")));
            request.setStartDate(inputs.getProperty("startDate"));
            request.setEndDate(inputs.getProperty("endDate"));
            request.setTransactionsRequestId(inputs.getProperty("requestId"));
            request.setSearchString(inputs.getProperty("search"));
            request.setCardHolderName(inputs.getProperty("cardHolderName"));
            request.setCardNumber(inputs.getProperty("cardNumber"));
            request.setSalesNotes(inputs.getProperty("salesNote"));
            transactions(host, request);
        } else {
            String invoice = inputs.getProperty("invoice");
            // An explicit id wins over the first recorded purchase; with neither given, the key is
            // null.
            String id = inputs.getProperty("id", recorded.isEmpty() ? null : recorded.get(0));
            // An invoice input takes precedence over id. For example, invoice=42 with id=abc sends
            // key "42" with byInvoice true.
            transactionDetails(host, authToken, invoice != null ? invoice : id, invoice != null);
        }
        return true;
    }

    /** Lists the transactions the request asks for. Returns the GetTransactionsResponse, or the Error. */
    public static Object transactions(final ExampleActivity host, GetTransactionsRequest request) throws Exception {
        // Stays null until a callback runs. It then holds the response or whatever Host.error
        // returned, and the non-null check below ends the wait.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.getTransactions(request, new ResponseCallback<GetTransactionsResponse>() {
            @Override
            public void onCompletion(Session session, GetTransactionsResponse response) {
                host.say("onCompletion: total " + response.getTotal() + ", " + response.getTransactionSummaries().size() + " listed");
                for (GetTransactionsResponse.TransactionSummary s : response.getTransactionSummaries()) {
                    host.say("  " + s.getTransactionRequestID() + " " + s.getTransactionDate() + " " + s.getAmount() + " "
                            + s.getPaymentStatus() + (s.isRefund() ? " refund" : "") + ", " + s.getMaskedPAN() + " "
                            + s.getCardType() + ", invoice " + s.getStan());
                }
                // The session is closed before the result is set, so it is already closed when the
                // waiting thread sees the result.
                session.close();
                result.set(response);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
            }
        });
        // Waits for up to 30 seconds for either callback.
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /**
     * The details of one transaction, by its transaction request id, or by its invoice number when
     * byInvoice. Returns the GetTransactionDetailsResponse, or the Error.
     */
    public static Object transactionDetails(final ExampleActivity host, String authToken, String key, boolean byInvoice)
            throws Exception {
        // The app asks with the summary the list gave it; the request id or the invoice number is what counts.
        GetTransactionsResponse.TransactionSummary summary = new GetTransactionsResponse.TransactionSummary();
        // The invoice number travels in the summary's stan field, the same field the transaction
        // list prints as "invoice".
        if (byInvoice) {
            summary.setStan(key);
        } else {
            summary.setTransactionRequestId(key);
        }
        GetTransactionDetailsRequest request = new GetTransactionDetailsRequest();
        request.setAuthToken(authToken);
        request.setTransactionSummary(summary);
        request.setSearchByInvoice(byInvoice);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.getTransactionDetails(request, new ResponseCallback<GetTransactionDetailsResponse>() {
            @Override
            public void onCompletion(Session session, GetTransactionDetailsResponse r) {
                host.say("onCompletion: " + r.getTransactionRequestID() + " " + r.getTransactionDate() + " "
                        + r.getTransactionTime() + " " + r.getAmount() + " " + r.getPaymentStatus()
                        + (r.isRefund() ? " refund" : "") + ", " + r.getMaskedPAN() + " " + r.getCardType() + ", "
                        + r.getCardHolderName() + ", invoice " + r.getStan() + ", refunded " + r.getRefundedAmount()
                        + ", refundable " + r.isRefundable());
                // Closed before publishing the result, as in transactions.
                session.close();
                result.set(r);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
            }
        });
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /**
     * Turns the signature verification on or off (null leaves it) and sets its PIN (null leaves
     * it). Returns null after onCompletion, else the Error.
     */
    public static MintegrateError.Error configure(final ExampleActivity host, Boolean verification, String pin)
            throws Exception {
        ConfigureRequest request = new ConfigureRequest();
        // Null arguments are passed through as they are, which leaves that part of the
        // configuration unchanged.
        request.setEnableSignatureVerification(verification);
        request.setSignatureVerificationPIN(pin);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.configureRequest(request, new DefaultCallback() {
            @Override
            public void onCompletion(Session session) {
                // Prints the requested value, which may be null when verification was left
                // unchanged.
                host.say("onCompletion: signature verification " + verification + ", PIN " + (pin == null ? "kept" : "set"));
                session.close();
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
            }
        });
        // Uses a shorter 10-second bound than the report requests.
        Host.await(() -> result.get() != null, 10000);
        // Boolean.TRUE from onCompletion maps to null, and an Error is returned as it is. A
        // still-empty reference also yields null.
        return result.get() instanceof MintegrateError.Error ? (MintegrateError.Error) result.get() : null;
    }

    /**
     * A request is running when the app comes back to the foreground and then goes to the
     * background: by default a card payment waiting for the card (after login, reader connection
     * and update; input amount), or with during=readerUpdate a reader update asked for with no
     * reader connected. Returns each callback the request gave, one line each, tagged with the
     * step it came after (started, foreground, background).
     */
    public static List<String> background(final ExampleActivity host, Properties inputs) throws Exception {
        final Steps steps = new Steps(host);
        Session running;
        // This path sends an empty RequestBase with no auth token and waits for the first callback
        // of any kind.
        if ("readerUpdate".equals(inputs.getProperty("during"))) {
            running = Mintegrate.checkForReaderUpdate(new RequestBase(), steps, host);
            Host.await(() -> !steps.calls.isEmpty(), 10000);
        } else {
            LoginResponse login = PaymentJobs.prepare(host, inputs);
            if (login == null) {
                return steps.calls;
            }
            // the cardholder has not presented a card yet
            ReaderStandIn.current().setCard(null);
            SubmitPaymentRequest request = new SubmitPaymentRequest();
            request.setAmount(inputs.getProperty("amount", "1000"));
            request.setAuthToken(login.getAuthToken());
            running = Mintegrate.submitPayment(request, steps, host);
            // Matches the exact tagged line, which depends on step still being "started" at that
            // moment.
            Host.await(() -> steps.calls.contains("started: onPrepareToWaitForCard"), 30000);
        }
        // The step is changed before each SDK call, so callbacks triggered during
        // handleGoingToForeground are tagged "foreground" and later ones "background".
        steps.step = "foreground";
        host.say("app comes to the foreground");
        Mintegrate.handleGoingToForeground();
        steps.step = "background";
        host.say("app goes to the background");
        Mintegrate.handleGoingToBackground();
        // Ends once the newest line is tagged "background". For example, [started:
        // onPrepareToWaitForCard, background: onError ...] satisfies it.
        Host.await(() -> !steps.calls.isEmpty() && steps.calls.get(steps.calls.size() - 1).startsWith("background:"), 10000);
        // The SDK call may return no session, so the null check avoids closing one that does not
        // exist.
        if (running != null) {
            running.close();
        }
        // Only a connected reader is disconnected, such as the one PaymentJobs.prepare connected
        // on the payment path.
        if (Mintegrate.getReaderConnectionManager().isReaderConnected()) {
            ReaderJobs.disconnect(host);
        }
        return steps.calls;
    }

    /** Prints each callback of the running request and notes it with the step it came after. */
    private static final class Steps implements PaymentCallback, ReaderUpdateCallback {
        /**
         * CopyOnWriteArrayList and the volatile step let the thread waiting in Host.await read
         * these while callbacks write them.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        volatile String step = "started";
        private final ExampleActivity host;

        Steps(ExampleActivity host) {
            this.host = host;
        }

        /**
         * Each line is tagged with the step in effect when the callback arrives, not when the
         * request started.
         */
        private void say(String line) {
            host.say(line);
            calls.add(step + ": " + line);
        }

        @Override
        public void onError(Session session, MintegrateError.Error error) {
            // Debug details are appended only when the error carries them.
            say("onError: " + error.getCode() + " " + error.getMessage()
                    + (error.getDebugDetails() == null ? "" : " (" + error.getDebugDetails().getCode() + " "
                    + error.getDebugDetails().getMessage() + ")"));
        }

        @Override
        public void onCompletion(Session session) {
            say("onCompletion");
        }

        @Override
        public void onCompletion(Session session, SubmitPaymentResponse response) {
            say("onCompletion: " + response.getTransactionStatus() + " " + response.getTransactionRequestID());
        }

        /**
         * The int and float overloads record the same form of line, so callers need not care which
         * one the SDK uses.
         */
        @Override
        public void onUpdatingReader(String message, int percentage) {
            say("onUpdatingReader: " + message + " " + percentage + "%");
        }

        @Override
        public void onUpdatingReader(String message, float percentage) {
            say("onUpdatingReader: " + message + " " + percentage + "%");
        }

        @Override
        public void onReaderUpdateRequired(Session session) {
            say("onReaderUpdateRequired");
        }

        @Override
        public void onPrepareToWaitForCard(Session session, CardDetectionModeController controller) {
            say("onPrepareToWaitForCard");
        }

        @Override
        public void onCardApplicationSelection(Session session, ArrayList<ApplicationSelectionItem> applications) {
            say("onCardApplicationSelection");
        }

        /**
         * Recorded without responding, so a payment that reaches this step stays there until the
         * session is closed.
         */
        @Override
        public void onWaitForSignature(Session session, SubmitPaymentResponse response) {
            say("onWaitForSignature");
        }

        @Override
        public void onWaitForSignatureVerification(Session session) {
            say("onWaitForSignatureVerification");
        }

        @Override
        public void onWaitForRemoveCard(Session session, SubmitPaymentResponse response) {
            say("onWaitForRemoveCard");
        }

        @Override
        public void onReaderStatusMessageReceived(String message) {
            say("onReaderStatusMessageReceived: " + message);
        }

        @Override
        public void onProgress(String message) {
            say("onProgress: " + message);
        }

        @Override
        public void onDuplicateTransactionFound(Session session) {
            say("onDuplicateTransactionFound");
        }

        @Override
        public void onAddOnFeatureStateChanged(AddOnFeatureResponse response) {
            say("onAddOnFeatureStateChanged");
        }
    }
}
