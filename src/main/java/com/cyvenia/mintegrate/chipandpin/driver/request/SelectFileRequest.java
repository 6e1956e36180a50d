/*
 * Builds a select-file command for a named file. P1 is 00 in append mode and 01 in truncate mode.
 * The name travels as hex text in the data field, with Lc set to its character count. The body
 * length is computed last, from the filled header and payload.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

public class SelectFileRequest extends MiuraCommandRequest {

	public enum SelectFilePacketMode {
		MIURASelectFilePacketModeAppend, MIURASelectFilePacketModeTruncate
	}

	public SelectFileRequest(SelectFilePacketMode packetMode, String fileName) {
		super();
		setHeaderCla("01");
		setHeaderIns("00");

		header = new CommandHeader();
		header.setCla("00");
		header.setIns("A4");
		if (packetMode == SelectFilePacketMode.MIURASelectFilePacketModeAppend) {
			header.setP1("00");
		} else {
			header.setP1("01");
		}
		header.setP2("00");

		payload = new TlvBuilder();
		payload.setData(HexUtil.stringToHex(fileName));
		payload.setLc(HexUtil.intToHex(fileName.length()));
		payload.setLe("00");

		setBodyLength(HexUtil.intToHex((header.getHexLength() + payload.getHexLength()) / 2));
	}

}
