// Stand-in for a PED card reader (chip, swipe and contactless, with PIN pad and display) reached
// over Bluetooth SPP, a device that cannot be had here. It sits behind the RFCOMM socket the SDK
// opens, on Robolectric's Bluetooth shadows, and answers the reader protocol the driver speaks.
// No real card data and no card cryptography: cryptograms and PIN blocks are made-up bytes.
package stubs.reader;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The card reader stand-in. {@link #install()} pairs a reader (name and Bluetooth class the SDK
 * looks for) with Robolectric's adapter; each RFCOMM socket the SDK opens to it reaches this
 * object, which reads the command frames the driver writes and answers them.
 *
 * <p>Frames: host {@code 01 00 LEN CLA INS P1 P2 [Lc data] [Le] CHK}, reader
 * {@code 01 PCB LEN data.. SW1 SW2 CHK}; CHK is the XOR of all bytes before it; PCB bit 0 marks a
 * chained frame, bit 6 an unsolicited one. After a stream write ({@code 00 D7}) the announced
 * number of raw bytes follows the frame.
 *
 * <p>The cardholder is simulated: with a {@link TestCard} set, the card is inserted or swiped once
 * card-status events are on (or when the display asks to insert it), removed when the display
 * says "Remove", tapped when a contactless transaction starts, and keys in the account, tip and
 * PIN the card carries. Answers that need the cardholder come after a short delay
 * ({@value #PROCESSING_DELAY_MILLIS} ms), and the cardholder acts after {@value #CARD_ACTION_DELAY_MILLIS} ms.
 */
public final class ReaderStandIn {

    public static final String DEFAULT_NAME = "Mint Test Reader";
    public static final String DEFAULT_ADDRESS = "00:11:22:33:44:55";
    /** Major class 0x500 (1280) and device class 0x518 (1304), as the SDK filters. */
    public static final int BLUETOOTH_CLASS = 0x518;

    private static final int MAX_FRAME_BODY = 200;
    private static final long STALL_MILLIS = 1000;
    private static final long PROCESSING_DELAY_MILLIS = 150;
    private static final long CARD_ACTION_DELAY_MILLIS = 250;
    private static final List<String> KEY_FILES = Arrays.asList("HSM.crt", "kbpk-0001.rsa",
            "kbpk-0001.rsa.sig", "dukpt-pin-0001.tr31", "dukpt-pin-iksn-0001.txt",
            "dukpt-sred-0001.tr31", "dukpt-sred-iksn-0001.txt");

    private static final Pattern VERSION_LINE = Pattern.compile("(?m)^\\s*version\\s*=\\s*(\\S+)");

    private static final List<ReaderStandIn> INSTALLED = new ArrayList<ReaderStandIn>();
    private static ReaderStandIn current;

    private enum Stage { NONE, CTLS_WAIT, APP_LIST, ACCOUNT_STOP, ONLINE_REQUEST, DONE }

    private final String address;
    private final BluetoothDevice device;

    // device information
    private String serialNumber = "012345678";
    private int batteryLevel = 85;
    private final String ksn = "FFFF9876543210E00001";
    private final Map<String, String> firmwareFiles = new LinkedHashMap<String, String>();
    private final Map<String, String> configFiles = new LinkedHashMap<String, String>();
    private final Map<String, String> deviceInfo = new LinkedHashMap<String, String>();
    private long clockOffsetMillis;
    private boolean keysInjected;
    private boolean macValid = true;

    // cardholder and card
    private TestCard card;
    private boolean cardInserted;
    private boolean cardEvents;

    // transaction
    private Stage stage = Stage.NONE;
    private String amount = "000000000000";
    private String currency = "0036";
    private String txnType = "00";
    private String txnDate;
    private String txnTime;
    private boolean selectionStop;
    private boolean contactlessTxn;
    private String selectedAid;
    private String selectedLabel;
    private int atc = 1;
    private int pinCounter = 1;

    // files
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private String selectedFile;

    // observations
    private final List<String> commands = new ArrayList<String>();
    private final List<String> protocolErrors = new ArrayList<String>();
    private final List<String> macChecks = new ArrayList<String>();

    // outgoing frames, sent by the link thread outside the lock
    private final List<Outgoing> outgoing = new ArrayList<Outgoing>();
    private long sequence;
    private Connection connection;

    private static final class Outgoing {
        final long at;
        final long order;
        final boolean unsolicited;
        final String body;
        final boolean transaction;

        Outgoing(long at, long order, boolean unsolicited, String body, boolean transaction) {
            this.at = at;
            this.order = order;
            this.unsolicited = unsolicited;
            this.body = body;
            this.transaction = transaction;
        }
    }

    private ReaderStandIn(String address, BluetoothDevice device) {
        this.address = address;
        this.device = device;
        firmwareFiles.put("M000-TEST-MPI", "1-41");
        firmwareFiles.put("M000-TEST-OS", "7-4");
        configFiles.put("emv-config.cfg", "1.0");
        configFiles.put("ctls-config.cfg", "1.0");
        deviceInfo.put("hardware", "M010-TEST-01");
        deviceInfo.put("contactless", "supported");
        String cert = "-----BEGIN CERTIFICATE-----\nTESTCERTIFICATETESTCERTIFICATE\n-----END CERTIFICATE-----\n";
        files.put("suggested-iksn.txt", "FFFF9876543210E00000".getBytes());
        files.put("prod-sign.crt", cert.getBytes());
        files.put("terminal.crt", cert.getBytes());
        files.put("temp-keyload.crt", cert.getBytes());
    }

    // ------------------------------------------------------------------ installing

    /** Installs a reader named {@value #DEFAULT_NAME} at {@value #DEFAULT_ADDRESS}. */
    public static ReaderStandIn install() {
        return install(DEFAULT_NAME, DEFAULT_ADDRESS);
    }

    /**
     * Turns the Bluetooth adapter on, grants the Bluetooth permissions, and adds a bonded device
     * with this name (it must contain one of the words the SDK looks for, e.g. "mint") and class
     * {@link #BLUETOOTH_CLASS}. Sockets to it reach the returned stand-in.
     */
    public static ReaderStandIn install(String name, String address) {
        StandInBluetoothDevice.forgetEarlierTests();
        BluetoothDevice device = pairDevice(name, address, BLUETOOTH_CLASS);
        final ReaderStandIn reader = new ReaderStandIn(address, device);
        synchronized (ReaderStandIn.class) {
            INSTALLED.add(reader);
            current = reader;
        }
        StandInBluetoothDevice.register(address, new StandInBluetoothDevice.PeerFactory() {
            @Override
            public SocketLink.Peer newPeer() {
                return reader.new Connection();
            }

            @Override
            public String linkName() {
                return "reader-stand-in " + reader.address;
            }
        });
        return reader;
    }

    /** The reader installed last in this test, or null. */
    public static ReaderStandIn current() {
        StandInBluetoothDevice.forgetEarlierTests();
        synchronized (ReaderStandIn.class) {
            return current;
        }
    }

    static void resetAll() {
        List<ReaderStandIn> all;
        synchronized (ReaderStandIn.class) {
            all = new ArrayList<ReaderStandIn>(INSTALLED);
            INSTALLED.clear();
            current = null;
        }
        for (ReaderStandIn reader : all) {
            reader.dropLink();
        }
    }

    static BluetoothDevice pairDevice(String name, String address, int bluetoothClass) {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBluetoothClass(new BluetoothClass(bluetoothClass));
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        Set<BluetoothDevice> before = adapter.getBondedDevices();
        if (before != null) {
            bonded.addAll(before);
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        return device;
    }

    /** The bonded reader device to hand to the SDK. */
    public BluetoothDevice getDevice() {
        return device;
    }

    // ------------------------------------------------------------------ device information

    /** Serial number (tag 9F1E, ASCII); nine digits such as "012345678" read as "012-345678". */
    public synchronized ReaderStandIn setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    /** Battery percent (tag DFA20A). */
    public synchronized ReaderStandIn setBatteryLevel(int percent) {
        this.batteryLevel = percent;
        return this;
    }

    /**
     * OS and MPI file names and versions in the reset reply. The SDK's compatibility check accepts
     * only readers whose MPI or OS name contains "test".
     */
    public synchronized ReaderStandIn setFirmware(String mpiName, String mpiVersion, String osName, String osVersion) {
        firmwareFiles.clear();
        firmwareFiles.put(mpiName, mpiVersion);
        firmwareFiles.put(osName, osVersion);
        return this;
    }

    /** Adds or replaces a configuration file in the configuration reply (D0 01). */
    public synchronized ReaderStandIn setConfigFile(String fileName, String version) {
        configFiles.put(fileName, version);
        return this;
    }

    /** Whether the P2PE keys are in: status DFAE01 = 07 when in, 01 when not. */
    public synchronized ReaderStandIn setKeysInjected(boolean injected) {
        this.keysInjected = injected;
        return this;
    }

    public synchronized boolean isKeysInjected() {
        return keysInjected;
    }

    /**
     * False makes every MAC check (EE E4) fail, as a faulty device; otherwise a check passes when
     * the MAC sent is the written file's (first 8 bytes of its SHA-256, as the gateway states it).
     */
    public synchronized ReaderStandIn setMacValid(boolean valid) {
        this.macValid = valid;
        return this;
    }

    // ------------------------------------------------------------------ card and cardholder

    /** The card the cardholder holds for the next transactions; null takes it away. */
    public ReaderStandIn setCard(TestCard card) {
        synchronized (this) {
            this.card = card;
            if (card != null) {
                if (stage == Stage.CTLS_WAIT) {
                    if (card.entry == TestCard.Entry.CONTACTLESS) {
                        tapLocked(CARD_ACTION_DELAY_MILLIS);
                    } else if (!cardEvents) {
                        emit(CARD_ACTION_DELAY_MILLIS, false, "9FC3", true);
                        stage = Stage.NONE;
                    }
                }
                if (cardEvents && !cardInserted && card.entry != TestCard.Entry.CONTACTLESS) {
                    presentLocked(CARD_ACTION_DELAY_MILLIS);
                }
            }
        }
        return this;
    }

    // ------------------------------------------------------------------ files

    /** The file as the reader holds it (written by the SDK); null if none. */
    public synchronized byte[] getFile(String fileName) {
        byte[] content = files.get(fileName);
        return content == null ? null : content.clone();
    }

    /** The file's bytes as ISO-8859-1 text; null if none. */
    public synchronized String getFileText(String fileName) {
        byte[] content = files.get(fileName);
        return content == null ? null : Tlv.text(Tlv.hex(content));
    }

    public synchronized List<String> getFileNames() {
        return new ArrayList<String>(files.keySet());
    }

    /** "name:macHex" of each MAC check (EE E4), oldest first. */
    public synchronized List<String> getMacChecks() {
        return new ArrayList<String>(macChecks);
    }

    // ------------------------------------------------------------------ observations

    /** Hex of every command the driver sent (CLA INS P1 P2 ...), oldest first. */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    /** Frames that broke the protocol (bad check byte, bad length, unframed bytes, unknown command). */
    public synchronized List<String> getProtocolErrors() {
        return new ArrayList<String>(protocolErrors);
    }

    private void dropLink() {
        Connection c;
        synchronized (this) {
            c = connection;
            connection = null;
        }
        if (c != null && c.link != null) {
            c.link.drop();
        }
    }

    // ------------------------------------------------------------------ link

    /** One socket's worth of protocol state. */
    private final class Connection implements SocketLink.Peer {
        private SocketLink link;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private long lastBytesAt;
        private int rawRemaining;
        private int rawOffset;
        private String rawFile;
        private final ByteArrayOutputStream raw = new ByteArrayOutputStream();

        @Override
        public void onConnected(SocketLink link) {
            this.link = link;
            synchronized (ReaderStandIn.this) {
                connection = this;
                outgoing.clear();
            }
        }

        @Override
        public void onBytes(SocketLink link, byte[] data) {
            pending.write(data, 0, data.length);
            lastBytesAt = System.currentTimeMillis();
            process();
            flush(link);
        }

        @Override
        public void onIdle(SocketLink link, long nowMillis) {
            if (pending.size() > 0 && rawRemaining == 0 && nowMillis - lastBytesAt > STALL_MILLIS) {
                byte[] buf = pending.toByteArray();
                error("incomplete or unframed bytes dropped: " + Tlv.hex(buf));
                pending.reset();
            }
            flush(link);
        }

        @Override
        public void onClosed(SocketLink link) {
            synchronized (ReaderStandIn.this) {
                if (connection == this) {
                    connection = null;
                }
            }
        }

        private void flush(SocketLink link) {
            if (connection != this) {
                return;
            }
            List<Outgoing> due = new ArrayList<Outgoing>();
            long now = System.currentTimeMillis();
            synchronized (ReaderStandIn.this) {
                Iterator<Outgoing> it = outgoing.iterator();
                while (it.hasNext()) {
                    Outgoing o = it.next();
                    if (o.at <= now) {
                        due.add(o);
                        it.remove();
                    }
                }
            }
            Collections.sort(due, (a, b) -> a.at != b.at ? Long.compare(a.at, b.at) : Long.compare(a.order, b.order));
            for (Outgoing o : due) {
                for (byte[] frame : frames(o.unsolicited, o.body)) {
                    link.write(frame);
                }
            }
        }

        private void process() {
            while (true) {
                byte[] buf = pending.toByteArray();
                if (buf.length == 0) {
                    return;
                }
                int used;
                if (rawRemaining > 0) {
                    used = Math.min(rawRemaining, buf.length);
                    raw.write(buf, 0, used);
                    rawRemaining -= used;
                    if (rawRemaining == 0) {
                        synchronized (ReaderStandIn.this) {
                            writeRaw(rawFile, rawOffset, raw.toByteArray());
                            emit(0, false, "9000", false);
                        }
                        raw.reset();
                    }
                } else {
                    if (buf[0] != 0x01 || (buf.length > 1 && buf[1] != 0x00)) {
                        int skip = 1;
                        while (skip < buf.length && buf[skip] != 0x01) {
                            skip++;
                        }
                        error("unframed bytes dropped: " + Tlv.hex(buf, 0, skip));
                        used = skip;
                    } else if (buf.length < 3 || buf.length < 3 + (buf[2] & 0xFF) + 1) {
                        return;
                    } else {
                        int len = buf[2] & 0xFF;
                        int chk = 0;
                        for (int i = 0; i < 3 + len; i++) {
                            chk ^= buf[i] & 0xFF;
                        }
                        if (chk != (buf[3 + len] & 0xFF)) {
                            error("check byte " + Tlv.byteHex(buf[3 + len]) + " should be " + Tlv.byteHex(chk)
                                    + " in " + Tlv.hex(buf, 0, 4 + len));
                        }
                        byte[] body = Arrays.copyOfRange(buf, 3, 3 + len);
                        used = 4 + len;
                        onCommand(body);
                    }
                }
                byte[] rest = Arrays.copyOfRange(buf, used, buf.length);
                pending.reset();
                pending.write(rest, 0, rest.length);
            }
        }

        private void onCommand(byte[] body) {
            synchronized (ReaderStandIn.this) {
                String hex = Tlv.hex(body);
                commands.add(hex);
                if (body.length < 4) {
                    error("command shorter than its header: " + hex);
                    emit(0, false, "6700", false);
                    return;
                }
                int cla = body[0] & 0xFF;
                int ins = body[1] & 0xFF;
                int p1 = body[2] & 0xFF;
                int p2 = body[3] & 0xFF;
                String data = "";
                int le = -1;
                int rest = body.length - 4;
                if (rest == 1) {
                    le = body[4] & 0xFF;
                } else if (rest > 1) {
                    int lc = body[4] & 0xFF;
                    if (rest == 1 + lc || rest == 2 + lc) {
                        data = Tlv.hex(body, 5, lc);
                        if (rest == 2 + lc) {
                            le = body[body.length - 1] & 0xFF;
                        }
                    } else {
                        error("Lc " + lc + " does not match the frame length in " + hex);
                        data = Tlv.hex(body, 5, rest - 1);
                    }
                }
                if (cla == 0x00 && ins == 0xD7) {
                    startRawWrite(p1, data);
                    return;
                }
                String reply = command(cla, ins, p1, p2, data, le);
                if (reply == null) {
                    error("unknown command " + hex);
                    reply = "6D00";
                }
                if (!reply.isEmpty()) {
                    emit(0, false, reply, false);
                }
            }
        }

        private void startRawWrite(int p1, String data) {
            List<Tlv.Element> tlvs = Tlv.parse(data);
            String offset = Tlv.find(tlvs, "DFA301");
            String count = Tlv.find(tlvs, "DFA302");
            if (selectedFile == null || offset == null || count == null) {
                error("stream write without a selected file or without DFA301/DFA302: " + data);
                emit(0, false, "9F21", false);
                return;
            }
            rawFile = selectedFile;
            rawOffset = Integer.parseInt(offset, 16);
            rawRemaining = Integer.parseInt(count, 16);
            raw.reset();
            if (rawRemaining == 0) {
                emit(0, false, "9000", false);
            }
        }
    }

    // ------------------------------------------------------------------ commands

    /** The reply body (data + SW) for a command; "" for none yet; null for an unknown command. */
    private String command(int cla, int ins, int p1, int p2, String data, int le) {
        String header = Tlv.byteHex(cla) + Tlv.byteHex(ins);
        List<Tlv.Element> tlvs = data.isEmpty() ? Collections.<Tlv.Element>emptyList() : Tlv.parse(data);
        switch (header) {
            case "D000":
                // reset / transaction mode: device information
                cancelTransaction();
                stage = Stage.NONE;
                if (p1 == 0x01) {
                    applyConfigFiles();
                }
                return resetInfo();
            case "D001":
                return configInfo();
            case "D002":
                return versionInfo();
            case "D010":
                return clock(tlvs);
            case "D060":
                return cardStatusEvents(p1);
            case "D061":
                return "9000";
            case "D062":
                return Tlv.tlv("E1", Tlv.tlv("DFA20A", Tlv.byteHex(batteryLevel))) + "9000";
            case "D0FF":
                return abort();
            case "D201":
                return display(data);
            case "D204":
                return keypad(p1);
            case "D2D2":
                return "9000";
            case "DEC1":
                return contactlessStart(tlvs);
            case "DED1":
                return contactStart(tlvs);
            case "DED2":
                return continueTransaction(tlvs);
            case "DED6":
                return onlinePin(p2);
            case "DE01":
            case "DEC2":
            case "00CA":
            case "EEE3":
                return "9000";
            case "EEE0":
                int status = keysInjected ? 0x07 : 0x01;
                return Tlv.tlv("E1", Tlv.tlv("DFAE01", Tlv.byteHex(status))) + "9000";
            case "EEE1":
                // P2PE initialise
                return "9000";
            case "EEE2":
                return importKeys();
            case "EEE4":
                return verifyMac(tlvs);
            case "EEE5":
                return Tlv.tlv("EE", Tlv.tlv("DFAE03", ksn)) + "9000";
            case "00A4":
                return selectFile(p1, data);
            case "00B0":
                return readBinary(p1, p2, data, le);
            default:
                return null;
        }
    }

    private String resetInfo() {
        StringBuilder sb = new StringBuilder(Tlv.tlv("9F1E", Tlv.ascii(serialNumber)));
        for (Map.Entry<String, String> e : firmwareFiles.entrySet()) {
            sb.append(Tlv.tlv("DF0D", Tlv.ascii(e.getKey()))).append(Tlv.tlv("DF7F", Tlv.ascii(e.getValue())));
        }
        return Tlv.tlv("E1", sb.toString()) + "9000";
    }

    private String configInfo() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : configFiles.entrySet()) {
            sb.append(Tlv.tlv("DF0D", Tlv.ascii(e.getKey()))).append(Tlv.tlv("DF7F", Tlv.ascii(e.getValue())));
        }
        return Tlv.tlv("E1", sb.toString()) + "9000";
    }

    private String versionInfo() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : deviceInfo.entrySet()) {
            sb.append(Tlv.tlv("DF0D", Tlv.ascii(e.getKey()))).append(Tlv.tlv("DF7F", Tlv.ascii(e.getValue())));
        }
        return Tlv.tlv("E1", sb.toString()) + "9000";
    }

    private String clock(List<Tlv.Element> tlvs) {
        String date = Tlv.find(tlvs, "9A");
        String time = Tlv.find(tlvs, "9F21");
        if (date != null && time != null) {
            try {
                Date target = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(date + time);
                clockOffsetMillis = target.getTime() - System.currentTimeMillis();
            } catch (java.text.ParseException e) {
                error("clock not set from " + date + " " + time);
                return "9F21";
            }
            return "9000";
        }
        Date now = new Date(System.currentTimeMillis() + clockOffsetMillis);
        return Tlv.tlv("E1", Tlv.tlv("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(now))
                + Tlv.tlv("9F21", new SimpleDateFormat("HHmmss", Locale.US).format(now))) + "9000";
    }

    private String cardStatusEvents(int p1) {
        cardEvents = p1 != 0;
        emit(0, false, "9000", false);
        if (cardEvents && card != null && !cardInserted
                && card.entry != TestCard.Entry.CONTACTLESS) {
            presentLocked(CARD_ACTION_DELAY_MILLIS);
        }
        return "";
    }

    private String abort() {
        boolean cancelled = cancelTransaction();
        if (cancelled || (stage == Stage.ONLINE_REQUEST && cardInserted)) {
            // the open transaction ends as cancelled, then the abort itself is answered
            emit(0, false, "9F41", false);
        }
        stage = Stage.NONE;
        return "9000";
    }

    /** Drops answers not sent yet that wait for the card; true if there were any. */
    private boolean cancelTransaction() {
        boolean any = false;
        Iterator<Outgoing> it = outgoing.iterator();
        while (it.hasNext()) {
            if (it.next().transaction) {
                it.remove();
                any = true;
            }
        }
        if (stage == Stage.CTLS_WAIT) {
            stage = Stage.NONE;
        }
        return any;
    }

    private String display(String data) {
        String text = Tlv.text(data);
        String lower = text.toLowerCase(Locale.US);
        if (card != null) {
            if (lower.contains("remove") && cardInserted) {
                removeLocked(CARD_ACTION_DELAY_MILLIS);
            } else if (lower.contains("insert") && !cardInserted && cardEvents
                    && card.entry == TestCard.Entry.CHIP) {
                presentLocked(CARD_ACTION_DELAY_MILLIS);
            }
        }
        return "9000";
    }

    private String keypad(int p1) {
        if (card == null) {
            return "";
        }
        if (p1 == 0x01) {
            if (card.cancelAtAccount) {
                emit(PROCESSING_DELAY_MILLIS, false, "9F41", true);
            } else {
                emit(PROCESSING_DELAY_MILLIS, false,
                        Tlv.tlv("E1", Tlv.tlv("DFA208", Tlv.byteHex(card.accountKey))) + "9000", true);
            }
        } else {
            if (card.cancelTip) {
                emit(PROCESSING_DELAY_MILLIS, false, "9F41", true);
            } else {
                emit(PROCESSING_DELAY_MILLIS, false, Tlv.tlv("E1", Tlv.tlv("DFA208", Tlv.ascii(card.tip))) + "9000", true);
            }
        }
        return "";
    }

    private void readTransactionData(List<Tlv.Element> tlvs) {
        String v = Tlv.find(tlvs, "9F02");
        amount = v != null ? v : "000000000000";
        v = Tlv.find(tlvs, "5F2A");
        currency = v != null ? v : "0036";
        v = Tlv.find(tlvs, "9C");
        txnType = v != null ? v : "00";
        Date now = new Date(System.currentTimeMillis() + clockOffsetMillis);
        v = Tlv.find(tlvs, "9A");
        txnDate = v != null ? v : new SimpleDateFormat("yyMMdd", Locale.US).format(now);
        v = Tlv.find(tlvs, "9F21");
        txnTime = v != null ? v : new SimpleDateFormat("HHmmss", Locale.US).format(now);
        selectedAid = null;
        selectedLabel = null;
    }

    private String contactlessStart(List<Tlv.Element> tlvs) {
        cancelTransaction();
        readTransactionData(tlvs);
        contactlessTxn = true;
        stage = Stage.CTLS_WAIT;
        if (card != null) {
            if (card.entry == TestCard.Entry.CONTACTLESS) {
                tapLocked(CARD_ACTION_DELAY_MILLIS);
            } else if (!cardEvents) {
                // a card that cannot be tapped: the reader asks for it to be inserted
                emit(CARD_ACTION_DELAY_MILLIS, false, "9FC3", true);
                stage = Stage.NONE;
            }
        }
        return "";
    }

    private void tapLocked(long delay) {
        TestCard.Entry entry = card.entry;
        selectedAid = card.aid;
        selectedLabel = card.label;
        stage = Stage.DONE;
        if (entry == TestCard.Entry.CONTACTLESS) {
            emit(delay, false, Tlv.tlv("E4", emvData("80", null)) + "9000", true);
        }
    }

    private String contactStart(List<Tlv.Element> tlvs) {
        // a contactless start still waiting ends without an answer when a chip card goes in
        cancelTransaction();
        readTransactionData(tlvs);
        contactlessTxn = false;
        if (card == null || !cardInserted) {
            return "9F23";
        }
        selectionStop = "01".equals(Tlv.find(tlvs, "DFA203"));
        boolean deviceSelects = !"00".equals(Tlv.find(tlvs, "DFA204"));
        List<String[]> apps = card.applicationList();
        if (!deviceSelects && apps.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (String[] app : apps) {
                sb.append(Tlv.tlv("9F06", app[0])).append(Tlv.tlv("50", Tlv.ascii(app[1])));
            }
            stage = Stage.APP_LIST;
            emit(PROCESSING_DELAY_MILLIS, false, Tlv.tlv("E2", sb.toString()) + "9000", true);
            return "";
        }
        applicationSelected(apps.get(0)[0], apps.get(0)[1]);
        return "";
    }

    private void applicationSelected(String aid, String label) {
        selectedAid = aid;
        selectedLabel = label;
        if (selectionStop) {
            stage = Stage.ACCOUNT_STOP;
            String body = Tlv.tlv("84", aid) + Tlv.tlv("DFAE57", track2Data())
                    + Tlv.tlv("50", Tlv.ascii(label)) + Tlv.tlv("5F20", Tlv.ascii(card.cardholder))
                    + Tlv.tlv("5F2A", currency);
            emit(PROCESSING_DELAY_MILLIS, false, Tlv.tlv("E2", body) + "9000", true);
        } else {
            onlineRequest();
        }
    }

    private void onlineRequest() {
        if (card.cvm == TestCard.Cvm.PIN && card.cancelPin) {
            stage = Stage.NONE;
            emit(PROCESSING_DELAY_MILLIS, false, "9F41", true);
            return;
        }
        stage = Stage.ONLINE_REQUEST;
        emit(PROCESSING_DELAY_MILLIS, false, Tlv.tlv("E4", emvData("80", null)) + "9000", true);
    }

    private String continueTransaction(List<Tlv.Element> tlvs) {
        if (card == null) {
            return "9F23";
        }
        String aid = Tlv.find(tlvs, "9F06");
        String hostCode = Tlv.find(tlvs, "8A");
        if (hostCode != null) {
            String code = Tlv.text(hostCode);
            boolean approved = ("00".equals(code) || "08".equals(code) || "10".equals(code) || "11".equals(code))
                    && !card.declineSecondGen;
            stage = Stage.DONE;
            emit(PROCESSING_DELAY_MILLIS, false,
                    Tlv.tlv(approved ? "E3" : "E5", emvData(approved ? "40" : "00", hostCode)) + "9000", true);
        } else if (aid != null) {
            String label = card.label;
            for (String[] app : card.applicationList()) {
                if (app[0].equalsIgnoreCase(aid)) {
                    label = app[1];
                }
            }
            applicationSelected(aid, label);
        } else if (Tlv.has(tlvs, "DFA20B")) {
            onlineRequest();
        } else if (Tlv.has(tlvs, "C0")) {
            String[] first = card.applicationList().get(0);
            applicationSelected(first[0], first[1]);
        } else {
            error("continue without 9F06, DFA20B, C0 or 8A: " + tlvs.size() + " tags");
            return "9F21";
        }
        return "";
    }

    private String onlinePin(int p2) {
        if (card == null) {
            return "9F23";
        }
        String body;
        if (card.cancelPin) {
            body = "089000";
        } else {
            // Only the last four hex digits of the fixed KSN are replaced, with a counter shared
            // with the online-PIN path in emvData, and no key is derived from it. In DUKPT the
            // transaction counter is the low 21 bits of the KSN, and each value selects a freshly
            // derived key.
            String counter = String.format(Locale.US, "%04X", pinCounter++ & 0xFFFF);
            body = Tlv.tlv("E1", Tlv.tlv("DFAE04", pinBlock()) + Tlv.tlv("DFAE05", ksn.substring(0, 16) + counter)) + "9000";
        }
        emit(PROCESSING_DELAY_MILLIS, false, body, true);
        return "";
    }

    private String importKeys() {
        // Only checks that each key file name has been written; the content is never read, so
        // certificates, signatures and TR-31 blocks go unverified before keysInjected turns true.
        // A TR-31 key block carries a MAC that the receiving device verifies before it takes the
        // key in.
        for (String f : KEY_FILES) {
            if (!files.containsKey(f)) {
                error("key import without " + f);
                return "9F2A";
            }
        }
        keysInjected = true;
        return "9000";
    }

    private String verifyMac(List<Tlv.Element> tlvs) {
        String fileHex = Tlv.find(tlvs, "84");
        String mac = Tlv.find(tlvs, "DFAE06");
        String fileName = fileHex == null ? null : Tlv.text(fileHex);
        macChecks.add(fileName + ":" + mac);
        byte[] content = fileName == null ? null : files.get(fileName);
        boolean ok = macValid && content != null && macOf(content).equals(mac);
        return Tlv.tlv("EE", Tlv.tlv("DFAE07", ok ? "01" : "00")) + "9000";
    }

    /** The file's MAC as the gateway states it: the first 8 bytes of its SHA-256, hex. */
    private static String macOf(byte[] content) {
        try {
            return Tlv.hex(MessageDigest.getInstance("SHA-256").digest(content), 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reset after an install (D0 00 01 00) takes in the configuration files written: each file
     * named "*.cfg" that states its version in a "version=" line is listed, with that version, in
     * the configuration reply (D0 01) from then on.
     */
    private void applyConfigFiles() {
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if (e.getKey().toLowerCase(Locale.US).endsWith(".cfg")) {
                Matcher version = VERSION_LINE.matcher(new String(e.getValue(), StandardCharsets.ISO_8859_1));
                if (version.find()) {
                    configFiles.put(e.getKey(), version.group(1));
                }
            }
        }
    }

    private String selectFile(int p1, String data) {
        String fileName = Tlv.text(data);
        if (p1 == 0x01) {
            files.put(fileName, new byte[0]);
        } else if (!files.containsKey(fileName)) {
            selectedFile = null;
            return "9F2A";
        }
        selectedFile = fileName;
        String size = String.format(Locale.US, "%08X", files.get(fileName).length);
        return Tlv.tlv("6F", Tlv.tlv("80", size) + Tlv.tlv("84", Tlv.ascii(fileName))) + "9000";
    }

    private String readBinary(int p1, int p2, String data, int le) {
        if (selectedFile == null) {
            return "9F2A";
        }
        int offset;
        if (data.length() == 2) {
            offset = ((p1 & 0x7F) << 16) | (p2 << 8) | Integer.parseInt(data, 16);
        } else {
            offset = (p1 << 8) | p2;
        }
        if (le <= 0) {
            le = 256;
        }
        byte[] content = files.get(selectedFile);
        int from = Math.min(offset, content.length);
        int to = Math.min(content.length, offset + le);
        return Tlv.hex(content, from, to - from) + "9000";
    }

    private void writeRaw(String fileName, int offset, byte[] data) {
        byte[] old = files.get(fileName);
        if (old == null) {
            old = new byte[0];
        }
        byte[] merged = Arrays.copyOf(old, Math.max(old.length, offset + data.length));
        System.arraycopy(data, 0, merged, offset, data.length);
        files.put(fileName, merged);
    }

    // ------------------------------------------------------------------ card data

    private void presentLocked(long delay) {
        if (card.entry == TestCard.Entry.SWIPE) {
            emit(delay, true, swipeEvent() + "9000", false);
        } else {
            cardInserted = true;
            emit(delay, true, Tlv.tlv("E1", Tlv.tlv("48", "0300")) + "9000", false);
        }
    }

    private void removeLocked(long delay) {
        if (!cardInserted) {
            return;
        }
        cardInserted = false;
        if (stage == Stage.ONLINE_REQUEST || stage == Stage.ACCOUNT_STOP || stage == Stage.APP_LIST) {
            stage = Stage.NONE;
        }
        if (cardEvents) {
            emit(delay, true, Tlv.tlv("E1", Tlv.tlv("48", "0000")) + "9000", false);
        }
    }

    private String swipeEvent() {
        String track = maskedTrack2();
        return Tlv.tlv("E1", Tlv.tlv("48", "0001") + Tlv.tlv("DFAE02", sredData(track))
                + Tlv.tlv("DFAE03", ksn) + Tlv.tlv("DFAE22", Tlv.ascii(track)));
    }

    /** ";PAN=YYMMSSS...": first six and last four PAN digits kept. */
    private String maskedTrack2() {
        return ";" + card.maskedPanDigits('*') + "=" + card.expiry + card.serviceCode + "00000000000?";
    }

    /** Track 2 equivalent data, masked: PAN (F for hidden digits) D YYMM service code ... */
    private String track2Data() {
        String t = card.maskedPanDigits('F') + "D" + card.expiry + card.serviceCode + "0000000000";
        return t.length() % 2 == 0 ? t : t + "F";
    }

    private String maskedPanBcd() {
        String p = card.maskedPanDigits('F');
        return p.length() % 2 == 0 ? p : p + "F";
    }

    /** The EMV data of an E3/E4/E5 template for the card and the current transaction. */
    private String emvData(String cryptogramInfo, String hostCode) {
        // The counter belongs to this reader object and rises on every template built here, so the
        // first and second answers of one contact transaction carry different 9F36 values, and
        // swapping the card does not restart it. On an EMV card the ATC is the card's own and
        // stays the same for both cryptograms of one transaction.
        int counter = atc++;
        StringBuilder sb = new StringBuilder();
        sb.append(Tlv.tlv("9F02", amount));
        sb.append(Tlv.tlv("5F2A", currency));
        sb.append(Tlv.tlv("9A", txnDate));
        sb.append(Tlv.tlv("9F21", txnTime));
        sb.append(Tlv.tlv("9C", txnType));
        sb.append(Tlv.tlv("84", selectedAid != null ? selectedAid : card.aid));
        sb.append(Tlv.tlv("50", Tlv.ascii(selectedLabel != null ? selectedLabel : card.label)));
        sb.append(Tlv.tlv("5F20", Tlv.ascii(card.cardholder)));
        sb.append(Tlv.tlv("DFAE5A", maskedPanBcd()));
        sb.append(Tlv.tlv("5F34", "01"));
        sb.append(Tlv.tlv("82", "1C00"));
        // TVR here is a fixed value: all zeros for a first answer, and one fixed bit set once a
        // host code is given. An EMV terminal sets these bits from its own checks on each
        // transaction.
        sb.append(Tlv.tlv("95", hostCode == null ? "0000000000" : "0000008000"));
        sb.append(Tlv.tlv("9F10", "06010A03A00000"));
        sb.append(Tlv.tlv("9F1A", currency));
        sb.append(Tlv.tlv("9F26", pseudo(amount + card.pan + counter + cryptogramInfo, 8)));
        sb.append(Tlv.tlv("9F27", cryptogramInfo));
        sb.append(Tlv.tlv("9F36", String.format(Locale.US, "%04X", counter & 0xFFFF)));
        // The unpredictable number here is derived from the counter and the transaction time, so
        // the same inputs give the same 9F37. In EMV the terminal draws this number at random for
        // each transaction.
        sb.append(Tlv.tlv("9F37", pseudo("un" + counter + txnTime, 4)));
        sb.append(Tlv.tlv("9F33", contactlessTxn ? "E068C8" : "E0F8C8"));
        sb.append(Tlv.tlv("9F35", "22"));
        sb.append(Tlv.tlv("9F34", cvmResults()));
        sb.append(Tlv.tlv("DF28", cvmFlag()));
        if (card.cvm == TestCard.Cvm.ONLINE_PIN && hostCode == null) {
            String counterHex = String.format(Locale.US, "%04X", pinCounter++ & 0xFFFF);
            sb.append(Tlv.tlv("DFAE04", pinBlock()));
            sb.append(Tlv.tlv("DFAE05", ksn.substring(0, 16) + counterHex));
        }
        String track = maskedTrack2();
        sb.append(Tlv.tlv("DFAE02", sredData(track)));
        sb.append(Tlv.tlv("DFAE03", ksn));
        sb.append(Tlv.tlv("DFAE22", Tlv.ascii(track)));
        if (hostCode != null) {
            sb.append(Tlv.tlv("8A", hostCode));
        }
        for (Map.Entry<String, String> e : card.extraTags.entrySet()) {
            sb.append(Tlv.tlv(e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    private String cvmResults() {
        switch (card.cvm) {
            case PIN:
                return "040302";
            case ONLINE_PIN:
                return "020300";
            case NO_CVM:
                return "1F0302";
            default:
                return "1E0300";
        }
    }

    /** DF28: 01 offline PIN, 02 online PIN, 04 no CVM (all: no signature); 03 signature. */
    private String cvmFlag() {
        switch (card.cvm) {
            case PIN:
                return "01";
            case ONLINE_PIN:
                return "02";
            case NO_CVM:
                return "04";
            default:
                return "03";
        }
    }

    /** An ISO 9564 format-0 PIN block, in clear (the stand-in has no keys). */
    private String pinBlock() {
        String pinField = "0" + card.pin.length() + card.pin;
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String digits = card.pan.replaceAll("[^0-9]", "");
        String panPart = digits.length() > 1 ? digits.substring(0, digits.length() - 1) : digits;
        while (panPart.length() < 12) {
            panPart = "0" + panPart;
        }
        String panField = "0000" + panPart.substring(panPart.length() - 12);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            int x = Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16);
            sb.append(Character.toUpperCase(Character.forDigit(x, 16)));
        }
        return sb.toString();
    }

    /** Stand-in for enciphered track data: made-up bytes derived from the text. */
    private static String sredData(String text) {
        return pseudo("sred" + text, 24);
    }

    private static String pseudo(String seed, int length) {
        long h = 1125899906842597L;
        for (int i = 0; i < seed.length(); i++) {
            h = 31 * h + seed.charAt(i);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            h ^= h << 13;
            h ^= h >>> 7;
            h ^= h << 17;
            sb.append(Tlv.byteHex((int) (h & 0xFF)));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ output

    /** Queues a reply (solicited) or event (unsolicited); caller holds the lock. */
    private void emit(long delayMillis, boolean unsolicited, String body, boolean transaction) {
        outgoing.add(new Outgoing(System.currentTimeMillis() + delayMillis, sequence++, unsolicited, body, transaction));
    }

    private void error(String message) {
        synchronized (this) {
            protocolErrors.add(message);
        }
    }

    /** Splits a reply body into frames of at most 200 body bytes, chaining all but the last. */
    static List<byte[]> frames(boolean unsolicited, String bodyHex) {
        byte[] body = Tlv.bytes(bodyHex);
        List<byte[]> out = new ArrayList<byte[]>();
        int pos = 0;
        do {
            int n = Math.min(MAX_FRAME_BODY, body.length - pos);
            boolean last = pos + n >= body.length;
            int pcb = (unsolicited ? 0x40 : 0x00) | (last ? 0x00 : 0x01);
            byte[] frame = new byte[n + 4];
            frame[0] = 0x01;
            frame[1] = (byte) pcb;
            frame[2] = (byte) n;
            System.arraycopy(body, pos, frame, 3, n);
            int chk = 0;
            for (int i = 0; i < n + 3; i++) {
                chk ^= frame[i] & 0xFF;
            }
            frame[n + 3] = (byte) chk;
            out.add(frame);
            pos += n;
        } while (pos < body.length);
        return out;
    }
}
