// Stand-in for the payment gateway's HTTP API, which can't be had here: the card as the gateway
// reads it out of the reader's emvData (hex BER-TLV) or out of the virtual terminal form.
package stubs.gateway;

import java.util.Map;

final class CardData {

    /** Full PAN when the data carries one (5A, 57, DFAE22), else null. */
    String pan;
    /** PAN with hidden digits as 'X' (from the full PAN, or DFAE5A / DFAE57 as the reader masks them). */
    String maskedPan;
    /** Expiry as YYMM, or null. */
    String expiry;
    String cardholderName;
    String applicationLabel;
    String aid;
    /** Amount in minor units read from 9F02, or -1. */
    long emvAmount = -1;
    boolean signatureRequired;
    /** "CREDIT", "CHEQUE", "SAVINGS" (DFA208 31/32/33) or "DEFAULT". */
    String accountType = "DEFAULT";
    String scheme = "UNKNOWN";
    String cvv;

    /** Reads the card from the reader's emvData (tags listed in cards.json "_tags"). */
    static CardData fromEmv(String emvHex) {
        Map<String, String> tags = Tlv.parse(emvHex);
        CardData card = new CardData();

        String pan5a = tags.get("5A");
        if (pan5a != null) {
            card.pan = stripPad(pan5a);
        }
        String track2 = tags.get("57");
        if (track2 != null) {
            String t2 = track2.toUpperCase();
            int sep = t2.indexOf('D');
            if (sep > 0) {
                if (card.pan == null) {
                    card.pan = t2.substring(0, sep);
                }
                if (t2.length() >= sep + 5) {
                    card.expiry = t2.substring(sep + 1, sep + 5);
                }
            }
        }
        String track2Ascii = tags.get("DFAE22");
        if (track2Ascii != null) {
            String t = Tlv.hexToAscii(track2Ascii).replace(";", "").replace("?", "");
            int sep = t.indexOf('=');
            if (sep > 0) {
                if (card.pan == null) {
                    card.pan = t.substring(0, sep);
                }
                if (card.expiry == null && t.length() >= sep + 5) {
                    card.expiry = t.substring(sep + 1, sep + 5);
                }
            }
        }
        String trackMasked = null;
        if (card.pan != null && !card.pan.matches("\\d{8,19}")) {
            trackMasked = card.pan.matches("[0-9*Xx]{8,19}") ? card.pan.replace('*', 'X').toUpperCase() : null;
            card.pan = null;
        }

        if (card.pan != null) {
            card.maskedPan = mask(card.pan);
        } else {
            String masked = tags.get("DFAE5A");
            if (masked == null) {
                masked = tags.get("DFAE57");
                if (masked != null && masked.toUpperCase().indexOf('D') > 0) {
                    masked = masked.substring(0, masked.toUpperCase().indexOf('D'));
                }
            }
            if (masked != null) {
                card.maskedPan = readMasked(masked);
            } else {
                card.maskedPan = trackMasked;
            }
        }
        String maskedTrack = tags.get("DFAE57");
        if (card.expiry == null && maskedTrack != null) {
            String t2 = maskedTrack.toUpperCase();
            int sep = t2.indexOf('D');
            if (sep > 0 && t2.length() >= sep + 5) {
                card.expiry = t2.substring(sep + 1, sep + 5);
            }
        }

        String expiry5f24 = tags.get("5F24");
        if (expiry5f24 != null && expiry5f24.length() >= 4) {
            card.expiry = expiry5f24.substring(0, 4);
        }
        if (tags.containsKey("5F20")) {
            card.cardholderName = Tlv.hexToAscii(tags.get("5F20")).trim();
        }
        String label = tags.containsKey("50") ? tags.get("50") : tags.get("9F12");
        if (label != null) {
            card.applicationLabel = Tlv.hexToAscii(label).trim();
        }
        card.aid = tags.containsKey("4F") ? tags.get("4F") : tags.containsKey("84") ? tags.get("84") : tags.get("9F06");
        String amount = tags.get("9F02");
        if (amount != null && amount.matches("\\d+")) {
            card.emvAmount = Long.parseLong(amount);
        }

        String cvm = tags.get("9F34");
        String df28 = tags.get("DF28");
        if (cvm != null && cvm.length() >= 2) {
            int method = Integer.parseInt(cvm.substring(0, 2), 16) & 0x3F;
            // 03 plaintext PIN + signature, 05 enciphered PIN + signature, 1E signature
            card.signatureRequired = method == 0x03 || method == 0x05 || method == 0x1E;
        } else if (df28 != null) {
            card.signatureRequired = !(df28.equals("01") || df28.equals("02") || df28.equals("04"));
        }

        String account = tags.get("DFA208");
        if (account != null) {
            String key = account.length() == 2 ? account : Tlv.hexToAscii(account);
            if (key.endsWith("31") || key.endsWith("1")) {
                card.accountType = "CHEQUE";
            } else if (key.endsWith("32") || key.endsWith("2")) {
                card.accountType = "SAVINGS";
            } else if (key.endsWith("33") || key.endsWith("3")) {
                card.accountType = "CREDIT";
            }
        }
        card.scheme = schemeOf(card.pan != null ? card.pan : card.maskedPan, card.aid);
        if (card.applicationLabel == null) {
            card.applicationLabel = card.scheme;
        }
        return card;
    }

