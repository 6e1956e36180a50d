/*
 * Runs the example's payment, refund and void jobs end to end and checks the response fields, the
 * callback lines the example's activity printed, and the requests the gateway logged. setUp builds
 * a recording activity and notes how long the gateway's request log already is. It then starts the
 * host and logs in with a reader connection through PaymentJobs.prepare, whose auth token is
 * passed to every job. tearDown closes any session a job left open, clears the registry and
 * disconnects the reader. Job results come back as an Object, either a SubmitPaymentResponse or a
 * MintegrateError.Error.
 */
package com.cyvenia.mintegrate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.example.ExampleActivity;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.example.PaymentJobs;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubs.gateway.GatewayServer;

/**
 * Card payment, refund and void through Mintegrate, the reader stand-in and the gateway stand-in,
 * as the example runs them. Amounts differ from test to test: the gateway, which lives for the
 * whole test run, treats the same card and amount within ten minutes as a duplicate.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /** The example's screen, keeping what it printed. */
    public static class RecordingActivity extends ExampleActivity {
        /**
         * Collects every line passed to say. Both say and printed lock the list, so a lookup never
         * overlaps an append.
         */
        final List<String> lines = new ArrayList<String>();

        @Override
        public void say(String line) {
            synchronized (lines) {
                lines.add(line);
            }
            // The parent still prints the line, so the example behaves as it does without the
            // recording.
            super.say(line);
        }

        /**
         * Matches by prefix, so a callback name alone finds a line whatever details follow it.
         */
        boolean printed(String start) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(start)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private RecordingActivity host;
    private GatewayServer gateway;
    private String token;
    private int callsBefore;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        gateway = Host.gateway();
        // The gateway's log spans the whole run, so this index marks where this test's requests
        // begin for served(call).
        callsBefore = gateway.requests().size();
        host.start(new Properties());
        // A null here means login or the reader connection failed; no test can run without the
        // token.
        LoginResponse login = PaymentJobs.prepare(host, new Properties());
        assertNotNull("login and reader connection", login);
        token = login.getAuthToken();
    }

    @After
    public void tearDown() {
        // A job cut short leaves its session open: closing it also stops its reader transaction.
        if (SessionRegistry.hasActiveSession()) {
            SessionRegistry.getOrCreateSession().close();
        }
        SessionRegistry.clearSession();
        Mintegrate.getReaderConnectionManager().disconnect();
    }

    /**
     * Reads the arguments as key, value pairs: inputs("amount", "1234", "card",
     * "4761739001010010") sets amount to 1234 and card to that number. An odd count fails on the
     * last key with an index error.
     */
    private static Properties inputs(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    /**
     * Fails, with the result in the message, when the job returns anything other than a
     * SubmitPaymentResponse, such as an error.
     */
    private SubmitPaymentResponse pay(String... pairs) throws Exception {
        Object result = PaymentJobs.payment(host, token, inputs(pairs));
        assertTrue("payment result: " + result, result instanceof SubmitPaymentResponse);
        return (SubmitPaymentResponse) result;
    }

    private boolean served(String call) {
        return served(call, callsBefore);
    }

    /**
     * Scans only the log lines from index from onward and matches by prefix, so "POST
     * /payments/submitPurchase" also matches the /v3 form of that call with any result.
     */
    private boolean served(String call, int from) {
        List<String> calls = gateway.requests();
        for (String line : calls.subList(from, calls.size())) {
            if (line.startsWith(call)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void paymentJobApprovesAChipCardThroughReaderAndGateway() throws Exception {
        SubmitPaymentResponse r = pay("amount", "1234", "card", "4761739001010010");

        assertEquals(SubmitPaymentResponse.Status.APPROVED, r.getTransactionStatus());
        assertEquals("1234", r.getTransactionAmount());
        assertEquals(SubmitPaymentResponse.CARD_SCHEMES.VISA, r.getCardScheme());
        // The masked PAN must keep the card number's first six digits, 476173, and its last four,
        // 0010.
        assertTrue(r.getMaskedPAN(), r.getMaskedPAN().startsWith("476173") && r.getMaskedPAN().endsWith("0010"));
        assertEquals("VISA CREDIT", r.getApplicationLabel());
        assertFalse(r.isRefund());
        assertEquals("APPROVED", gateway.transactionStatus(r.getTransactionRequestID()));
        assertTrue(host.printed("onPrepareToWaitForCard"));
        assertTrue(host.printed("onWaitForRemoveCard"));
        // No tip was asked for, so no add-on callback appears.
        assertFalse(host.printed("onAddOnFeatureStateChanged"));
    }

    @Test
    public void tipKeyedInOnTheReaderIsAddedToTheAmount() throws Exception {
        SubmitPaymentResponse r = pay("amount", "2000", "tip", "150");

        assertTrue(host.printed("onAddOnFeatureStateChanged: tipping WaitForTipping"));
        assertTrue(host.printed("onAddOnFeatureStateChanged: tipping Complete 150"));
        assertEquals(SubmitPaymentResponse.Status.APPROVED, r.getTransactionStatus());
        // The tip is added to the charge: 2000 plus 150 gives 2150.
        assertEquals("2150", r.getTransactionAmount());
    }

    @Test
    public void declinedCardAndEmptyAmountEndOnTheirResults() throws Exception {
        SubmitPaymentResponse declined = pay("amount", "2345", "card", "4000000000000002");
        assertEquals(SubmitPaymentResponse.Status.DECLINED, declined.getTransactionStatus());
        assertEquals("DECLINED", gateway.transactionStatus(declined.getTransactionRequestID()));

        // Counts the log before the empty-amount try, so the check below sees only requests sent
        // after it. An empty amount ends on error 10005 without a purchase being sent.
        int served = gateway.requests().size();
        Object empty = PaymentJobs.payment(host, token, inputs("amount", ""));
        assertEquals(10005, ((MintegrateError.Error) empty).getCode());
        assertFalse(served("POST /payments/submitPurchase", served));
    }

    @Test
    public void signatureCardIsConfirmedWithTheSignature() throws Exception {
        SubmitPaymentResponse r = pay("amount", "3456", "cvm", "signature");

        assertTrue(host.printed("onWaitForSignature: PENDING"));
        assertEquals(SubmitPaymentResponse.Status.APPROVED, r.getTransactionStatus());
        assertTrue(served("POST /payments/signatureConfirmation -> 200 [200]"));
        assertEquals("APPROVED", gateway.transactionStatus(r.getTransactionRequestID()));
    }

    @Test
    public void cancelWhileWaitingForTheSignatureReversesThePayment() throws Exception {
        // The pairs set cvm to signature and signature to cancel, so the job cancels at the
        // signature step and the gateway marks the payment cancelled.
        SubmitPaymentResponse r = pay("amount", "4567", "cvm", "signature", "signature", "cancel");

        assertEquals(SubmitPaymentResponse.Status.CANCELLED, r.getTransactionStatus());
        assertTrue(served("POST /payments/submitCancel -> 200 [200]"));
        assertEquals("CANCELLED", gateway.transactionStatus(r.getTransactionRequestID()));
    }

    @Test
    public void duplicatePaymentIsPutToTheAppAndGoesOnWhenTold() throws Exception {
        SubmitPaymentResponse first = pay("amount", "5678");
        // The same amount again within this test is the duplicate. The example goes on, and the
        // second payment gets its own request id.
        SubmitPaymentResponse second = pay("amount", "5678");

        assertTrue(host.printed("onDuplicateTransactionFound"));
        assertTrue(served("POST /payments/submitPurchase/v3 -> 200 [409]"));
        assertEquals(SubmitPaymentResponse.Status.APPROVED, second.getTransactionStatus());
        assertNotEquals(first.getTransactionRequestID(), second.getTransactionRequestID());
    }

    @Test
    public void refundJobRefundsTheSourceTransaction() throws Exception {
        SubmitPaymentResponse paid = pay("amount", "6789");

        Object result = PaymentJobs.refund(host, token, paid.getTransactionRequestID(), inputs("amount", "6789"));

        SubmitPaymentResponse r = (SubmitPaymentResponse) result;
        assertEquals(SubmitPaymentResponse.Status.APPROVED, r.getTransactionStatus());
        assertTrue(r.isRefund());
        // A refund reads the source transaction's detail as well as submitting the refund.
        assertTrue(served("GET /transactions/getTransactionDetail/v3 -> 200 [200]"));
        assertTrue(served("POST /payments/submitRefund/v3 -> 200 [200]"));
    }

    @Test
    public void refundOverTheRemainingAmountIsRefused() throws Exception {
        SubmitPaymentResponse paid = pay("amount", "7890");
        String source = paid.getTransactionRequestID();
        Object part = PaymentJobs.refund(host, token, source, inputs("amount", "5000"));
        assertTrue("first refund: " + part, part instanceof SubmitPaymentResponse);

        // 7890 paid less 5000 refunded leaves 2890, so a second refund of 5000 exceeds it and ends
        // on error 10020 instead of a response.
        Object over = PaymentJobs.refund(host, token, source, inputs("amount", "5000"));

        assertEquals(10020, ((MintegrateError.Error) over).getCode());
    }

    @Test
    public void voidJobVoidsTheSourceTransaction() throws Exception {
        SubmitPaymentResponse paid = pay("amount", "8901");

        Object result = PaymentJobs.voidTransaction(host, token, paid.getTransactionRequestID(), inputs("amount", "8901"));

        SubmitPaymentResponse r = (SubmitPaymentResponse) result;
        assertEquals(SubmitPaymentResponse.Status.APPROVED, r.getTransactionStatus());
        assertTrue(r.isVoidTransaction());
        assertTrue(served("POST /payments/submitVoid -> 200 [200]"));
        // Voiding leaves the source transaction marked CANCELLED at the gateway, while the void's
        // own response reports APPROVED.
        assertEquals("CANCELLED", gateway.transactionStatus(paid.getTransactionRequestID()));
    }
}
