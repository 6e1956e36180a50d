package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ProcessData Request byte builder.
 *
 */
public class ProcessDataRequest extends MiuraCommandRequest {


    /**
     * data is ASCII text; each character becomes one byte after hex encoding.
     */
    public ProcessDataRequest(String data) {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("D2");
        header.setIns("01");
        header.setP1("00");
        header.setP2("00");

        // Add the processdata payload
        payload = new TlvBuilder();

        String processTlv = HexUtil.asciiToHex(data);
        // Lc is the character count, which equals the byte count only for single-byte characters.
        String processTlvlength = HexUtil.toHex(data.length());

        // No E0 wrapper; the raw encoded text is the whole payload.
        payload.setData(processTlv);
        payload.setLc(processTlvlength);

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length,
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }
}
