// Stand-in for the payment gateway's HTTP API, which can't be had here: transaction history and
// detail from the recorded transactions, receipts sent by email/SMS, and receipt images.
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class ReportApi {

    private ReportApi() {
    }

    /**
     * GET /transactions/getTransactionHistory/v3: the merchant's transactions matching the filters,
     * newest first when isLatest is true (else oldest first), at most limit (when above 0).
     * Nothing found answers 504, which the SDK takes as an empty list.
     */
    static void history(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        Map<String, String> q = call.query;
        long from = parseDate(q.get("startDate"), false);
        long to = parseDate(q.get("endDate"), true);
        String requestId = blankToNull(q.get("transactionRequestId"));
        String stanKey = blankToNull(q.get("stanSearchKey"));
        if (stanKey != null && stanKey.contains("%")) {
            try {
                stanKey = URLDecoder.decode(stanKey, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep as sent
            }
        }
        String name = blankToNull(q.get("cardHolderName"));
        String number = blankToNull(q.get("cardNumber"));
        String note = blankToNull(q.get("salesNote"));

        List<Transaction> found = new ArrayList<Transaction>();
        for (Transaction t : state.transactions.values()) {
            if (!t.merchantId.equals(session.user.merchantId)) {
                continue;
            }
            if ((from > 0 && t.createdAt < from) || (to > 0 && t.createdAt > to)) {
                continue;
            }
            if (requestId != null && !requestId.equalsIgnoreCase(t.id)) {
                continue;
            }
            if (stanKey != null && !(t.stan.contains(stanKey) || t.id.equalsIgnoreCase(stanKey)
                    || (t.approvalCode != null && t.approvalCode.equals(stanKey)))) {
                continue;
            }
            if (name != null && (t.card == null || t.card.cardholderName == null
                    || !t.card.cardholderName.toLowerCase().contains(name.toLowerCase()))) {
                continue;
            }
            if (number != null && !cardMatches(t, number)) {
                continue;
            }
            if (note != null && (t.notes == null || !t.notes.toLowerCase().contains(note.toLowerCase()))) {
                continue;
            }
            found.add(t);
        }
        if (found.isEmpty()) {
            call.sendJson(GatewayCall.reply("504", "No transactions found"));
            return;
        }
        if ("true".equalsIgnoreCase(q.get("isLatest"))) {
            Collections.reverse(found);
        }
        int limit = 0;
        try {
            limit = Integer.parseInt(q.containsKey("limit") ? q.get("limit").trim() : "0");
        } catch (NumberFormatException e) {
            limit = 0;
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < found.size() && (limit <= 0 || i < limit); i++) {
            Transaction t = found.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("amountAuthorized", String.valueOf(t.amount));
            o.addProperty("transactionDate", ReceiptImage.dateOf(t, "dd/MM/yyyy HH:mm:ss"));
            o.addProperty("transactionId", t.id);
            o.addProperty("stan", t.stan);
            o.addProperty("approvalCode", t.approvalCode == null ? "" : t.approvalCode);
            o.addProperty("cardType", t.card == null ? "" : t.card.scheme);
            o.addProperty("maskedPAN", t.card == null || t.card.maskedPan == null ? "" : t.card.maskedPan);
            o.addProperty("applicationLabel", t.card == null ? "" : t.card.applicationLabel);
            o.addProperty("transactionRequestId", t.id);
            o.addProperty("transactionStatus", t.statusCode());
            o.addProperty("refund", t.refund);
            o.addProperty("accountType", t.card == null ? "" : t.card.accountType);
            o.addProperty("transactionChannel", t.channel);
            o.addProperty("transactionService", t.service);
            list.add(o);
        }
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("total", String.valueOf(found.size()));
        reply.add("transactionList", list);
        call.sendJson(reply);
    }

    /** GET /transactions/getTransactionDetail/v3 by transactionRequestId or invoiceNo (the STAN). */
    static void detail(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            JsonObject reply = GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired");
            reply.add("transactionDetailList", new JsonArray());
            call.sendJson(reply);
            return;
        }
        String invoice = blankToNull(call.query.get("invoiceNo"));
        Transaction t = invoice != null
                ? state.find(session.user, invoice, true)
                : state.find(session.user, call.query.get("transactionRequestId"), false);
        if (t == null) {
            JsonObject reply = GatewayCall.reply(invoice != null ? "503" : "500", "Transaction not found");
            reply.add("transactionDetailList", new JsonArray());
            call.sendJson(reply);
            return;
        }
        TimeZone zone = ReceiptImage.zoneOf(t);
        JsonObject o = new JsonObject();
        o.addProperty("transactionRequestId", t.id);
        o.addProperty("transactionTime", ReceiptImage.dateOf(t, "HH:mm:ss"));
        o.addProperty("transactionDate", ReceiptImage.dateOf(t, "dd/MM/yyyy"));
        o.addProperty("transactionLocalDate", ReceiptImage.dateOf(t, "dd/MM/yyyy HH:mm:ss"));
        o.addProperty("transactionTimezoneDSTString", zone.getDisplayName(zone.inDaylightTime(new Date(t.createdAt)), TimeZone.SHORT, Locale.US));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addProperty("transactionUTCDate", utc.format(new Date(t.createdAt)));
        o.addProperty("cardType", t.card == null ? "" : t.card.scheme);
        o.addProperty("maskedPAN", t.card == null || t.card.maskedPan == null ? "" : t.card.maskedPan);
        o.addProperty("tipAmount", String.valueOf(t.tipAmount));
        o.addProperty("invoiceNumber", t.stan);
        o.addProperty("itemDescription", t.notes == null ? "" : t.notes);
        o.addProperty("amountAuthorized", String.valueOf(t.amount));
        o.addProperty("transactionStatus", t.statusCode());
        o.addProperty("transactionService", t.service);
        o.addProperty("transactionChannel", t.channel);
        o.addProperty("isRefund", t.refund);
        o.addProperty("accountType", t.card == null ? "" : t.card.accountType);
        o.addProperty("applicationLabel", t.card == null ? "" : t.card.applicationLabel);
        o.addProperty("cardHolderName", t.card == null || t.card.cardholderName == null ? "" : t.card.cardholderName);
        GatewayState.Merchant m = state.merchants.get(t.merchantId);
        o.addProperty("merchantTradingName", m == null ? t.merchantId : m.tradingName);
        o.addProperty("surcharge", String.valueOf(t.surcharge));
        JsonArray refunds = new JsonArray();
        for (String id : t.refundIds) {
            Transaction r = state.transactions.get(id);
            JsonObject ro = new JsonObject();
            ro.addProperty("transactionRequestId", r.id);
            ro.addProperty("transactionStatus", r.statusCode());
            ro.addProperty("amountAuthorized", String.valueOf(r.amount));
            ro.addProperty("transactionDate", ReceiptImage.dateOf(r, "dd/MM/yyyy HH:mm:ss"));
            refunds.add(ro);
        }
        o.add("refundTransactionList", refunds);
        o.addProperty("userCanRefund", session.user.canRefund);
        o.addProperty("canPerformMobileVt", "true".equalsIgnoreCase(session.user.setting("canPerformMobileVt")));
        JsonArray list = new JsonArray();
        list.add(o);
        JsonObject reply = GatewayCall.reply("200", null);
        reply.add("transactionDetailList", list);
        call.sendJson(reply);
    }

    /** GET /notifications/v1/receipts: takes a receipt to send by email and/or SMS. */
    static void sendReceipt(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        String id = blankToNull(call.query.get("transactionRequestId"));
        if (id == null) {
            id = blankToNull(call.query.get("transactionId"));
        }
        Transaction t = state.find(session.user, id, false);
        if (t == null) {
            call.sendJson(GatewayCall.reply("1006", "Transaction not found"));
            return;
        }
        if (blankToNull(call.query.get("email")) == null && blankToNull(call.query.get("phoneNumber")) == null) {
            call.sendJson(GatewayCall.reply("1061", "No email address or phone number"));
            return;
        }
        // No email or SMS is sent in this stub. It only checks that the transaction exists and
        // that an email or phone number was given, then answers 200.
        call.sendJson(GatewayCall.reply("200", null));
    }

    /**
     * GET /receipt/getuserreceipt (query) and POST /v1/receipts (JSON body): the receipt image of a
     * recorded transaction, Base64, as acceptImageType (png, or bmp).
     */
    static void receipt(GatewayState state, GatewayCall call) throws IOException {
        boolean post = "POST".equals(call.method);
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendJson(GatewayCall.reply(AuthApi.SESSION_EXPIRED, "Session expired"));
            return;
        }
        String id = post ? call.field("transactionId") : call.query.get("transactionId");
        String type = post ? call.field("acceptImageType") : call.query.get("acceptImageType");
        String bankCopy = post ? call.field("isBankCopy") : call.query.get("isBankCopy");
        String receiptType = post ? call.field("type") : call.query.get("type");
        Transaction t = state.find(session.user, id, false);
        if (t == null) {
            call.sendJson(GatewayCall.reply("1006", "Transaction not found"));
            return;
        }
        List<String> lines = ReceiptImage.lines(state, t, "true".equalsIgnoreCase(bankCopy),
                "signonpaper".equalsIgnoreCase(receiptType));
        byte[] image = ReceiptImage.render(lines, type);
        JsonObject reply = GatewayCall.reply("200", null);
        reply.addProperty("receipt", Base64.getEncoder().encodeToString(image));
        call.sendJson(reply);
    }

    private static boolean cardMatches(Transaction t, String number) {
        if (t.card == null) {
            return false;
        }
        String digits = number.replaceAll("[^0-9]", "");
        String pan = t.card.pan != null ? t.card.pan : t.card.maskedPan;
        if (pan == null || digits.isEmpty()) {
            return false;
        }
        if (digits.length() <= 4) {
            return pan.endsWith(digits);
        }
        return t.card.sameCard(digits, CardData.mask(digits)) || pan.equals(digits);
    }

    /** Start (or end, when endOfDay and no time given) of a date sent as dd/MM/yyyy[ HH:mm:ss] or yyyy-MM-dd[ HH:mm:ss]; 0 when absent. */
    private static long parseDate(String value, boolean endOfDay) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        String v = value.trim().replace('T', ' ');
        String[] withTime = {"dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd HH:mm"};
        for (String p : withTime) {
            Long ms = tryParse(v, p);
            if (ms != null) {
                return ms;
            }
        }
        for (String p : new String[]{"dd/MM/yyyy", "yyyy-MM-dd", "dd-MM-yyyy"}) {
            Long ms = tryParse(v, p);
            if (ms != null) {
                return endOfDay ? ms + 24L * 3600 * 1000 - 1 : ms;
            }
        }
        return 0;
    }

    private static Long tryParse(String v, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(v, pos);
        return d == null || pos.getIndex() != v.length() ? null : d.getTime();
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
