package com.cyvenia.mintegrate.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvenia.mintegrate.core.ReaderUpdateCallback;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.ReaderDetailRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.ReaderDetailsResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.ReaderConnectionListener;

import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.ReaderStandIn;

/** Example jobs of the card reader: connect, reader details, reader update. */
public final class ReaderJobs {

    private ReaderJobs() {
    }

    /**
     * Connect disconnects at once so no job leaves a link behind.
     */
    public static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if ("connect".equals(job)) {
            connect(host);
            disconnect(host);
            return true;
        }
        if ("readerDetails".equals(job)) {
            // Goes on even when login fails, asking for details with a null token; the
            // registration wait is then skipped.
            LoginResponse login = AccountJobs.login(host, inputs);
            // The connect result is not checked; the details request runs even if it failed.
            connect(host);
            readerDetails(host, login == null ? null : login.getAuthToken());
            disconnect(host);
            return true;
        }
        if ("readerUpdate".equals(job)) {
            // readerUpdate connects the reader itself when it is not connected.
            readerUpdate(host);
            disconnect(host);
            return true;
        }
        return false;
    }

    /**
     * Pairs the reader stand-in (the device the person holds) and connects the SDK to it, as an app
     * does before its first card job. Returns the reader, or null when the SDK reported an error.
     */
    public static ReaderStandIn connect(ExampleActivity host) throws Exception {
        // An Error and a wait that ended with no answer both give null.
        return Boolean.TRUE.equals(link(host)) ? ReaderStandIn.current() : null;
    }

    /** Connects as connect does; TRUE once connected, else the Error the SDK reported (null if none came). */
    private static Object link(final ExampleActivity host) throws Exception {
        // A reader is installed only when none is current, so one reader is reused for the whole
        // JVM.
        ReaderStandIn reader = ReaderStandIn.current() != null ? ReaderStandIn.current() : ReaderStandIn.install();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.getReaderConnectionManager().connect(reader.getDevice(), new ReaderConnectionListener() {
            @Override
            public void onCompletion() {
                host.say("reader connected: " + Mintegrate.getReaderConnectionManager().isReaderConnected());
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(MintegrateError.Error error) {
                host.say("reader onError: " + error.getCode() + " " + error.getMessage());
                result.set(error);
            }
        });
        // After 30 s with no answer this returns null.
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /** Drops the link to the reader, as an app does when it is done with it. */
    public static void disconnect(ExampleActivity host) {
        Mintegrate.getReaderConnectionManager().disconnect();
        host.say("reader disconnected, connected: " + Mintegrate.getReaderConnectionManager().isReaderConnected());
    }

    /**
     * Asks the SDK for the connected reader's details and prints them; when the region registers
     * readers, also waits for the registration broadcast and prints it. Returns the details, or
     * null after onError.
     */
    public static ReaderDetailsResponse readerDetails(final ExampleActivity host, String authToken) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final AtomicReference<DeviceRegisterResponse> registration = new AtomicReference<DeviceRegisterResponse>();
        BroadcastReceiver registered = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceRegisterResponse response = intent.getParcelableExtra(Mintegrate.READER_REGISTER_RESPONSE);
                host.say("broadcast " + intent.getAction() + ": " + (response == null ? "no response"
                        : response.getStatus() + " " + response.getResponseCode() + " " + response.getErrorMessage()));
                registration.set(response);
            }
        };
        // Registered before the request, since the broadcast can arrive while the details are
        // awaited; the finally unregisters it even when a wait throws.
        RuntimeEnvironment.getApplication().registerReceiver(registered,
                new IntentFilter(Mintegrate.READER_ACTION_REGISTER_COMPLETED));
        try {
            ReaderDetailRequest request = new ReaderDetailRequest();
            request.setAuthToken(authToken);
            Mintegrate.getReaderDetails(request, new ResponseCallback<ReaderDetailsResponse>() {
                @Override
                public void onCompletion(Session session, ReaderDetailsResponse response) {
                    host.say("onCompletion: battery " + response.getBatteryStatus() + ", serial "
                            + response.getSerialNumber() + ", model " + response.getReaderModel() + ", hardware "
                            + response.getHardwareName() + ", contactless " + response.isContactlessSupported());
                    session.close();
                    result.set(response);
                }

                @Override
                public void onError(Session session, MintegrateError.Error error) {
                    result.set(Host.error(host, session, error));
                }
            });
            Host.await(() -> result.get() != null, 40000);
            // Waits only when details came and a token was given; whatever arrives in 5 s is only
            // printed, and a missing broadcast is not an error.
            if (result.get() instanceof ReaderDetailsResponse && authToken != null) {
                // the registration runs in the background after the details were delivered
                Host.await(() -> registration.get() != null, 5000);
            }
        } finally {
            RuntimeEnvironment.getApplication().unregisterReceiver(registered);
        }
        return result.get() instanceof ReaderDetailsResponse ? (ReaderDetailsResponse) result.get() : null;
    }

    /**
     * Brings the connected reader up to date from the gateway (TMS files, keys), as an app does
     * before its first payment; connects the reader first if it is not. True when the SDK reported
     * completion.
     */
    public static boolean readerUpdate(ExampleActivity host) throws Exception {
        // A bare RequestBase, carrying no auth token.
        return readerUpdate(host, new RequestBase()) == null;
    }

    /**
     * Runs the reader update for this request, agreeing when the SDK says an update is required.
     * Returns null after onCompletion, else the error (the connection's, when the reader would not connect).
     */
    public static MintegrateError.Error readerUpdate(final ExampleActivity host, RequestBase request) throws Exception {
        // link runs only when no reader is connected; a link that times out returns null, which is
        // not an Error, so the update is still tried.
        Object connected = Mintegrate.getReaderConnectionManager().isReaderConnected() ? Boolean.TRUE : link(host);
        if (connected instanceof MintegrateError.Error) {
            return (MintegrateError.Error) connected;
        }
        // Declared before the check, so the SDK finds the download service when it starts it.
        Host.declareAutoUpdateService();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Mintegrate.checkForReaderUpdate(request, new ReaderUpdateCallback() {
            @Override
            public void onUpdatingReader(String message, int percentage) {
                host.say("onUpdatingReader: " + message + " " + percentage + "%");
            }

            @Override
            public void onReaderUpdateRequired(Session session) {
                host.say("onReaderUpdateRequired: update accepted");
                session.next();
            }

            @Override
            public void onCompletion(Session session) {
                host.say("onCompletion: reader up to date");
                session.close();
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
            }
        }, host);
        // The update runs in AutoUpdateService, which Robolectric only records, so this wait also
        // runs the started services.
        Host.awaitWithServices(() -> result.get() != null, 120000);
        // A wait that ends with no answer also returns null, which the boolean overload reports as
        // true.
        return Boolean.TRUE.equals(result.get()) ? null : (MintegrateError.Error) result.get();
    }
}
