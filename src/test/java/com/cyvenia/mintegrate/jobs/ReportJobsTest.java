/*
 * Checks the example app's report and settings jobs against the gateway. These cover transaction
 * lists and the details of purchases and refunds recorded through Host, the signature-verification
 * setting, and how the foreground and background slots reach a running request. They also cover
 * when the stored device info counts as up to date. Most tests log in first and record the
 * transactions they then read back, so the values checked come from what the test itself created.
 * Gateway checks slice the request log from a count taken before the job, and tearDown clears the
 * session after each test.
 */
package com.cyvenia.mintegrate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse.TransactionSummary;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.example.AccountJobs;
import com.cyvenia.mintegrate.example.ExampleActivity;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.example.ReaderJobs;
import com.cyvenia.mintegrate.example.ReportJobs;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.utils.CryptoHelper;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import stubs.gateway.GatewayServer;

/**
 * Reports and settings: transaction list and details, the signature-verification setting, the
 * foreground/background slots, and whether the reader is up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Prefix of the logged history call; the empty-history test appends the outcome it expects.
     */
    private static final String HISTORY = "GET /transactions/getTransactionHistory/v3";

    private ExampleActivity host;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        gateway = Host.gateway();
        host.start(new Properties());
    }

    @After
    public void tearDown() {
        SessionRegistry.clearSession();
    }

    /**
     * A request for the newest limit transactions of the logged-in user, with no date range set
     * here.
     */
    private GetTransactionsRequest latest(String authToken, int limit) {
        GetTransactionsRequest request = new GetTransactionsRequest();
        request.setAuthToken(authToken);
        request.setNumberOfRecords(limit);
        request.setLatest(true);
        return request;
    }

    @Test
    public void transactionListGivesTheRecordedTransactionsNewestFirstWithTotal() throws Exception {
        String authToken = AccountJobs.login(host, new Properties()).getAuthToken();
        // Truncated to whole seconds because the listed dates carry no milliseconds: 1234567 ms
        // becomes 1234000, so a transaction made in that same second still parses as not earlier
        // than this.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String first = Host.recordPurchase(authToken, "1250");
        String second = Host.recordPurchase(authToken, "2375");
        // Not truncated, since a date parsed down to its whole second is never later than the
        // moment it was taken.
        long after = System.currentTimeMillis();

        GetTransactionsResponse list = (GetTransactionsResponse) ReportJobs.transactions(host, latest(authToken, 2));

        List<TransactionSummary> rows = list.getTransactionSummaries();
        assertEquals(2, rows.size());
        // Newest first: the second purchase, then the first.
        assertEquals(Arrays.asList(second, first),
                Arrays.asList(rows.get(0).getTransactionRequestID(), rows.get(1).getTransactionRequestID()));
        assertEquals("2375", rows.get(0).getAmount());
        assertEquals(TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED, rows.get(1).getPaymentStatus());
        // The mask character is turned into X, so either mask form matches.
        assertEquals("476173XXXXXX0010", rows.get(1).getMaskedPAN().replace('*', 'X'));
        // Only a lower bound is checked, since the total is not tied to the 2 rows the limit
        // returns.
        assertTrue(Integer.parseInt(list.getTotal()) >= 2);
        // dd/MM/yyyy HH:mm:ss, in the zone the payment was made in
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        // Strict parsing makes a date that does not fit the pattern throw, instead of being rolled
        // over into a valid one.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
        for (TransactionSummary row : rows) {
            long at = format.parse(row.getTransactionDate()).getTime();
            assertTrue(row.getTransactionDate(), at >= before && at <= after);
        }
    }

    @Test
    public void emptyHistoryAnswer504IsAnEmptyList() throws Exception {
        GetTransactionsRequest request = latest(AccountJobs.login(host, new Properties()).getAuthToken(), 10);
        // An old date range; the gateway answers it with the 504 shown in the history log line,
        // and the job turns that into an empty list.
        request.setStartDate("01/01/2000");
        request.setEndDate("31/01/2000");
        int callsBefore = gateway.requests().size();

        GetTransactionsResponse list = (GetTransactionsResponse) ReportJobs.transactions(host, request);

        assertTrue(list.getTransactionSummaries().isEmpty());
        List<String> calls = gateway.requests();
        // The log line of the history call must end in 200 [504].
        assertTrue(calls.toString(), calls.subList(callsBefore, calls.size()).contains(HISTORY + " -> 200 [504]"));
    }

    @Test
    public void withoutNetworkListAndDetailsGive70003AndCallNoGateway() throws Exception {
        String authToken = AccountJobs.login(host, new Properties()).getAuthToken();
        ConnectivityManager manager = (ConnectivityManager) SessionStore.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow then reports no active network.
        shadowOf(manager).setActiveNetworkInfo(null);
        int callsBefore = gateway.requests().size();

        MintegrateError.Error list = (MintegrateError.Error) ReportJobs.transactions(host, latest(authToken, 5));
        // Both jobs must fail with 70003 without contacting the gateway.
        MintegrateError.Error details = (MintegrateError.Error) ReportJobs.transactionDetails(host, authToken, "TXN00000001", false);

        assertEquals(70003, list.getCode());
        assertEquals(70003, details.getCode());
        List<String> calls = gateway.requests();
        // No request under /transactions/ was logged after the network went away.
        for (String line : calls.subList(callsBefore, calls.size())) {
            assertFalse(line, line.startsWith("GET /transactions/"));
        }
    }

    @Test
    public void transactionDetailsByRequestIdOrInvoiceNumber() throws Exception {
        String authToken = AccountJobs.login(host, new Properties()).getAuthToken();
        String id = Host.recordPurchase(authToken, "1000");

        GetTransactionDetailsResponse byId = (GetTransactionDetailsResponse) ReportJobs.transactionDetails(host, authToken, id, false);

        assertEquals(id, byId.getTransactionRequestID());
        assertEquals("1000", byId.getAmount());
        assertEquals(TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED, byId.getPaymentStatus());
        assertEquals("VISA TEST CARD", byId.getCardHolderName());
        assertEquals("VISA CREDIT", byId.getApplicationLabel());
        assertEquals("Stand-in Test Cafe", byId.getMerchantTradingName());
        assertEquals("0", byId.getRefundedAmount());
        assertFalse(byId.isRefund());
        assertTrue(byId.isRefundable());

        // The stan of the found transaction is passed as the invoice number, with true selecting
        // that lookup, and must lead to the same transaction.
        GetTransactionDetailsResponse byInvoice = (GetTransactionDetailsResponse) ReportJobs.transactionDetails(host,
                authToken, byId.getStan(), true);

        assertEquals(id, byInvoice.getTransactionRequestID());
    }

    @Test
    public void refundedTransactionShowsItsRefundsAndIsRefundableOnlyWhileAmountIsLeft() throws Exception {
        String authToken = AccountJobs.login(host, new Properties()).getAuthToken();
        String purchase = Host.recordPurchase(authToken, "1000");
        // A purchase of 1000 with a part refund of 400 leaves 600, so the purchase stays
        // refundable.
        String refund = Host.recordRefund(authToken, purchase, "400");

        GetTransactionDetailsResponse part = (GetTransactionDetailsResponse) ReportJobs.transactionDetails(host, authToken, purchase, false);
        assertEquals("400", part.getRefundedAmount());
        assertTrue(part.isRefundable());

        // A second refund of 600 brings the refunded total to 1000, the whole amount, and the
        // purchase is no longer refundable.
        Host.recordRefund(authToken, purchase, "600");
        GetTransactionDetailsResponse full = (GetTransactionDetailsResponse) ReportJobs.transactionDetails(host, authToken, purchase, false);
        assertEquals("1000", full.getRefundedAmount());
        assertFalse(full.isRefundable());

        // The refund transaction itself is marked as a refund and cannot be refunded.
        GetTransactionDetailsResponse ofRefund = (GetTransactionDetailsResponse) ReportJobs.transactionDetails(host, authToken, refund, false);
        assertTrue(ofRefund.isRefund());
        assertFalse(ofRefund.isRefundable());
    }

    @Test
    public void unknownTransactionGives30000() throws Exception {
        String authToken = AccountJobs.login(host, new Properties()).getAuthToken();

        MintegrateError.Error error = (MintegrateError.Error) ReportJobs.transactionDetails(host, authToken, "TXN99999999", false);

        assertEquals(30000, error.getCode());
    }

    @Test
    public void configureStoresTheFlagAndTheEncryptedPinThePaymentChecks() throws Exception {
        Context context = SessionStore.getAppContext();

        // configure returns null once it has stored both the flag and the PIN.
        assertNull(ReportJobs.configure(host, true, "4321"));

        // what the payment's signature verification reads: the flag, and the stored PIN decrypted
        assertTrue(SharedPreferencesUtil.getSignatureStatus(context));
        String stored = SharedPreferencesUtil.getPin(context);
        // The stored value differs from the PIN yet decrypts back to it.
        assertNotEquals("4321", stored);
        assertEquals("4321", CryptoHelper.getInstance().decrypt(stored));

        // a null PIN keeps the stored one; the flag alone turns verification off
        assertNull(ReportJobs.configure(host, false, null));
        assertFalse(SharedPreferencesUtil.getSignatureStatus(context));
        assertEquals("4321", CryptoHelper.getInstance().decrypt(SharedPreferencesUtil.getPin(context)));
    }

    @Test
    public void backgroundWhileThePaymentWaitsForTheCardEndsItWith10001() throws Exception {
        int callsBefore = gateway.requests().size();
        // With no inputs, the job starts a payment and returns the callback lines it saw.
        List<String> calls = ReportJobs.background(host, new Properties());

        // foreground reaches the handler's pause, which has nothing to bring back; background its
        // resume, which ends the payment
        assertEquals(2, calls.size());
        assertEquals("started: onPrepareToWaitForCard", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("background: onError: 10001"));
        // No purchase was submitted, so the payment ended before reaching the gateway.
        List<String> served = gateway.requests();
        for (String line : served.subList(callsBefore, served.size())) {
            assertFalse(line, line.startsWith("POST /payments/submitPurchase/v3"));
        }
    }

    @Test
    public void backgroundAndForegroundReachTheSlotsOfAnyRunningRequest() throws Exception {
        // a reader update with no reader connected reports 20000 and stays open; its handler does
        // nothing on pause and ends the update on resume
        Properties inputs = new Properties();
        // Runs the foreground and background calls during a reader update instead of a payment.
        inputs.setProperty("during", "readerUpdate");

        List<String> calls = ReportJobs.background(host, inputs);

        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("started: onError: 20000"));
        assertTrue(calls.get(1), calls.get(1).startsWith("background: onError: 45003"));
        // The background error must end with the detail code and text shown here.
        assertTrue(calls.get(1), calls.get(1).endsWith("(90000 Application is in background)"));
    }

    @Test
    public void deviceIsUpdatedForADayAfterTheReaderUpdateStoredItsInfo() throws Exception {
        Context context = SessionStore.getAppContext();
        // nothing stored reads as an empty list, which the method counts as up to date
        assertTrue(Mintegrate.isDeviceUpdated(context));

        // A full reader update stores one device record.
        assertTrue(ReaderJobs.readerUpdate(host));
        // Disconnects here because this class's tearDown only clears the session.
        ReaderJobs.disconnect(host);
        JSONArray info = SharedPreferencesUtil.getDeviceInfo(context);
        assertEquals(1, info.length());
        assertTrue(Mintegrate.isDeviceUpdated(context));

        // a day later
        info.getJSONObject(0).put("date", System.currentTimeMillis() - 24L * 60 * 60 * 1000 - 1000);
        // The changed array must be written back before isDeviceUpdated can see it.
        SharedPreferencesUtil.putDeviceInfo(info, context);
        assertFalse(Mintegrate.isDeviceUpdated(context));
    }
}
