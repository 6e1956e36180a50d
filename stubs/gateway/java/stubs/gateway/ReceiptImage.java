// Stand-in for the payment gateway's HTTP API, which can't be had here: the receipt image the
// gateway renders from a recorded transaction (text lines drawn headless, PNG or BMP).
package stubs.gateway;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class ReceiptImage {

    /** Paper width of the small receipt printers, in dots. */
    static final int WIDTH = 384;
    private static final int LINE_HEIGHT = 20;
    private static final int MARGIN = 8;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private ReceiptImage() {
    }

    /** The receipt's text lines for a transaction. */
    static List<String> lines(GatewayState state, Transaction t, boolean merchantCopy, boolean signOnPaper) {
        List<String> lines = new ArrayList<String>();
        GatewayState.Merchant m = state.merchants.get(t.merchantId);
        lines.add(m == null ? t.merchantId : m.tradingName);
        lines.add("Merchant ID " + t.merchantId);
        lines.add(t.refund ? "REFUND" : "TAX INVOICE");
        lines.add(dateOf(t, "dd/MM/yyyy HH:mm:ss"));
        lines.add("--------------------------------");
        long base = t.amount - t.tipAmount - t.surcharge;
        lines.add(pad(t.refund ? "REFUND" : "PURCHASE", money(base)));
        if (t.tipAmount > 0) {
            lines.add(pad("TIP", money(t.tipAmount)));
        }
        if (t.surcharge > 0) {
            lines.add(pad("SURCHARGE", money(t.surcharge)));
        }
        lines.add(pad("TOTAL AUD", money(t.amount)));
        lines.add("--------------------------------");
        if (t.card != null) {
            lines.add(t.card.scheme + " " + (t.card.maskedPan == null ? "" : t.card.maskedPan));
            if (t.card.cardholderName != null && !t.card.cardholderName.isEmpty()) {
                lines.add(t.card.cardholderName);
            }
            if (t.card.aid != null) {
                lines.add("AID " + t.card.aid);
            }
            lines.add("DEFAULT".equals(t.card.accountType) ? t.card.applicationLabel
                    : t.card.applicationLabel + " " + t.card.accountType);
        }
        lines.add("ENTRY " + entryMode(t));
        lines.add("STAN " + t.stan + "  TXN " + t.id);
        if (t.approvalCode != null) {
            lines.add("AUTH CODE " + t.approvalCode);
        }
        if (t.hostResponseCode != null) {
            lines.add("RESPONSE " + t.hostResponseCode);
        }
        String status = t.status;
        if (Transaction.PENDING_SIGNATURE.equals(t.status)) {
            status = "SIGNATURE REQUIRED";
        }
        lines.add("*** " + status + " ***");
        if (t.declineReason != null && Transaction.DECLINED.equals(t.status)) {
            lines.add(t.declineReason);
        }
        if (signOnPaper || Transaction.PENDING_SIGNATURE.equals(t.status)) {
            lines.add("");
            lines.add("Cardholder signature:");
            lines.add("");
            lines.add("x______________________________");
        }
        if (t.refundIds.size() > 0) {
            lines.add("Refunded " + money(t.amount - state.refundable(t)) + " of " + money(t.amount));
        }
        if (t.originalId != null) {
            lines.add("Refund of " + t.originalId);
        }
        lines.add(merchantCopy ? "MERCHANT COPY" : "CUSTOMER COPY");
        return lines;
    }

    /** The lines drawn black on white, WIDTH dots wide, encoded as "png" (default) or "bmp". */
    static byte[] render(List<String> lines, String imageType) throws IOException {
        String format = "bmp".equalsIgnoreCase(imageType) ? "bmp" : "png";
        int height = MARGIN * 2 + LINE_HEIGHT * lines.size();
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, height);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 15));
            FontMetrics fm = g.getFontMetrics();
            int y = MARGIN + fm.getAscent();
            for (String line : lines) {
                g.drawString(line, MARGIN, y);
                y += LINE_HEIGHT;
            }
        } catch (Throwable noFonts) {
            // a headless JVM without fonts still gets the blank receipt sheet
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("No image writer for " + format);
        }
        return out.toByteArray();
    }

    static String dateOf(Transaction t, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zoneOf(t));
        return f.format(new Date(t.createdAt));
    }

    static TimeZone zoneOf(Transaction t) {
        if (t.timezone != null) {
            TimeZone z = TimeZone.getTimeZone(t.timezone);
            if (z.getID().equals(t.timezone)) {
                return z;
            }
        }
        return TimeZone.getDefault();
    }

    static String money(long minor) {
        return String.format(Locale.US, "%d.%02d", minor / 100, Math.abs(minor % 100));
    }

    private static String entryMode(Transaction t) {
        if (t.channel == Transaction.CHANNEL_MVT) {
            return "MANUAL (VIRTUAL TERMINAL)";
        }
        if ("005".equals(t.posEntryType)) {
            return "CONTACTLESS";
        }
        if ("004".equals(t.posEntryType)) {
            return "CHIP";
        }
        if ("006".equals(t.posEntryType)) {
            return "CHIP (LEGACY)";
        }
        return "CARD " + t.posEntryType;
    }

    private static String pad(String left, String right) {
        StringBuilder sb = new StringBuilder(left);
        while (sb.length() + right.length() < 32) {
            sb.append(' ');
        }
        return sb.append(' ').append(right).toString();
    }
}
