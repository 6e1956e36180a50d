/*
 * Checks three things about the launcher classes and HandlerRegistry. Each launcher, in each of
 * the three launch forms, builds the handler type Mintegrate registered for its key. A
 * MintegrateException thrown while a handler is constructed comes out of the launcher as that
 * exception. createHandle fails for a key nobody registered. Each test configures Mintegrate and
 * opens a session first, and clears the session afterwards.
 */
package com.cyvenia.mintegrate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.handlers.LogoutLauncher;
import com.cyvenia.mintegrate.core.handlers.TransactionsLauncher;
import com.cyvenia.mintegrate.core.handlers.VtPaymentLauncher;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.handlers.SubmitLogoutHandler;
import com.cyvenia.mintegrate.sdk.handlers.TransactionsHandler;
import com.cyvenia.mintegrate.sdk.handlers.VirtualPaymentHandler;

/** The launchers build the handler that Mintegrate registered for their key, through HandlerRegistry. */
@RunWith(RobolectricTestRunner.class)
public class HandlerRegistryTest {

    /** A key nothing registers. */
    private static final class UnregisteredAction {
    }

    /**
     * Builds a dynamic proxy of the interface whose every method returns null; this is enough for
     * callbacks these tests never expect to be called.
     */
    @SuppressWarnings("unchecked")
    private static <T> T noop(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
    }

    private Session session;

    @Before
    public void setUp() {
        // Mintegrate's static block fills the registry; the region is what the VT handler checks.
        Mintegrate.setApiKeyClientSecretKey("test-api-key", "test-secret", "AU");
        session = SessionRegistry.getOrCreateSession();
    }

    @After
    public void tearDown() {
        // Clears the shared session so the next test starts without one.
        SessionRegistry.clearSession();
    }

    @Test
    public void eachLauncherFormBuildsTheHandlerRegisteredForItsKey() throws Exception {
        // request alone
        assertTrue(LogoutLauncher.launch(new SubmitLogoutRequest()) instanceof SubmitLogoutHandler);
        // request, callback, session
        assertTrue(TransactionsLauncher.launch(new GetTransactionsRequest(), noop(ResponseCallback.class), session)
                instanceof TransactionsHandler);
        // request, callback, session, activity
        SubmitVTPaymentRequest vt = new SubmitVTPaymentRequest();
        vt.setContainerResID(1);
        // Robolectric's setup() takes the activity through create, start and resume, so the
        // launcher is given a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(VtPaymentLauncher.launch(vt, noop(SubmitVTPaymentRequest.VTPaymentCallback.class), session, activity)
                instanceof VirtualPaymentHandler);
    }

    @Test
    public void handlerConstructorsMintegrateExceptionReachesTheCaller() {
        try {
            // The null request is refused while the handler is being built. The test requires a
            // MintegrateException with this exact message.
            TransactionsLauncher.launch(null, noop(ResponseCallback.class), session);
            fail("a null request must be refused");
        } catch (MintegrateException e) {
            assertEquals("Object passed to Mintegrate SDK is null", e.getMessage());
        }
    }

    @Test(expected = MintegrateException.class)
    public void unregisteredKeyFails() throws Exception {
        // The key class is declared only in this test, so the registry has no entry for it.
        HandlerRegistry.createHandle(UnregisteredAction.class, new GetTransactionsRequest(), GetTransactionsRequest.class);
    }
}
