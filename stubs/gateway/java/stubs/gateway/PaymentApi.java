// Stand-in for the payment gateway's HTTP API, which can't be had here: card-present purchases and
// refunds (online authorisation of the reader's EMV data), reversals, signature confirmation and
// the card's final status.
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class PaymentApi {

    private PaymentApi() {
    }

    /** The gateway's answer on a card: host response code and why. */
    static final class Decision {
        String hostCode;
        String reason;
    }

    /** POST /payments/submitPurchase/v3. */
    static void purchase(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        GatewayState.User user = session.user;
        String txnToken = call.field("transactionToken");
        if (!tokenValid(state, session, txnToken)) {
            call.sendJson(GatewayCall.reply("1007", "Invalid transaction token"));
            return;
        }
        CardData card = CardData.fromEmv(call.field("emvData"));
        long amount = minorUnits(call.field("transactionAmount"));
        if (amount < 0) {
            amount = card.emvAmount;
        }
        if (amount <= 0) {
            call.sendJson(GatewayCall.reply("1007", "Invalid transaction amount"));
            return;
        }
        if (card.pan == null && card.maskedPan == null) {
            call.sendJson(GatewayCall.reply("1007", "No card data in emvData"));
            return;
        }
        String refused = refuseForReader(state, user, call.json());
        if (refused != null) {
            call.sendJson(GatewayCall.reply(refused.substring(0, 4), refused.substring(5)));
            return;
        }
        if ("YES".equalsIgnoreCase(call.field("checkDuplicate"))) {
            Transaction duplicate = findDuplicate(state, user, card, amount);
            if (duplicate != null) {
                JsonObject reply = GatewayCall.reply("409", "Duplicate transaction");
                reply.addProperty("transactionId", duplicate.id);
                call.sendJson(reply);
                return;
            }
        }
        Decision decision = decide(state, card);
        Transaction t = record(state, user, call, card, amount, decision);
        t.tipAmount = Math.max(0, minorUnits(call.field("tipAmount")));
        t.surcharge = Math.max(0, minorUnits(call.field("surcharge")));
        state.transactionTokens.remove(txnToken);
        call.sendJson(authReply(state, t));
    }

    /** POST /payments/submitRefund/v3. */
    static void refund(GatewayState state, GatewayCall call) throws IOException {
        refund(state, call, false);
    }

    /**
     * POST /payments/submitVoid: a refund body for the whole of the original, which is cancelled
     * instead of refunded.
     */
    static void voidPurchase(GatewayState state, GatewayCall call) throws IOException {
        refund(state, call, true);
    }

    private static void refund(GatewayState state, GatewayCall call, boolean voidOriginal) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        GatewayState.User user = session.user;
        String txnToken = call.field("transactionToken");
        if (!tokenValid(state, session, txnToken)) {
            call.sendJson(GatewayCall.reply("1007", "Invalid transaction token"));
            return;
        }
        CardData card = CardData.fromEmv(call.field("emvData"));
        long amount = minorUnits(call.field("transactionAmount"));
        if (amount < 0) {
            amount = card.emvAmount;
        }
        if (amount <= 0) {
            call.sendJson(GatewayCall.reply("1007", "Invalid transaction amount"));
            return;
        }
        Transaction original = state.find(user, call.field("transactionReference"), false);
        String refused = refuseForReader(state, user, call.json());
        if (refused == null) {
            refused = refuseRefund(state, user, original, amount);
        }
        if (refused == null && voidOriginal && (amount != original.amount || !original.refundIds.isEmpty())) {
            refused = "1008 A void takes the whole amount of an original not refunded";
        }
        if (refused == null && (card.pan != null || card.maskedPan != null) && original.card != null
                && !card.sameCard(original.card.pan, original.card.maskedPan)) {
            refused = "1002 Refund card is not the card of the original transaction";
        }
        if (refused != null) {
            call.sendJson(GatewayCall.reply(refused.substring(0, 4), refused.substring(5)));
            return;
        }
        Decision decision = new Decision();
        decision.hostCode = "00";
        Transaction t = record(state, user, call, card, amount, decision);
        t.refund = true;
        t.originalId = original.id;
        if (voidOriginal) {
            original.status = Transaction.CANCELLED;
            original.updatedAt = System.currentTimeMillis();
        } else {
            original.refundIds.add(t.id);
        }
        state.transactionTokens.remove(txnToken);
        call.sendJson(authReply(state, t));
    }

    /** POST /payments/submitCancel: reverses a recorded transaction. */
    static void cancel(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        String txnToken = call.field("transactionToken");
        if (!tokenValid(state, session, txnToken)) {
            call.sendJson(GatewayCall.reply("1007", "Invalid transaction token"));
            return;
        }
        Transaction t = state.find(session.user, call.field("transactionReference"), false);
        if (t == null) {
            call.sendJson(GatewayCall.reply("1006", "Transaction not found"));
            return;
        }
        state.transactionTokens.remove(txnToken);
        if (!Transaction.CANCELLED.equals(t.status)) {
            t.status = Transaction.CANCELLED;
            t.updatedAt = System.currentTimeMillis();
        }
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("transactionId", t.id);
        reply.addProperty("status", t.status);
        call.sendJson(reply);
    }

    /**
     * POST /payments/signatureConfirmation: the merchant accepted the cardholder's signature (also
     * taken for an approved refund or void whose card asked for one).
     */
    static void confirmSignature(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        Transaction t = state.find(session.user, call.field("transactionReference"), false);
        if (t == null) {
            call.sendJson(GatewayCall.reply("1006", "Transaction not found"));
            return;
        }
        if (Transaction.PENDING_SIGNATURE.equals(t.status)
                || (t.refund && Transaction.APPROVED.equals(t.status) && t.signatureImage == null)) {
            t.status = Transaction.APPROVED;
            t.signatureImage = call.field("signatureImage");
            t.updatedAt = System.currentTimeMillis();
        } else if (!(Transaction.APPROVED.equals(t.status) && t.signatureImage != null)) {
            call.sendJson(GatewayCall.reply("1007", "Transaction is " + t.status + ", not waiting for a signature"));
            return;
        }
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("transactionId", t.id);
        reply.addProperty("status", t.status);
        call.sendJson(reply);
    }

    /**
     * POST /payments/updateTransactionStatus: the card's second generation data. Its cryptogram
     * information (9F27) decides: an AAC declines the recorded transaction, otherwise it stands.
     */
    static void updateStatus(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        Transaction t = state.find(session.user, call.field("transactionReference"), false);
        if (t == null) {
            call.sendJson(GatewayCall.reply("1006", "Transaction not found"));
            return;
        }
        if (Transaction.CANCELLED.equals(t.status)) {
            call.sendJson(GatewayCall.reply("1007", "Transaction was cancelled"));
            return;
        }
        String emv = call.field("emvData");
        String cid = Tlv.parse(emv).get("9F27");
        if (cid != null && cid.length() == 2 && (Integer.parseInt(cid, 16) & 0xC0) == 0x00 && t.isApprovedOrPending()) {
            t.status = Transaction.DECLINED;
            t.declineReason = "Declined by card";
        }
        t.updatedAt = System.currentTimeMillis();
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("transactionId", t.id);
        call.sendJson(reply);
    }

    /** Applies cards.json to a purchase (card present or virtual terminal). */
    static Decision decide(GatewayState state, CardData card) {
        // No issuer or card network is asked. Only the declinedCards list in cards.json can
        // decline a card. Any card not on that list gets host code 00 (approved), or 08 (pending
        // signature) when its EMV data asks for a signature.
        Decision d = new Decision();
        for (JsonElement e : array(state.cardRules, "declinedCards")) {
            JsonObject o = e.getAsJsonObject();
            String pan = GatewayCall.text(o, "pan");
            if (pan != null && card.sameCard(pan, CardData.mask(pan))) {
                d.hostCode = GatewayCall.text(o, "hostResponseCode");
                d.reason = GatewayCall.text(o, "reason");
                return d;
            }
        }
        d.hostCode = card.signatureRequired ? "08" : "00";
        return d;
    }

    /** Records a card-present transaction from the request body. */
    private static Transaction record(GatewayState state, GatewayState.User user, GatewayCall call, CardData card,
                                      long amount, Decision decision) {
        Transaction t = state.newTransaction(user);
        t.amount = amount;
        t.card = card;
        t.posEntryType = call.field("posEntryType");
        t.notes = call.field("notes");
        t.timezone = call.field("timezone");
        applyDecision(state, t, decision);
        state.transactions.put(t.id, t);
        return t;
    }

    static void applyDecision(GatewayState state, Transaction t, Decision decision) {
        t.hostResponseCode = decision.hostCode;
        if ("00".equals(decision.hostCode)) {
            t.status = Transaction.APPROVED;
        } else if ("08".equals(decision.hostCode)) {
            t.status = Transaction.PENDING_SIGNATURE;
        } else {
            t.status = Transaction.DECLINED;
            t.declineReason = decision.reason;
        }
        if (t.isApprovedOrPending()) {
            t.approvalCode = state.approvalCode();
        }
    }

    /** The online authorisation reply; data holds the EMV host response for the reader. */
    private static JsonObject authReply(GatewayState state, Transaction t) {
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("transactionId", t.id);
        reply.addProperty("cardHolderName", t.card.cardholderName == null ? "" : t.card.cardholderName);
        reply.addProperty("applicationLabel", t.card.applicationLabel);
        reply.addProperty("merchantTradingName", state.merchants.containsKey(t.merchantId)
                ? state.merchants.get(t.merchantId).tradingName : t.merchantId);
        String data = Tlv.element("8A", Tlv.asciiToHex(t.hostResponseCode));
        if (t.approvalCode != null) {
            data += Tlv.element("89", Tlv.asciiToHex(t.approvalCode));
        }
        reply.addProperty("data", data);
        reply.addProperty("status", t.status);
        return reply;
    }

    private static boolean tokenValid(GatewayState state, GatewayState.Session session, String txnToken) {
        return txnToken != null && session.token.equals(state.transactionTokens.get(txnToken));
    }

    /** "code message" when the reader is registered to another merchant, else null. */
    private static String refuseForReader(GatewayState state, GatewayState.User user, JsonObject body) {
        JsonObject device = body.has("deviceDetail") && body.get("deviceDetail").isJsonObject()
                ? body.getAsJsonObject("deviceDetail") : null;
        String serial = device == null ? null : GatewayCall.text(device, "serialNumber");
        String owner = serial == null ? null : state.readers.get(serial);
        if (owner != null && !owner.equals(user.merchantId)) {
            return "1001 Card reader is not activated for this merchant";
        }
        return null;
    }

    /** "code message" when the original can't take this refund, else null. */
    static String refuseRefund(GatewayState state, GatewayState.User user, Transaction original, long amount) {
        if (!user.canRefund) {
            return "1003 User may not refund";
        }
        if (original == null || original.refund) {
            return "1009 Original transaction not found";
        }
        if (!original.isApprovedOrPending()) {
            return "1009 Original transaction is " + original.status;
        }
        if (amount > state.refundable(original)) {
            return "1008 Refund amount exceeds the amount left to refund";
        }
        return null;
    }

    private static Transaction findDuplicate(GatewayState state, GatewayState.User user, CardData card, long amount) {
        JsonObject rules = state.cardRules;
        long window = 1000L * (rules.has("duplicateWindowSeconds") ? rules.get("duplicateWindowSeconds").getAsLong() : 600);
        long since = System.currentTimeMillis() - window;
        Transaction found = null;
        for (Transaction t : state.transactions.values()) {
            if (!t.refund && t.merchantId.equals(user.merchantId) && t.amount == amount && t.createdAt >= since
                    && t.isApprovedOrPending() && t.card != null && card.sameCard(t.card.pan, t.card.maskedPan)) {
                found = t;
            }
        }
        return found;
    }

    /** Minor units from "1250" or "12.50"; -1 when absent or unreadable. */
    static long minorUnits(String value) {
        if (value == null) {
            return -1;
        }
        String v = value.trim().replace(",", "");
        if (v.matches("\\d+")) {
            return Long.parseLong(v);
        }
        if (v.matches("\\d*\\.\\d{1,2}")) {
            int dot = v.indexOf('.');
            String major = dot == 0 ? "0" : v.substring(0, dot);
            String minor = (v.substring(dot + 1) + "0").substring(0, 2);
            return Long.parseLong(major) * 100 + Long.parseLong(minor);
        }
        return -1;
    }

    static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }
}
