// Stand-in for the payment gateway's HTTP API, which can't be had here: hex BER-TLV reading (the
// reader's emvData, templates E1..E6 opened recursively) and writing (the host response data).
package stubs.gateway;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Tlv {

    private Tlv() {
    }

    /**
     * Reads hex BER-TLV into tag (upper-case hex) → value (upper-case hex). Constructed tags
     * (bit 6 of the first byte) are opened and their members added as well; the first occurrence
     * of a tag wins. Reading stops quietly at the first malformed element.
     */
    static Map<String, String> parse(String hex) {
        Map<String, String> tags = new LinkedHashMap<String, String>();
        if (hex == null) {
            return tags;
        }
        String clean = hex.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (clean.length() % 2 != 0) {
            clean = clean.substring(0, clean.length() - 1);
        }
        parseInto(bytes(clean), 0, clean.length() / 2, tags, 0);
        return tags;
    }

    private static void parseInto(byte[] data, int start, int end, Map<String, String> tags, int depth) {
        int i = start;
        while (i < end) {
            int first = data[i] & 0xFF;
            // Bytes 00 and FF between elements are padding in EMV data and are skipped, as EMV
            // allows.
            if (first == 0x00 || first == 0xFF) {
                i++;
                continue;
            }
            int tagStart = i++;
            if ((first & 0x1F) == 0x1F) {
                while (i < end && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= end) {
                return;
            }
            String tag = hex(data, tagStart, i);
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                if (count > 3 || i + count > end) {
                    return;
                }
                len = 0;
                for (int k = 0; k < count; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            } else if (len == 0x80) {
                return;
            }
            if (i + len > end) {
                return;
            }
            if (!tags.containsKey(tag)) {
                tags.put(tag, hex(data, i, i + len));
            }
            if ((first & 0x20) != 0 && depth < 8) {
                parseInto(data, i, i + len, tags, depth + 1);
            }
            i += len;
        }
    }

    /** One element: tag (hex) + BER length + value (hex). */
    static String element(String tag, String valueHex) {
        int len = valueHex.length() / 2;
        String lenHex;
        if (len < 0x80) {
            lenHex = String.format("%02X", len);
        } else if (len < 0x100) {
            lenHex = String.format("81%02X", len);
        } else {
            lenHex = String.format("82%04X", len);
        }
        return tag + lenHex + valueHex.toUpperCase();
    }

    static String asciiToHex(String ascii) {
        return hex(ascii.getBytes(StandardCharsets.US_ASCII), 0, ascii.length());
    }

    static String hexToAscii(String hex) {
        if (hex == null) {
            return null;
        }
        return new String(bytes(hex), StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String hex) {
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int k = 0; k < n; k++) {
            out[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return out;
    }

    static String hex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int k = from; k < to; k++) {
            sb.append(String.format("%02X", data[k] & 0xFF));
        }
        return sb.toString();
    }
}
