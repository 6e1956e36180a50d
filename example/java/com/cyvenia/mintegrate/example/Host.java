package com.cyvenia.mintegrate.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;
import stubs.keystore.StandInKeyStoreProvider;

/**
 * What the device and the world around the example provide: the gateway stand-in on 127.0.0.1, and
 * a main looper that runs while the host waits for the SDK (Robolectric runs it only when asked).
 */
public final class Host {

    private static GatewayServer gateway;

    private Host() {
    }

    /**
     * Starts the gateway stand-in once per JVM, on the port the shipped region config names, and
     * gives the JVM the device key store that the SDK's cipher keeps its key in.
     */
    public static synchronized GatewayServer gateway() throws IOException {
        StandInKeyStoreProvider.install();
        if (gateway == null) {
            gateway = GatewayServer.start(GatewayServer.DEFAULT_PORT);
        }
        return gateway;
    }

    /** Runs the main looper, in step with real time, until done answers true or the time is up. */
    public static boolean await(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
