package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.android.printer.PrinterInfo;
import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.requests.PrintReceiptRequest;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.responses.BaseResponse;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.PrinterStandIn;

/**
 * Example jobs of receipts: send a receipt by e-mail / SMS, get a receipt image, print a receipt on
 * a Bluetooth printer. Each logs the user in first; without -DtransactionId it records a purchase on
 * the gateway to take the receipt of.
 */
public final class ReceiptJobs {

    /** What a print job ended with: onCompletion seen, and the error if onError came. */
    public static final class PrintResult {
        public boolean completed;
        public MintegrateError.Error error;
        public List<String> offered = new ArrayList<String>();
    }

    private ReceiptJobs() {
    }

    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if (!"sendReceipt".equals(job) && !"getReceipt".equals(job) && !"printReceipt".equals(job)) {
            return false;
        }
        LoginResponse login = login(host, inputs);
        if (login == null) {
            return true;
        }
        String transactionId = inputs.getProperty("transactionId");
        if (transactionId == null) {
            transactionId = recordPurchase(login.getAuthToken(), inputs.getProperty("amount", "1000"));
            host.say("purchase recorded on the gateway: " + transactionId);
        }
        if ("sendReceipt".equals(job)) {
            sendReceipt(host, login.getAuthToken(), transactionId, inputs.getProperty("email",
                    inputs.getProperty("sms") == null ? "customer@test.local" : null), inputs.getProperty("sms"));
        } else if ("getReceipt".equals(job)) {
            getReceipt(host, login.getAuthToken(), transactionId, inputs.getProperty("printerModel", ""),
                    inputs.getProperty("imageType", GetReceiptRequest.AcceptImageType.IMAGE_PNG.getName()));
        } else {
            // The printers paired with the device: -Dprinters=NAME[,NAME...]; -Dprinter picks one
            // when the SDK offers several; -DprinterReady=false makes them answer "not ready".
            String[] names = inputs.getProperty("printers", PrinterStandIn.DEFAULT_NAME).split(",");
            List<PrinterStandIn> printers = new ArrayList<PrinterStandIn>();
            for (int i = 0; i < names.length; i++) {
                printers.add(PrinterStandIn.install(names[i].trim(), String.format(Locale.US, "00:11:22:33:44:%02X", 0x66 + i))
                        .setReady(!"false".equalsIgnoreCase(inputs.getProperty("printerReady"))));
            }
            printReceipt(host, login.getAuthToken(), transactionId, inputs.getProperty("printer"));
            for (final PrinterStandIn printer : printers) {
                // The printer has all of the receipt once the SDK has let go of it.
                Host.await(() -> !printer.isConnected(), 5000);
                host.say("printer " + printer.getName() + ": " + printer.getImages().size() + " image(s) printed");
            }
        }
        return true;
    }

    /** Logs in the user of the inputs (default user1@test.local / 1357); null after onError. */
    public static LoginResponse login(ExampleActivity host, Properties inputs) throws Exception {
        return AccountJobs.login(host, inputs.getProperty("muid", "user1@test.local"), inputs.getProperty("pin", "1357"), inputs);
    }

    /** Sends the transaction's receipt by e-mail and/or SMS; true on onCompletion, else the error. */
    public static Object sendReceipt(final ExampleActivity host, String authToken, String transactionId, String email,
                                     String sms) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        SendReceiptRequest request = new SendReceiptRequest();
        request.setAuthToken(authToken);
        request.setTransactionRequestId(transactionId);
        request.setEmail(email);
        request.setSMS(sms);
        Mintegrate.sendReceipt(request, new DefaultCallback() {
            @Override
            public void onCompletion(Session session) {
                host.say("onCompletion: receipt sent");
                session.close();
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                host.say("onError: " + error.getCode() + " " + error.getMessage());
                close(session);
                result.set(error);
            }
        });
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /** Gets the transaction's receipt image; the response on onCompletion, else the error. */
    public static Object getReceipt(final ExampleActivity host, String authToken, String transactionId, String printerModel,
                                    String imageType) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        GetReceiptRequest request = new GetReceiptRequest();
        request.setAuthToken(authToken);
        request.setTransactionRequestId(transactionId);
        request.setPrinterModel(printerModel);
        request.setImageType(imageType);
        Mintegrate.getReceipt(request, new ResponseCallback<GetReceiptResponse>() {
            @Override
            public void onCompletion(Session session, GetReceiptResponse response) {
                host.say("onCompletion: receipt image of " + response.getData().length + " bytes");
                session.close();
                result.set(response);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                host.say("onError: " + error.getCode() + " " + error.getMessage());
                close(session);
                result.set(error);
            }
        });
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /**
     * Prints the transaction's receipt on a paired printer; when the SDK offers several, picks the
     * one named {@code choice} (else the first).
     */
    public static PrintResult printReceipt(final ExampleActivity host, String authToken, String transactionId,
                                           final String choice) throws Exception {
        final PrintResult result = new PrintResult();
        final AtomicReference<Session> done = new AtomicReference<Session>();
        PrintReceiptRequest request = new PrintReceiptRequest();
        request.setAuthToken(authToken);
        request.setTransactionRequestId(transactionId);
        Mintegrate.printReceipt(request, new PrintReceiptRequest.PrintReceiptCallback() {
            @Override
            public void onStartPrinting() {
                host.say("onStartPrinting");
            }

            @Override
            public void onWaitForPrinterSelection(Session session, ArrayList<PrinterInfo> printers) {
                PrinterInfo chosen = printers.get(0);
                for (PrinterInfo printer : printers) {
                    result.offered.add(printer.getPrinterModel());
                    if (printer.getPrinterModel().equalsIgnoreCase(choice)) {
                        chosen = printer;
                    }
                }
                host.say("onWaitForPrinterSelection: " + result.offered + ", chose " + chosen.getPrinterModel());
                session.nextWithParameter(chosen);
            }

            @Override
            public void onCompletion(Session session, BaseResponse response) {
                host.say("onCompletion: receipt printed");
                result.completed = true;
                done.set(session);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                host.say("onError: " + error.getCode() + " " + error.getMessage());
                result.error = error;
                done.set(session);
            }
        }, host);
        Host.await(() -> done.get() != null, 30000);
        // A failed print may still report its end; let it arrive before the session is closed.
        Host.await(() -> false, 300);
        close(done.get());
        return result;
    }

    private static void close(Session session) {
        if (session != null) {
            session.close();
        } else if (SessionRegistry.hasActiveSession()) {
            SessionRegistry.getOrCreateSession().close();
        }
    }

    /**
     * Records an approved card purchase on the gateway, as the SDK sends one (a transaction token,
     * then the purchase with the card's EMV data), and returns its transaction id.
     */
    public static String recordPurchase(String authToken, String amount) throws Exception {
        JsonObject token = new JsonObject();
        token.addProperty("authToken", authToken);
        String transactionToken = post("/authService/getTransactionToken", token).get("transactionToken").getAsString();

        String pan = "4761739001010010";
        String minor = String.format(Locale.US, "%012d", Long.parseLong(amount));
        String label = "VISA CREDIT";
        StringBuilder labelHex = new StringBuilder();
        for (byte b : label.getBytes(StandardCharsets.US_ASCII)) {
            labelHex.append(String.format(Locale.US, "%02X", b));
        }
        String emv = "5A08" + pan + "5F2403301231" + "9F0206" + minor
                + "50" + String.format(Locale.US, "%02X", label.length()) + labelHex;
        JsonObject purchase = new JsonObject();
        purchase.addProperty("authToken", authToken);
        purchase.addProperty("transactionToken", transactionToken);
        purchase.addProperty("transactionAmount", amount);
        purchase.addProperty("posEntryType", "005");
        purchase.addProperty("emvData", emv);
        purchase.addProperty("timezone", "Australia/Sydney");
        purchase.addProperty("checkDuplicate", "NO");
        JsonObject reply = post("/payments/submitPurchase/v3", purchase);
        if (!"200".equals(reply.get("responseCode").getAsString())) {
            throw new IllegalStateException("purchase not recorded: " + reply);
        }
        return reply.get("transactionId").getAsString();
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.gateway().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
