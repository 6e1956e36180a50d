/*
 * Base for the SDK's REST calls: it holds a base URL and path, and buildAdapter turns them into a
 * Retrofit RestAdapter with signed headers and either a mock or a real HTTP client. Subclasses set
 * mockMode and, if needed, a converter before calling buildAdapter, then take the adapter from
 * getRestAdapter to create their API interface. The real client records the last opened connection
 * so that cancel can disconnect it from another thread.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.sdk.utils.RequestSigner;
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

public class ApiRequest {
	private String baseUrl;
	private String path;
	protected GsonConverter converter = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Last connection opened by the real client; written on the network path and read by the
	 * thread that cancel starts.
	 */
	protected HttpURLConnection connection;
	/**
	 * Set to true by subclasses before buildAdapter; no code here sets it back to false.
	 */
	protected boolean mockMode = false;
	private Client client;
	private RestAdapter restAdapter;
	private String tag = ApiRequest.class.getSimpleName();

	public ApiRequest(String baseUrl, String path) {
		this.baseUrl = baseUrl;
		this.path = path;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	protected String getPath() {
		return path;
	}

	protected void buildAdapter() {
		if (mockMode) {
			client = new MockClient();
		} else {
			client = new UrlConnectionClient() {
				@Override
				protected HttpURLConnection openConnection(Request request)
						throws IOException {
					// installs a TLSv1.2 socket factory as the https default
					try {
						SSLContext context = SSLContext
								.getInstance("TLSv1.2");
						context.init(null, null, null);

						// This replaces the process-wide default factory for every later
						// HttpsURLConnection, not only this request's; if the context cannot be
						// created, the exception is printed and the connection opens with whatever
						// default was already in place.
						HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(
								context.getSocketFactory()));
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (KeyManagementException e) {
						e.printStackTrace();
					}
					connection = super.openConnection(request);
					connection.setReadTimeout(60000);
					connection.setConnectTimeout(60000);
					return connection;
				}
			};
		}

		// The signature covers only the path, so a new one with a fresh timestamp is made on each
		// buildAdapter call, which the subclasses make on every send and retry.
		RequestSigner.Signature signedHeaders = new RequestSigner().sign(
				path, "YOUR_API_SECRET");
		RestAdapter.Builder builder = new RestAdapter.Builder();
		if (converter != null) {
			builder.setConverter(converter);
		}
		headers.put("X-ApiKey", "YOUR_API_KEY");
		headers.put("X-Timestamp", signedHeaders.getTimestamp());
		headers.put("X-Signature", signedHeaders.getSignature());
		headers.put("X-Integrator-Name", "mpos");
		headers.put("X-ResellerId", "");
		headers.put("Content-type", "application/json");
		headers.put("Accept", "application/json");

		// hosts given without a scheme get plain http when they start with "192.168.", https otherwise
		String url = "";
		if (baseUrl != null && !baseUrl.contains("http://") && !baseUrl.contains("https://")) {
			if (baseUrl.startsWith("192.168.")) {
				url = "http://";
			} else {
				url = "https://";
			}
		}

		restAdapter = builder.setEndpoint(url + baseUrl).setClient(client)
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade requestFacade) {
						// The interceptor reads the shared headers map on each request, so values
						// added through addHeader after the adapter is built still go out.
						for (Map.Entry<String, String> entry : headers
								.entrySet()) {
							requestFacade
									.addHeader(entry.getKey(), entry.getValue());
						}
					}
				}).build();
	}

	protected RestAdapter getRestAdapter() {
		return restAdapter;
	}

	public void cancel() {
		// Disconnecting runs on a new thread so the caller is not blocked; nothing is done when no
		// real connection has been opened yet.
		new Thread() {
			public void run() {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}.start();
	}

	protected void addHeader(String key, String header) {
		headers.put(key, header);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	protected String getBaseUrl() {
		return baseUrl;
	}
}
