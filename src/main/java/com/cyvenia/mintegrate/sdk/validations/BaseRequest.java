/*
 * Builds the Retrofit RestAdapter that the SDK's request classes share. initRestAdapter picks a
 * mock client or a real HTTPS client, signs the configured path, fills a header map, and attaches
 * an interceptor that copies that map onto every outgoing request. Subclasses set mockMode, the
 * transaction data, a converter or extra headers first, then call initRestAdapter and create their
 * service from getRestAdapter. The real client keeps the last opened connection so that cancel and
 * release can disconnect it from a background thread.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.handlers.UpdateFile;
import com.cyvenia.mintegrate.sdk.utils.RequestSigner;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.mock.MockClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

public class BaseRequest {

    protected GsonConverter converter = null;

    private Client client;
    protected boolean mockMode = false;
    private String tag = BaseRequest.class.getSimpleName();
    private RestAdapter restAdapter;
    private String endpoint;
    private String path;
    /**
     * Holds the last connection opened by the real client. It stays null in mock mode or before
     * any request is sent, and then disconnecting does nothing.
     */
    protected HttpURLConnection connection;
    /**
     * The interceptor reads this map when each request is sent, so headers added through putHeader
     * after initRestAdapter still go out. A name put twice keeps the later value.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    private UpdateFile transactionData;

    public BaseRequest(String endpoint, String path) {
        this.endpoint = endpoint;
        this.path = path;
    }

    /**
     * Runs right after the mock client is built. It does nothing here; subclasses may override it
     * to set up the mock client.
     */
    protected void configureMockClient(MockClient mockClient)
    {

    }

    protected void setPath(String path) {
        this.path = path;
    }

    protected String getPath() {
        return path;
    }

    public UpdateFile getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(UpdateFile transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * Set mockMode and the transaction data before calling this. The mock client receives the
     * transaction data when it is built, and the signature is taken from the path as it stands at
     * this moment.
     */
    protected void initRestAdapter() {
        if (mockMode) {
            client = new MockClient(getTransactionData());
            configureMockClient((MockClient) client);
        } else {
            client = new UrlConnectionClient() {
                @Override
                protected HttpURLConnection openConnection(Request request) throws IOException {
                    SSLContext sslcontext = null;

                    try {
                        sslcontext = SSLContext.getInstance("TLSv1.2");

                        // Passing null for all three arguments selects the default key managers,
                        // trust managers and random source.
                        sslcontext.init(null, null, null);
                        // This replaces the JVM-wide default HTTPS socket factory, so it also
                        // affects HttpsURLConnections opened later elsewhere. If TLSv1.2 is
                        // unavailable, the exception is printed and the connection opens with the
                        // existing default factory.
                        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sslcontext.getSocketFactory()));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    }
                    connection = super.openConnection(request);
                    // Both the read and connect timeouts are 60000 ms, which is one minute.
                    connection.setReadTimeout(60000);
                    connection.setConnectTimeout(60000);
                    return connection;
                }
            };
        }
        ReceiptDetails gatewayConfig = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        // The signature is computed once here. Its timestamp and signature headers stay fixed for
        // every request made through this adapter until initRestAdapter runs again.
        RequestSigner.Signature signature = new RequestSigner().sign(this.path, SessionStore.getClientSecret());
        RestAdapter.Builder builder = new RestAdapter.Builder();
        if (converter != null) {
            builder.setConverter(converter);
        }
        headers.put("X-ApiKey", SessionStore.getIntegratorApiKey());
        headers.put("X-Timestamp", signature.getTimestamp());
        headers.put("X-Signature", signature.getSignature());
        headers.put("X-Integrator-Name", gatewayConfig.getIntegratorName());
        headers.put("X-ResellerId", gatewayConfig.getResellerId());
        headers.put("Content-type", "application/json");
        headers.put("Accept", "application/json");
        String prefix = "";
        if (endpoint != null && !endpoint.contains("http://") && !endpoint.contains("https://")) {
            // hosts starting with "192.168." are reached over plain http
            if (endpoint.startsWith("192.168."))
                prefix = "http://";
            else
                prefix = "https://";
        }
        restAdapter = builder.setEndpoint(prefix + endpoint)
                .setClient(client).setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            request.addHeader(header.getKey(), header.getValue());
                        }
                    }
                }).build();
    }

    protected RestAdapter getRestAdapter() {
        return restAdapter;
    }

    /**
     * Disconnects on a new thread so the caller does not wait for the close. Only the most
     * recently opened connection is affected.
     */
    public void disconnectAsync() {
        new Thread() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }.start();
    }

    public void cancel() {
        disconnectAsync();
    }

    public void release() {
        disconnectAsync();
    }

    protected void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    protected String getEndpoint() {
        return endpoint;
    }


}
