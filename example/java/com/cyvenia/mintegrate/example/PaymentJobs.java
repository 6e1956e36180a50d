package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.core.CardDetectionModeController;
import com.cyvenia.mintegrate.core.PaymentCallback;
import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.models.ApplicationSelectionItem;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.core.requests.SubmitVoidRequest;
import com.cyvenia.mintegrate.core.requests.VerifySignatureRequest;
import com.cyvenia.mintegrate.core.responses.AddOnFeatureResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.core.responses.TippingResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.ReaderStandIn;
import stubs.reader.TestCard;

/**
 * Example jobs of card payments: payment (with tipping), refund and void. Inputs: amount (minor
 * units, e.g. 1000 = 10.00), tip (keyed in on the reader; tipping is on when given), card (PAN the
 * cardholder presents), cvm (pin or signature), refundAmount (else amount), signature (image the app hands back when asked,
 * or "cancel" to cancel the payment there), duplicate (cancel to stop at a duplicate warning),
 * source (the transaction to refund or void; without it a payment is made first).
 */
public final class PaymentJobs {

    /** What the app hands back when the SDK asks for a signature: a tiny image, Base64. */
    public static final String SIGNATURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";

    private PaymentJobs() {
    }

    /**
     * Returns true for these three jobs even when login or the reader fails, so runJob tries no
     * other class.
     */
    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if (!"payment".equals(job) && !"refund".equals(job) && !"void".equals(job)) {
            return false;
        }
        LoginResponse login = prepare(host, inputs);
        if (login == null) {
            return true;
        }
        String source = inputs.getProperty("source");
        // A refund or void without a source pays first and uses that payment's transaction request
        // id; if the payment fails, source stays null and only the disconnect follows.
        if ("payment".equals(job) || source == null) {
            Object paid = payment(host, login.getAuthToken(), inputs);
            if (!"payment".equals(job) && paid instanceof SubmitPaymentResponse) {
                source = ((SubmitPaymentResponse) paid).getTransactionRequestID();
            }
        }
        if ("refund".equals(job) && source != null) {
            refund(host, login.getAuthToken(), source, inputs);
        } else if ("void".equals(job) && source != null) {
            voidTransaction(host, login.getAuthToken(), source, inputs);
        }
        // Disconnects after every outcome past login, so the next job starts with no link.
        ReaderJobs.disconnect(host);
        return true;
    }

    /**
     * What an app does before its first card job: logs the user in, connects the reader and brings
     * it up to date (the reader's settings file the payment reads comes with the update). Returns
     * the login, or null when it failed.
     */
    public static LoginResponse prepare(ExampleActivity host, Properties inputs) throws Exception {
        LoginResponse login = AccountJobs.login(host, inputs);
        // Also null when the login worked but the reader did not connect.
        if (login == null || ReaderJobs.connect(host) == null) {
            return null;
        }
        // The update's result is only printed; the card job goes ahead even if it failed.
        host.say("reader update: " + ReaderJobs.readerUpdate(host));
        return login;
    }

    /** Hands the cardholder the card the inputs name. */
    public static TestCard card(Properties inputs) {
        TestCard card = TestCard.chip(inputs.getProperty("card", "4761739001010010")).expiry("3012");
        // Any cvm other than "signature", including none, means a PIN card.
        if ("signature".equals(inputs.getProperty("cvm", "pin"))) {
            card.signature();
        } else {
            card.pin();
        }
        // The same "tip" input turns tipping on in payment, so the two checks must stay in step.
        if (inputs.getProperty("tip") != null) {
            card.tip(inputs.getProperty("tip"));
        }
        return card;
    }

    /**
     * A card payment of the input amount; with a tip input, tipping is on and the cardholder keys
     * the tip in on the reader. Returns the SubmitPaymentResponse, or the Error after onError.
     */
    public static Object payment(final ExampleActivity host, String authToken, final Properties inputs) throws Exception {
        // The card goes into the reader before submitPayment, so it is there when the SDK waits
        // for one.
        reader(host).setCard(card(inputs));
        SubmitPaymentRequest request = new SubmitPaymentRequest();
        // Minor units: the default 1000 is 10.00.
        request.setAmount(inputs.getProperty("amount", "1000"));
        request.setAuthToken(authToken);
        request.setTippingEnabled(inputs.getProperty("tip") != null);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.submitPayment(request, new Printer(host, inputs, result), host);
        return finish(result);
    }

    /** A refund of the input refundAmount (else amount) against the source transaction. */
    public static Object refund(ExampleActivity host, String authToken, String source, Properties inputs) throws Exception {
        reader(host).setCard(card(inputs));
        SubmitRefundRequest request = new SubmitRefundRequest();
        // Falls back to amount, then to 1000.
        request.setAmount(inputs.getProperty("refundAmount", inputs.getProperty("amount", "1000")));
        request.setAuthToken(authToken);
        request.setRefundSourceTransactionRequestId(source);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.submitRefund(request, new Printer(host, inputs, result), host);
        return finish(result);
    }

    /** A void of the source transaction, of the input amount. */
    public static Object voidTransaction(ExampleActivity host, String authToken, String source, Properties inputs) throws Exception {
        reader(host).setCard(card(inputs));
        SubmitVoidRequest request = new SubmitVoidRequest();
        request.setAmount(inputs.getProperty("amount", "1000"));
        request.setAuthToken(authToken);
        request.setVoidSourceTransactionRequestId(source);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.submitVoid(request, new Printer(host, inputs, result), host);
        return finish(result);
    }

    /** The reader, connected: it drops the link after each transaction, so the app reconnects. */
    private static ReaderStandIn reader(ExampleActivity host) throws Exception {
        // The reader drops the link after each transaction, so a refund or void after a payment
        // needs this reconnect.
        if (!Mintegrate.getReaderConnectionManager().isReaderConnected()) {
            ReaderJobs.connect(host);
        }
        return ReaderStandIn.current();
    }

    /** Waits for the end of the job (the callbacks close its session once they have the result). */
    private static Object finish(AtomicReference<Object> result) throws Exception {
        // After 60 s with no answer this returns null, which is neither a response nor an Error.
        Host.await(() -> result.get() != null, 60000);
        return result.get();
    }

    static String describe(SubmitPaymentResponse r) {
        return r.getTransactionStatus() + " " + r.getTransactionRequestID() + ", " + r.getMaskedPAN() + " "
                + r.getCardScheme() + ", amount " + r.getTransactionAmount() + ", " + r.getCardHolderName()
                + ", " + r.getApplicationLabel() + (r.isRefund() ? ", refund" : "")
                + (r.isVoidTransaction() ? ", void" : "");
    }

    /**
     * Prints each callback and answers the SDK's prompts as the app's user would: the first card
     * application, the signature, the stored PIN to verify it, go on after a duplicate warning
     * (input duplicate=cancel cancels instead).
     */
    static class Printer implements PaymentCallback, RefundCallback {
        /**
         * One instance per request; result is the same reference that finish waits on.
         */
        private final ExampleActivity host;
        private final Properties inputs;
        private final AtomicReference<Object> result;

        Printer(ExampleActivity host, Properties inputs, AtomicReference<Object> result) {
            this.host = host;
            this.inputs = inputs;
            this.result = result;
        }

        @Override
        public void onPrepareToWaitForCard(Session session, CardDetectionModeController controller) {
            host.say("onPrepareToWaitForCard");
        }

        @Override
        public void onCardApplicationSelection(Session session, ArrayList<ApplicationSelectionItem> applications) {
            // Throws IndexOutOfBoundsException if the SDK offers an empty list.
            host.say("onCardApplicationSelection: " + applications.size() + ", first chosen");
            session.nextWithParameter(applications.get(0));
        }

        @Override
        public void onWaitForSignature(Session session, SubmitPaymentResponse response) {
            // Only the exact value "cancel" cancels; any other signature input is handed back as
            // image data, and none gives SIGNATURE.
            if ("cancel".equals(inputs.getProperty("signature"))) {
                host.say("onWaitForSignature: " + describe(response) + "; cancelled");
                session.cancel();
            } else {
                host.say("onWaitForSignature: " + describe(response) + "; signature given");
                session.nextWithParameter(inputs.getProperty("signature", SIGNATURE));
            }
        }

        @Override
        public void onWaitForSignatureVerification(Session session) {
            host.say("onWaitForSignatureVerification: PIN given");
            VerifySignatureRequest verify = new VerifySignatureRequest();
            // Without a verificationPin input, "0000" is sent.
            verify.setPin(inputs.getProperty("verificationPin", "0000"));
            session.nextWithParameter(verify);
        }

        @Override
        public void onWaitForRemoveCard(Session session, SubmitPaymentResponse response) {
            host.say("onWaitForRemoveCard: " + describe(response));
        }

        @Override
        public void onUpdatingReader(String message, float percentage) {
            host.say("onUpdatingReader: " + message + " " + percentage);
        }

        @Override
        public void onReaderStatusMessageReceived(String message) {
            host.say("onReaderStatusMessageReceived: " + message);
        }

        @Override
        public void onProgress(String message) {
            host.say("onProgress: " + message);
        }

        @Override
        public void onDuplicateTransactionFound(Session session) {
            // Any duplicate value other than "cancel", including none, goes on.
            if ("cancel".equals(inputs.getProperty("duplicate"))) {
                host.say("onDuplicateTransactionFound: cancelled");
                session.cancel();
            } else {
                host.say("onDuplicateTransactionFound: go on");
                session.next();
            }
        }

        @Override
        public void onAddOnFeatureStateChanged(AddOnFeatureResponse response) {
            if (response instanceof TippingResponse) {
                TippingResponse tipping = (TippingResponse) response;
                host.say("onAddOnFeatureStateChanged: tipping " + tipping.getTippingState()
                        + (tipping.getTipAmount() == null ? "" : " " + tipping.getTipAmount()));
            } else {
                host.say("onAddOnFeatureStateChanged: " + response.getType());
            }
        }

        @Override
        public void onWaitForMerchantSignature(Session session, GetTransactionDetailsResponse response) {
            host.say("onWaitForMerchantSignature: signature given");
            // Unlike onWaitForSignature, "cancel" is not checked here; the signature input is
            // handed back as it is.
            session.nextWithParameter(inputs.getProperty("signature", SIGNATURE));
        }

        @Override
        public void onCompletion(Session session, SubmitPaymentResponse response) {
            host.say("onCompletion: " + describe(response));
            // Closed before the result is published, so finish never returns with the session
            // still open.
            session.close();
            result.set(response);
        }

        @Override
        public void onError(Session session, MintegrateError.Error error) {
            result.set(Host.error(host, session, error));
        }
    }
}
