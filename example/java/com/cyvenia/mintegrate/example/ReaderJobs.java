package com.cyvenia.mintegrate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import com.cyvenia.mintegrate.sdk.utils.AutoUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.ReaderStandIn;

/** Example jobs of the card reader: connect, reader details, reader update. */
public final class ReaderJobs {

    /** The download services started so far and not yet finished. */
    private static final List<ServiceController<AutoUpdateService>> RUNNING = new ArrayList<ServiceController<AutoUpdateService>>();

    private ReaderJobs() {
    }

    public static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if ("connect".equals(job)) {
            connect(host);
            disconnect(host);
            return true;
        }
        if ("readerDetails".equals(job)) {
            LoginResponse login = AccountJobs.login(host, inputs.getProperty("muid", "user1@test.local"),
                    inputs.getProperty("pin", "1357"), inputs);
            connect(host);
            readerDetails(host, login == null ? null : login.getAuthToken());
            disconnect(host);
            return true;
        }
        if ("readerUpdate".equals(job)) {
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
    public static ReaderStandIn connect(final ExampleActivity host) throws Exception {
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
        Host.await(() -> result.get() != null, 30000);
        return Boolean.TRUE.equals(result.get()) ? reader : null;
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
                    host.say("onError: " + error.getCode() + " " + error.getMessage());
                    if (session != null) {
                        session.close();
                    }
                    result.set(error);
                }
            });
            Host.await(() -> result.get() != null, 40000);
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
        return readerUpdate(host, new RequestBase()) == null;
    }

    /**
     * Runs the reader update for this request, agreeing when the SDK says an update is required.
     * Returns null after onCompletion, else the error.
     */
    public static MintegrateError.Error readerUpdate(final ExampleActivity host, RequestBase request) throws Exception {
        if (!Mintegrate.getReaderConnectionManager().isReaderConnected() && connect(host) == null) {
            MintegrateError.Error error = new MintegrateError.Error();
            error.setMessage("Reader Connection failed");
            return error;
        }
        declareAutoUpdateService();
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
                MintegrateError.DebugDetails debug = error.getDebugDetails();
                host.say("onError: " + error.getCode() + " " + error.getMessage()
                        + (debug == null ? "" : " (" + debug.getCode() + " " + debug.getMessage() + ")"));
                if (session != null) {
                    session.close();
                }
                result.set(error);
            }
        }, host);
        awaitWithServices(() -> result.get() != null, 120000);
        return Boolean.TRUE.equals(result.get()) ? null : (MintegrateError.Error) result.get();
    }

    /**
     * What the app's manifest does on a device: declares the SDK's download service
     * (the library manifest's entry), so the SDK finds it and Android can start it.
     */
    public static void declareAutoUpdateService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, AutoUpdateService.class));
    }

    /** Host.await that meanwhile runs the services the SDK starts, as Android would. */
    public static boolean awaitWithServices(final Callable<Boolean> done, long timeoutMillis) throws Exception {
        return Host.await(() -> {
            runStartedServices();
            return done.call();
        }, timeoutMillis);
    }

    /**
     * Runs each download service started since the last call (Robolectric only records a
     * startService) on its own worker thread, and destroys those that stopped themselves.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && AutoUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class, started);
                RUNNING.add(service.create().startCommand(0, RUNNING.size() + 1));
            }
        }
        for (Iterator<ServiceController<AutoUpdateService>> it = RUNNING.iterator(); it.hasNext(); ) {
            ServiceController<AutoUpdateService> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }
}
