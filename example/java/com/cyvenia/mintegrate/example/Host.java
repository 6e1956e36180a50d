package com.cyvenia.mintegrate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.sdk.utils.AutoUpdateService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;
import stubs.keystore.StandInKeyStoreProvider;

/**
 * What the device and the world around the example provide: the gateway stand-in on 127.0.0.1 (and
 * sales made on it earlier), a main looper that runs while the host waits for the SDK (Robolectric
 * runs it only when asked), and the services Android starts for the SDK.
 */
public final class Host {

    /**
     * One server per JVM, shared by every job and by the recorded sales.
     */
    private static GatewayServer gateway;

    private Host() {
    }

    /**
     * Starts the gateway stand-in once per JVM, on the port the shipped region config names, and
     * gives the JVM the device key store that the SDK's cipher keeps its key in.
     */
    public static synchronized GatewayServer gateway() throws IOException {
        // Runs on every call, not only the first, so install must tolerate being called again.
        StandInKeyStoreProvider.install();
        if (gateway == null) {
            gateway = GatewayServer.start(GatewayServer.DEFAULT_PORT);
        }
        return gateway;
    }

    /** Runs the main looper, in step with real time, until done answers true or the time is up. */
    public static boolean await(Callable<Boolean> done, long timeoutMillis) throws Exception {
        // The deadline is wall-clock; each round idles the looper 10 ms and then sleeps 10 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // done is checked only after a looper slice, so a condition already true still runs
            // one slice first.
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        // Returns false on timeout without throwing; callers then see whatever result they hold,
        // often null.
        return false;
    }

    /** Prints the error the SDK reported and closes its session, if it gave one; returns the error. */
    public static MintegrateError.Error error(ExampleActivity host, Session session, MintegrateError.Error error) {
        MintegrateError.DebugDetails debug = error.getDebugDetails();
        host.say("onError: " + error.getCode() + " " + error.getMessage()
                + (debug == null ? "" : " (" + debug.getCode() + " " + debug.getMessage() + ")"));
        // The SDK may report an error with no session.
        if (session != null) {
            session.close();
        }
        return error;
    }

    /**
     * What the app's manifest does on a device: declares the SDK's download service
     * (the library manifest's entry), so the SDK finds it and Android can start it.
     */
    public static void declareAutoUpdateService() {
        Application app = RuntimeEnvironment.getApplication();
        // addServiceIfNotPresent lets every reader update declare the service again without harm.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, AutoUpdateService.class));
    }

    /**
     * await that meanwhile runs the download services the SDK starts, as Android would; those
     * still running when the wait ends are dropped with it.
     */
    public static boolean awaitWithServices(final Callable<Boolean> done, long timeoutMillis) throws Exception {
        // This list lives for one wait only; services still running when it ends are dropped
        // without being destroyed.
        final List<ServiceController<AutoUpdateService>> running = new ArrayList<ServiceController<AutoUpdateService>>();
        return await(() -> {
            runStartedServices(running);
            return done.call();
        }, timeoutMillis);
    }

    /**
     * Runs each download service started since the last call (Robolectric only records a
     * startService) on its own worker thread, and destroys those that stopped themselves.
     */
    private static void runStartedServices(List<ServiceController<AutoUpdateService>> running) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains every started intent; those for other services are taken off the queue and
        // ignored.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && AutoUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class, started);
                // startId counts from 1 within this wait: the first service gets 1, the second 2.
                running.add(service.create().startCommand(0, running.size() + 1));
            }
        }
        for (Iterator<ServiceController<AutoUpdateService>> it = running.iterator(); it.hasNext(); ) {
            ServiceController<AutoUpdateService> service = it.next();
            // Removes through the iterator so the list can be changed during the loop.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }

    /**
     * A sale the merchant made earlier, with the chip card 4761739001010010: the world's part, sent
     * straight to the gateway stand-in's HTTP API as the SDK sends one (a transaction token, then
     * the purchase with the card's EMV data). Returns its transaction id.
     */
    public static String recordPurchase(String authToken, String amount) throws Exception {
        JsonObject purchase = cardTransaction(authToken, amount);
        purchase.addProperty("checkDuplicate", "NO");
        return transactionId(post("/payments/submitPurchase/v3", purchase));
    }

    /** A refund made earlier of the amount (minor units) of the purchase, with the same card; its transaction id. */
    public static String recordRefund(String authToken, String purchaseId, String amount) throws Exception {
        JsonObject refund = cardTransaction(authToken, amount);
        // The refund names the purchase by the transaction id that recordPurchase returned.
        refund.addProperty("transactionReference", purchaseId);
        return transactionId(post("/payments/submitRefund/v3", refund));
    }

    private static JsonObject cardTransaction(String authToken, String amount) throws Exception {
        JsonObject token = new JsonObject();
        token.addProperty("authToken", authToken);
        // Each transaction first gets its own transaction token from the gateway, using the auth
        // token.
        String transactionToken = post("/authService/getTransactionToken", token).get("transactionToken").getAsString();
        // The amount is padded to 12 digits, e.g. "1000" becomes "000000001000"; a non-numeric
        // amount throws NumberFormatException.
        String emv = tlv("5A", "4761739001010010") + tlv("5F24", "301231") + tlv("5F20", hex("VISA TEST CARD"))
                + tlv("50", hex("VISA CREDIT")) + tlv("9F02", String.format(Locale.US, "%012d", Long.parseLong(amount)));
        JsonObject body = new JsonObject();
        body.addProperty("authToken", authToken);
        body.addProperty("transactionToken", transactionToken);
        body.addProperty("transactionAmount", amount);
        body.addProperty("posEntryType", "004");
        body.addProperty("emvData", emv);
        body.addProperty("timezone", "Australia/Sydney");
        return body;
    }

    private static String transactionId(JsonObject reply) {
        // Any responseCode other than the string "200" throws with the whole reply; a reply
        // without responseCode throws NullPointerException.
        if (!"200".equals(reply.get("responseCode").getAsString())) {
            throw new IllegalStateException("not recorded: " + reply);
        }
        return reply.get("transactionId").getAsString();
    }

    private static String tlv(String tag, String valueHex) {
        // The length is the value's byte count as two hex digits, e.g. tlv("5A", 16 hex digits)
        // gives "5A08" then the digits; it fits values up to 255 bytes.
        return tag + String.format(Locale.US, "%02X", valueHex.length() / 2) + valueHex;
    }

    private static String hex(String ascii) {
        StringBuilder out = new StringBuilder();
        for (byte b : ascii.getBytes(StandardCharsets.US_ASCII)) {
            // Two uppercase hex digits per byte, e.g. "A" becomes "41".
            out.append(String.format(Locale.US, "%02X", b));
        }
        return out.toString();
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        // gateway() starts the server if no job has done so yet.
        String reply = post(gateway().baseUrl() + path, "application/json", body.toString());
        return JsonParser.parseString(reply).getAsJsonObject();
    }

    /** POSTs the body to the URL; the answer's text (of an error answer too). */
    public static String post(String url, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        // Codes of 400 and above are read from the error stream, so the error body is returned
        // instead of an IOException; a null error stream gives "".
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, when read returns -1.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        if (in != null) {
            in.close();
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
