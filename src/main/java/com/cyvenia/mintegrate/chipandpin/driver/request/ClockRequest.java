package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimeFormat;

import java.util.Calendar;

/**
 * ChipAndPin Clock Request byte builder.
 *
 */
public class ClockRequest extends MiuraCommandRequest {

    /**
     * Both build methods call this first, so each call replaces any header left by an earlier
     * build.
     */
    private void initHeader() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("D0");
        header.setIns("10");
        header.setP1("00");
        header.setP2("00");
    }

    public void buildBaseRequest() {
        initHeader();
        // With no payload the body length covers only the command header; header lengths are hex
        // characters, so halving gives bytes.
        setBodyLength(HexUtil.toHex(header.getLength() / 2));  // Data length in bytes. Header length in bytes.
    }

    public void buildDateTimeRequest(Calendar date) {
        initHeader();

        // A fresh builder per call, so a second date request never keeps data from the first.
        payload = new TlvBuilder();

        StringBuffer sb = new StringBuffer();

        // Each date and time tag is written with a fixed length of three bytes, so the formatted
        // values must be exactly six hex characters each.
        sb.append("9A");
        sb.append("03");

        sb.append(TimeFormat.formatDate(date));

        sb.append("9F21");
        sb.append("03");

        sb.append(TimeFormat.formatTime(date));

        payload.setData(sb.toString());

        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag("E0");
        tlvElement.setValue(payload.getData());

        // The date and time pair is wrapped in an E0 template, replacing the unwrapped data.
        payload.setData(tlvElement.encode());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);
        payload.setLe("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length,
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }
}