    /** A card typed into the virtual terminal form. */
    static CardData fromForm(String number, String expiryMmYy, String cvv, String name) {
        CardData card = new CardData();
        card.pan = number == null ? null : number.replaceAll("[\\s-]", "");
        if (card.pan != null) {
            card.maskedPan = mask(card.pan);
        }
        if (expiryMmYy != null) {
            String e = expiryMmYy.replaceAll("[^0-9]", "");
            if (e.length() == 4) {
                card.expiry = e.substring(2, 4) + e.substring(0, 2);
            } else if (e.length() == 6) {
                card.expiry = e.substring(4, 6) + e.substring(0, 2);
            }
        }
        card.cvv = cvv;
        card.cardholderName = name == null ? "" : name.trim();
        card.scheme = schemeOf(card.pan, null);
        card.applicationLabel = card.scheme;
        card.accountType = "CREDIT";
        return card;
    }

    String last4() {
        String p = pan != null ? pan : maskedPan;
        return p == null || p.length() < 4 ? "" : p.substring(p.length() - 4);
    }

    /** Same card: equal full PANs, or equal first 6 and last 4 digits where one side is masked. */
    boolean sameCard(String otherPan, String otherMasked) {
        String a = pan != null ? pan : maskedPan;
        String b = otherPan != null ? otherPan : otherMasked;
        if (a == null || b == null) {
            return false;
        }
        if (pan != null && otherPan != null) {
            return pan.equals(otherPan);
        }
        return a.length() == b.length() && a.length() >= 10
                && a.substring(0, 6).equals(b.substring(0, 6))
                && a.substring(a.length() - 4).equals(b.substring(b.length() - 4));
    }

    static boolean luhnValid(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    static String mask(String pan) {
        if (pan.length() < 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('X');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }

    static String schemeOf(String pan, String aid) {
        if (aid != null && aid.toUpperCase().startsWith("A000000384")) {
            return "EFTPOS";
        }
        if (pan == null || pan.length() < 4 || !pan.substring(0, 4).matches("\\d{4}")) {
            return "UNKNOWN";
        }
        int two = Integer.parseInt(pan.substring(0, 2));
        int four = Integer.parseInt(pan.substring(0, 4));
        if (pan.startsWith("4")) {
            return "VISA";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        }
        if (two == 34 || two == 37) {
            return "AMEX";
        }
        if (four >= 3528 && four <= 3589) {
            return "JCB";
        }
        if (two == 62) {
            return "UNIONPAY";
        }
        if (two == 36 || two == 38 || two == 30) {
            return "DINERS";
        }
        if (four == 6011 || two == 65) {
            return "DISCOVER";
        }
        return "UNKNOWN";
    }

    private static String stripPad(String bcd) {
        String s = bcd.toUpperCase();
        while (s.endsWith("F")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** DFAE5A as the reader sends it: ASCII text, or hex digits with F for each hidden digit. */
    private static String readMasked(String hex) {
        String ascii = Tlv.hexToAscii(hex);
        if (ascii.matches("[0-9Xx*]{8,19}")) {
            return ascii.replace('*', 'X').toUpperCase();
        }
        String digits = hex.toUpperCase();
        if (digits.endsWith("F")) {
            // a PAN ends in its check digit, so a trailing F is padding
            digits = digits.substring(0, digits.length() - 1);
        }
        return digits.replace('F', 'X');
    }
}
