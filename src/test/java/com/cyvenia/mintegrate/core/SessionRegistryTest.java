/*
 * Swaps the receipt handler for a handle that logs each call into a shared list, drives a session
 * through Mintegrate, then checks which handle methods ran and in what order. A second test
 * registers five lambdas for a DefaultSession and checks that each session call reaches the
 * matching one. setUp must clear the list and override the registration after Mintegrate's own.
 * tearDown restores the real handler and clears the session.
 */
package com.cyvenia.mintegrate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.handlers.ReceiptAction;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.handlers.GetReceiptHandler;

/**
 * A session's calls reach the callbacks registered for it, through Mintegrate (SessionImpl) and
 * 002's DefaultSession over the same registry. (The one-session rule, 70001, is in jobs/AccountJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRegistryTest {

    /**
     * Static so that the handle, which the registry constructs itself, can write to it; it is
     * cleared before each test.
     */
    static final List<String> calls = new ArrayList<String>();

    /** Takes the receipt handler's place for these tests and records what the session calls. */
    public static class RecordingHandle implements RequestHandle {
        public RecordingHandle(GetReceiptRequest request, ResponseCallback callback, Session session) {
        }

        public void execute(Object... values) { calls.add("execute"); }
        /**
         * A GetReceiptRequest is logged as "request" and anything else by value, so a call with no
         * parameter logs "publish null".
         */
        public void publish(Object progress) { calls.add("publish " + (progress instanceof GetReceiptRequest ? "request" : progress)); }
        public void start() { calls.add("start"); }
        public void cancel() { calls.add("cancel"); }
        public void pause() { calls.add("pause"); }
        public void resume() { calls.add("resume"); }
    }

    static class Receipts implements ResponseCallback<GetReceiptResponse> {
        public void onCompletion(Session session, GetReceiptResponse response) { }
        public void onError(Session session, MintegrateError.Error error) { }
    }

    @Before
    public void setUp() {
        Mintegrate.getMintegrateVersionNumber(); // Mintegrate's registrations first, then ours
        // Overwrites the entry for ReceiptAction, so Mintegrate.getReceipt builds a
        // RecordingHandle.
        HandlerRegistry.register(ReceiptAction.class, RecordingHandle.class);
        calls.clear();
    }

    @After
    public void tearDown() {
        HandlerRegistry.register(ReceiptAction.class, GetReceiptHandler.class);
        SessionRegistry.clearSession();
    }

    @Test
    public void mintegrateSessionCallsReachTheHandleInTheirSlots() throws Exception {
        // getReceipt produces execute and a publish of the request. next publishes null, and
        // nextWithParamater publishes its argument.
        Session session = Mintegrate.getReceipt(new GetReceiptRequest(), new Receipts());
        session.next();
        session.nextWithParamater("signature");
        session.cancel();
        Mintegrate.handleGoingToForeground();
        Mintegrate.handleGoingToBackground();
        session.close();

        // The handles' start() is their cancel step, cancel() their close, pause() their return
        // to the foreground and resume() their going to the background.
        assertEquals(Arrays.asList("execute", "publish request", "publish null", "publish signature",
                "start", "pause", "resume", "cancel"), calls);
        // Closing the session leaves no active session in the registry.
        assertFalse(SessionRegistry.hasActiveSession());
    }

    @Test
    public void defaultSessionCallsReachTheHandlersRegisteredForIt() {
        DefaultSession session = new DefaultSession();
        // The handlers are given in the order next, cancel, close, pause, resume. The next handler
        // receives the argument, which is null for a plain next.
        SessionRegistry.register(session, arg -> calls.add("next " + arg), arg -> calls.add("cancel"),
                arg -> calls.add("close"), arg -> calls.add("pause"), arg -> calls.add("resume"));

        session.nextWithParameter("account");
        session.next();
        session.cancel();
        // cancelReuqest reaches the same cancel handler as cancel, hence the two "cancel" entries.
        // Pause and resume are never called here, so they log nothing.
        session.cancelReuqest();
        session.close();

        assertEquals(Arrays.asList("next account", "next null", "cancel", "cancel", "close"), calls);
    }
}
