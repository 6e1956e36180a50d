package com.cyvenia.mintegrate.chipandpin.driver.util;

public class TextFormatter {

    /**
     * Puts half of the missing width before s, rounded down, and fills the rest after it: AB at
     * size 7 gives two spaces, AB, then three spaces. A pad longer than one character is appended
     * whole, so the result can exceed size.
     */
    public static String padCenter(String s, int size, String pad) {
        if (pad == null) {
            throw new NullPointerException("pad cannot be null");
        }
        if (pad.length() <= 0) {
            throw new IllegalArgumentException("pad cannot be empty");
        }
        if (s == null || size <= s.length()) {
            return s;
        }

        StringBuilder sb = new StringBuilder(size);
        for(int loop = 0; loop < (size - s.length()) / 2 ; loop++) {
            sb.append(pad);
        }
        sb.append(s);
        while (sb.length() < size) {
            sb.append(pad);
        }

        return sb.toString();
    }


    /**
     * Inserts zeros at the front until the length is 12, so 1234 becomes 000000001234; text of 12
     * or more characters is returned unchanged.
     */
    public static String padWithZeros(String text) {
        StringBuffer tagLen = new StringBuffer(text);
        for (int i = tagLen.length(); i < 12; i++) {
            tagLen.insert(0, '0');
        }
        return tagLen.toString();
    }


    /**
     * Each dash-separated piece goes on its own centered line, and with fewer than four pieces a
     * newline also comes before the first. A bare - splits into no pieces and takes the first
     * branch, giving a newline and then the centered dash.
     */
    public static String formatLines(String displayData) {
        String[] chunks = displayData.split("-");
        StringBuffer result = new StringBuffer();
        boolean addLeadingNewline = true;
        if (chunks != null && chunks.length >= 4) {
            addLeadingNewline = false;
        }
        int width = 21;

        if (chunks == null || chunks.length <= 0) {
            result.append("\n");
            result.append(padCenter(displayData, width, " "));
        } else {
            for (int i = 0; i < chunks.length; i++) {
                if (i == 0) {
                    if (addLeadingNewline) {
                        result.append("\n");
                    }
                } else {
                    result.append("\n");
                }
                result.append(padCenter(chunks[i], width, " "));
            }
        }

        return result.toString();
    }

}
