package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.android.printer.PrinterInfo;
import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.requests.PrintReceiptRequest;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.responses.BaseResponse;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.PrinterStandIn;

/**
 * Example jobs of receipts: send a receipt by e-mail / SMS, get a receipt image, print a receipt on
 * a Bluetooth printer. Each logs the user in first; without -DtransactionId it takes the receipt of a
 * purchase made earlier (Host.recordPurchase).
 */
public final class ReceiptJobs {

    /** What a print job ended with: onCompletion seen, and the error if onError came. */
    public static final class PrintResult {
        /**
         * Set only by onCompletion; a failed print may also have set it, so callers check error as
         * well.
         */
        public boolean completed;
        public MintegrateError.Error error;
        /**
         * Printer models in the order the SDK offered them; this stays empty when the SDK never
         * asks for a selection.
         */
        public List<String> offered = new ArrayList<String>();
    }

    private ReceiptJobs() {
    }

    /**
     * Returns false only for a job this class doesn't handle, so the caller can try other classes.
     * A failed login still returns true, because the job was handled.
     */
    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if (!"sendReceipt".equals(job) && !"getReceipt".equals(job) && !"printReceipt".equals(job)) {
            return false;
        }
        LoginResponse login = AccountJobs.login(host, inputs);
        if (login == null) {
            return true;
        }
        String transactionId = inputs.getProperty("transactionId");
        if (transactionId == null) {
            // Without -DtransactionId, a purchase of -Damount (default "1000") is recorded first,
            // and its id is used for the receipt.
            transactionId = Host.recordPurchase(login.getAuthToken(), inputs.getProperty("amount", "1000"));
            host.say("purchase recorded on the gateway: " + transactionId);
        }
        if ("sendReceipt".equals(job)) {
            // The e-mail address defaults to a test address only when no -Dsms is given. With
            // -Dsms alone, email is null and the receipt goes by SMS only.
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
                // Each printer gets its own address: the last byte is 0x66 + i, so the first is
                // ...:66 and the second ...:67. Any printerReady value other than "false" (in any
                // case), or none, makes them ready.
                printers.add(PrinterStandIn.install(names[i].trim(), String.format(Locale.US, "00:11:22:33:44:%02X", 0x66 + i))
                        .setReady(!"false".equalsIgnoreCase(inputs.getProperty("printerReady"))));
            }
            // This returns once the print has ended, so the printers are checked only after the
            // SDK has finished with them.
            printReceipt(host, login.getAuthToken(), transactionId, inputs.getProperty("printer"));
            for (final PrinterStandIn printer : printers) {
                // The printer has all of the receipt once the SDK has let go of it.
                Host.await(() -> !printer.isConnected(), 5000);
                host.say("printer " + printer.getName() + ": " + printer.getImages().size() + " image(s) printed");
            }
        }
        return true;
    }

    /** Sends the transaction's receipt by e-mail and/or SMS; true on onCompletion, else the error. */
    public static Object sendReceipt(final ExampleActivity host, String authToken, String transactionId, String email,
                                     String sms) throws Exception {
        // This stays null until a callback sets it: Boolean.TRUE on onCompletion, or what
        // Host.error returns on onError.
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
                // The session is closed here on success; on error it is handed to Host.error
                // instead.
                session.close();
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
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
                result.set(Host.error(host, session, error));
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
        // Filled in by the callbacks and read by the wait below.
        final PrintResult result = new PrintResult();
        PrintReceiptRequest request = new PrintReceiptRequest();
        request.setAuthToken(authToken);
        request.setTransactionRequestId(transactionId);
        Session session = Mintegrate.printReceipt(request, new PrintReceiptRequest.PrintReceiptCallback() {
            @Override
            public void onStartPrinting() {
                host.say("onStartPrinting");
            }

            @Override
            public void onWaitForPrinterSelection(Session session, ArrayList<PrinterInfo> printers) {
                // The first printer is the fallback when choice is null or matches no model. If
                // several models match, the last match wins. An empty list would throw here.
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
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                host.say("onError: " + error.getCode() + " " + error.getMessage());
                result.error = error;
            }
        }, host);
        // The print ends with onCompletion or onError; a failed one may report both, in the same step.
        Host.await(() -> result.completed || result.error != null, 30000);
        // printReceipt may return no session.
        if (session != null) {
            session.close();
        }
        return result;
    }
}
