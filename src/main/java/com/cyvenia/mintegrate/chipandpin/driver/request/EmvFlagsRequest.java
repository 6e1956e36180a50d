package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimeFormat;

/**
 * Builds command DE D1, sending the same transaction fields as the EMV data request with no
 * currency, plus the force-online and CVM flags, wrapped in E0.
 */
public class EmvFlagsRequest extends MiuraCommandRequest {

	/**
	 * Prepares the command request to set the Emv Flags
	 * 
	 * @param strAmount
	 *            Amount Field
	 * @param forceOnline
	 *            tag DFA204, 01 for force online and 00 or DFA204 field as to
	 *            if offline data authentication must be performed or not
	 * @param showCVM
	 *            tag DFA203, 01 to enable Online PIN and 00 or not DFA203 field
	 *            if don't want to ask for Online Pin
	 */
	public void buildEmvFlags(String strAmount, boolean forceOnline, boolean showCVM) {
		buildEmvFlags(strAmount, forceOnline, showCVM, false);
	}

	/**
	 * As above, with processing code 20 when isRefund is set.
	 */
	public void buildEmvFlags(String strAmount, boolean forceOnline, boolean showCVM, boolean isRefund) {
		setHeaderCla("01");
		setHeaderIns("00");

		header = new CommandHeader();
		header.setCla("DE");
		header.setIns("D1");
		header.setP1("00");
		header.setP2("00");

		payload = new TlvBuilder();

		StringBuffer buffer = new StringBuffer();

		buffer.append("9F02"); // tag 9F02, Amount, tag value is 6 bytes
		// long (12 digits)
		buffer.append("06");

		// pad to 12 digits
		buffer.append(padTo12Digits(strAmount));

		buffer.append("9A"); // tag 9A, Trans Date, tag value is 3 bytes
		// long (YYMMDD)
		buffer.append("03");

		// get Date
		buffer.append(TimeFormat.formatCurrentDate());

		buffer.append("9F21"); // tag 9F21, Trans Time, tag value is 3 bytes
		// long (HHMMSS)
		buffer.append("03");

		buffer.append(TimeFormat.formatCurrentTime());

		buffer.append("9C"); // tag 9C, Processing Code, tag value is 1 byte
		// long
		buffer.append("01");
		// Processing code 20 marks a refund, 00 a normal transaction.
		if (isRefund) {
			buffer.append("20"); // Hex value for Refund Transaction
		} else {
			buffer.append("00"); // Hex value for Normal Transaction
		}

		// DFA204 is 01 when forceOnline is set and 00 otherwise.
		buffer.append("DFA204"); // tag DFA204, tag value is 1 byte long
		buffer.append("01");

		// ForceOnline enable or disable
		if (forceOnline) {
			buffer.append("01");
		} else {
			buffer.append("00");
		}

		// DFA203 is 01 when showCVM is set and 00 otherwise.
		buffer.append("DFA203"); // tag DFA203, tag value is 1 byte long
		buffer.append("01");
		// ShowCVM enable or disable
		if (showCVM) {
			buffer.append("01");
		} else {
			buffer.append("00");
		}

		payload.setData(buffer.toString());

		TlvElement tlvElement = new TlvElement();
		tlvElement.setTag("E0"); // tag E0, Miura Command Details
		tlvElement.setValue(payload.getData());
		// The data is wrapped first so that the Lc set in relateBodyWithPayload covers the E0 tag
		// and its length.
		payload.setData(tlvElement.encode());

		relateBodyWithPayload();
	}

	private void relateBodyWithPayload() {
		// Lc is the wrapped data length in bytes; Le 00 is appended after it.
		String lengthP2 = HexUtil.intToHex(payload.getData().length() / 2);
		payload.setLc(lengthP2);
		payload.setLe("00");

		// Body length in bytes covers the inner header plus Lc, data and Le.
		setBodyLength(HexUtil.intToHex((header.getHexLength() + payload.getHexLength()) / 2));
	}

	/**
	 * Prefixes zeros until there are 12 digits, so "500" becomes "000000000500". Amounts longer
	 * than 12 digits pass through unchanged.
	 */
	private String padTo12Digits(String strAmount) {

		StringBuffer buffer = new StringBuffer(strAmount);
		int len = buffer.length();
		while (len < 12) {
			buffer.insert(0, "0");
			len++;
		}

		return buffer.toString();
	}

}
