/*
 * Assembles device responses frame by frame and posts each completed response on the default
 * EventBus. For each hex frame, a caller first calls parseResponse, which records the frame and
 * sets the chained flag from bit 0 of its second byte, and then calls processResponse. That method
 * splits off the three header bytes and appends the body to the shared ParsedResponse. When a
 * frame without the chain bit arrives, it splits off the two trailing status bytes, runs the
 * TlvParser on the rest, posts a copy and resets for the next response.
 */
package com.cyvenia.mintegrate.chipandpin.driver.response;

import com.cyvenia.mintegrate.chipandpin.driver.resource.Strings;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvParser;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import de.greenrobot.event.EventBus;

public class ResponseParser {

	//Stores response data from device 
	private StringBuffer buffer;
	
	private boolean chained = false;
	
	private ParsedResponse response;
	
	//Tlv transaction / session parser
	private TlvParser cardSession;
	
	/**
	 * Measured in hex characters: 6 characters are the 3 header bytes (CLA, INS, length), so a
	 * buffer of exactly 6 characters has no body.
	 */
	private final int headerLength = 6;
	
	private final String logTag = ResponseParser.class.getSimpleName();
	
	public ResponseParser() {
		
		buffer = new StringBuffer();
		response = new ParsedResponse();
		cardSession = new TlvParser();
	}
	
	public void parseResponse(String data) {

		// The working buffer holds only the latest frame; bodies of earlier chained frames are
		// kept in the response's data buffer.
		buffer.delete(0, buffer.length());
		
		//Saves raw response from device
		response.appendRaw(data);
		
		// Characters 2 to 4 are the second (INS) byte; for example a frame starting "0141" has INS
		// 0x41, which is odd, so more frames follow. A frame shorter than 4 characters makes
		// substring throw here, and this method does not catch it.
		int sindex = 2;
		int eindex = sindex + 2;
		String cmd = data.substring(sindex, eindex);
		
		if(response.isLowBitSet(cmd)) {

			//Turn Response Chained Flag ON
			setChained(true);
			
		} else {

			//Turn Response Chained Flag OFF
			setChained(false);
		}
		
		//Save response to buffer
		buffer.append(data);
	}
	
	public void setChained(boolean chained) {
		
		this.chained = chained;
	}
	
	public boolean isChained() {
	
		return chained;
	}
	
	/**
	 * Tests the INS of the response currently being assembled; after a reset the INS is "".
	 */
	public boolean hasStatus() {
		
		return null != response && response.hasLowBitInStatus();
	}
	
	public void processResponse() {
		
		try {
			
			// A frame with no body returns quietly, and nothing is posted.
			if (null == buffer || buffer.length() <= headerLength) {
				
				//Header exists not!
				
				return;
			}
			
			int sIndex = 0;
			int eIndex = 2;
			
			String cla = buffer.substring(sIndex, eIndex);
			
			response.setHeaderCla(cla);
			
			sIndex = eIndex;
			eIndex = sIndex + 2;
			
			String ins = buffer.substring(sIndex, eIndex);

			response.setHeaderIns(ins);
			
			sIndex = eIndex;
			eIndex = sIndex + 2;
			
			String trailer = buffer.substring(sIndex, eIndex);
			response.setTrailer(trailer);

			// The length byte counts bytes while the body is hex, hence the doubling; for example
			// trailer "05" means 10 body characters. A shorter body makes substring throw and goes
			// to handleParseError.
			int bodyLen = (2 * HexUtil.hexToInt(trailer));
			String body = buffer.substring(eIndex);
			
			sIndex = 0;
			eIndex = bodyLen;
			
			String data = body.substring(sIndex, eIndex);
			
			response.appendData(data);
			
			// For a chained frame the body has been appended but no status words are read and no
			// event is posted; the next frame continues the same response.
			if(isChained()) {
				
				LogUtils.log(logTag, "Is Chained - Not processing");
				
				//response is chained - continue appending
				
				return;
			}
			
			// dbLen is taken before the status bytes are stripped; SW1 and SW2 are the last 4 hex
			// characters of all the accumulated data, and fewer than 4 characters makes substring
			// throw.
			int dbLen = response.getDataBuffer().length();
			
			// last two bytes of data
			
			String sw1 = response.getDataBuffer().substring(dbLen - 4, dbLen - 2);
			response.setSw1(sw1);
			
			String sw2 = response.getDataBuffer().substring(dbLen - 2, dbLen);
			response.setSw2(sw2);
			
			// Removes the status bytes so that the data buffer holds only the payload.
			if(response.getDataBuffer().length() >= 4) {
			  response.getDataBuffer().setLength(response.getDataBuffer().length() - 4);

			}
			
              if(response.getDataBuffer().length() >= 2) {
                
                // The value stored as maskedPan is the first byte (two hex characters) of the
                // remaining payload.
                String maskedPan = response.getDataBuffer().substring(0, 2);
                
                response.setMaskedPan(maskedPan);
            }
			
			boolean err = false;
			// The TLV parse is skipped, and the outcome stays null, when the payload is at most 4
			// hex characters (2 bytes) or the status is not 9000.
			if (response.getDataBuffer().length() <= 4 || response.isErrorStatus()) {
			    
			    err = true;
			    
			    LogUtils.log(logTag, "Nothing to parse!");
			}
			
			// Entries are cleared before every response so that tags from an earlier response
			// cannot appear in this result.
			cardSession.clearEntries();
			
			if(!err) {
				
			    String responseData = response.getDataBuffer().toString();
			    String status = response.getSw1() + response.getSw2();
			    
			    // customLen equals dbLen minus 4, which is the stripped buffer's length, so the
			    // whole payload is parsed; for example dbLen 20 gives 16 characters.
			    int customLen = dbLen - status.length();
			    
			    
			    responseData = responseData.substring(0, customLen);
			    
				cardSession.loadResponse(responseData);
				cardSession.parse();
			}
			
			//Copy'd response object
			
			ParsedResponse card = response.copyOf(response);
			
			// The copy is made before reset(), so the posted object keeps the assembled data while
			// the live response is emptied.
			ResponseData cardOutcome = err ? null : cardSession.getResult();
			
			card.setCardOutcome(cardOutcome);
			
			response.reset();
			
			//Post event
			
			EventBus.getDefault().post(card);
			
			// resetParser also clears the chained flag, so the next frame starts a new response.
			resetParser();
			
		} catch (StringIndexOutOfBoundsException e) {
			
			e.printStackTrace();
			
			handleParseError();
		}
	}
	
	/**
	 * Ensures that subscribers still receive an event for a malformed frame: the data assembled so
	 * far is copied, the parser is reset and the copy is posted.
	 */
	private void handleParseError() {
		
		ParsedResponse card = response.copyOf(response);
		
		ResponseData cardOutcome = new ResponseData();
		
		cardOutcome.setErrorMessage(Strings.BER_TLV_PARSING_ERROR);
		
		resetParser();
		
		//Post event
		EventBus.getDefault().post(card);
	}
	
	/**
	 * Both steps are needed before the next response's first frame: a stale chained flag or
	 * leftover data would merge two responses.
	 */
	private void resetParser() {
		
		response.reset();
		setChained(false);
	}
}
