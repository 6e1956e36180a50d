/*
 * Robolectric tests that drive the example activity against a stub gateway server and check both
 * the callback outcomes and the gateway's request log. setUp removes any su left in the device.bin
 * directory, then builds and starts the activity. tearDown clears the session registry so each
 * test begins with no active session. Login tests use Recorder, which logs each callback and feeds
 * the answers it was built with, in order, to the activation, PIN change and refused-code prompts.
 * Request-log checks read only the entries added after a recorded size, in the form "METHOD path
 * -> status [code]".
 */
package com.cyvenia.mintegrate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.models.UserSetting;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.example.AccountJobs;
import com.cyvenia.mintegrate.example.ExampleActivity;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.utils.CryptoHelper;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubs.gateway.GatewayServer;

/** Account jobs: initialise, keys and region, login (with activation), logout, forgot PIN. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ExampleActivity host;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // The rooted-device test writes su into this directory, so deleting it here keeps a
        // leftover from making later tests run as rooted.
        new File(System.getProperty("device.bin"), "su").delete();
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        gateway = Host.gateway();
        host.start(new Properties());
    }

    @After
    public void tearDown() {
        // Only one session may be active, as the 70001 test shows, so a session left open would
        // refuse the next test's login.
        SessionRegistry.clearSession();
    }

    /** Records each login callback as "terms", "activation", "changePin", "completion" or "error CODE". */
    private static final class Recorder implements SubmitLoginRequest.LoginCallback, DefaultCallback {
        final List<String> events = new ArrayList<String>();
        /**
         * Answers are consumed from the front; a prompt that arrives when none are left throws
         * IndexOutOfBoundsException from remove(0).
         */
        final List<String> answers = new ArrayList<String>();
        LoginResponse response;
        /**
         * Volatile because awaitResult polls it while the callbacks set it.
         */
        volatile boolean done;

        Recorder(String... answers) {
            for (String answer : answers) {
                this.answers.add(answer);
            }
        }

        @Override
        public void onWaitForTerms(Session session) {
            events.add("terms");
            // Terms are always accepted by moving the session on.
            session.next();
        }

        @Override
        public void onWaitForUserActivation(Session session) {
            events.add("activation");
            session.nextWithParameter(answers.remove(0));
        }

        @Override
        public void onWaitForChangePIN(Session session) {
            events.add("changePin");
            session.nextWithParameter(answers.remove(0));
        }

        @Override
        public void onCompletion(Session session, LoginResponse loginResponse) {
            response = loginResponse;
            events.add("completion");
            done = true;
        }

        @Override
        public void onCompletion(Session session) {
            events.add("completion");
            done = true;
        }

        @Override
        public void onError(Session session, MintegrateError.Error error) {
            events.add("error " + error.getCode());
            // After a refused activation code the session waits for another one.
            if (error.getCode() == 25007 && !answers.isEmpty()) {
                session.nextWithParameter(answers.remove(0));
            } else {
                done = true;
            }
        }
    }

    private static SubmitLoginRequest loginRequest(String muid, String pin) {
        SubmitLoginRequest request = new SubmitLoginRequest();
        request.setUserID(muid);
        request.setUserPin(pin);
        return request;
    }

    private static void awaitResult(final Recorder recorder) throws Exception {
        // Waits up to 30000 ms for a completion or a final error.
        Host.await(() -> recorder.done, 30000);
    }

    @Test
    public void initialiseStoresTheEncryptedDefaultPinOnlyWhenNoneIsStored() throws Exception {
        // The stored PIN is encrypted, so it differs from "0000" but decrypts to it.
        assertTrue(host.runJob("initialise", new Properties()));
        String stored = SharedPreferencesUtil.getPin(host);
        assertNotEquals("0000", stored);
        assertEquals("0000", CryptoHelper.getInstance().decrypt(stored));

        // A PIN that is already stored, here "8642", must survive a second initialise.
        SharedPreferencesUtil.savePin(CryptoHelper.getInstance().encrypt("8642"), host);
        Mintegrate.initialise(host);
        assertEquals("8642", CryptoHelper.getInstance().decrypt(SharedPreferencesUtil.getPin(host)));
    }

    @Test
    public void keysRefusedForEmptyOrUnknownRegionOrEmptyKeyKeepTheEarlierOnes() throws Exception {
        // Each row is key, secret and region: an unknown region, an empty region and an empty key,
        // each of which must be rejected with IllegalArgumentException.
        String[][] refused = {{"other-key", "other-secret", "XX"}, {"other-key", "other-secret", ""},
                {"", "other-secret", "AU"}};
        for (String[] keys : refused) {
            try {
                Mintegrate.setApiKeyClientSecretKey(keys[0], keys[1], keys[2]);
                fail("accepted " + keys[0] + "/" + keys[1] + "/" + keys[2]);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // The rejected calls must leave the earlier keys and region in place.
        assertEquals("test-api-key", SessionStore.getIntegratorApiKey());
        assertEquals("test-secret", SessionStore.getClientSecret());
        assertEquals("AU", SessionStore.getRegionCode());
    }

    @Test
    public void loginCompletesWithUserTokenAndSettingsAndClosesTheSession() throws Exception {
        // Recording the log size before login lets the checks read only this test's requests.
        int before = gateway.requests().size();
        LoginResponse response = AccountJobs.login(host, "user1@test.local", "1357", new Properties());

        assertNotNull(response);
        assertEquals("user1@test.local", response.getUserID());
        assertEquals(32, response.getAuthToken().length());
        List<String> settings = new ArrayList<String>();
        for (UserSetting setting : response.getUserSettings()) {
            settings.add(setting.getProperty());
        }
        assertTrue(settings.toString(), settings.contains("allowFallback"));
        assertEquals(response.getUserSettings(), SessionStore.getUserSettings());
        List<String> calls = gateway.requests().subList(before, gateway.requests().size());
        assertTrue(calls.toString(), calls.contains("GET /mintegrate/validate/v4 -> 200 [200]"));
        assertTrue(calls.toString(), calls.contains("POST /authentication/v1/authTokens -> 200 [200]"));
        assertTrue(calls.toString(), calls.contains("GET /settings/v1/user -> 200 [200]"));
        // The login job must have closed its session by the time it returns.
        assertFalse(SessionRegistry.hasActiveSession());
    }

    @Test
    public void wrongPinGivesTheInvalidUserOrPinError() throws Exception {
        Recorder recorder = new Recorder();
        Session session = Mintegrate.submitLogin(loginRequest("user1@test.local", "1111"), recorder);
        awaitResult(recorder);
        session.close();
        // A wrong PIN yields a single error callback, with no terms or activation prompts.
        assertEquals("[error 25000]", recorder.events.toString());
    }

    @Test
    public void activationPathTakesTermsCodeAndNewPinAndRetriesARefusedCode() throws Exception {
        Recorder recorder = new Recorder("135790", "246810", "4826");
        Session session = Mintegrate.submitLogin(loginRequest("newuser@test.local", "0000"), recorder);
        awaitResult(recorder);
        session.close();

        // Trace: the first code, 135790, is refused with 25007, so Recorder sends 246810, which is
        // taken; then 4826 answers the PIN change.
        assertEquals("[terms, activation, error 25007, changePin, completion]", recorder.events.toString());
        assertEquals("4826", recorder.response.getPin());
        // The new PIN is the one the gateway now takes, without another activation.
        assertNotNull(AccountJobs.login(host, "newuser@test.local", "4826", new Properties()));
    }

    @Test
    public void aSecondRequestWhileOneIsActiveGets70001AndNull() throws Exception {
        Recorder first = new Recorder();
        Session session = Mintegrate.submitLogin(loginRequest("user1@test.local", "1357"), first);
        awaitResult(first);
        assertEquals("[completion]", first.events.toString());

        Recorder second = new Recorder();
        // The first session is still open, so the second submit returns null and reports 70001
        // through the callback, which is awaited for up to 5000 ms.
        assertNull(Mintegrate.submitLogin(loginRequest("user1@test.local", "1357"), second));
        Host.await(() -> second.events.size() == 1, 5000);
        assertEquals("[error 70001]", second.events.toString());
        session.close();
        assertFalse(SessionRegistry.hasActiveSession());
    }

    @Test
    public void aRootedDeviceIsRefused() throws Exception {
        File deviceBin = new File(System.getProperty("device.bin"));
        // device.bin must be the first PATH entry, so a lookup of su by name finds the file
        // written below.
        assertEquals(deviceBin, new File(System.getenv("PATH").split(File.pathSeparator)[0]));
        File su = new File(deviceBin, "su");
        deviceBin.mkdirs();
        // As a rooted device's su: a root shell that runs the commands the SDK writes to it ("exit 0").
        Files.write(su.toPath(), "#!/bin/sh\nexec /bin/sh\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(su.setExecutable(true));
        try {
            try {
                Mintegrate.submitLogin(loginRequest("user1@test.local", "1357"), new Recorder());
                fail("login ran on a rooted device");
            } catch (MintegrateException expected) {
                assertEquals("Mintegrate is not supported on a rooted device.", expected.getMessage());
            }
            try {
                Mintegrate.submitLogout(new SubmitLogoutRequest());
                fail("logout ran on a rooted device");
            } catch (MintegrateException expected) {
                // refused
            }
            assertFalse(SessionRegistry.hasActiveSession());
        } finally {
            // The finally block removes su even when an assertion fails, and checks that the
            // delete worked.
            assertTrue(su.delete());
        }
    }

    @Test
    public void logoutDeletesTheTokenOnTheGateway() throws Exception {
        LoginResponse login = AccountJobs.login(host, "user1@test.local", "1357", new Properties());
        int before = gateway.requests().size();

        AccountJobs.logout(host, login.getAuthToken());
        // The logout job returns no result here, so the test polls the request log for the DELETE
        // for up to 30000 ms.
        Host.await(() -> gateway.requests().subList(before, gateway.requests().size())
                .contains("DELETE /authentication/v1/authTokens -> 200 [200]"), 30000);

        List<String> calls = gateway.requests().subList(before, gateway.requests().size());
        assertTrue(calls.toString(), calls.contains("DELETE /authentication/v1/authTokens -> 200 [200]"));
    }

    @Test
    public void forgotPinCompletesForAKnownMuidAndMapsAnUnknownOneTo25008() throws Exception {
        int before = gateway.requests().size();
        // null means no error: the PIN delete for the known MUID got a 200.
        assertNull(AccountJobs.forgotPin(host, "user1@test.local"));
        List<String> calls = gateway.requests().subList(before, gateway.requests().size());
        assertTrue(calls.toString(), calls.contains("DELETE /authentication/v1/pin -> 200 [200]"));

        MintegrateError.Error error = AccountJobs.forgotPin(host, "nobody@test.local");
        assertNotNull(error);
        assertEquals(25008, error.getCode());
        assertFalse(SessionRegistry.hasActiveSession());

        // A plus sign or ampersand reaches the server as typed: an unknown user, not a malformed MUID.
        assertEquals(25008, AccountJobs.forgotPin(host, "no+body@test.local").getCode());
        // Unencoded, the ampersand would end the email parameter after "no", and the server would
        // see a different MUID.
        assertEquals(25008, AccountJobs.forgotPin(host, "no&body@test.local").getCode());
    }
}
