/*
 * Runs the example app's receipt jobs against the gateway and PrinterStandIn printers, for a
 * purchase recorded in setUp after a fresh login. The job helpers return either a success value or
 * a MintegrateError.Error, so each test casts the result to the type its case expects. Gateway
 * checks look only at the requests logged after a saved index, through callsSince. The last two
 * tests call the SDK directly to see how a running request behaves when the app goes to the
 * background or when its session is closed early.
 */
package com.cyvenia.mintegrate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.example.AccountJobs;
import com.cyvenia.mintegrate.example.ExampleActivity;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.example.ReceiptJobs;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import stubs.gateway.GatewayServer;
import stubs.reader.PrinterStandIn;

/** Receipt jobs: send by e-mail/SMS, get the image, print on a Bluetooth printer; each of a recorded purchase. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest {

    private ExampleActivity host;
    private GatewayServer gateway;
    private String authToken;
    private String transactionId;

    @Before
    public void setUp() throws Exception {
        // A new activity, login and purchase for each test, so every test has its own auth token
        // and transaction id.
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        gateway = Host.gateway();
        host.start(new Properties());
        LoginResponse login = AccountJobs.login(host, new Properties());
        // A failed login stops the test here with the message "login" instead of failing later
        // inside a job.
        assertNotNull("login", login);
        authToken = login.getAuthToken();
        // Records a purchase of 1000; every receipt job in these tests runs against its id.
        transactionId = Host.recordPurchase(authToken, "1000");
    }

    @After
    public void tearDown() {
        SessionRegistry.clearSession();
    }

    /**
     * Returns the requests the gateway logged from index from onward; with 12 entries before a job
     * and 15 after, callsSince(12) holds the last three.
     */
    private List<String> callsSince(int from) {
        List<String> calls = gateway.requests();
        return calls.subList(from, calls.size());
    }

    @Test
    public void sendReceiptCompletesAfterTheGatewayTakesIt() throws Exception {
        int from = gateway.requests().size();

        Object result = ReceiptJobs.sendReceipt(host, authToken, transactionId, "customer@test.local", null);

        // A completed send comes back as Boolean.TRUE; a failure would come back as the error
        // object.
        assertEquals(Boolean.TRUE, result);
        // The call list is the failure message, so a failure shows every call; both the validate
        // call and the receipt notification call must appear, in any order.
        assertTrue(callsSince(from).toString(), callsSince(from).containsAll(
                Arrays.asList("GET /mintegrate/validate/v4 -> 200 [200]", "GET /notifications/v1/receipts -> 200 [200]")));
    }

    @Test
    public void getReceiptGivesTheDecodedImageInTheTypeAsked() throws Exception {
        // An empty printer model with the image type bmp.
        Object result = ReceiptJobs.getReceipt(host, authToken, transactionId, "", "bmp");

        byte[] data = ((GetReceiptResponse) result).getData();
        // A BMP file starts with the ASCII bytes BM, so this checks the data is an image of the
        // type asked before ImageIO reads its width of 384.
        assertEquals("BM", new String(data, 0, 2, "US-ASCII"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(384, image.getWidth());
    }

    @Test
    public void printReceiptOffersTheAuthorisedPrintersAndPrintsOnTheChosenOne() throws Exception {
        // Three printers, each with its own name and address; the job offers only the first two
        // names.
        PrinterStandIn woosim = PrinterStandIn.install("WOOSIM", "00:11:22:33:44:66");
        PrinterStandIn mpt = PrinterStandIn.install("MPT-II", "00:11:22:33:44:67");
        PrinterStandIn other = PrinterStandIn.install("OTHER-PRINTER", "00:11:22:33:44:68");
        int from = gateway.requests().size();

        ReceiptJobs.PrintResult result = ReceiptJobs.printReceipt(host, authToken, transactionId, "WOOSIM");
        // Waits up to 5 seconds for the WOOSIM connection to close before looking at what the
        // printer received.
        Host.await(() -> !woosim.isConnected(), 5000);

        assertNull(result.error);
        assertTrue(result.completed);
        // Compared as sets, so the order of the offered names does not matter; OTHER-PRINTER must
        // not be among them.
        assertEquals(new HashSet<String>(Arrays.asList("WOOSIM", "MPT-II")), new HashSet<String>(result.offered));
        assertEquals(1, woosim.getStatusRequestCount());
        assertEquals(1, woosim.getImages().size());
        assertEquals(384, woosim.getImages().get(0).getWidth());
        // At least one dark pixel, so the printed image is not blank.
        assertTrue(woosim.getImages().get(0).countDark() > 0);
        // The printers that were not chosen received no bytes at all.
        assertEquals(0, mpt.getReceivedBytes().length);
        assertEquals(0, other.getReceivedBytes().length);
        assertTrue(callsSince(from).toString(), callsSince(from).containsAll(
                Arrays.asList("GET /mintegrate/validate/v4 -> 200 [200]", "GET /receipt/getuserreceipt -> 200 [200]")));
    }

    @Test
    public void printReceiptWithNoAuthorisedPrinterGives50002() throws Exception {
        // The only printer installed has a name the job does not offer, so there is nothing to
        // choose and the job ends with 50002.
        PrinterStandIn other = PrinterStandIn.install("OTHER-PRINTER");

        ReceiptJobs.PrintResult result = ReceiptJobs.printReceipt(host, authToken, transactionId, null);

        assertEquals(50002, result.error.getCode());
        assertFalse(result.completed);
        assertEquals(0, other.getReceivedBytes().length);
    }

    @Test
    public void printReceiptOnAPrinterNotReadyGives50002AndPrintsNothing() throws Exception {
        // A WOOSIM printer that reports not ready: its status is requested once and no image is
        // sent.
        PrinterStandIn woosim = PrinterStandIn.install("WOOSIM").setReady(false);

        ReceiptJobs.PrintResult result = ReceiptJobs.printReceipt(host, authToken, transactionId, null);

        assertEquals(50002, result.error.getCode());
        assertEquals("Printer not ready for printing", result.error.getMessage());
        assertEquals(1, woosim.getStatusRequestCount());
        assertEquals(0, woosim.getImages().size());
    }

    @Test
    public void aReceiptOfAnUnknownTransactionIsRefusedByEachJob() throws Exception {
        PrinterStandIn mpt = PrinterStandIn.install("MPT-II");

        // The same unknown id gives a different code for each job: 50001 for send, 50002 for get
        // and 50003 for print.
        Object sent = ReceiptJobs.sendReceipt(host, authToken, "TXN99999999", "customer@test.local", null);
        Object got = ReceiptJobs.getReceipt(host, authToken, "TXN99999999", "", "png");
        ReceiptJobs.PrintResult printed = ReceiptJobs.printReceipt(host, authToken, "TXN99999999", null);

        assertEquals(50001, ((MintegrateError.Error) sent).getCode());
        assertEquals(50002, ((MintegrateError.Error) got).getCode());
        assertEquals(50003, printed.error.getCode());
        assertFalse(printed.completed);
        assertEquals(0, mpt.getImages().size());
    }

    @Test
    public void aReceiptBeingSentWhenTheAppGoesToTheBackgroundIsStillSent() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        // Built by hand, so the send can be started and the app sent to the background straight
        // after.
        SendReceiptRequest request = new SendReceiptRequest();
        request.setAuthToken(authToken);
        request.setTransactionRequestId(transactionId);
        request.setEmail("customer@test.local");
        Mintegrate.sendReceipt(request, new DefaultCallback() {
            @Override
            public void onCompletion(Session session) {
                session.close();
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(error);
            }
        });

        // Called before the send has completed; the test expects the send to go through anyway.
        Mintegrate.handleGoingToBackground();
        Host.await(() -> result.get() != null, 30000);

        assertEquals(Boolean.TRUE, result.get());
        // onCompletion closed the session, so none is left active.
        assertFalse(SessionRegistry.hasActiveSession());
    }

    @Test
    public void aReceiptImageClosedBeforeItArrivesIsDroppedQuietly() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        GetReceiptRequest request = new GetReceiptRequest();
        request.setAuthToken(authToken);
        request.setTransactionRequestId(transactionId);
        request.setPrinterModel("");
        request.setImageType("png");
        int from = gateway.requests().size();
        // Only the returned session is needed here; it is closed at once, before the gateway's
        // answer can arrive.
        Session session = Mintegrate.getReceipt(request, new ResponseCallback<GetReceiptResponse>() {
            @Override
            public void onCompletion(Session session, GetReceiptResponse response) {
                result.set(response);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(error);
            }
        });

        session.close();
        // Waits until the gateway has served the receipt request, so an answer was produced.
        Host.await(() -> callsSince(from).contains("GET /receipt/getuserreceipt -> 200 [200]"), 30000);
        // The condition never holds, so this waits the full 500 ms, giving a late callback time to
        // set the result.
        Host.await(() -> false, 500);

        // Neither callback ran after the session was closed.
        assertNull(result.get());
    }
}
