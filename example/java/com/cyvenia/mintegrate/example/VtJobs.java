package com.cyvenia.mintegrate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Example jobs of the virtual terminal (card not present): a payment or refund on the SDK's payment
 * page. Robolectric's WebView loads no page and runs no script, so the host does what the WebView and
 * the person at it would: it tells the page's client the page has loaded, fills in the page's form
 * with the card of the run, follows the form's script (cnp://progress), submits the form and hands the
 * navigation the answer page makes to the page's WebViewClient.
 */
public final class VtJobs {

    /**
     * Plain patterns over the page's HTML, so attributes must be in double quotes. FORM takes the
     * action of the first form only.
     */
    private static final Pattern FORM = Pattern.compile("<form[^>]*\\baction=\"([^\"]*)\"");
    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern VALUE = Pattern.compile("\\bvalue=\"([^\"]*)\"");
    /**
     * PROBLEM is the page's error paragraph after a refused submit. NEXT is the link the answer
     * page (or a refusing page) navigates to.
     */
    private static final Pattern PROBLEM = Pattern.compile("<p id=\"problem\"[^>]*>([^<]*)</p>");
    private static final Pattern NEXT = Pattern.compile("<a id=\"next\" href=\"([^\"]*)\"");

    /** What one payment page reported to the app: the callbacks in order, and how it ended. */
    public static final class VtResult {
        /**
         * Callbacks may add events while the job thread reads the result. Events and the ending
         * fields are changed only while holding this result's lock.
         */
        public final List<String> events = new ArrayList<String>();
        public Session session;
        public SubmitPaymentResponse response;
        public MintegrateError.Error error;

        public synchronized boolean ended() {
            return response != null || error != null;
        }

        synchronized void event(String name) {
            events.add(name);
        }
    }

