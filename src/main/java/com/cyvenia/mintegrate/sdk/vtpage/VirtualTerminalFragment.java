package com.cyvenia.mintegrate.sdk.vtpage;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.sdk.utils.RequestSigner;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class VirtualTerminalFragment extends Fragment {
    private SubmitVTPaymentRequest request;
    private VtListener listener;
    /**
     * Empty until setBaseUrl is called; with no base, the URL built in loadPage has no protocol,
     * so the connection fails and error 80000 is reported.
     */
    private String baseUrl = "";
    private WebView webView;
    private String token;


    /**
     * Callback URLs the page navigates to; matching ignores anything after '?'.
     */
    public static final String PROGRESS_URL = "cnp://progress";
    public static final String TIMEOUT_URL = "cnp://timeout";
    public static final String ERROR_URL = "cnp://error";
    public static final String COMPLETION_URL = "cnp://completion";
    private static final int TIMEOUT_MILLIS = 2 * 60 * 1000;//2 min timeout
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Both the request, keyed by its class's simple name, and a non-empty "token" string are
        // required, and any missing piece fails fragment creation with IllegalArgumentException.
        final Bundle args = getArguments();
        if(args == null){
            throw new IllegalArgumentException("Could not create VT page: Invalid argument");
        }

        request = args.getParcelable(SubmitVTPaymentRequest.class.getSimpleName());
        token = args.getString("token", "");
        if(request == null){
            throw new IllegalArgumentException("Could not initialise VT request: Invalid argument");
        }

        if(token == null || token.isEmpty()){
            throw new IllegalArgumentException("Could not initialise VT request: Invalid argument: token missing");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated, so webView is set only once onCreateView
        // runs.
        webView = new WebView(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of WebView contents is switched off on KitKat and later, where this
			// static setter exists.
			WebView.setWebContentsDebuggingEnabled(false);
		}
        //support javascript
		webView.getSettings().setJavaScriptEnabled(true);
        //disable zoom
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);

        //client that intercepts cnp:// callback URLs and page load events
        webView.setWebViewClient(webViewClient);

        return webView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The HTTP request cannot run on the main thread, so page loading is pushed to a
        // background thread.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadPage();
            }
        });
    }

    public void setListener(VtListener listener) {
        this.listener = listener;
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    //send a raw HTTP POST request to load web page, then load the raw HTML output
    private void loadPage() {
        try{
            String authToken = request.getAuthToken();
            String transactionType = "PURCHASE";
            String referenceId = "";


            // A refund sends the original transaction's request ID as the reference, while a
            // purchase signs an empty reference.
            if(request.isRefund()){
                transactionType = "REFUND";
                referenceId = request.getTransactionRequestId();
            }

            RequestSigner requestSigner = new RequestSigner();
            // The signature covers the path, client secret, channel, transaction type, reference
            // and both tokens, so these must match what is sent below.
            RequestSigner.Signature signature = requestSigner.sign("/api/v1/virtualterminal", SessionStore.getClientSecret(),
                    "MVT", transactionType, referenceId,
                    authToken , token);

            URL url = new URL(baseUrl + "/api/v1/virtualterminal");


            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read times out after 10 s and connect after 15 s; either timeout throws and is
            // reported through the catch below.
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Signature and timestamp both come from the one sign call above and are sent
            // together.
            conn.setRequestProperty("X-Signature", signature.getSignature());
            conn.setRequestProperty("X-TransactionToken", token);
            conn.setRequestProperty("X-Timestamp", signature.getTimestamp());
            conn.setRequestProperty("X-ApiKey", SessionStore.getIntegratorApiKey());
            conn.setRequestProperty("X-AuthToken", request.getAuthToken());


            // Amount and reference are posted only for refunds, and encoding a null value throws,
            // so a refund needs both set or the load ends as error 80000.
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            if(request.isRefund()){
                postDataParams.put("transactionAmount", request.getAmount());
                postDataParams.put("transactionReference", request.getTransactionRequestId());
            }
            postDataParams.put("channel", "MVT");
            postDataParams.put("transactionType", transactionType);


            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is form-encoded, e.g. channel=MVT&transactionType=PURCHASE, in whatever
            // order the HashMap iterates.
            writer.write(buildQuery(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();

            StringBuilder sb = new StringBuilder();
            String line = "";


            // Only status 200 loads the page; any other status is reported as error 80000 and
            // nothing is loaded into the WebView.
            if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so each line gets a newline back.
                    sb.append(line + "\n");
                }
                final String html = sb.toString();

				// WebView methods must be called on the main thread, so the finished HTML is
				// posted there.
				ThreadUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						webView.loadDataWithBaseURL("blarg://ignored", html, "text/html", "UTF-8", "");
					}
				});

            }
            else {
                // Here and in the catch, showError runs on the background thread, so the
                // listener's onError is called off the main thread when loading fails.
                showError("Error occurred while loading page", 80000);
            }
        }
        catch (Exception e){
            // String.valueOf turns a null message into "null" so something is always logged.
            Log.d(VirtualTerminalFragment.class.getSimpleName(), String.valueOf(e.getMessage()));
            showError("Error occurred while loading page", 80000);
        }
    }

    //escape input http parameters
    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // The first flag keeps a '&' from leading the string; each key and value is URL-encoded as
        // UTF-8.
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    //this method handles callbacks from the payment form
    //protocol: cnp
    // hosts: progress|error|timeout|completion
    //    host = progress: will notify progress
    //    host = completion: will notify completion with parameter transactionId and status
    //    host = error: will notify error with parameter errorMessage
    //    host = timeout: will notify timeout

    private boolean handleUrl(String url) {
        if (timer != null) {
            timer.cancel(); // delete timeout timer
        }

        // Returning true tells the WebView the URL was handled and must not be loaded; only URLs
        // matching no constant return false and load normally.
        boolean processed = true;

        switch (stripQuery(url)) {
            case PROGRESS_URL:
                if (listener != null) {
                    listener.onProgress();
                }
                break;

            case TIMEOUT_URL:
                showError("Transaction cancelled. Service is temporarily unavailable, please try again later.", 80002);
                break;

            case ERROR_URL:
                try{
                    // A missing errorMessage parameter makes get return null, and the resulting
                    // exception falls back to the generic message with the same code.
                    showError(parseQuery(url).get("errorMessage").get(0), 80003);
                }
                catch(Exception e){
                    showError("Unknown Error occurred when processing payment", 80003);
                }


                break;


            case COMPLETION_URL:
                // The response is created even with no listener, but it is filled and delivered
                // only when one is set.
                SubmitPaymentResponse paymentResponse = new SubmitPaymentResponse();

                if (listener != null) {
                    try{
                        Map<String, List<String>> params = parseQuery(url);

                        String status= params.get("status").get(0);
                        String transactionId = params.get("transactionId").get(0);
                        paymentResponse.setTransactionRequestID(transactionId);

                        if(status != null){
                            if(status.equals("APPROVED")){
                                paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.APPROVED);
                            }
                            else if(status.equals("DECLINED")){
                                paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.DECLINED);
                            }
                        }


                    }
                    catch(Exception e){
                        //ignore any exceptions, intentionally left blank
                    }

                    // Completion is reported after a parsing failure too, so the response may
                    // carry no ID or status.
                    listener.onCompleted(paymentResponse);
                }

                break;

            default:
                processed = false;
                break;
        }

        return processed;
    }

    /**
     * Only the text between the first and second '?' is parsed, and only the part before a second
     * '=' becomes the value. A pair without '=' maps to an empty string, and repeated keys gather
     * their values in order, so "a=1&a=2&b" gives a=[1,2] and b=[""].
     */
    public static Map<String, List<String>> parseQuery(String urlString) throws UnsupportedEncodingException {
        Map<String, List<String>> query_pairs = new HashMap<String, List<String>>();
        String[] urlParts = urlString.split("\\?"); // removes everything before ?
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=");
                String key = URLDecoder.decode(keyValue[0], "UTF-8");
                String value = "";
                if (keyValue.length > 1) {
                    value = URLDecoder.decode(keyValue[1], "UTF-8");
                }

                List<String> values = query_pairs.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    query_pairs.put(key, values);
                }

                values.add(value);
            }
        }

        return query_pairs;
    }


    /**
     * Returns everything before the first '?', or the whole string when there is none.
     */
    private String stripQuery(String urlString){
        int q = urlString.indexOf('?');
        if(q == -1){
            return urlString;
        }
        return urlString.substring(0, q);
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        // The String overload serves platforms before Android N and the WebResourceRequest
        // overload serves N onward; both route through handleUrl.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return handleUrl(req.getUrl().toString());
        }

        public void onLoadResource(WebView view, String url) {

        }

        // Called for each finished load, including the one for the HTML from loadPage.
        public void onPageFinished(WebView view, String url) {
            if(listener != null){
                listener.onPageLoaded();
            }
        }
    };


    /**
     * The code is passed along with the message, and the error is dropped when no listener is set.
     */
    private void showError(String message, int code){
        MintegrateError.Error error = new MintegrateError.Error();
        error.setMessage(message);
        error.setCode(code);

        if(listener != null){
            listener.onError(error);
        }
    }



    /**
     * onPageLoaded, onProgress and onCompleted arrive through WebView client calls, while onError
     * can also come from the background loader.
     */
    public interface VtListener{
        public void onPageLoaded();
        public void onError(MintegrateError.Error error);
        public void onProgress();
        public void onCompleted(SubmitPaymentResponse response);
    }
}
