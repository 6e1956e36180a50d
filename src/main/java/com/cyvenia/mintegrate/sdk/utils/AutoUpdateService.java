/*
 * Downloads one file over HTTPS on the IntentService worker thread and reports the outcome through
 * a ResultReceiver passed in the intent. onHandleIntent reads the receiver, url, fileName and
 * fileType extras and sets the client to TLSv1.2. It sends a GET with signed headers and streams
 * the body into the app's file path for fileName. Progress in whole percent is sent with
 * PROGRESS_CODE only when it changes, failures go out with ERROR_CODE and an "errorMessage"
 * string, and COMPLETE_CODE follows a finished stream.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cyvenia.mintegrate.sdk.validations.TlsSocketFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class AutoUpdateService extends IntentService
{

    /**
     * Holds the call in flight so the IOException handler can cancel it.
     */
    private Call activeCall;

    public static final String TAG = AutoUpdateService.class.getName();
    /**
     * Result codes sent to the receiver: progress bundles carry "progress" and "fileType", error
     * bundles carry "errorMessage", and completion carries no bundle.
     */
    public static final int PROGRESS_CODE = 10001;
    public static final int ERROR_CODE = 10002;
    public static final int COMPLETE_CODE = 10003;
    private final String tlsProtocol = "TLSv1.2";

    public AutoUpdateService()
    {
        super("AutoUpdateService");
    }

    protected void onHandleIntent(Intent intent)
    {
        // IntentService can deliver a null intent, and without extras there is nothing to download
        // or report to.
        if (intent == null) return;

        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String url = intent.getStringExtra("url");
        String fileName = intent.getStringExtra("fileName");
        String fileType = intent.getStringExtra("fileType");

        OkHttpClient client = new OkHttpClient();
        // If the TLS context cannot be created the exception is only printed and the client keeps
        // its default socket factory; the download still proceeds.
        try
        {
            SSLContext sc = SSLContext.getInstance(tlsProtocol);
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sc.init(null, null, null); // Use default keystore and truststore
            client.setSslSocketFactory(new TlsSocketFactory( sc.getSocketFactory() ));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
        }
        InputStream inputStream = null;
        try
        {
            final String secret = "YOUR_SIGNING_SECRET";
            final String endpoint = "/terminal_services/v1/file";
            final String apiKey = "YOUR_API_KEY";
            final String integrator = "mpos";

            RequestSigner signer = new RequestSigner();
            // The signer gets the fixed endpoint path and the secret, not the url from the intent;
            // its timestamp and signature go into the X-Timestamp and X-Signature headers.
            RequestSigner.Signature signedHeaders = signer.sign(endpoint, secret);

            // A malformed url throws MalformedURLException, an IOException, so it is reported
            // through the catch block below.
            URL downloadUrl = new URL(url);

            Request request = new Request.Builder()
                    .addHeader("X-ApiKey", apiKey)
                    .addHeader("X-Timestamp", signedHeaders.getTimestamp())
                    .addHeader("X-Signature", signedHeaders.getSignature())
                    .addHeader("X-Integrator-Name", integrator)
                    .addHeader("Content-type","application/json")
                    .addHeader("Accept", "application/json")
                    .url(downloadUrl)
                    .build();

            activeCall = client.newCall(request);
            Response response = activeCall.execute();

            if (response.isSuccessful())
            {
                inputStream = new BufferedInputStream(response.body().byteStream());
                long totalBytes = response.body().contentLength();
                // FileOutputStream replaces any earlier content of the file at this path.
                OutputStream os = new FileOutputStream(AppDirectory.getFilePath(this, fileName));
                LogUtils.logInfo(TAG, "start downloading file: " + fileName);

                byte[] buffer = new byte[1024];
                int read;
                long total = 0;
                // Starting at 0 means no update is sent for 0 percent.
                int previousProgress = 0;

                while ((read = inputStream.read(buffer)) != -1)
                {
                    total += read;
                    Bundle resultData = new Bundle();
                    // The product is computed as a long to avoid int overflow; 512 of 2048 bytes
                    // gives 25. When OkHttp reports an unknown length of -1 the result is negative
                    // and is clamped to 0.
                    int progress = (int) ((total * 100) / totalBytes);
                    if (progress < 0) progress = 0;
                    os.write(buffer, 0, read);
                    // Sending only changed values caps updates at about one per percent, however
                    // many chunks arrive.
                    if (previousProgress != progress)
                    {
                        previousProgress = progress;
                        resultData.putInt("progress", progress);
                        resultData.putString("fileType", fileType);
                        receiver.send(PROGRESS_CODE, resultData);
                    }
                }
                os.flush();
            }
            else
            {
                Bundle resultData = new Bundle();
                String responseMsg = "Download error.";
                // Uses the HTTP status message of the network response when there is one,
                // otherwise the generic text.
                if (response.networkResponse() != null && response.networkResponse().message() != null)
                {
                    responseMsg = response.networkResponse().message();
                    resultData.putString("errorMessage", responseMsg);
                }
                else
                {
                    resultData.putString("errorMessage", responseMsg);
                }
                receiver.send(ERROR_CODE, resultData);
                // Returning skips the completion message, so the receiver sees only the error.
                return;
            }
        }
        catch (IOException e)
        {
            // Connection, read and write failures end here; the receiver gets the exception's
            // message, then the stream is closed and the call cancelled.
            LogUtils.logInfo(TAG, "Exception has been caught during downloading files: " + e.getMessage());
            Bundle resultData = new Bundle();
            resultData.putString("errorMessage", e.getMessage());
            receiver.send(ERROR_CODE, resultData);
            try
            {
                if (inputStream != null) inputStream.close();
                if (activeCall != null) activeCall.cancel();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            return;
        }
        // Reached only after a successful response has been fully streamed to the file.
        receiver.send(COMPLETE_CODE, null);
    }
}
