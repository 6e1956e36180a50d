/*
 * Prints a transaction's receipt on a Bluetooth printer. deliver moves through PrintState: Initial
 * validates the app for "SEND_RECEIPT"; code 200 leads to listing printers, where a single printer
 * is used directly and several are offered to the caller until a later deliver brings a selection
 * or a cancel request. StartPrinting connects to the chosen address. The printer manager then
 * reports through onStatusChanged. On connect, status 10 fetches the receipt from the server,
 * decodes its Base64 image and prints it on a worker thread. Other statuses report errors and/or
 * disconnect and complete. The generation counter discards validation results that arrive after a
 * start or retry.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import com.cyvenia.mintegrate.android.printer.PrinterInfo;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.PrintReceiptRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.sdk.utils.BluetoothPrinterManager;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.ReceiptFetcher;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class encapsulates all functionalities and operations involved in submitting a receipt print request.
 * This includes the validation of the app.
 *
 */
public class PrintReceiptHandler implements RequestTask,
        BluetoothPrinterManager.PrinterCallback {

    private static final String TAG = "PrintReceiptHandler";

    @Override
    public void execute(Object... arg) throws MintegrateException {
        // checking that all the inputs for the task is not null
        for (Object t : arg) {
            // Each argument is checked, so a null activity, request or callback aborts
            // construction.
            if (t == null) {
                throw new MintegrateException(
                        "Object passed to Mintegrate SDK is null");
            }
        }
    }

    /**
     * Only deliver, finishPrinting and start change the state.
     */
    protected enum PrintState {
        Initial,
        WaitingForAvailablePrinters,
        WaitingForPrinterSelection,
        StartPrinting,
        Completed;

        // Copy values
        public static PrintState[] copyValues() {
            return PrintState.class.getEnumConstants().clone();
        }

        public static PrintState byName(String name) {
            return Enum.valueOf(PrintState.class, name);
        }
    }

    /// Class Attributes
    private PrintState state = PrintState.Initial;
    private Activity activity;
    private PrintReceiptRequest request;
    private PrintReceiptRequest.PrintReceiptCallback callback;
    private ReceiptFetcher receiptFetcher;
    /**
     * Raised by start; a validation callback compares it against the value it captured to tell
     * whether it is stale.
     */
    private int generation;
    private Session session;

    @Override
    public void finish() {

    }

    /**
     * Does nothing once retry has cleared the callback.
     */
    private void reportError(String message, int error) {
        MintegrateError.Error callbackError = new MintegrateError.Error();
        callbackError.setCode(error);
        callbackError.setMessage(message);
        if (callback != null)
            callback.onError(session, callbackError);
    }
    // Public functions

    public PrintReceiptHandler(final RequestBase request,
                               RequestBase.Callback callback, Session session, Activity activity)
            throws MintegrateException {
        this.activity = activity;
        // The casts throw ClassCastException unless the caller passes a PrintReceiptCallback and a
        // PrintReceiptRequest.
        this.callback = (PrintReceiptRequest.PrintReceiptCallback) callback;
        this.request = (PrintReceiptRequest) request;
        this.session = session;
        execute(activity, request, callback);

        GlobalSettings.setAuthToken(request.getAuthToken());
        // Registers this handler with the printer manager; later connection and print events
        // arrive through onStatusChanged.
        BluetoothPrinterManager.init(this.activity, this);
    }

    @Override
    public void deliver(Object message) {

        switch (state) {
            case Initial:
                // Captured so that a validation result coming in after start or retry can be told
                // apart from the current one.
                final int validationGeneration = generation;
                new AppValidator(activity.getPackageName(), "SEND_RECEIPT")
                        .validate(new AppValidator.ValidationCallback() {
                            @Override
                            public void onSuccess(
                                    ValidationResponse validationResponse) {
                                // A result from before the last start() or retry() is dropped.
                                if (validationGeneration != generation) {
                                    return;
                                }
                                int responseCode = Integer.valueOf(validationResponse.getResponseCode());
                                switch (responseCode) {
                                    case 200:
                                        state = PrintState.WaitingForAvailablePrinters;
                                        deliver(null);
                                }
                            }

                            @Override
                            public void onError(ErrorHolder errorHolder) {
                                // Validation errors are passed on with the access-control-server
                                // origin; unlike success, they skip the generation check.
                                MintegrateError
                                        .postErrorMessage(
                                                callback,
                                                session,
                                                errorHolder
                                                        .getInternalError(),
                                                errorHolder
                                                        .getInternalErrorMessage(),
                                                errorHolder.getExternalError(),
                                                0,
                                                MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                            }
                        });
                break;
            case WaitingForAvailablePrinters:
                ArrayList<PrinterInfo> printers = BluetoothPrinterManager
                        .getInstance().getPrinters();
                // With a null or empty list the caller gets error 50002, and the state stays at
                // WaitingForAvailablePrinters, so another deliver lists the printers again.
                if (printers != null && printers.size() != 0) {
                    if (printers.size() > 1) {
                        state = PrintState.WaitingForPrinterSelection;
                        callback.onWaitForPrinterSelection(session, printers);
                    } else {
                        state = PrintState.StartPrinting;
                        // The recursive call passes the only printer into StartPrinting, which
                        // connects to it.
                        deliver(printers.get(0));
                    }
                } else {
                    MintegrateError
                            .postErrorMessage(
                                    callback,
                                    session,
                                    0,
                                    null,
                                    50002,
                                    0,
                                    MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                    return;
                }
                break;
            case WaitingForPrinterSelection:
                // Message is either a cancel request or the selected printer
                if (message instanceof PrintReceiptRequest) {
                    PrintReceiptRequest request = (PrintReceiptRequest) message;
                    if (request.isCancelPrintReceipt()) {
                        state = PrintState.Initial;
                        return;
                    }
                } else {
                    state = PrintState.StartPrinting;
                    deliver(message);
                }
                break;
            case StartPrinting:
                // A message that is not a PrinterInfo leaves the state at StartPrinting and
                // connects nothing.
                if (message instanceof PrinterInfo) {
                    PrinterInfo info = (PrinterInfo) message;
                    BluetoothPrinterManager.getInstance().connect(
                            info.getPrinterAddress());
                }
                break;
            case Completed: {
                // A deliver in Completed reports completion to the caller again, with a null
                // result.
                callback.onCompletion(session, null);
                break;
            }
        }
    }

    private void finishPrinting() {
        try {
            // If disconnect throws, the catch skips both the state change and the completion
            // callback.
            BluetoothPrinterManager.getInstance().disconnect();
            state = PrintState.Completed;
            if (callback != null) {
                callback.onCompletion(session, null);
            }
        } catch (Exception ex) {
            // Errors while disconnecting are ignored
        }
    }

    @Override
    public void start() {
        state = PrintState.Initial;
        // Raising the generation makes any validation still in flight return without effect.
        generation++;
        if (receiptFetcher != null) {
            receiptFetcher.cancel();
        }
    }

    @Override
    public void retry() {
        // After start resets the state, clearing the callback silences reportError and
        // finishPrinting.
        start();
        // No callbacks
        this.callback = null;
    }

    @Override
    public void abort() {
    }

    // Private functions
    private void fetchReceipt() {
        receiptFetcher = new ReceiptFetcher();
        receiptFetcher.setAuthToken(request.getAuthToken());
        receiptFetcher.setTransactionId(request.getTransactionRequestId());
        // The fetch carries the connected printer's device name as the printer model, along with
        // the token and transaction id.
        receiptFetcher.setPrinterModel(BluetoothPrinterManager.getInstance()
                .getDeviceName());
        receiptFetcher.fetch(new ReceiptFetcher.ReceiptListener() {
            @Override
            public void onSuccess(ReceiptResponse response) {
                final byte[] bytes = Base64.decode(response.getReceipt(),
                        Base64.DEFAULT);
                // The caller is told printing has started before the image is handed to the worker
                // thread.
                callback.onStartPrinting();
                printBitmap(bytes);
            }

            @Override
            public void onError(ErrorHolder errorHolder) {
                MintegrateError.Error error = new MintegrateError.Error();
                // The caller gets the external error code with the internal message, after a
                // best-effort disconnect.
                error.setCode(errorHolder.getExternalError());
                error.setMessage(errorHolder.getInternalErrorMessage());
                try {
                    BluetoothPrinterManager.getInstance().disconnect();
                } catch (Exception ex) {
                    // Errors while disconnecting are ignored
                }
                callback.onError(session, error);
            }
        });
    }

    private void printBitmap(final byte[] bytes) {
        // A new single-thread executor is made for each print; shutdown lets the queued task
        // finish and then ends the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // BitmapFactory returns null if the bytes do not decode as an image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                        bytes.length);
                BluetoothPrinterManager.getInstance().getPrinter()
                        .printImage(bitmap);
            }
        });
        executorService.shutdown();
    }

    @Override
    public void onStatusChanged(int newStatus, String message) {
        // Status 10 starts the fetch and shows the message as the connected printer's name. Status
        // 11 only reports 50002 and keeps the connection. Statuses 13, 14 and 16 disconnect and
        // complete, and 14 and 16 first report 50002 or 50004.
        switch (newStatus) {
            case 10:
                Toast.makeText(activity, "Connected to "
                        + message, Toast.LENGTH_SHORT).show();
                fetchReceipt();
                break;

            case 11:
                reportError(message, 50002);
                break;

            case 13:
                finishPrinting();
                break;

            case 14:
                reportError(message, 50002);
                finishPrinting();
                break;

            case 16:
                reportError(message, 50004);
                finishPrinting();
                break;
        }
    }
}
