// Stand-in for the payment gateway's HTTP API, which can't be had here: one HTTP exchange as the
// stand-in's handlers see it (query, JSON or form body, headers) and the reply they write.
package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class GatewayCall {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> query;
    final String body;
    private JsonObject json;
    private Map<String, String> form;
    private int status;
    /** responseCode (or error_code) of the JSON reply, for the server's call log. */
    String lastCode;

    GatewayCall(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        String p = exchange.getRequestURI().getRawPath();
        this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        this.query = parsePairs(exchange.getRequestURI().getRawQuery());
        this.body = readBody(exchange.getRequestBody());
    }

    /** The body parsed as a JSON object; an empty object when the body is not one. */
    JsonObject json() {
        if (json == null) {
            json = new JsonObject();
            String text = body.trim();
            if (text.startsWith("{")) {
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    json = new JsonObject();
                }
            }
        }
        return json;
    }

    /** The body parsed as application/x-www-form-urlencoded fields. */
    Map<String, String> form() {
        if (form == null) {
            form = parsePairs(body);
        }
        return form;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A string member of the JSON body, or null when absent, null or not a primitive. */
    String field(String name) {
        return text(json(), name);
    }

    /** The auth token this call carries: body, then query, then the X-AuthToken header. */
    String authToken() {
        String token = field("authToken");
        if (token == null || token.isEmpty()) {
            token = field("auth_token");
        }
        if (token == null || token.isEmpty()) {
            token = query.get("authToken");
        }
        if (token == null || token.isEmpty()) {
            token = header("X-AuthToken");
        }
        return token == null || token.isEmpty() ? null : token;
    }

    /** Base URL under which the caller reached this server, for links in pages. */
    String baseUrl() {
        String host = header("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    int status() {
        return status;
    }

    void sendJson(JsonObject reply) throws IOException {
        lastCode = reply.has("responseCode") ? text(reply, "responseCode") : text(reply, "error_code");
        send(200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    void sendHtml(int code, String html) throws IOException {
        send(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void send(int code, String contentType, byte[] bytes) throws IOException {
        status = code;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** A gateway reply: {"responseCode": code, "errorMessage": message (may be null)}. */
    static JsonObject reply(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", code);
        if (message == null) {
            o.add("errorMessage", JsonNull.INSTANCE);
        } else {
            o.addProperty("errorMessage", message);
        }
        return o;
    }

    static String text(JsonObject o, String name) {
        if (o == null || !o.has(name)) {
            return null;
        }
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parsePairs(String raw) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(decode(key), decode(value));
        }
        return pairs;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
