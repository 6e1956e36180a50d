/*
 * Holds one device response while it is being assembled: the CLA, INS and length header values
 * held by the superclass, the body hex and the raw frames in two growing StringBuffers, the
 * SW1/SW2 status words and the parsed TLV outcome. Bit tests on the INS header byte tell whether
 * more frames follow (bit 0) and whether the message answers a command (bit 6 clear). copyOf takes
 * a snapshot into a new CardResponse, so the live object can be reset and reused for the next
 * response.
 */
package com.cyvenia.mintegrate.chipandpin.driver.response;

import com.cyvenia.mintegrate.chipandpin.driver.request.MiuraCommandRequest;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

public class ParsedResponse extends MiuraCommandRequest implements Cloneable {
	private String sw1;
	private String sw2;

	private String maskedPan;

	/**
	 * Body hex accumulates here across chained frames, and only reset() empties it.
	 */
	private StringBuffer dataBuffer = new StringBuffer();

	//Raw response
	private StringBuffer rawBuffer = new StringBuffer();

	//Bits 0 & 6
	private static final int BIT6_MASK = 0x40;
	private static final int BIT0_MASK = 0x01;

	private ResponseData cardOutcome;

	/**
	 * Reads only from the argument, not from this. The buffer contents are copied into the new
	 * object's own buffers, so the copy survives a later reset(), but the cardOutcome reference is
	 * shared.
	 */
	public ParsedResponse copyOf(ParsedResponse card) {

		ParsedResponse copy = new CardResponse();

		copy.setCardOutcome(card.getCardOutcome());

		copy.appendRaw(card.getRawBuffer().toString());
		copy.appendData(card.getDataBuffer().toString());

		copy.setHeaderCla(card.getHeaderCla());
		copy.setHeaderIns(card.getHeaderIns());
		copy.setBodyLength(card.getBodyLength());

		copy.setMaskedPan(card.getMaskedPan());

		copy.setSw1(card.getSw1());
		copy.setSw2(card.getSw2());

		return copy;
	}

	public StringBuffer getDataBuffer() {

		return dataBuffer;
	}

	public void appendData(String data) {

		dataBuffer.append(data);
	}
	
	public StringBuffer getRawBuffer() {
		
		return rawBuffer;
	}
	
	public void appendRaw(String data) {
		
		rawBuffer.append(data);
	}
	
	/**
	 * Check if Low Bit is set for any HEX
	 * indicated in string input
	 */
	public boolean isLowBitSet(String hex) {
		
		// Only the first decoded byte is tested; for example "41" gives 0x41 & 0x01 = 1, so true,
		// and "40" gives false. A null or empty result also gives false.
		byte[] byteArray = HexUtil.hexToBytes(hex);
		
		if(null == byteArray || byteArray.length <= 0) {
			
			return false;
		}
		
		byte byt = byteArray[0];
		
		return (byt & BIT0_MASK) == BIT0_MASK;
	}
	
	/**
	 * Check status byte for Bit 0
	 */
	public boolean hasLowBitInStatus() {

		// With no INS byte yet, the response counts as not chained.
		if (null == getHeaderIns()) {

			return false;
		}
		
		byte[] byteArray = HexUtil.hexToBytes(getHeaderIns());
		
		if(null == byteArray || byteArray.length <= 0) {
			
			return false;
		}
		
		byte byt = byteArray[0];
		
		return (byt & BIT0_MASK) == BIT0_MASK;
	}
	
	/**
	 * Check if status byte is Bit 6 is OFF
	 */
	public boolean isBit6Clear() {
		
	   // For example, INS "01" gives 0x01 & 0x40 = 0, so bit 6 is clear (a reply), while "41"
	   // gives a set bit (an unsolicited event).
	   byte[] byteArray = HexUtil.hexToBytes(getHeaderIns());
		
		// An INS that decodes to no bytes returns false, so isSolicited reports it as unsolicited.
		if(null == byteArray || byteArray.length <= 0) {
			
			return false;
		}
		
		byte byt = byteArray[0];
		
		return (byt & BIT6_MASK) != BIT6_MASK;
	}

	public void setSw1(String sw1) {
		this.sw1 = sw1;
	}
	
	public String getSw1() {
		
		return sw1;
	}

	public String getSw2() {
		
		return sw2;
	}
	
	public void setSw2(String sw2) {
		this.sw2 = sw2;
	}
	
	public boolean isErrorStatus() {
		
		// Only the exact concatenation "9000" counts as success; a missing SW1 or SW2, or any
		// other pair such as "6A82", is an error.
		String s = null != sw1 && null != sw2 ? (sw1 + sw2) : null;
		
		return (null == s || s.compareTo("9000") != 0);
	}

	/**
	 * isFailure and isErrorResponse are aliases with the same result as isErrorStatus.
	 */
	public boolean isFailure() {
		return isErrorStatus();
	}

	public boolean isErrorResponse() {
		return isErrorStatus();
	}

	/**
	 * True for a reply to a command, false for an unsolicited event.
	 */
	public boolean isSolicited() {
		return isBit6Clear();
	}

	@Override
	public void setHeaderCla(String header) {
		super.setHeaderCla(header);
	}

	@Override
	public void setHeaderIns(String header) {
		super.setHeaderIns(header);
	}

	/**
	 * The "trailer" here is the header's third byte, the body length, stored through
	 * setBodyLength.
	 */
	public void setTrailer(String trailer) {
		super.setBodyLength(trailer);
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	/**
	 * @param cardOutcome
	 *            the cardOutcome to set
	 */
	public void setCardOutcome(ResponseData cardOutcome) {
		this.cardOutcome = cardOutcome;
	}

	/**
	 * @return the cardOutcome
	 */
	public ResponseData getCardOutcome() {
		return cardOutcome;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	/**
	 * Strings are reset to "" rather than null, so isErrorStatus reports an error until new status
	 * words are set. cardOutcome is left as it was.
	 */
	public void reset() {
		this.maskedPan = "";
		this.sw2 = "";
		this.sw1 = "";
		this.dataBuffer.setLength(0);
		this.setHeaderIns("");
		this.setHeaderCla("");
		this.setTrailer("");
		this.rawBuffer.delete(0, this.rawBuffer.length());
	}
}
