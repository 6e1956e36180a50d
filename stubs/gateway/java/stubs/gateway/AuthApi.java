// Stand-in for the payment gateway's HTTP API, which can't be had here: integrator validation,
// user login / activation / PIN / logout / forgot PIN, user settings and transaction tokens.
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

final class AuthApi {

    /** Session expired / not logged in; the SDK maps it to 25010. */
    static final String SESSION_EXPIRED = "603";

    private AuthApi() {
    }

    /** GET /mintegrate/validate/v4: checks the integrator key and SDK version, hands out the service URLs. */
    static void validate(GatewayState state, GatewayCall call) throws IOException {
        String apiKey = call.query.get("integratorApiKey");
        String version = call.query.get("versionNumber");
        String operation = call.query.get("sdkOperation");
        if (apiKey == null || !state.apiKeys.contains(apiKey)) {
            call.sendJson(GatewayCall.reply("1027", "Invalid integrator API key"));
            return;
        }
        if (!state.sdkVersions.isEmpty() && (version == null || !state.sdkVersions.contains(version))) {
            call.sendJson(GatewayCall.reply("1028", "SDK version " + version + " is not supported"));
            return;
        }
        if (operation == null || operation.isEmpty() || call.query.get("bundleId") == null) {
            call.sendJson(GatewayCall.reply("1029", "Invalid validation request"));
            return;
        }
        String base = "http://127.0.0.1:" + call.exchange.getLocalAddress().getPort();
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("serverUrl", base);
        reply.addProperty("authServicesUrl", base);
        reply.addProperty("integratedServicesUrl", base);
        reply.addProperty("tmsUrl", base);
        reply.addProperty("rkiUrl", base);
        reply.addProperty("cnpUrl", base);
        reply.addProperty("forgotPinBankUrl", base);
        call.sendJson(reply);
    }

    /** POST /authentication/v1/authTokens {mobileUserId, pin}. */
    static void login(GatewayState state, GatewayCall call) throws IOException {
        String muid = call.field("mobileUserId");
        String pin = call.field("pin");
        if (!validMuid(muid)) {
            call.sendJson(GatewayCall.reply("1030", "Invalid MUID format"));
            return;
        }
        GatewayState.User user = state.users.get(muid.toLowerCase());
        if (user == null || pin == null || !pin.equals(user.pin)) {
            call.sendJson(GatewayCall.reply("1041", "Invalid MUID or PIN"));
            return;
        }
        GatewayState.Session session = state.openSession(user, user.activationDue);
        JsonObject reply = GatewayCall.reply(user.activationDue ? "300" : "200",
                user.activationDue ? "Activation required" : null);
        reply.addProperty("authToken", session.token);
        call.sendJson(reply);
    }

    /** POST /authentication/v1/activation {activationCode, authToken}: a new token replaces the old. */
    static void activate(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = state.session(call.authToken());
        if (session == null) {
            call.sendJson(GatewayCall.reply(SESSION_EXPIRED, "Session expired"));
            return;
        }
        GatewayState.User user = session.user;
        String code = call.field("activationCode");
        if (!user.activationDue) {
            call.sendJson(GatewayCall.reply("1048", "User is already activated"));
            return;
        }
        if (code == null || !code.trim().equals(user.activationCode)) {
            call.sendJson(GatewayCall.reply("1046", "Invalid activation code"));
            return;
        }
        user.activationDue = false;
        state.sessions.remove(session.token);
        GatewayState.Session fresh = state.openSession(user, false);
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("authToken", fresh.token);
        call.sendJson(reply);
    }

    /** PUT /authentication/v1/pin {authToken, pin}: the user's PIN from now on. */
    static void changePin(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(SESSION_EXPIRED, "Session expired"));
            return;
        }
        session.user.pin = call.field("pin");
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("authToken", session.token);
        call.sendJson(reply);
    }

    /** DELETE /authentication/v1/authTokens?authToken=: logout. */
    static void logout(GatewayState state, GatewayCall call) throws IOException {
        String token = call.query.get("authToken");
        if (token == null || state.sessions.remove(token) == null) {
            call.sendJson(GatewayCall.reply(SESSION_EXPIRED, "Session expired"));
            return;
        }
        call.sendJson(GatewayCall.reply("200", null));
    }

    /** DELETE /authentication/v1/pin?email=<muid>: takes a PIN reset request for a known user. */
    static void forgotPin(GatewayState state, GatewayCall call) throws IOException {
        String muid = call.query.get("email");
        if (!validMuid(muid)) {
            call.sendJson(GatewayCall.reply("1030", "Invalid MUID format"));
            return;
        }
        GatewayState.User user = state.users.get(muid.toLowerCase());
        if (user == null) {
            call.sendJson(GatewayCall.reply("1032", "Unable to send the PIN reset email"));
            return;
        }
        call.sendJson(GatewayCall.reply("200", null));
    }

    /** GET /settings/v1/user?authToken=. */
    static void settings(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = fullSession(state, call);
        if (session == null) {
            JsonObject reply = GatewayCall.reply(SESSION_EXPIRED, "Session expired");
            reply.add("settings", new JsonArray());
            call.sendJson(reply);
            return;
        }
        JsonObject reply = GatewayCall.reply("200", null);
        reply.add("settings", session.user.settings.deepCopy());
        call.sendJson(reply);
    }

    /** POST /authService/getTransactionToken {authToken}: a one-use token for the next transaction. */
    static void transactionToken(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(SESSION_EXPIRED, "Session expired"));
            return;
        }
        String token = state.newToken(40);
        state.transactionTokens.put(token, session.token);
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("transactionToken", token);
        call.sendJson(reply);
    }

    /** The logged-in (and activated) session of the call's auth token, or null. */
    static GatewayState.Session fullSession(GatewayState state, GatewayCall call) {
        GatewayState.Session session = state.session(call.authToken());
        if (session == null || session.activationOnly) {
            return null;
        }
        return session;
    }

    private static boolean validMuid(String muid) {
        return muid != null && muid.matches("[^@\\s]+@[^@\\s]+");
    }
}
