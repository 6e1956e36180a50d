package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.ReaderConnectionListener;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import stubs.reader.ReaderStandIn;

/** Example jobs of the card reader: connect, reader details, reader update. */
final class ReaderJobs {

    private ReaderJobs() {
    }

    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if ("connect".equals(job)) {
            connect(host);
            return true;
        }
        return false;
    }

    /**
     * Pairs the reader stand-in (the device the person holds) and connects the SDK to it, as an app
     * does before its first card job. Returns the reader, or null when the SDK reported an error.
     */
    static ReaderStandIn connect(final ExampleActivity host) throws Exception {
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

    /**
     * Brings the connected reader up to date from the gateway (TMS files, keys), as an app does
     * before its first payment; true when the SDK reported completion.
     */
    static boolean readerUpdate(ExampleActivity host) throws Exception {
        return false;
    }
}
