/*
 * Drives the example app's reader jobs against a ReaderStandIn reader and the gateway under
 * Robolectric, checking what the jobs return and what reached the reader and the gateway. Each
 * test gets a fresh RecordingActivity host. Most tests install a reader with an unused serial
 * through newReader, which also keeps the dashed serial the assertions compare with. Gateway
 * effects are measured as the change in a count of logged request lines, taken before and after
 * the job, so earlier requests in the log don't affect the check. tearDown clears the session and
 * drops the reader connection, so the next test starts with no reader connected.
 */
package com.cyvenia.mintegrate.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvenia.mintegrate.core.ReaderUpdateCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.responses.ReaderDetailsResponse;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.example.ExampleActivity;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.example.ReaderJobs;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.gateway.GatewayServer;
import stubs.reader.ReaderStandIn;

/**
 * The reader jobs: connect/disconnect, reader details with the background registration, and the
 * reader update (TMS files, MAC check, key injection) with its branches.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * The seven files key injection must leave on the reader; the update test only checks that all
     * are present, not that nothing else was written.
     */
    private static final List<String> KEY_FILES = Arrays.asList("HSM.crt", "kbpk-0001.rsa", "kbpk-0001.rsa.sig",
            "dukpt-pin-0001.tr31", "dukpt-pin-iksn-0001.txt", "dukpt-sred-0001.tr31", "dukpt-sred-iksn-0001.txt");
    /**
     * Counts the readers handed out by newReader; being static, it keeps rising across the tests
     * of one run, so each serial differs from every earlier one.
     */
    private static int serials = 0;
    /** The serial of the last reader, as the SDK formats it. */
    private String serial;

    /** The example host, keeping the lines it prints. */
    public static class RecordingActivity extends ExampleActivity {
        /**
         * Every line passed to say, in order. Both say and lines(prefix) lock this list, so adding
         * a line and scanning the list never run at once.
         */
        final List<String> lines = new ArrayList<String>();

        @Override
        public void say(String line) {
            super.say(line);
            synchronized (lines) {
                lines.add(line);
            }
        }

        /**
         * Returns a new list of the recorded lines that start with prefix, in the order they were
         * said, so the caller can use it after the lock is released.
         */
        List<String> lines(String prefix) {
            List<String> out = new ArrayList<String>();
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        out.add(line);
                    }
                }
            }
            return out;
        }
    }

    private RecordingActivity host;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // A newly set-up activity for each test, so recorded lines never carry over between tests.
        host = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        gateway = Host.gateway();
        host.start(new Properties());
    }

    @After
    public void tearDown() {
        // Clearing the session and disconnecting keeps a reader connected by one test from being
        // seen by the next.
        SessionRegistry.clearSession();
        Mintegrate.getReaderConnectionManager().disconnect();
    }

    /** A reader with a serial number no earlier test used (the gateway keeps registrations). */
    private ReaderStandIn newReader() {
        serials++;
        // With serials at 1 the digits are 555000001, and serial becomes 555-000001: the first
        // three digits, a dash, then the other six.
        String digits = String.format("%09d", 555000000 + serials);
        serial = digits.substring(0, 3) + "-" + digits.substring(3);
        // The reader is given the plain digits; only the field keeps the dashed form the SDK
        // reports.
        return ReaderStandIn.install().setSerialNumber(digits);
    }

    private static byte[] tmsFile(String name) throws Exception {
        // Reads the gateway's TMS file from a path relative to the working directory, so the bytes
        // the reader received can be compared with their source.
        return Files.readAllBytes(new File("stubs/gateway/tms", name).toPath());
    }

    private static LoginResponse login(String muid, String pin) throws Exception {
        // Only onCompletion sets this; after any other callback the await below runs out after 30
        // seconds and login returns null.
        final AtomicReference<LoginResponse> result = new AtomicReference<LoginResponse>();
        SubmitLoginRequest request = new SubmitLoginRequest();
        request.setUserID(muid);
        request.setUserPin(pin);
        Mintegrate.submitLogin(request, new SubmitLoginRequest.LoginCallback() {
            @Override
            public void onWaitForTerms(Session session) {
            }

            @Override
            public void onWaitForUserActivation(Session session) {
            }

            @Override
            public void onWaitForChangePIN(Session session) {
            }

            @Override
            public void onCompletion(Session session, LoginResponse response) {
                // The session is closed before the response is published, so the login session is
                // already finished when login returns.
                session.close();
                result.set(response);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
            }
        });
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /**
     * Counts the gateway log lines that start with prefix; a prefix such as "PUT /devices/register
     * -> 200" includes the outcome, so only successful calls are counted.
     */
    private int gatewayCalls(String prefix) {
        int n = 0;
        for (String line : gateway.requests()) {
            if (line.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void connectJoinsThePairedReaderAndDisconnectDropsIt() throws Exception {
        newReader();
        // connect must return a non-null value and leave the connection manager reporting a
        // connected reader.
        assertNotNull(ReaderJobs.connect(host));
        assertTrue(Mintegrate.getReaderConnectionManager().isReaderConnected());

        ReaderJobs.disconnect(host);
        assertFalse(Mintegrate.getReaderConnectionManager().isReaderConnected());
    }

    @Test
    public void readerDetailsAreReadFromTheReaderAndTheReaderIsRegisteredInTheBackground() throws Exception {
        // Counted before anything runs, so the later check sees exactly one new successful
        // registration.
        int registrationsBefore = gatewayCalls("PUT /devices/register -> 200");
        LoginResponse login = login("user1@test.local", "1357");
        // The battery level set here comes back as the string "64" in the details.
        ReaderStandIn reader = newReader().setBatteryLevel(64);
        final AtomicReference<DeviceRegisterResponse> registered = new AtomicReference<DeviceRegisterResponse>();
        // Registered on the application before connecting, so the register-completed broadcast
        // sent during readerDetails is caught; the assertions below expect it to have arrived by
        // the time readerDetails returns.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registered.set((DeviceRegisterResponse) intent.getParcelableExtra(Mintegrate.READER_REGISTER_RESPONSE));
            }
        }, new IntentFilter(Mintegrate.READER_ACTION_REGISTER_COMPLETED));
        ReaderJobs.connect(host);

        ReaderDetailsResponse details = ReaderJobs.readerDetails(host, login.getAuthToken());

        assertNotNull(details);
        assertEquals("64", details.getBatteryStatus());
        // The details report the dashed serial, not the digits the reader was given.
        assertEquals(serial, details.getSerialNumber());
        assertEquals("M010", details.getReaderModel());
        assertEquals("m010-test-01", details.getHardwareName());
        assertTrue(details.isContactlessSupported());
        assertNotNull(registered.get());
        assertEquals(DeviceRegisterResponse.ResponseStatus.success, registered.get().getStatus());
        assertEquals("0000", registered.get().getResponseCode());
        assertEquals(registrationsBefore + 1, gatewayCalls("PUT /devices/register -> 200"));
        // The error list doubles as the failure message, so a failing run shows which protocol
        // errors occurred.
        assertTrue(reader.getProtocolErrors().toString(), reader.getProtocolErrors().isEmpty());
    }

    @Test
    public void readerUpdateInstallsTheTmsFilesVerifiesTheCustomizationMacAndInjectsKeys() throws Exception {
        ReaderStandIn reader = newReader();

        // This overload returns true for an update that ran to completion, with the host recording
        // each callback line.
        assertTrue(ReaderJobs.readerUpdate(host));

        // Exactly one update-required notice, and at least one progress line at 100%.
        assertEquals(1, host.lines("onReaderUpdateRequired").size());
        assertTrue(host.lines("onUpdatingReader: Updating Security Settings 100%").size() > 0);
        // the Customization file reaches the reader as MAC.data, checked against the gateway's MAC
        assertArrayEquals(tmsFile("account-selection-test.json"), reader.getFile("MAC.data"));
        // The list must hold that single check and nothing more.
        assertEquals(Arrays.asList("MAC.data:384F799989FA564B"), reader.getMacChecks());
        // The settings file name and version are saved by the update; the nothing-newer test seeds
        // these same two values so the reader looks already updated.
        assertEquals("account-selection-test.json", SharedPreferencesUtil.getTerminalSettingsFileName(host));
        assertEquals("1.0.1", SharedPreferencesUtil.getTerminalSettingsFileVersion(host));
        assertArrayEquals(tmsFile("emv-terminal-test.cfg"), reader.getFile("emv-terminal-test.cfg"));
        // keys from the gateway's injection written to the reader and imported
        assertTrue(reader.getFileNames().containsAll(KEY_FILES));
        // The PIN IKSN text file must hold exactly the gateway's value.
        assertEquals("FFFF9876543210E00000", reader.getFileText("dukpt-pin-iksn-0001.txt"));
        assertTrue(reader.isKeysInjected());
        assertTrue(reader.getProtocolErrors().toString(), reader.getProtocolErrors().isEmpty());
        // the stored device info the app's isDeviceUpdated reads
        JSONArray info = SharedPreferencesUtil.getDeviceInfo(host);
        // One device record for the one reader, holding the dashed serial, after which
        // isDeviceUpdated reports true.
        assertEquals(1, info.length());
        assertEquals(serial, info.getJSONObject(0).getString("serialnumber"));
        assertTrue(Mintegrate.isDeviceUpdated(host));
    }

    @Test
    public void readerUpdateWithNothingNewerCompletesWithoutWritingToTheReader() throws Exception {
        // The reader already holds the config at version 2.1.0 and has its keys injected, and the
        // stored settings name and version match what a full update saves, so the update has
        // nothing to install.
        ReaderStandIn reader = newReader().setConfigFile("emv-terminal-test.cfg", "2.1.0").setKeysInjected(true);
        SharedPreferencesUtil.saveTerminalSettingsFileName(host, "account-selection-test.json");
        SharedPreferencesUtil.saveTerminalSettingsFileVersion(host, "1.0.1");
        int injections = gatewayCalls("POST /injection/injectKeys/v2");

        // The overload that takes a request returns null when the update completes without an
        // error.
        assertNull(ReaderJobs.readerUpdate(host, new RequestBase()));

        assertTrue(host.lines("onReaderUpdateRequired").isEmpty());
        // Each command the reader received is checked against three prefixes; a match fails the
        // test with that command as the message.
        for (String command : reader.getCommands()) {
            assertFalse(command, command.startsWith("00A401") || command.startsWith("00D7") || command.startsWith("EEE4"));
        }
        // No extra key-injection call reached the gateway.
        assertEquals(injections, gatewayCalls("POST /injection/injectKeys/v2"));
    }

    @Test
    public void readerUpdateRefusesAReaderWithoutTestFirmware() throws Exception {
        // Production firmware names on the reader make the update stop with 20002.
        newReader().setFirmware("M000-PROD-MPI", "1-41", "M000-PROD-OS", "7-4");
        // Taken before the update, so the equality below shows no POST /terminal_services call was
        // made.
        int upgrades = gatewayCalls("POST /terminal_services");

        MintegrateError.Error error = ReaderJobs.readerUpdate(host, new RequestBase());

        assertEquals(20002, error.getCode());
        assertEquals(upgrades, gatewayCalls("POST /terminal_services"));
    }

    @Test
    public void readerUpdateStopsWhenTheCustomizationMacDoesNotVerify() throws Exception {
        // With the MAC check set to fail, the update ends with 45003, which carries 2011 in its
        // debug details.
        ReaderStandIn reader = newReader().setMacValid(false);

        MintegrateError.Error error = ReaderJobs.readerUpdate(host, new RequestBase());

        assertEquals(45003, error.getCode());
        assertEquals(2011, error.getDebugDetails().getCode());
        // The single failed check stops the update before the settings file name is stored and
        // before any keys are injected.
        assertEquals(1, reader.getMacChecks().size());
        assertEquals("", SharedPreferencesUtil.getTerminalSettingsFileName(host));
        assertFalse(reader.isKeysInjected());
    }

    @Test
    public void readerUpdateWithoutAConnectedReaderReports20000() throws Exception {
        // Disconnects explicitly, so the result does not depend on what an earlier step left
        // connected.
        Mintegrate.getReaderConnectionManager().disconnect();
        final AtomicReference<MintegrateError.Error> error = new AtomicReference<MintegrateError.Error>();
        // Calls the SDK directly; only onError records anything, and the 5-second await bounds how
        // long the error may take.
        Mintegrate.checkForReaderUpdate(new RequestBase(), new ReaderUpdateCallback() {
            @Override
            public void onUpdatingReader(String message, int percentage) {
            }

            @Override
            public void onReaderUpdateRequired(Session session) {
            }

            @Override
            public void onCompletion(Session session) {
            }

            @Override
            public void onError(Session session, MintegrateError.Error e) {
                error.set(e);
            }
        }, host);

        Host.await(() -> error.get() != null, 5000);
        // If no error came in time, this assertion fails first, instead of the code check throwing
        // on null.
        assertNotNull(error.get());
        assertEquals(20000, error.get().getCode());
    }
}
