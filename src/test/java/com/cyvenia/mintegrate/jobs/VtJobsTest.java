/*
 * Checks the virtual-terminal (card not present) flow of the example app against a GatewayServer,
 * through the VtJobs helper and, in one case, through VirtualTerminalFragment directly. Each test
 * logs in with AccountJobs for an auth token, runs a payment or refund, then checks the VtResult's
 * recorded listener events, response or error, and often the gateway's own record of the
 * transaction. setUp builds and starts an ExampleActivity under Robolectric, and tearDown clears
 * the SessionRegistry. The timeout test splits the job into start, awaitPage and finish so it can
 * act on the loaded page in between.
 */
package com.cyvenia.mintegrate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.example.AccountJobs;
import com.cyvenia.mintegrate.example.ExampleActivity;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.example.VtJobs;
import com.cyvenia.mintegrate.example.VtJobs.VtResult;
import com.cyvenia.mintegrate.sdk.vtpage.VirtualTerminalFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import stubs.gateway.GatewayServer;

/** Virtual-terminal payment (card not present): the job, and the page navigations the SDK's fragment handles. */
@RunWith(RobolectricTestRunner.class)
public class VtJobsTest {

    private ExampleActivity host;
    private GatewayServer gateway;
    /**
     * JUnit 4 makes a new test-class instance for each test method, so a property set here in one
     * test, such as cardNumber, is not seen by the others.
     */
    private final Properties inputs = new Properties();

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        gateway = Host.gateway();
        host.start(new Properties());
    }

    @After
    public void tearDown() {
        // SessionRegistry is reached statically, so the login session of one test would otherwise
        // still be in place when the next test starts.
        SessionRegistry.clearSession();
    }

    @Test
    public void paymentAndItsRefundCompleteOnThePageAndAreRecorded() throws Exception {
        String authToken = AccountJobs.login(host, inputs).getAuthToken();

        // The false/null pair makes this a sale; the refund below passes true together with the
        // sale's transaction id.
        VtResult paid = VtJobs.vtPayment(host, authToken, "12.50", false, null, inputs);
        assertNull(paid.error);
        // The listener callbacks VtJobs recorded must arrive in exactly this order, with no error
        // callback among them.
        assertEquals(Arrays.asList("pageLoaded", "progress", "completion"), paid.events);
        assertEquals(SubmitPaymentResponse.Status.APPROVED, paid.response.getTransactionStatus());
        String id = paid.response.getTransactionRequestID();
        // Checks the gateway's own record as well as what the page reported back to the SDK.
        assertEquals("APPROVED", gateway.transactionStatus(id));

        // A partial refund of 5.00 against the 12.50 sale, identified by the sale's transaction
        // request id.
        VtResult refunded = VtJobs.vtPayment(host, authToken, "5.00", true, id, inputs);
        assertNull(refunded.error);
        assertEquals(SubmitPaymentResponse.Status.APPROVED, refunded.response.getTransactionStatus());
        assertEquals("APPROVED", gateway.transactionStatus(refunded.response.getTransactionRequestID()));
    }

    @Test
    public void declinedCardCompletesAsDeclined() throws Exception {
        String authToken = AccountJobs.login(host, inputs).getAuthToken();
        // Set in inputs before the payment starts; the test expects the gateway to decline this
        // number.
        inputs.setProperty("cardNumber", "4000000000000002");

        VtResult result = VtJobs.vtPayment(host, authToken, "7.00", false, null, inputs);

        assertEquals(SubmitPaymentResponse.Status.DECLINED, result.response.getTransactionStatus());
        assertEquals("DECLINED", gateway.transactionStatus(result.response.getTransactionRequestID()));
    }

    @Test
    public void errorNavigationGives80003WithThePagesMessage() throws Exception {
        String authToken = AccountJobs.login(host, inputs).getAuthToken();

        // The gateway refuses the refund of an unknown transaction with a page that goes to cnp://error.
        VtResult result = VtJobs.vtPayment(host, authToken, "5.00", true, "TXN99999999", inputs);

        // When the job ends in an error, no response is left on the result.
        assertNull(result.response);
        assertEquals(80003, result.error.getCode());
        // The error text is the gateway page's own message, passed through unchanged.
        assertEquals("Original transaction not found", result.error.getMessage());
    }

    @Test
    public void pageLeftUntilItsTimerGives80002() throws Exception {
        String authToken = AccountJobs.login(host, inputs).getAuthToken();
        // start and awaitPage replace vtPayment here, so the test can act on the loaded page
        // before the job is finished.
        VtResult result = VtJobs.start(host, authToken, "9.00", false, null);
        WebView page = VtJobs.awaitPage(host, result);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Confirms that the page really carries the timeout navigation, so the navigation offered
        // below is one the page itself would make.
        assertTrue(html.contains("window.location.href = 'cnp://timeout'"));

        // The page's script timer fires: the WebView offers its navigation to the page's client.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cnp://timeout");
        // Robolectric's WebView runs no script, so the timer's navigation is handed to the client
        // by hand first; only then does finish collect the result with error 80002.
        VtJobs.finish(host, result);

        assertNull(result.response);
        assertEquals(80002, result.error.getCode());
    }

    @Test
    public void pageRequestRefusedByHttpStatusGives80000() throws Exception {
        String authToken = AccountJobs.login(host, inputs).getAuthToken();
        SubmitVTPaymentRequest request = new SubmitVTPaymentRequest();
        request.setAuthToken(authToken);
        request.setContainerResID(ExampleActivity.CONTAINER_ID);
        Bundle arguments = new Bundle();
        // The request is stored under its class's simple name as the key in the fragment's
        // arguments, next to the transaction token.
        arguments.putParcelable(SubmitVTPaymentRequest.class.getSimpleName(), request);
        // The gateway refuses this token with HTTP 403, as the request-log assertion below checks.
        arguments.putString("token", "not-a-transaction-token");
        final AtomicReference<MintegrateError.Error> error = new AtomicReference<MintegrateError.Error>();
        VirtualTerminalFragment fragment = new VirtualTerminalFragment();
        fragment.setArguments(arguments);
        fragment.setBaseUrl(gateway.baseUrl());
        // Only onError records anything, so an error callback is the only thing that ends the wait
        // below.
        fragment.setListener(new VirtualTerminalFragment.VtListener() {
            @Override
            public void onPageLoaded() {
            }

            @Override
            public void onError(MintegrateError.Error e) {
                error.set(e);
            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onCompleted(SubmitPaymentResponse response) {
            }
        });
        host.getFragmentManager().beginTransaction().add(ExampleActivity.CONTAINER_ID, fragment).commit();

        // Polls for up to 30000 ms. The return value is ignored here, and the assertNotNull after
        // it reports a timeout.
        Host.await(() -> error.get() != null, 30000);

        assertNotNull(error.get());
        assertEquals(80000, error.get().getCode());
        assertTrue(gateway.requests().contains("POST /api/v1/virtualterminal -> 403"));
        // Once the page request is refused, the fragment never loads any HTML into its WebView.
        assertNull(shadowOf((WebView) fragment.getView()).getLastLoadDataWithBaseURL());
    }
}
