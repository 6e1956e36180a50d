/*
 * Builds a header-only command with CLA D0 and INS 00, choosing P1 from showResponseField. There
 * is no payload, so the body length is just the header's byte count.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

public class SetFlagRequest extends MiuraCommandRequest {

	public SetFlagRequest(boolean showResponseField) {
		super();
		setHeaderCla("01");
		setHeaderIns("00");

		header = new CommandHeader();
		header.setCla("D0");
		header.setIns("00");
		if (showResponseField) {
			header.setP1("00"); // set to 00 to show response field. Otherwise 01
		} else {
			header.setP1("01");
		}
		header.setP2("00");

		setBodyLength(HexUtil.intToHex(header.getHexLength() / 2));
	}
}
