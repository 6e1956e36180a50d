package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;

/**
 * Sends transaction data to the device in a single command.
 */
public class TransactionRequest extends ApduRequest {

    private String accountNumber;

    private String cardholderName;

    private boolean flag;

    private String extraData;

    public TransactionRequest() {
        flag = false;
        setPrefix("01");
        setFlags("00");
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setCardholderName(String name) {
        this.cardholderName = name;
    }

    public void setExtraData(String data) {
        this.extraData = data;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Every field must be set before calling; a null name, account number or extra data throws.
     */
    public void build(boolean hex, String currencyCode) {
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
        // The account number goes under 9F02, which declares six bytes, so it must pad to 12 hex
        // digits.
        sb.append(TextFormatter.padWithZeros(accountNumber));
        sb.append("50");
        String hexName = HexUtil.asciiToHex(cardholderName);
        sb.append(HexUtil.toHex(hexName.length() / 2));
        sb.append(hexName);
        // When hex is true, the extra data is ASCII text that gets encoded, and its length is the
        // character count; otherwise it is already hex and its length is half the digits.
        if (hex) {
            sb.append("DFAE22");
            sb.append(HexUtil.toHex(extraData.length()));
            sb.append(HexUtil.asciiToHex(extraData));
        }
        else {
            sb.append("DFAE57");
            sb.append(HexUtil.toHex(extraData.length() / 2));
            sb.append(extraData);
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