    private VtJobs() {
    }

    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if (!"vtPayment".equals(job)) {
            return false;
        }
        LoginResponse login = AccountJobs.login(host, inputs);
        if (login == null) {
            return true;
        }
        String amount = inputs.getProperty("amount", "10.00");
        String source = inputs.getProperty("sourceTransaction");
        // transactionType defaults to PURCHASE; only "REFUND", in any case, makes the job a
        // refund.
        boolean refund = "REFUND".equalsIgnoreCase(inputs.getProperty("transactionType", "PURCHASE"));
        if (refund && source == null) {
            // No source given: pay first on the same page, then refund that payment.
            VtResult paid = vtPayment(host, login.getAuthToken(), amount, false, null, inputs);
            // The payment did not end with a response, so there is nothing to refund and the job
            // stops.
            if (paid.response == null) {
                return true;
            }
            source = paid.response.getTransactionRequestID();
        }
        vtPayment(host, login.getAuthToken(), amount, refund, source, inputs);
        return true;
    }

    /**
     * Starts a virtual-terminal payment (or refund of source) in the host's container, does the page's
     * and the person's part, waits for the SDK's result and closes the session and the page.
     */
    public static VtResult vtPayment(ExampleActivity host, String authToken, String amount, boolean refund, String source,
            Properties inputs) throws Exception {
        final VtResult result = start(host, authToken, amount, refund, source);
        WebView page = awaitPage(host, result);
        // With no page the job has already ended (or the wait ran out), so this wait returns at
        // once when ended. When payOnPage returns false nothing was submitted, and the job goes
        // straight to finish.
        if (page == null || payOnPage(host, page, amount, inputs)) {
            Host.await(result::ended, 30000);
        }
        finish(host, result);
        return result;
    }

    /** Asks the SDK for the payment page; the result fills in as the SDK calls back. */
    public static VtResult start(final ExampleActivity host, String authToken, String amount, boolean refund, String source)
            throws Exception {
        final VtResult result = new VtResult();
        SubmitVTPaymentRequest request = new SubmitVTPaymentRequest();
        request.setAuthToken(authToken);
        request.setAmount(amount);
        request.setRefund(refund);
        request.setTransactionRequestId(source);
        request.setContainerResID(ExampleActivity.CONTAINER_ID);
        host.say("submitVTPayment: " + (refund ? "refund of " + source + ", " : "payment, ") + amount);
        result.session = Mintegrate.submitVTPayment(request, new SubmitVTPaymentRequest.VTPaymentCallback() {
            @Override
            public void onPageLoaded() {
                host.say("onPageLoaded");
                result.event("pageLoaded");
            }

            @Override
            public void onPaymentProgress() {
                host.say("onPaymentProgress");
                result.event("progress");
            }

            @Override
            public void onCompletion(Session session, SubmitPaymentResponse response) {
                host.say("onCompletion: " + response.getTransactionStatus() + ", transaction "
                        + response.getTransactionRequestID());
                synchronized (result) {
                    result.events.add("completion");
                    result.response = response;
                }
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                host.say("onError: " + error.getCode() + " " + error.getMessage());
                synchronized (result) {
                    result.events.add("error " + error.getCode());
                    result.error = error;
                }
            }
        }, host);
        return result;
    }

    /** The SDK's page in the host's container once it holds the HTML it fetched, or null if the job ended first. */
    public static WebView awaitPage(final ExampleActivity host, final VtResult result) throws Exception {
        // Stops waiting when the SDK ends the job without a page, or when the page holds loaded
        // HTML.
        Host.await(() -> result.ended() || loaded(page(host)) != null, 30000);
        WebView page = page(host);
        // The WebView never renders, so the page's client is told it finished, with the base URL
        // the SDK loaded.
        ShadowWebView.LoadDataWithBaseURL loaded = loaded(page);
        if (loaded == null) {
            return null;
        }
        // What the WebView does when it has shown the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded.baseUrl);
        return page;
    }

    /**
     * The person at the page enters the card of the run (and the amount of a payment) and presses the
     * button; the page's script reports progress and submits the form; the answer page navigates on, and
     * the WebView offers that navigation to the page's client. A page that navigates at once (refused
     * request) is followed the same way. False when nothing was handed to the client (form refused).
     */
    public static boolean payOnPage(ExampleActivity host, WebView page, String amount, Properties inputs) throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The HTML the SDK loaded with loadDataWithBaseURL, which awaitPage has already checked is
        // there.
        String html = loaded(page).data;
        Matcher action = FORM.matcher(html);
        if (action.find()) {
            Map<String, String> form = new LinkedHashMap<String, String>();
            Matcher input = INPUT.matcher(html);
            while (input.find()) {
                Matcher name = NAME.matcher(input.group(1));
                Matcher value = VALUE.matcher(input.group(1));
                if (name.find()) {
                    // An input without a value is sent as "". Values are entity-decoded. For a
                    // repeated name the last value wins, but the field keeps its first position in
                    // the form.
                    form.put(name.group(1), value.find() ? unescape(value.group(1)) : "");
                }
            }
            // The amount is overwritten only when the page has an amount field; no amount field is
            // added otherwise.
            if (form.containsKey("amount")) {
                form.put("amount", amount);
            }
            // The card fields are always set, from the inputs or a test card, whether or not the
            // page declared them.
            form.put("cardNumber", inputs.getProperty("cardNumber", "4761739001010010"));
            form.put("expiry", inputs.getProperty("expiry", "12/30"));
            form.put("cvv", inputs.getProperty("cvv", "123"));
            form.put("cardholderName", inputs.getProperty("cardholderName", "VISA TEST CARD"));
            form.put("notes", inputs.getProperty("notes", ""));
            host.say("page: card " + form.get("cardNumber") + " entered, Pay pressed");
            // Progress is reported before the POST, as the page's script would do before
            // submitting.
            client.shouldOverrideUrlLoading(page, "cnp://progress");
            html = post(unescape(action.group(1)), form);
            Matcher problem = PROBLEM.matcher(html);
            if (problem.find()) {
                host.say("page: " + unescape(problem.group(1)));
                return false;
            }
        }
        // Without a form, html is still the loaded page. With a form, it is the answer page from
        // the POST.
        Matcher next = NEXT.matcher(html);
        if (!next.find()) {
            host.say("page: nothing to do on it");
            return false;
        }
        String url = unescape(next.group(1));
        host.say("page navigates to " + url);
        client.shouldOverrideUrlLoading(page, url);
        return true;
    }

    /** The app is done with the payment: it closes the SDK's session and takes the page away. */
    public static void finish(ExampleActivity host, VtResult result) {
        if (result.session != null) {
            result.session.close();
        }
        Fragment fragment = host.getFragmentManager().findFragmentById(ExampleActivity.CONTAINER_ID);
        if (fragment != null) {
            // Removed at once, even after state was saved, so the container is empty when finish
            // returns.
            host.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            host.getFragmentManager().executePendingTransactions();
        }
    }

    /** The WebView of the SDK's page in the host's container, or null. */
    public static WebView page(ExampleActivity host) {
        Fragment fragment = host.getFragmentManager().findFragmentById(ExampleActivity.CONTAINER_ID);
        View view = fragment == null ? null : fragment.getView();
        return view instanceof WebView ? (WebView) view : null;
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(WebView page) {
        // The last HTML given to loadDataWithBaseURL, or null if the page has not loaded any.
        return page == null ? null : shadowOf(page).getLastLoadDataWithBaseURL();
    }

    /** What the WebView does when the page's form is submitted: POSTs its fields; the answer page. */
    private static String post(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // The fields are URL-encoded in form order. For example, {amount=10.00, notes=a b}
            // becomes "amount=10.00&notes=a+b".
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return Host.post(url, "application/x-www-form-urlencoded", body.toString());
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
