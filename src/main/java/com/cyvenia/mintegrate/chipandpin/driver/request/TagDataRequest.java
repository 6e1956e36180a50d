package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

public class TagDataRequest extends MiuraCommandRequest {

    public TagDataRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("EE");
        header.setIns("E4");
        header.setP1("00");
        header.setP2("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }

    /**
     * Replaces the header-only body length set in the constructor. A null mac leaves the
     * request as a header-only command.
     */
    public void buildTagData(String fileName, String mac) {

        if (mac == null) {
            return;
        }

        payload = new TlvBuilder();

        StringBuffer sb = new StringBuffer();

        // fileName is ASCII; a null value is not guarded here.
        String fileNameHex = HexUtil.asciiToHex(fileName);
        sb.append("84");
        sb.append(HexUtil.toHex(fileNameHex.length() / 2));
        sb.append(fileNameHex);

        sb.append("DFAE06");
        // mac is expected as hex, so its byte length is half its length.
        sb.append(HexUtil.toHex(mac.length() / 2));
        sb.append(mac);

        payload.setData(sb.toString());

        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag("E0");
        tlvElement.setValue(payload.getData());

        payload.setData(tlvElement.encode());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length,
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }

}
