/*
 * Builds a read-binary command frame. The constructor fixes an outer wrapper header (01/00), an
 * inner header (00/B0) and an empty payload, but sets no P1, P2, Le or body length.
 * buildReadBinary packs the file offset into P1, P2 and, when a third byte is needed, a one-byte
 * data field. It then sets Le to the requested length and records the total body length.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

public class ReadBinaryRequest extends MiuraCommandRequest {

	private static final String TAG = ReadBinaryRequest.class.getSimpleName();

	public ReadBinaryRequest() {
		super();
		setHeaderCla("01");
		setHeaderIns("00");

		header = new CommandHeader();
		header.setCla("00");
		header.setIns("B0");

		payload = new TlvBuilder();
	}

	public boolean buildReadBinary(int offset, int length) {

		String hex;
		// Only lengths up to 0xFF pass, so Le always fits in a single byte.
		if (length > 0xFF) {
			LogUtils.log(TAG, "Max length to read is 255");
			return false;
		}

		hex = HexUtil.intToHex(offset);
		// An offset needing more than three bytes cannot be split over P1, P2 and one data byte,
		// so it is rejected.
		if ((hex.length() / 2) > 3) {
			return false;
		}

		byte[] data = HexUtil.hexToBytes(hex);
		// With bytes 01 23 45, the top bit is set on the first byte, giving P1 81, P2 23, data 45
		// and Lc 01.
		if (data.length == 3) {
			// three-byte offset: P1 carries the high bit flag, the last byte goes in the data field
			data[0] |= 0x80;
			String p1 = HexUtil.byteToHex(data[0]);
			String p2 = HexUtil.byteToHex(data[1]);
			String p3 = HexUtil.byteToHex(data[2]);

			header.setP1(p1);
			header.setP2(p2);
			payload.setData(p3);
			payload.setLc(HexUtil.intToHex(payload.getData().length() / 2));

		} else if (data.length == 2) {

			// A Java byte is signed, so >= 0 means the top bit is clear; for example, 12 34 goes
			// straight into P1 12 and P2 34.
			if (data[0] >= 0) {
				String p1 = HexUtil.byteToHex(data[0]);
				String p2 = HexUtil.byteToHex(data[1]);
				header.setP1(p1);
				header.setP2(p2);

			} else {
				// When the top bit is set, for example 9A 34, the bytes shift down to P1 80, P2
				// 9A, data 34 and Lc 01.
				String p1 = "80";
				String p2 = HexUtil.byteToHex(data[0]);
				header.setP1(p1);
				header.setP2(p2);

				String p3 = HexUtil.byteToHex(data[1]);

				payload.setData(p3);
				payload.setLc(HexUtil.intToHex(payload.getData().length() / 2));
			}
		} else if (data.length == 1) {
			String p1 = "00";
			String p2 = HexUtil.byteToHex(data[0]);

			header.setP1(p1);
			header.setP2(p2);
		}

		payload.setLe(HexUtil.intToHex(length));
		// Lc, Le and every header field must be set first, because this counts their hex
		// characters.
		hex = HexUtil.intToHex((header.getHexLength() + payload.getHexLength()) / 2);
		setBodyLength(hex);

		return true;
	}

}
