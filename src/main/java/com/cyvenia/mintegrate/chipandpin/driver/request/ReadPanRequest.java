package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Sends a fixed two-byte payload; the command is built fully in the constructor.
 */
public class ReadPanRequest extends MiuraCommandRequest {

    public ReadPanRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("EE");
        header.setIns("E3");
        header.setP1("00");
        header.setP2("00");

        payload = new TlvBuilder();
        payload.setData("5A57");
        // Lc 02 matches the two bytes in "5A57".
        payload.setLc("02");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Payload length
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }
}
