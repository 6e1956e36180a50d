// Stand-in for the payment gateway's HTTP API, which can't be had here: the virtual terminal (card
// not present) page the SDK shows in a WebView; its form posts back here, the payment is recorded
// and the answer page navigates to cnp://completion?status=...&transactionId=...
package stubs.gateway;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

final class VirtualTerminalApi {

    static final String SUBMIT_PATH = "/api/v1/virtualterminal/submit";
    /** A page left longer than this is answered with cnp://timeout. */
    static final long SESSION_MILLIS = 10L * 60 * 1000;

    /** One page handed out: whose it is, what it pays, and the transaction token it will use. */
    static final class VtSession {
        String id;
        String authToken;
        String transactionToken;
        boolean refund;
        String originalId;
        long amount;
        long createdAt;
    }

    private VirtualTerminalApi() {
    }

    /**
     * POST /api/v1/virtualterminal (form channel=MVT, transactionType=PURCHASE|REFUND, for a refund
     * transactionAmount and transactionReference; headers X-AuthToken, X-TransactionToken).
     */
    static void page(GatewayState state, GatewayCall call) throws IOException {
        GatewayState.Session session = AuthApi.fullSession(state, call);
        if (session == null) {
            call.sendHtml(401, "<html><body>Session expired</body></html>");
            return;
        }
        String txnToken = call.header("X-TransactionToken");
        if (txnToken == null || !session.token.equals(state.transactionTokens.get(txnToken))) {
            call.sendHtml(403, "<html><body>Invalid transaction token</body></html>");
            return;
        }
        Map<String, String> form = call.form();
        if (!"MVT".equals(form.get("channel"))) {
            call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode("Unknown channel " + form.get("channel"))));
            return;
        }
        if ("false".equalsIgnoreCase(session.user.setting("canPerformMobileVt"))) {
            call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode("Virtual terminal is not enabled for this user")));
            return;
        }
        String type = form.get("transactionType");
        VtSession vt = new VtSession();
        vt.id = state.newToken(24);
        vt.authToken = session.token;
        vt.transactionToken = txnToken;
        vt.createdAt = System.currentTimeMillis();
        if ("REFUND".equals(type)) {
            Transaction original = state.find(session.user, form.get("transactionReference"), false);
            long amount = PaymentApi.minorUnits(form.get("transactionAmount"));
            String refused = amount <= 0 ? "1007 Invalid refund amount" : PaymentApi.refuseRefund(state, session.user, original, amount);
            if (refused != null) {
                call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode(refused.substring(5))));
                return;
            }
            vt.refund = true;
            vt.originalId = original.id;
            vt.amount = amount;
        } else if (!"PURCHASE".equals(type)) {
            call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode("Unknown transaction type " + type)));
            return;
        }
        state.vtSessions.put(vt.id, vt);
        call.sendHtml(200, formPage(call.baseUrl(), vt, null, form));
    }

    /** POST /api/v1/virtualterminal/submit: the form of the page above. */
    static void submit(GatewayState state, GatewayCall call) throws IOException {
        Map<String, String> form = call.form();
        VtSession vt = state.vtSessions.get(form.get("session"));
        if (vt == null) {
            call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode("Unknown or finished payment page")));
            return;
        }
        if (System.currentTimeMillis() - vt.createdAt > SESSION_MILLIS) {
            state.vtSessions.remove(vt.id);
            call.sendHtml(200, navigate("cnp://timeout"));
            return;
        }
        GatewayState.Session session = state.session(vt.authToken);
        if (session == null || !vt.authToken.equals(state.transactionTokens.get(vt.transactionToken))) {
            state.vtSessions.remove(vt.id);
            call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode("Session expired")));
            return;
        }
        long amount = vt.refund ? vt.amount : PaymentApi.minorUnits(form.get("amount"));
        String number = form.get("cardNumber") == null ? "" : form.get("cardNumber").replaceAll("[\\s-]", "");
        String cvv = form.get("cvv") == null ? "" : form.get("cvv").trim();
        CardData card = CardData.fromForm(number, form.get("expiry"), cvv, form.get("cardholderName"));
        String problem = null;
        if (amount <= 0) {
            problem = "Enter an amount such as 12.50";
        } else if (!CardData.luhnValid(number)) {
            problem = "Card number is not valid";
        } else if (card.expiry == null || !validMonth(card.expiry)) {
            problem = "Expiry must be MM/YY";
        } else if (!cvv.matches("\\d{3,4}")) {
            problem = "CVV must be 3 or 4 digits";
        }
        if (problem != null) {
            call.sendHtml(200, formPage(call.baseUrl(), vt, problem, form));
            return;
        }
        Transaction original = vt.refund ? state.transactions.get(vt.originalId) : null;
        String refused = vt.refund
                ? PaymentApi.refuseRefund(state, session.user, original, amount)
                : null;
        if (refused == null && vt.refund && original.card != null && !card.sameCard(original.card.pan, original.card.maskedPan)) {
            refused = "1002 Refund card is not the card of the original transaction";
        }
        if (refused != null) {
            state.vtSessions.remove(vt.id);
            call.sendHtml(200, navigate("cnp://error?errorMessage=" + encode(refused.substring(5))));
            return;
        }
        PaymentApi.Decision decision;
        if (vt.refund) {
            decision = new PaymentApi.Decision();
            decision.hostCode = "00";
        } else {
            decision = PaymentApi.decide(state, card);
        }
        Transaction t = state.newTransaction(session.user);
        t.amount = amount;
        t.card = card;
        t.channel = Transaction.CHANNEL_MVT;
        t.service = Transaction.SERVICE_CNP;
        t.posEntryType = "010";
        t.notes = form.get("notes");
        PaymentApi.applyDecision(state, t, decision);
        if (vt.refund) {
            t.refund = true;
            t.originalId = original.id;
            original.refundIds.add(t.id);
        }
        state.transactions.put(t.id, t);
        state.transactionTokens.remove(vt.transactionToken);
        state.vtSessions.remove(vt.id);
        String status = Transaction.APPROVED.equals(t.status) ? "APPROVED" : "DECLINED";
        call.sendHtml(200, navigate("cnp://completion?status=" + status + "&transactionId=" + encode(t.id)));
    }

    private static String formPage(String base, VtSession vt, String problem, Map<String, String> previous) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>Virtual terminal</title></head><body>\n")
                .append("<h3>").append(vt.refund ? "Refund" : "Card payment").append("</h3>\n");
        if (problem != null) {
            sb.append("<p id=\"problem\" style=\"color:#b00\">").append(escape(problem)).append("</p>\n");
        }
        sb.append("<form id=\"vt\" method=\"post\" action=\"").append(escape(base + SUBMIT_PATH)).append("\">\n")
                .append("<input type=\"hidden\" name=\"session\" value=\"").append(vt.id).append("\">\n");
        if (vt.refund) {
            sb.append("<p>Refund of ").append(escape(vt.originalId)).append(": ")
                    .append(ReceiptImage.money(vt.amount)).append("</p>\n");
        } else {
            sb.append(field("Amount", "amount", previous.get("amount"), "decimal"));
        }
        sb.append(field("Card number", "cardNumber", null, "numeric"))
                .append(field("Expiry (MM/YY)", "expiry", null, "numeric"))
                .append(field("CVV", "cvv", null, "numeric"))
                .append(field("Cardholder name", "cardholderName", previous.get("cardholderName"), "text"))
                .append(field("Notes", "notes", previous.get("notes"), "text"))
                .append("<button type=\"submit\" id=\"pay\">").append(vt.refund ? "Refund" : "Pay").append("</button>\n")
                .append("</form>\n<script>\n")
                .append("document.getElementById('vt').addEventListener('submit', function (e) {\n")
                .append("  e.preventDefault(); var f = this; window.location.href = 'cnp://progress';\n")
                .append("  setTimeout(function () { f.submit(); }, 50);\n")
                .append("});\n")
                .append("setTimeout(function () { window.location.href = 'cnp://timeout'; }, 120000);\n")
                .append("</script>\n</body></html>\n");
        return sb.toString();
    }

    private static String field(String label, String name, String value, String mode) {
        return "<p><label>" + label + "<br><input name=\"" + name + "\" inputmode=\"" + mode + "\" value=\""
                + escape(value == null ? "" : value) + "\"></label></p>\n";
    }

    /** A page that goes on to the given cnp:// address (script, and a link). */
    private static String navigate(String target) {
        String t = escape(target);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "</head><body>\n"
                + "<a id=\"next\" href=\"" + t + "\">Continue</a>\n"
                + "<script>window.location.href = '" + target.replace("'", "%27") + "';</script>\n"
                + "</body></html>\n";
    }

    private static boolean validMonth(String yymm) {
        int month = Integer.parseInt(yymm.substring(2, 4));
        return month >= 1 && month <= 12;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
