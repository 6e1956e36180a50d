/*
 * Builds commands with header DE D2 00 00 through four private constructors, reachable only via
 * the nested Factory. Each constructor first runs initHeader, then builds its inner value and
 * wraps it as the value of an E0 tag built by TlvBuilder. It then sets the payload length to the
 * wrapped item's byte count and computes the data length from header and payload characters. Every
 * form except the raw-data one also appends a 00 trailer, which is counted in the payload size.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Selects the application to use for the transaction.
 */
public class SelectAidRequest extends ApduRequest {

    /**
     * Wraps the application ID under 9F06 with its byte count: a 14-digit ID gives length 7.
     */
    private SelectAidRequest(MIURAApplicationSummary application) {
        initHeader();
        payload = new TlvElement();
        StringBuffer sb = new StringBuffer();
        sb.append("9F06");
        sb.append(HexUtil.toHex(application.getApplicationId().length() / 2));
        sb.append(application.getApplicationId());
        payload.setData(sb.toString());
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setTag("E0");
        tlvBuilder.setValue(payload.getData());
        payload.setData(tlvBuilder.build());
        // Counts the whole E0 item, tag and length included, not just the 9F06 item inside it.
        String s = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLength(s);
        payload.setTrailer("00");
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize()) / 2));
    }

    /**
     * Sends DFA20B with one byte: 00 when mif is true, 01 when it is false.
     */
    private SelectAidRequest(boolean mif) {
        initHeader();
        payload = new TlvElement();
        StringBuffer sb = new StringBuffer();
        sb.append("DFA20B");
        sb.append("01");
        if (mif)
            sb.append("00");
        else
            sb.append("01");
        payload.setData(sb.toString());
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setTag("E0");
        tlvBuilder.setValue(payload.getData());
        payload.setData(tlvBuilder.build());
        payload.setLength(HexUtil.toHex(payload.getData().length() / 2));
        payload.setTrailer("00");
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize()) / 2));
    }

    /**
     * Wraps the caller's hex string unchanged and adds no trailer, so the size is only length plus
     * data. An odd number of digits is counted by integer halving.
     */
    private SelectAidRequest(String data) {
        initHeader();
        payload = new TlvElement();
        payload.setData(data);
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setTag("E0");
        tlvBuilder.setValue(payload.getData());
        payload.setData(tlvBuilder.build());
        String s = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLength(s);
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize()) / 2));
    }

    /**
     * The inner item is tag C0 with length 00, an empty value.
     */
    private SelectAidRequest() {
        initHeader();
        payload = new TlvElement();
        StringBuffer sb = new StringBuffer();
        sb.append("C0");
        sb.append("00");
        payload.setData(sb.toString());
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setTag("E0");
        tlvBuilder.setValue(payload.getData());
        payload.setData(tlvBuilder.build());
        String s = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLength(s);
        payload.setTrailer("00");
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize()) / 2));
    }

    /**
     * Must run before any size is computed, because header.getLength() reads the length of all
     * four header fields.
     */
    private void initHeader() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("DE");
        header.setSubCode("D2");
        header.setParam1("00");
        header.setParam2("00");
    }

    /**
     * Holds no state, so any instance creates any of the four forms.
     */
    public static class Factory {
        public SelectAidRequest createFromSummary(MIURAApplicationSummary application) {
            return new SelectAidRequest(application);
        }
        public SelectAidRequest createFromFlag(boolean mif) {
            return new SelectAidRequest(mif);
        }
        public SelectAidRequest createFromData(String data) {
            return new SelectAidRequest(data);
        }
        public SelectAidRequest createDefault() {
            return new SelectAidRequest();
        }
    }

}
