// Stand-in for the payment gateway's HTTP API, which can't be had here: what the gateway knows and
// records — users, merchants and rules read from the data files in stubs/gateway/, and the
// tokens, transactions and reader registrations made since start.
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GatewayState {

    static final class Merchant {
        String merchantId;
        String tradingName;
    }

    static final class User {
        String muid;
        String pin;
        String activationCode;
        boolean activationDue;
        String merchantId;
        boolean canRefund;
        JsonArray settings;

        /** A setting's value as text, or null. */
        String setting(String property) {
            for (JsonElement e : settings) {
                JsonObject s = e.getAsJsonObject();
                if (property.equalsIgnoreCase(GatewayCall.text(s, "property"))) {
                    if (s.has("enabled") && !s.get("enabled").getAsBoolean()) {
                        return null;
                    }
                    return GatewayCall.text(s, "value");
                }
            }
            return null;
        }
    }

    static final class Session {
        final String token;
        final User user;
        /** Issued for a user whose activation is due: only the activation call takes it. */
        final boolean activationOnly;

        Session(String token, User user, boolean activationOnly) {
            this.token = token;
            this.user = user;
            this.activationOnly = activationOnly;
        }
    }

    static final class TmsFile {
        String group;
        String fileType;
        String fileName;
        String fileVersion;
        String mac;
        File file;
    }

    final File dataDir;
    final Set<String> apiKeys = new LinkedHashSet<String>();
    final Set<String> sdkVersions = new LinkedHashSet<String>();
    final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final JsonObject cardRules;
    final List<TmsFile> tmsFiles = new ArrayList<TmsFile>();

    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    /** Transaction token → the auth token it was issued for; removed when a transaction uses it. */
    final Map<String, String> transactionTokens = new LinkedHashMap<String, String>();
    final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
    /** Reader serial → merchant id it is registered to. */
    final Map<String, String> readers = new LinkedHashMap<String, String>();
    /** Virtual terminal pages handed out and not yet submitted, by page session id. */
    final Map<String, VirtualTerminalApi.VtSession> vtSessions = new LinkedHashMap<String, VirtualTerminalApi.VtSession>();

    private final SecureRandom random = new SecureRandom();
    private int nextTransaction = 1;
    private int nextStan = 1;

    GatewayState(File dataDir) throws IOException {
        this.dataDir = dataDir;
        JsonObject usersFile = read(new File(dataDir, "users.json"));
        // A fixed test key is always accepted, in addition to the keys listed in users.json.
        apiKeys.add("test-api-key");
        for (JsonElement e : array(usersFile, "apiKeys")) {
            apiKeys.add(GatewayCall.text(e.getAsJsonObject(), "apiKey"));
        }
        for (JsonElement e : array(usersFile, "sdkVersions")) {
            sdkVersions.add(e.getAsString());
        }
        for (JsonElement e : array(usersFile, "merchants")) {
            JsonObject o = e.getAsJsonObject();
            Merchant m = new Merchant();
            m.merchantId = GatewayCall.text(o, "merchantId");
            m.tradingName = GatewayCall.text(o, "tradingName");
            merchants.put(m.merchantId, m);
        }
        for (JsonElement e : array(usersFile, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.muid = GatewayCall.text(o, "muid");
            u.pin = GatewayCall.text(o, "pin");
            u.activationCode = GatewayCall.text(o, "activationCode");
            u.activationDue = o.has("activationDue") && o.get("activationDue").getAsBoolean();
            u.merchantId = GatewayCall.text(o, "merchantId");
            u.canRefund = o.has("canRefund") && o.get("canRefund").getAsBoolean();
            u.settings = o.has("settings") ? o.getAsJsonArray("settings") : new JsonArray();
            users.put(u.muid.toLowerCase(), u);
        }
        cardRules = read(new File(dataDir, "cards.json"));

        File tmsDir = new File(dataDir, "tms");
        JsonObject manifest = read(new File(tmsDir, "files.json"));
        for (JsonElement g : array(manifest, "groups")) {
            JsonObject group = g.getAsJsonObject();
            for (JsonElement f : array(group, "files")) {
                JsonObject o = f.getAsJsonObject();
                TmsFile t = new TmsFile();
                t.group = GatewayCall.text(group, "type");
                t.fileType = GatewayCall.text(o, "fileType");
                t.fileName = GatewayCall.text(o, "fileName");
                t.fileVersion = GatewayCall.text(o, "fileVersion");
                t.file = new File(tmsDir, t.fileName);
                t.mac = macOf(t.file);
                tmsFiles.add(t);
            }
        }
    }

    /** The session of a token, or null when the token is unknown or logged out. */
    Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    Session openSession(User user, boolean activationOnly) {
        Session s = new Session(newToken(32), user, activationOnly);
        sessions.put(s.token, s);
        return s;
    }

    String newToken(int hexChars) {
        byte[] b = new byte[hexChars / 2];
        random.nextBytes(b);
        return Tlv.hex(b, 0, b.length).toLowerCase();
    }

    Transaction newTransaction(User user) {
        Transaction t = new Transaction();
        t.id = String.format("TXN%08d", nextTransaction++);
        t.stan = String.format("%06d", nextStan++);
        t.merchantId = user.merchantId;
        t.createdAt = System.currentTimeMillis();
        t.updatedAt = t.createdAt;
        return t;
    }

    /** A transaction of the user's merchant by id (or invoice number / STAN when byStan). */
    Transaction find(User user, String key, boolean byStan) {
        if (key == null) {
            return null;
        }
        for (Transaction t : transactions.values()) {
            if (!t.merchantId.equals(user.merchantId)) {
                continue;
            }
            if (byStan ? key.equals(t.stan) : key.equalsIgnoreCase(t.id)) {
                return t;
            }
        }
        return null;
    }

    /** Amount of the purchase still refundable: amount minus approved or pending refunds. */
    long refundable(Transaction purchase) {
        long left = purchase.amount;
        for (String id : purchase.refundIds) {
            Transaction r = transactions.get(id);
            if (r != null && r.isApprovedOrPending()) {
                left -= r.amount;
            }
        }
        return left;
    }

    String approvalCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String macOf(File file) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(readFile(file));
            return Tlv.hex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] out = new byte[(int) file.length()];
            int off = 0;
            while (off < out.length) {
                int n = in.read(out, off, out.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return out;
        } finally {
            in.close();
        }
    }

    private static JsonObject read(File file) throws IOException {
        Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseReader(r).getAsJsonObject();
        } finally {
            r.close();
        }
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }
}
