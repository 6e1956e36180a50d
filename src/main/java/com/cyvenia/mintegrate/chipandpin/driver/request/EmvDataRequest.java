package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimeFormat;

/**
 * Builds command DE C1: amount, date, time, currency and processing code, wrapped in one E0 TLV.
 */
public class EmvDataRequest extends MiuraCommandRequest {

	/**
	 * Prepares the command request to retrieve the EMV Data of an ICC card.
	 * 
	 * @param strAmount
	 *            Amount Field
	 * @param currencyCode
	 *            Currency code for the amount
	 * @param isRefund
	 *            True for a refund or void
	 */
	public void buildEmvData(String strAmount, String currencyCode, boolean isRefund) {
		setHeaderCla("01");
		setHeaderIns("00");

		header = new CommandHeader();
		header.setCla("DE");
		header.setIns("C1");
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
		buffer.append("5F2A"); // tag 5F2A, Currency Code, tag value is 2 bytes
		// long (ISO 4217 currency code)
		buffer.append("02");

		// The currency code is appended as given and its length is fixed at 2 bytes, so it must
		// already be four hex digits.
		buffer.append(currencyCode);

		buffer.append("9C"); // tag 9C, Processing Code, tag value is 1 byte
		// long
		buffer.append("01");
		// Processing code 20 marks a refund (also sent for a void), 00 a normal one.
		if (isRefund) {
			buffer.append("20"); // Hex value for Refund Transaction
		} else {
			buffer.append("00"); // Hex value for Normal Transaction
		}

		payload.setData(buffer.toString());

		TlvElement tlvElement = new TlvElement();
		tlvElement.setTag("E0"); // tag E0, Miura Command Details
		tlvElement.setValue(payload.getData());
		// The E0 wrapper has to be encoded before relateBodyWithPayload, because Lc is taken from
		// the wrapped data.
		payload.setData(tlvElement.encode());

		relateBodyWithPayload();
	}

	private void relateBodyWithPayload() {
		// Lc is the byte count of the data, half its hex length.
		String lengthP2 = HexUtil.intToHex(payload.getData().length() / 2);
		payload.setLc(lengthP2);
		payload.setLe("00");

		setBodyLength(HexUtil.intToHex((header.getHexLength() + payload.getHexLength()) / 2));
	}

	/**
	 * Left-pads the amount with zeros to the 12 digits of the 6-byte tag, for example "1250"
	 * becomes "000000001250". Longer input is left as is and will not match the declared length.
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
