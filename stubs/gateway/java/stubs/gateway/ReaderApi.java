// Stand-in for the payment gateway's HTTP API, which can't be had here: card reader registration,
// the terminal management service (upgrade check against stubs/gateway/tms/, file download) and
// remote key injection.
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ReaderApi {

    static final String FILE_PATH = "/terminal_services/v1/file";
    /** The stand-in HSM's key for the key material it derives per reader. */
    private static final byte[] HSM_KEY = "gateway-stand-in-hsm-key".getBytes(StandardCharsets.US_ASCII);

    private ReaderApi() {
    }

    /** PUT /devices/register {auth_token, device_serial_no, device_type}: the reader joins the user's merchant. */
    static void register(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(registration("failed", AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        String serial = call.field("device_serial_no");
        if (serial == null || serial.trim().isEmpty()) {
            call.sendJson(registration("failed", "9997", "Device serial number missing"));
            return;
        }
        String merchantId = session.user.merchantId;
        String owner = state.readers.get(serial);
        if (owner != null && !owner.equals(merchantId)) {
            call.sendJson(registration("failed", "9996", "Device is registered with another merchant"));
            return;
        }
        if (owner != null) {
            call.sendJson(registration("success", "0001", "Device already registered"));
            return;
        }
        state.readers.put(serial, merchantId);
        call.sendJson(registration("success", "0000", null));
    }

    /**
     * POST /terminal_services/v1/upgrade and /v2/upgrade: lists, grouped, the files of
     * stubs/gateway/tms/ that are newer than what the reader reports (rules in tms/files.json).
     */
    static void upgrade(GatewayState state, GatewayCall call) throws IOException {
        JsonObject body = call.json();
        JsonObject device = body.has("deviceDetails") && body.get("deviceDetails").isJsonObject()
                ? body.getAsJsonObject("deviceDetails") : null;
        String serial = device == null ? null : GatewayCall.text(device, "serialNumber");
        if (serial == null || serial.trim().isEmpty()) {
            call.sendJson(GatewayCall.reply("1017", "Device record not found"));
            return;
        }
        List<JsonObject> installed = new ArrayList<JsonObject>();
        for (JsonElement e : PaymentApi.array(body, "data")) {
            if (e.isJsonObject()) {
                installed.add(e.getAsJsonObject());
            }
        }
        Map<String, JsonArray> groups = new LinkedHashMap<String, JsonArray>();
        for (GatewayState.TmsFile file : state.tmsFiles) {
            JsonObject current = null;
            for (JsonObject o : installed) {
                String type = GatewayCall.text(o, "fileType");
                String name = GatewayCall.text(o, "fileName");
                boolean replaces = isSingle(file.fileType)
                        ? file.fileType.equalsIgnoreCase(type)
                        : file.fileName.equalsIgnoreCase(name);
                if (replaces) {
                    current = o;
                    break;
                }
            }
            if (current != null && compareVersions(GatewayCall.text(current, "fileVersion"), file.fileVersion) >= 0) {
                continue;
            }
            JsonObject f = new JsonObject();
            f.addProperty("fileName", file.fileName);
            f.addProperty("fileVersion", file.fileVersion);
            f.addProperty("url", FILE_PATH + "?fileName=" + encode(file.fileName));
            f.addProperty("mac", file.mac);
            JsonArray list = groups.get(file.group);
            if (list == null) {
                list = new JsonArray();
                groups.put(file.group, list);
            }
            list.add(f);
        }
        String battery = device == null ? null : GatewayCall.text(device, "battery");
        if (!groups.isEmpty() && battery != null && battery.matches("\\d+") && Integer.parseInt(battery) < 10) {
            call.sendJson(GatewayCall.reply("1021", "Battery too low for an update"));
            return;
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("type", g.getKey());
            group.add("files", g.getValue());
            data.add(group);
        }
        JsonObject reply = GatewayCall.reply("200", null);
        reply.add("data", data);
        call.sendJson(reply);
    }

    /** GET /terminal_services/v1/file?fileName=: the bytes of a TMS file. */
    static void file(GatewayState state, GatewayCall call) throws IOException {
        String name = call.query.get("fileName");
        for (GatewayState.TmsFile file : state.tmsFiles) {
            if (file.fileName.equals(name) && file.file.isFile()) {
                call.send(200, "application/octet-stream", GatewayState.readFile(file.file));
                return;
            }
        }
        call.send(404, "text/plain; charset=utf-8", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST /injection/injectKeys/v2: from the four files the reader hands over, the seven files to
     * load into it, derived for its serial number by the stand-in HSM key.
     */
    static void injectKeys(GatewayState state, GatewayCall call) throws IOException {
        JsonObject body = call.json();
        String serial = call.field("serialNumber");
        JsonObject files = body.has("keyInjectionFiles") && body.get("keyInjectionFiles").isJsonObject()
                ? body.getAsJsonObject("keyInjectionFiles") : new JsonObject();
        Map<String, byte[]> in = new LinkedHashMap<String, byte[]>();
        for (String name : new String[]{"prod_sign_crt", "suggested_iksn_txt", "temp_keyload_crt", "terminal_crt"}) {
            byte[] bytes = decodeBase64(GatewayCall.text(files, name));
            if (bytes == null || bytes.length == 0) {
                call.sendJson(GatewayCall.reply("1022", "Key injection file " + name + " missing or not Base64"));
                return;
            }
            in.put(name, bytes);
        }
        if (serial == null || serial.trim().isEmpty()) {
            call.sendJson(GatewayCall.reply("1017", "Device record not found"));
            return;
        }
        String suggested = new String(in.get("suggested_iksn_txt"), StandardCharsets.US_ASCII).trim().toUpperCase();
        String pinIksn = suggested.matches("[0-9A-F]{16,20}") ? suggested : derive("pin-iksn", serial, 10);
        String sredIksn = derive("sred-iksn", serial + pinIksn, 10);
        String terminalDigest = hmacHex(Tlv.hex(in.get("terminal_crt"), 0, in.get("terminal_crt").length));
        // The key material here comes from HMAC-SHA256 under the fixed HSM_KEY, stretched to 256
        // bytes, not from a hardware security module. The same serial number and terminal_crt
        // therefore always give the same kbpk and signature. The terminal_crt bytes are only
        // hashed into the seed, never parsed or verified as a certificate.
        byte[] kbpk = stretch(hmac(("kbpk|" + serial + "|" + terminalDigest).getBytes(StandardCharsets.US_ASCII)), 256);
        byte[] kbpkSig = stretch(hmac(kbpk), 256);

        JsonObject load = new JsonObject();
        load.addProperty("dukpt_pin_0001_tr31", b64(tr31("P0", serial, pinIksn)));
        load.addProperty("dukpt_pin_iksn_0001_txt", b64(pinIksn.getBytes(StandardCharsets.US_ASCII)));
        load.addProperty("dukpt_sred_0001_tr31", b64(tr31("D0", serial, sredIksn)));
        load.addProperty("dukpt_sred_iksn_0001_txt", b64(sredIksn.getBytes(StandardCharsets.US_ASCII)));
        // The PEM armour wraps 96 HMAC-derived bytes rather than a DER-encoded X.509 certificate,
        // so standard certificate parsers will reject this hsm_crt.
        load.addProperty("hsm_crt", b64(("-----BEGIN CERTIFICATE-----\n"
                + Base64.getEncoder().encodeToString(stretch(hmac(("hsm|" + serial).getBytes(StandardCharsets.US_ASCII)), 96))
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII)));
        load.addProperty("kbpk_0001_rsa", b64(kbpk));
        load.addProperty("kbpk_0001_rsa_sig", b64(kbpkSig));
        JsonObject reply = GatewayCall.reply("200", null);
        reply.add("loadFiles", load);
        call.sendJson(reply);
    }

    private static JsonObject registration(String status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error_code", code);
        if (message == null) {
            o.add("error_message", JsonNull.INSTANCE);
        } else {
            o.addProperty("error_message", message);
        }
        return o;
    }

    private static boolean isSingle(String fileType) {
        return "CUST".equalsIgnoreCase(fileType) || "OS".equalsIgnoreCase(fileType) || "MPI".equalsIgnoreCase(fileType);
    }

    /** Compares versions number by number ("1.0.10" > "1.0.9"); text when neither holds digits. */
    static int compareVersions(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        String[] x = a.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] y = b.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        if (x.length == 1 && x[0].isEmpty() && y.length == 1 && y[0].isEmpty()) {
            return a.compareToIgnoreCase(b);
        }
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** A TR-31 style key block (version B, usage P0 PIN / D0 data) wrapping a key derived for the reader. */
    private static byte[] tr31(String usage, String serial, String iksn) {
        String key = hmacHex(usage + "|" + serial + "|" + iksn).substring(0, 48);
        String body = usage + "TX00E0000" + key + hmacHex(key).substring(0, 16);
        String block = "B" + String.format("%04d", body.length() + 5) + body;
        return block.getBytes(StandardCharsets.US_ASCII);
    }

    private static String derive(String label, String seed, int bytes) {
        return hmacHex(label + "|" + seed).substring(0, bytes * 2);
    }

    private static String hmacHex(String text) {
        byte[] h = hmac(text.getBytes(StandardCharsets.US_ASCII));
        return Tlv.hex(h, 0, h.length);
    }

    private static byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HSM_KEY, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] stretch(byte[] seed, int length) {
        byte[] out = new byte[length];
        byte[] block = seed;
        for (int off = 0; off < length; off += block.length) {
            System.arraycopy(block, 0, out, off, Math.min(block.length, length - off));
            block = hmac(block);
        }
        return out;
    }

    private static byte[] decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
