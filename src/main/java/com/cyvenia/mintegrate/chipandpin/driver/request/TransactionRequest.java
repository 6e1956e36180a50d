package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;

/**
 * Sends transaction data to the device in a single command.
 */
public class TransactionRequest extends ApduRequest {

    private String amount;

    private String applicationLabel;

    private boolean flag;

    private String trackData;

    public TransactionRequest() {
        flag = false;
        setPrefix("01");
        setFlags("00");
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public void setTrackData(String data) {
        this.trackData = data;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Every field must be set before calling; a null application label, amount or track data
     * throws.
     */
    public void build(boolean asciiTrack2, String currencyCode) {
        header = new CommandHeader();
        header.setGroup("DE");
        header.setSubCode("D6");
        header.setParam1("01");
        if (flag) {
            header.setParam2("01");
        }
        else {
            header.setParam2("00");
        }
        payload = new TlvElement();
        StringBuffer sb = new StringBuffer();
        sb.append("9F02");
        sb.append("06");
        // The amount goes under 9F02, which declares six bytes, so it must pad to 12 hex
        // digits.
        sb.append(TextFormatter.padWithZeros(amount));
        sb.append("50");
        String hexLabel = HexUtil.asciiToHex(applicationLabel);
        sb.append(HexUtil.toHex(hexLabel.length() / 2));
        sb.append(hexLabel);
        // When asciiTrack2 is true, the track data is ASCII text that gets encoded, and its length
        // is the character count; otherwise it is already hex and its length is half the digits.
        if (asciiTrack2) {
            sb.append("DFAE22");
            sb.append(HexUtil.toHex(trackData.length()));
            sb.append(HexUtil.asciiToHex(trackData));
        }
        else {
            sb.append("DFAE57");
            sb.append(HexUtil.toHex(trackData.length() / 2));
            sb.append(trackData);
        }
        sb.append("5F2A");
        sb.append("02");
        // The currency code must already be four hex digits to match the declared length of 02.
        sb.append(currencyCode);
        payload.setData(sb.toString());
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setTag("E0");
        tlvBuilder.setValue(payload.getData());
        payload.setData(tlvBuilder.build());
        String s = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLength(s);
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize()) / 2));
    }
}
