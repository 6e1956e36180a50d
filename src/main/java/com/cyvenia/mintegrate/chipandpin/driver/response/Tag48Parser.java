/*
 * Finds tag "48" in a flat list in which each tag is followed by its value, then reads bits 0x01
 * and 0x02 of the first value byte and bit 0x01 of the second. The flags are only ever set to true
 * by parse, so a reused instance accumulates results across calls.
 */
package com.cyvenia.mintegrate.chipandpin.driver.response;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import java.util.ArrayList;

public class Tag48Parser {

    private final String tag = "48";
    private boolean cardPresent = false;
    private boolean chipCard = false;
    private boolean magstripe = false;
    private boolean magstripeFailure = false;

    private static final String logTag = Tag48Parser.class.getSimpleName();

    public boolean parse(ArrayList<String> tag48) {

        if (tag48.contains(tag)) {

            int tagIndex = tag48.indexOf(tag);
            String dataOfTag48 = tag48.get(tagIndex + 1);

            LogUtils.log(logTag, "dataOfTag48: " + dataOfTag48);

            byte[] statusInBytes = HexUtil.hexToBytes(dataOfTag48);

            // A value shorter than two bytes returns false without changing any flag.
            if ((null == statusInBytes) || (statusInBytes.length < 2)) {
                return false;
            }

            byte status1 = statusInBytes[0];

            if ((status1 & 0x01) == 0x01) {
                cardPresent = true;
            }

            if ((status1 & 0x02) == 0x02) {
                chipCard = true;
            }

            byte status2 = statusInBytes[1];

            if ((status2 & 0x01) == 0x01) {
                magstripe = true;
            }

            // A failure is flagged when neither the first byte's 0x01 bit nor the second byte's
            // 0x01 bit is on; for example bytes 02 00 set chipCard and magstripeFailure.
            if (((status1 & 0x01) == 0x00) && ((status2 & 0x01) == 0x00)) {
                setMagstripeFailure(true);
            }

            return true;
        }

        // A list without tag "48" returns false and leaves every flag unchanged.
        return false;
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    public boolean isChipCard() {
        return chipCard;
    }

    public boolean isMagstripe() {
        return magstripe;
    }

    public boolean isMagstripeFailure() {
        return magstripeFailure;
    }

    public void setMagstripeFailure(boolean magstripeFailure) {
        this.magstripeFailure = magstripeFailure;
    }

}
