/*
 * Finds the DFAE01 tag in a flat list of strings in which each tag is followed by its value, and
 * decodes the first byte of that value. If the top bit is set, the value is treated as an extended
 * error code and mapped to a message. Otherwise the byte sets active (any non-zero value) and the
 * 0x01, 0x02 and 0x04 flags. parse returns whether the tag was found and decoded, and results are
 * then read through the getters.
 */
package com.cyvenia.mintegrate.chipandpin.driver.response;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

import java.util.ArrayList;

public class StatusTagParser {

    private boolean active;

    private boolean bit1;

    private boolean bit2;

    private boolean bit4;

    private boolean extended;

    /**
     * Set only by applyErrorCode, so a later non-extended parse leaves an earlier message in
     * place.
     */
    private String errorMessage;

    /**
     * Matched against whole list elements, so only an element equal to "DFAE01" counts.
     */
    private String tagCode = "DFAE01";

    private final String logTag = StatusTagParser.class.getSimpleName();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBit1() {
        return bit1;
    }

    public void setBit1(boolean bit1) {
        this.bit1 = bit1;
    }

    public boolean isBit2() {
        return bit2;
    }

    public void setBit2(boolean bit2) {
        this.bit2 = bit2;
    }

    public boolean isBit4() {
        return bit4;
    }

    public void setBit4(boolean bit4) {
        this.bit4 = bit4;
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean flag) {
        this.extended = flag;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Math.abs lets a negative code map the same way: 0x83 and -0x83 both give "Terminal
     * certificate error". Any code other than 0x81 to 0x85 gives "Unknown error".
     */
    public void applyErrorCode(int code) {
        String message;
        switch (Math.abs(code)) {
            case 0x81:
                message = "Root certificate error";
                break;
            case 0x82:
                message = "Product certificate error";
                break;
            case 0x83:
                message = "Terminal certificate error";
                break;
            case 0x84:
                message = "Key signing key error";
                break;
            case 0x85:
                message = "Internal error";
                break;
            default:
                message = "Unknown error";
        }
        this.errorMessage = message;
    }

    public boolean parse(ArrayList<String> dataResponses) {
        // contains and indexOf find the first occurrence, and its value must be the next element;
        // if the tag is the last element, get throws IndexOutOfBoundsException.
        if (dataResponses.contains(tagCode)) {
            // Assign string values from data response array to a string
            // variable to be manipulated
            int tagIndex = dataResponses.indexOf(tagCode);
            String statusHexValue = dataResponses.get(tagIndex + 1);

            // Put the hex data into a byte array
            byte[] statusByteArray = HexUtil.hexToBytes(statusHexValue);

            if ((null == statusByteArray) || (statusByteArray.length < 1)) {
                return false;
            }

            // Extract the byte into an integer

            byte status1 = statusByteArray[0];
            // Java bytes are signed, so shifting right by 7 gives -1 for bytes 0x80 to 0xFF and 0
            // otherwise; for example 0x83 is -125, and -125 >> 7 is -1. The -1 comparison is
            // therefore the one that detects bit 7.
            int extendedIndicator = status1 >> 7;

            if ((extendedIndicator == 0x01) || (extendedIndicator == -1)) {
                // The code passed on comes from the whole hex string, not just the first byte. The
                // active and bit flags keep their values from any earlier parse.
                setExtended(true);
                int code = HexUtil.hexToInt(statusHexValue);
                applyErrorCode(code);
            } else {
                setExtended(false);
            }

            // If bit 8 is not on, continue with interpreting the rest of the
            // bits
            if (!isExtended()) {

                // Check if the status byte equals 0x00
                if (status1 == 0x00) {
                    // For a non-extended status, 0x00 means inactive and any other value means
                    // active.
                    setActive(false);
                } else {
                    setActive(true);
                }

                // Bit one, check if the first bit is on by using bitwise AND
                if (((status1) & 0x01) == 0x01) {
                    // For example, status 0x05 gives bit1 true, bit2 false and bit4 true, with
                    // active true.
                    setBit1(true);
                } else {
                    setBit1(false);
                }

                // Check if bit two is on by using bitwise AND
                if (((status1) & 0x02) == 0x02) {
                    setBit2(true);
                } else {
                    setBit2(false);
                }

                if (((status1) & 0x04) == 0x04) {
                    setBit4(true);
                } else {
                    setBit4(false);
                }
            }

            // Also returned for an extended status, so callers should check isExtended and
            // getErrorMessage.
            return true;
        } else {

            // When the tag is absent, every field keeps its previous value.
            return false;
        }
    }
}
