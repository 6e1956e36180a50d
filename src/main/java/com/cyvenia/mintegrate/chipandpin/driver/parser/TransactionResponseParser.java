/*
 * Turns reader responses, which are status words plus a tag-value list, into results for the
 * payment flow: application summaries, a filled transaction response, error objects, account types
 * and TLV buffers. It also classifies PANs and AIDs. Most methods read the CardResponse held in
 * one field, so setCardResponse (or isFlagSet, which also replaces it) must run before them;
 * checkCardRemoved and buildDeclinedTagsData use the card passed in instead. Tag-value lists are
 * flat, alternating tag then value, so a tag's value is always the element right after it.
 * Declined tags build up across addDeclinedTags calls and are read by hasRequiredTags and
 * buildDeclinedTagsData.
 */
package com.cyvenia.mintegrate.chipandpin.driver.parser;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.dto.TransactionState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountTags;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardEventParser;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

import java.util.ArrayList;

public class TransactionResponseParser {

	/**
	 * Response that most methods read. Only the two summary parsers check it for null; every other
	 * method dereferences it directly, so it must be set first.
	 */
	private CardResponse cardResponse;
	/**
	 * Flat tag/value pairs that build up across addDeclinedTags calls and are never cleared here.
	 * Pairs are kept in order, so every tag must be followed by its value.
	 */
	private ArrayList<String> declinedTags = new ArrayList<String>();
	private final String cardholderNameTag = "5F20";
	private final String maskedPanTag = "DFAE5A";
	private final String amountTag = "9F02";
	private final String transactionDateTag = "9A";
	private final String applicationLabelTag = "50";
	private final String applicationIdTag = "9F06";
	private final String signatureTag = "DF28";
	private final String accountTypeTag = "DFA208";
	private final String contactlessMagTag = "DFAE6B";
	private final String fallbackMaskedPanTag = "DFAE57";
	private final String currencyCodeTag = "5F2A";
	/**
	 * The two AIDs that containsEftposAid compares against with a case-insensitive exact match,
	 * not a prefix or substring match.
	 */
	private final String eftposAidPrimary = "A00000038410";
	private final String eftposAidSecondary = "A00000038420";

	private String logTag = "TransactionResponseParser";

	public void setCardResponse(CardResponse cardResponse) {
		this.cardResponse = cardResponse;
	}

	/**
	 * Returns null when there is no response, no list, or neither 9F06 nor 50 is present. It also
	 * returns null if the ID and label counts differ or a lookup throws. Otherwise it pairs the
	 * Nth 9F06 value with the Nth 50 label, so the result follows list order.
	 */
	public ArrayList<MIURAApplicationSummary> parseApplicationSummaries() {

		MIURAApplicationSummary applicationSummary;
		ArrayList<MIURAApplicationSummary> applicationSummaries = null;

		if (cardResponse != null) {
			TagValueList tagValueList = cardResponse.getTagValueList();
			if (tagValueList != null
					&& tagValueList.getTagValuePairs() != null) {
				ArrayList<String> tagValuePairs = tagValueList
						.getTagValuePairs();
				// The contains check scans values as well as tags, so a value equal to "50" or
				// "9F06" also passes this guard.
				if (tagValuePairs.size() > 0
						&& (tagValuePairs.contains(applicationLabelTag) || tagValuePairs
						.contains(applicationIdTag))) {

					ArrayList<String> applicationIds = new ArrayList<String>();
					ArrayList<String> applicationLabels = new ArrayList<String>();

					//go through the tag values populate the application summary
					try {
						// Every element is compared, not just even positions, and the value is
						// read from i + 1. A matching tag in the last slot raises
						// IndexOutOfBoundsException, which the catch below turns into null.
						for (int i = 0; i < tagValuePairs.size(); i++) {
							if (tagValuePairs.get(i).compareToIgnoreCase(
									applicationIdTag) == 0)
								applicationIds.add(tagValuePairs.get(i + 1));
							if (tagValuePairs.get(i).compareToIgnoreCase(
									applicationLabelTag) == 0)
								applicationLabels.add(HexUtil
										.hexToAscii(tagValuePairs.get(i + 1)));
						}

						//if the two list counts do not match return null
						if (applicationIds.size() != applicationLabels.size()) {
							return null;
						}else{
							applicationSummaries = new ArrayList<MIURAApplicationSummary>();
							for(int i = 0; i < applicationIds.size(); i++){
								applicationSummary = new MIURAApplicationSummary();
								applicationSummary.setApplicationId(applicationIds.get(i));
								applicationSummary.setApplicationLabel(applicationLabels.get(i));
								applicationSummaries.add(applicationSummary);
							}
						}

					} catch (RuntimeException exc) {
						// Any runtime failure during pairing discards the partial result rather
						// than returning a short list.
						exc.printStackTrace();
						return null;
					}
				}
			}
		}
		return applicationSummaries;
	}


	/**
	 * Returns true on the first summary whose ID equals either EFTPOS AID; null or empty input
	 * gives false.
	 */
	public boolean containsEftposAid(ArrayList<MIURAApplicationSummary> applicationSummaries) {

		if(applicationSummaries == null || applicationSummaries.size() == 0) {
			return false;
		}

		String applicationIdPrimary = eftposAidPrimary;

		String applicationIdSecondry = eftposAidSecondary;

		for (MIURAApplicationSummary mid : applicationSummaries) {
			if (mid.getApplicationId().equalsIgnoreCase(applicationIdPrimary)) {
				return true;
			} else if (mid.getApplicationId().equalsIgnoreCase(applicationIdSecondry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the response field by field in a fixed order, using the first entry equal to each tag.
	 * The DFAE57 or DFAE6B block runs after the DFAE5A block, so either can overwrite the masked
	 * PAN it set. Every step shares one try block, so an exception stops all later fields, the
	 * signature flag included.
	 */
	public void populateResponse(MIURATransactionResponse response) {

		TagValueList tagValueList = cardResponse.getTagValueList();
		if (tagValueList != null && tagValueList.getTagValuePairs() != null) {
			ArrayList<String> tagValuePairs = tagValueList
					.getTagValuePairs();
			if (tagValuePairs.size() > 0) {
				try {

				  /*
			      * Check for each tag and populate the matching response field
			      */
					if (tagValuePairs.contains(amountTag)) {
						int index = tagValuePairs.indexOf(amountTag);
						if(index != -1){
							// Parsed as a decimal int, so leading zeros drop: "000000001250"
							// becomes "1250". A value above Integer.MAX_VALUE or one with hex
							// letters throws NumberFormatException.
							int amountDecimal = Integer
									.valueOf(tagValuePairs.get(index + 1));
							response.setAmountAuthorized(String
									.valueOf(amountDecimal));
						}
					}

					if (tagValuePairs.contains(cardholderNameTag)) {
						int index = tagValuePairs.indexOf(cardholderNameTag);
						if(index != -1){
							String cardholderName = HexUtil.hexToAscii(tagValuePairs
									.get(index + 1));
							response.setCardHoldersName(cardholderName);
						}
					}

					if (tagValuePairs.contains(maskedPanTag)) {
						int index = tagValuePairs.indexOf(maskedPanTag);
						if(index != -1){
							String maskedPan = tagValuePairs.get(index + 1);
							// Only uppercase F is replaced, so "476173FFFFFF0010" becomes
							// "476173XXXXXX0010".
							maskedPan = maskedPan.replace("F", "X");
							response.setMaskedPan(maskedPan);
						}
					}

					if (tagValuePairs.contains(transactionDateTag)) {
						int index = tagValuePairs.indexOf(transactionDateTag);
						if(index != -1){
							response.setTransactionDate(tagValuePairs
									.get(index + 1));
						}
					}

					// DFAE57 takes precedence: when present, DFAE6B is ignored and the contactless
					// mag stripe flag stays unset.
					if (tagValuePairs.contains(fallbackMaskedPanTag)) {

						/*
						* Get pan
						*/

						int index = tagValuePairs.indexOf(fallbackMaskedPanTag);
						if(index != -1){

							String dfae57Value = tagValuePairs
									.get(index + 1);

							// The split is on uppercase "D" only and must give exactly two parts:
							// "4761739001010010D2512" sets the masked PAN to "4761739001010010".
							// With no "D" or a second "D", the masked PAN is left as before.
							String[] dfae57Values = dfae57Value.split("D");

							if(dfae57Values.length == 2){
								response.setMaskedPan(dfae57Values[0]);
							}
						}
					} else if(tagValuePairs.contains(contactlessMagTag)) {
						 /*
						  * contactless mag stripe
						  */
						int index = tagValuePairs.indexOf(contactlessMagTag);

						if (index != -1) {
							String dfae6bValue = tagValuePairs.get(index + 1);

							String[] dfae6bValues = dfae6bValue.split("D");
							if(dfae6bValues.length == 2){
								response.setMaskedPan(dfae6bValues[0]);
								response.setContactlessMagStripeTransaction(true);
							}
						}

					}

					/*
					 * Process DF28
					 */
					if (tagValuePairs.contains(signatureTag)) {
						// With DF28 present, a chip-and-PIN response needs a signature unless the
						// value is 01, 02 or 04, compared case-insensitively. A non chip-and-PIN
						// response never needs one. A missing DF28 always sets signature required
						// to true.
						int index = tagValuePairs.indexOf(signatureTag);
						if(index != -1){
							String value = tagValuePairs.get(index + 1);
							HexUtil.hexToBytes(value);

							if (response.isChipnPin()) {
								if (value.compareToIgnoreCase("01") == 0
										|| value.compareToIgnoreCase("02") == 0
										|| value.compareToIgnoreCase("04") == 0) {
									response.setSignatureRequired(false);
								} else
									response.setSignatureRequired(true);
							} else
								response.setSignatureRequired(false);
						}
					}else
						response.setSignatureRequired(true);

				} catch (RuntimeException exc) {
					// Fields already set before the exception are kept; the rest stay at whatever
					// the response held before the call.
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Chooses the message from status word 2 alone and builds the error code from both status
	 * words. An SW2 value not in the table falls back to "Unknown error".
	 */
	public MIURAError buildError() {

		String errorMessage;
		switch (HexUtil.hexToInt(cardResponse
				.getStatusWord2())) {
			case 0x21:
				errorMessage = "Invalid data in command APDU";
				break;
			case 0x22:
				errorMessage = "Terminal not ready (Continue before start)";
				break;
			case 0x23:
				errorMessage = "No smartcard in slot";
				break;
			case 0x25:
				errorMessage = "Invalid card, card respond incorrectly, no MSR fall back allowed";
				break;
			case 0x26:
				errorMessage = "Transaction already in progress";
				break;
			case 0x27:
				errorMessage = "Data missing from command APDU (data field should list missing objects(s))";
				break;
			case 0x28:
				errorMessage = "Unsupported card, EMV kernal not configured for this card, MSR fall back allowed";
				break;
			case 0x2A:
				errorMessage = "Missing file (data field should list missing file)";
				break;
			case 0x30:
				errorMessage = "ICC read error";
				break;
			case 0x40:
				errorMessage = "Invalid issuer public key, hash check failed";
				break;
			case 0x41:
				errorMessage = "User cancelled";
				break;
			default:
				errorMessage = "Unknown error";
		}

		// The code is converted from the two status-word strings joined together. SW1 "9F" and SW2
		// "23" convert "9F23", which as hex is 40739, and pair it with the message "No smartcard
		// in slot".
		MIURAError response = new MIURAError();

		//set error code as JJKK
		response.setErrorCode(HexUtil.hexToInt(cardResponse
				.getStatusWord1()
				+ cardResponse.getStatusWord2()));

		//set error message
		response.setErrorMessage(errorMessage);

		return response;
	}

	/**
	 * Returns the element after the first entry equal to expectedTag, which is case-sensitive
	 * because it uses contains and indexOf. It gives null when there is no list, the tag is
	 * absent, or the tag is the last element, since that lookup throws and is caught.
	 */
	public String getTagValue(String expectedTag) {

		String responseCode = null;
		TagValueList responseTagValue = cardResponse.getTagValueList();
		if (responseTagValue != null) {
			ArrayList<String> tagValuePairs = responseTagValue.getTagValuePairs();
			try {
				if (tagValuePairs != null && tagValuePairs.contains(expectedTag)) {
					int index = tagValuePairs.indexOf(expectedTag);
					responseCode = tagValuePairs.get(index + 1);
				}
			} catch (RuntimeException e) {
				return null;
			}
		}
		return responseCode;
	}

	/**
	 * Matches the code case-insensitively and prefixes it to the text, so "51" gives "51
	 * Insufficient funds" and "ZZ" gives "ZZ Unknown error". A null code returns null.
	 */
	public String describeResponseCode(String responseCode) {
		String responseDescription = null;
		if (responseCode != null) {
			if (responseCode.compareToIgnoreCase("01") == 0)
				responseDescription = "Refer to card issuer";
			else if (responseCode.compareToIgnoreCase("03") == 0)
				responseDescription = "Invalid merchant";
			else if (responseCode.compareToIgnoreCase("04") == 0)
				responseDescription = "Capture card";
			else if (responseCode.compareToIgnoreCase("05") == 0)
				responseDescription = "Do not honour";
			else if (responseCode.compareToIgnoreCase("12") == 0)
				responseDescription = "Invalid transaction";
			else if (responseCode.compareToIgnoreCase("13") == 0)
				responseDescription = "Invalid amount";
			else if (responseCode.compareToIgnoreCase("14") == 0)
				responseDescription = "Invalid card number";
			else if (responseCode.compareToIgnoreCase("15") == 0)
				responseDescription = "Invalid issuer";
			else if (responseCode.compareToIgnoreCase("25") == 0)
				responseDescription = "Unable to locate original transaction";
			else if (responseCode.compareToIgnoreCase("30") == 0)
				responseDescription = "Format error";
			else if (responseCode.compareToIgnoreCase("39") == 0)
				responseDescription = "No Credit Account";
			else if (responseCode.compareToIgnoreCase("41") == 0)
				responseDescription = "Lost card";
			else if (responseCode.compareToIgnoreCase("43") == 0)
				responseDescription = "Stolen card";
			else if (responseCode.compareToIgnoreCase("51") == 0)
				responseDescription = "Insufficient funds";
			else if (responseCode.compareToIgnoreCase("52") == 0)
				responseDescription = "No Cheque Account";
			else if (responseCode.compareToIgnoreCase("53") == 0)
				responseDescription = "No Savings Account";
			else if (responseCode.compareToIgnoreCase("54") == 0)
				responseDescription = "Expired card";
			else if (responseCode.compareToIgnoreCase("55") == 0)
				responseDescription = "Invalid PIN";
			else if (responseCode.compareToIgnoreCase("57") == 0)
				responseDescription = "Transaction not permitted to cardholder";
			else if (responseCode.compareToIgnoreCase("58") == 0)
				responseDescription = "Transaction not permitted on terminal";
			else if (responseCode.compareToIgnoreCase("61") == 0)
				responseDescription = "Exceeds withdrawal limit";
			else if (responseCode.compareToIgnoreCase("62") == 0)
				responseDescription = "Restricted card";
			else if (responseCode.compareToIgnoreCase("63") == 0)
				responseDescription = "Security violation";
			else if (responseCode.compareToIgnoreCase("65") == 0)
				responseDescription = "Exceeds withdrawal frequency limit";
			else if (responseCode.compareToIgnoreCase("77") == 0)
				responseDescription = "Reconcile error";
			else if (responseCode.compareToIgnoreCase("80") == 0)
				responseDescription = "Invalid date";
			else if (responseCode.compareToIgnoreCase("75") == 0)
				responseDescription = "Allowable number of PIN tries exceeded";
			else if (responseCode.compareToIgnoreCase("91") == 0)
				responseDescription = "Authorisation system or issuer not available";
			else if (responseCode.compareToIgnoreCase("92") == 0)
				responseDescription = "Unable to route transaction";
			else if (responseCode.compareToIgnoreCase("93") == 0)
				responseDescription = "Violation law";
			else if (responseCode.compareToIgnoreCase("94") == 0)
				responseDescription = "Duplicate transmission detected";
			else if (responseCode.compareToIgnoreCase("96") == 0)
				responseDescription = "System error";
			else
				responseDescription = "Unknown error";

			responseDescription = responseCode + " " + responseDescription;
		}

		return responseDescription;
	}

	/**
	 * Works only for an E1 template that holds DFA208; every other path returns UNKNOWN and leaves
	 * tlvBuffer untouched. The first configured tag whose index matches wins. The DFA208 TLV is
	 * appended to the caller's buffer before the name is checked, so even an UNKNOWN result from a
	 * match adds bytes.
	 */
	public MIURATransactionResponse.AccountType resolveAccountType(StringBuffer tlvBuffer,
			ArrayList<AccountTags> tags) {
		if (cardResponse.getTagValueList() != null && cardResponse.getTagValueList().getTagValuePairs() != null) {
			if (cardResponse.getTagValueList().getTemplateType() == TagValueList.TemplateType.E1) {
				ArrayList<String> tagValuePairs = cardResponse.getTagValueList().getTagValuePairs();
				if (tagValuePairs.contains(accountTypeTag)) {
					String value = tagValuePairs.get(tagValuePairs.indexOf(accountTypeTag) + 1);
					// The converted int is treated as a Unicode code point. A value that converts
					// to 0x31, the character '1', gives 1, and a non-digit code point gives -1.
					// Configured indexes are reduced the same way, so both sides compare like for
					// like.
					int selectedAccount = Character.getNumericValue(HexUtil.hexToInt(value));
					//match the selected account against the configured account tags
					for (int i = 0; i < tags.size(); i++) {
						AccountTags accountTag = tags.get(i);
						if (selectedAccount == Character.getNumericValue(HexUtil.hexToInt(accountTag.getIndex()))) {
							// Writes tag, then length in bytes (hex character count divided by 2),
							// then value. A two-character value such as "31" gets length 1.
							tlvBuffer.append(accountTypeTag);
							tlvBuffer.append(HexUtil.intToHex(value.length() / 2));
							tlvBuffer.append(value);
							String accountName = accountTag.getName();
							if (accountName.contains("EFTPOS_SAV")) {
								return MIURATransactionResponse.AccountType.SAVING;
							}
							if (accountName.contains("EFTPOS_CHQ")) {
								return MIURATransactionResponse.AccountType.CHEQUE;
							}
							if (accountName.contains("EFTPOS_CUR")) {
								return MIURATransactionResponse.AccountType.CURRENT;
							}
							if (accountName.contains("EFTPOS_DEF")) {
								return MIURATransactionResponse.AccountType.DEFAULT;
							}
							// "CREDIT" is tested before "EFTPOS_CRE", so a name like
							// "EFTPOS_CREDIT" returns CREDIT. CREDIT_LINE is reached only for
							// names holding "EFTPOS_CRE" without "CREDIT".
							if (accountName.contains("CREDIT")) {
								return MIURATransactionResponse.AccountType.CREDIT;
							}
							if (accountName.contains("EFTPOS_CRE")) {
								return MIURATransactionResponse.AccountType.CREDIT_LINE;
							}
							return MIURATransactionResponse.AccountType.UNKNOWN;
						}
					}
				}
			}
			return MIURATransactionResponse.AccountType.UNKNOWN;
		}
		return MIURATransactionResponse.AccountType.UNKNOWN;
	}

	/**
	 * Appends the given list as is, so duplicates build up. It must hold whole tag/value pairs,
	 * because buildDeclinedTagsData reads each tag's value from the next slot.
	 */
	public void addDeclinedTags(ArrayList<String> declinedTags) {
		this.declinedTags.addAll(declinedTags);
	}

	/*
	 * Check the declined transaction has the necessary tags (50,
	 * 5F20 and 5F2A)
	 */
	public boolean hasRequiredTags() {

		// contains searches the whole pair list, values included, so a value equal to "50", "5F20"
		// or "5F2A" counts as the tag.
		boolean hasTags = false;
		if (this.declinedTags != null && this.declinedTags.size() != 0) {
			if (this.declinedTags.contains("50")
					&& this.declinedTags.contains("5F20")
					&& this.declinedTags.contains("5F2A")) {
				hasTags = true;
			}
		}
		return hasTags;

	}

	/**
	 * True only when getTagValue finds a value for both 5F20 and 50 in the current response.
	 */
	public boolean hasCardholderAndLabel() {

		boolean hasCardHolderAndLable = false;

		String cardholderName = this.getTagValue("5F20");
		String applicationLabel = this.getTagValue("50");
		if (cardholderName != null && applicationLabel != null) {
			hasCardHolderAndLable = true;
		}

		return hasCardHolderAndLable;
	}

	/**
	 * Starts from the card's own pairs and adds each declined pair whose tag is not already there,
	 * then encodes every pair as TLV in order. Both lists must have even length, since i + 1 is
	 * read without a guard; an odd count throws IndexOutOfBoundsException.
	 */
	public StringBuffer buildDeclinedTagsData(CardResponse card) {

		ArrayList<String> tagValues = new ArrayList<String>();

		//Add the tag value pairs from card response
		tagValues.addAll(card.getTagValueList().getTagValuePairs());
		//Add the declined tags and values not already present
		String tag;
		for(int i = 0; i < declinedTags.size(); i++){
			tag = declinedTags.get(i);
			// Presence is tested against every entry of tagValues, values included. The declined
			// list may also hold the same tag twice; once a pair is added, its repeats are
			// skipped.
			if(!tagValues.contains(tag)){
				DriverLog.logDebug(logTag, "declinedTags: "+tag);
				tagValues.add(tag);
				tagValues.add(declinedTags.get(i+1));
				i++;
			}else{
				i++; //increment the counter so that we do not go through the tag value pair. we are only interested in tags
			}
		}

		StringBuffer tagStringBuffer = new StringBuffer();
		TlvBuilder tlvBuilder = new TlvBuilder();
		//Build buffer
		for(int i = 0; i < tagValues.size(); i++){
			// One builder is reused for every pair, so each build() must reflect only the tag and
			// value set just before it.
			tlvBuilder.setTag(tagValues.get(i));
			tlvBuilder.setValue(tagValues.get(i+1));
			i++; //increment the counter
			tagStringBuffer.append(tlvBuilder.build());
		}

		//return the buffer
		return tagStringBuffer;
	}

	/**
	 * Replaces the stored cardResponse as a side effect, so later calls without a card argument
	 * read this card. True only for a DFAE07 value of "01", compared case-insensitively.
	 */
	public boolean isFlagSet(CardResponse card) {

		this.setCardResponse(card);
		/*
		 * Check if transaction is initially an MSR
		 * transaction
		 */
		String msrFlagValue = this.getTagValue("DFAE07");
		if (msrFlagValue == null) {
			return false;
		} else if (msrFlagValue.compareToIgnoreCase("01") == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only for E1 templates that CardEventParser parses successfully: an absent card marks the
	 * state declined and returns true, and a present card clears declined. In every other case the
	 * state is left unchanged.
	 */
	public boolean checkCardRemoved(CardResponse card, TransactionState state) {

		//Check if card removed
		if (card.getTagValueList() != null
				&& card.getTagValueList().getTemplateType() == TagValueList.TemplateType.E1) {
			final ArrayList<String> data = card.getTagValueList().getTagValuePairs();
			CardEventParser cep = new CardEventParser();
			// If parsing fails, the state is left as it was and the result is false.
			if(cep.parse(data)){
				if (!cep.isCardPresent()) {
					state.setDeclined(true);
					DriverLog.logDebug(logTag, "Card Removed");
					return true;
				}else{
					state.setDeclined(false);
				}
			}
		}
		return false;
	}

	/**
	 * A non-empty PAN decides on its own: only a first-two-digit prefix of 34 or 37 is eligible. A
	 * leading ";" is skipped first. Without a PAN, eligibility needs one application ID that
	 * contains a configured pure EFTPOS AID. With neither input the result is false.
	 */
	public boolean isEligibleForEftpos(String pan , ArrayList<MIURAApplicationSummary> appList, MIURAPaymentRequest request){
		boolean eligible = true;
		String firstTwoChars= "";

		// && binds tighter than ||, so this reads as a non-empty PAN or a non-empty list.
		if(pan != null && !pan.isEmpty() ||
			(appList != null && !appList.isEmpty())) {
			if (pan != null && !pan.isEmpty()) {
				// The PAN needs at least 2 characters, or 3 with a leading ";". Shorter input
				// throws StringIndexOutOfBoundsException.
				if (pan.substring(0, 1).equals(";")) {
					firstTwoChars = pan.substring(1, 3);
				} else {
					firstTwoChars = pan.substring(0, 2);
				}
				if (firstTwoChars.equalsIgnoreCase("34") || firstTwoChars.equalsIgnoreCase("37")) {
					eligible = true;
				}else{
					eligible = false;
				}
			} else if (appList != null) {
				for (MIURAApplicationSummary mid : appList) {
					// Reset for each application, so the loop ends true on the first app that
					// matches and false when none does. A null or empty configured list leaves it
					// false.
					eligible = false;
					if(request.getPureEFTPOSAids() != null && request.getPureEFTPOSAids().size() > 0) {
						for (String eftposAid : request.getPureEFTPOSAids()) {
							String miuraAid = mid.getApplicationId();
							// The configured AID must be a substring of the card's ID: configured
							// "A000000384" matches card ID "A0000003841010".
							if (miuraAid.contains(eftposAid)) {
								eligible = true;
								break;
							}
						}
					}if(eligible){
						break;
					}
				}
			}
		}else{
			eligible = false;
		}

		return eligible;
	}

	/**
	 * Null or empty gives false. Otherwise the first two digits after an optional ";" are
	 * compared, so ";3712..." reads "37" and returns true. A PAN shorter than that throws
	 * StringIndexOutOfBoundsException.
	 */
	public boolean isAmexPan(String pan){
		String firstTwoChars= "";

		if(pan == null || pan.isEmpty()) {
			return false;
		}
		if (pan != null){
			if (pan.substring(0, 1).equals(";")) {
				firstTwoChars = pan.substring(1, 3);
			} else {
				firstTwoChars = pan.substring(0, 2);
			}
			if(firstTwoChars.equalsIgnoreCase("34") || firstTwoChars.equalsIgnoreCase("37")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips a leading ';' and reads the next six as a number, so at least 7 characters are
	 * needed. Non-digit characters there throw NumberFormatException. Anything
	 * outside the listed ranges is reported as "MAG SWIPE".
	 */
	public String getCardBrand(String pan) {
		// The length check counts the ";", so ";12345" is rejected, while ";123456" passes and
		// reads "123456".
		if(pan == null || pan.isEmpty() || pan.length() < 7) {
			return "MAG SWIPE";
		}

		int start = pan.startsWith(";") ? 1 : 0;
		// ";4111111111111111" reads 411111 and returns VISA. "2221001234" reads 222100 and returns
		// MASTERCARD. Visa is tested first, then Mastercard, then Amex.
		int firstSixDigit = Integer.valueOf(pan.substring(start, start + 6));
		//Visa
		if (firstSixDigit >= 400000 && firstSixDigit <= 499999) {
			return "VISA";
		}

		//Master Card
		if ((firstSixDigit >= 510000 && firstSixDigit <= 559999)
				|| (firstSixDigit >= 222100 && firstSixDigit <= 272099)) {
			return "MASTERCARD";

		}
		//Amex
		if ((firstSixDigit >= 340000 && firstSixDigit <= 349999)
				|| (firstSixDigit >= 370000 && firstSixDigit <= 379999)) {
			return "AMEX";
		}

		return "MAG SWIPE";
	}

	/**
	 * Joins SW1 and SW2 and compares case-insensitively, so "9F" plus "43" or "9f" plus "44" count
	 * as a warning.
	 */
	public boolean isWarningStatus() {
		String respCode = cardResponse.getStatusWord1() + cardResponse.getStatusWord2();
		respCode = respCode.toLowerCase();
		if(respCode.equalsIgnoreCase("9f43") || respCode.equalsIgnoreCase("9f44")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Works like parseApplicationSummaries, but needs a "61" entry and takes IDs from 4F instead
	 * of 9F06. The same null results apply for a missing response or list, a count mismatch or a
	 * failed lookup.
	 */
	public ArrayList<MIURAApplicationSummary> parseDirectoryEntries() {

		MIURAApplicationSummary applicationSummary;
		ArrayList<MIURAApplicationSummary> applicationSummaries = null;

		if (cardResponse != null) {
			TagValueList tagValueList = cardResponse.getTagValueList();
			if (tagValueList != null
					&& tagValueList.getTagValuePairs() != null) {
				ArrayList<String> tagValuePairs = tagValueList
						.getTagValuePairs();
				if (tagValuePairs.size() > 0
						&& tagValuePairs.contains("61")) {

					ArrayList<String> applicationIds = new ArrayList<String>();
					ArrayList<String> applicationLabels = new ArrayList<String>();

					//go through the tag values populate the application summary
					try {
						for (int i = 0; i < tagValuePairs.size(); i++) {
							if (tagValuePairs.get(i).compareToIgnoreCase(
									"4F") == 0)
								applicationIds.add(tagValuePairs.get(i + 1));
							if (tagValuePairs.get(i).compareToIgnoreCase(
									applicationLabelTag) == 0)
								applicationLabels.add(HexUtil
										.hexToAscii(tagValuePairs.get(i + 1)));
						}

						//if the two list counts do not match return null
						if (applicationIds.size() != applicationLabels.size()) {
							return null;
						}else{
							applicationSummaries = new ArrayList<MIURAApplicationSummary>();
							for(int i = 0; i < applicationIds.size(); i++){
								applicationSummary = new MIURAApplicationSummary();
								applicationSummary.setApplicationId(applicationIds.get(i));
								applicationSummary.setApplicationLabel(applicationLabels.get(i));
								applicationSummaries.add(applicationSummary);
							}
						}

					} catch (RuntimeException exc) {
						exc.printStackTrace();
						return null;
					}
				}
			}
		}
		return applicationSummaries;

	}

	/**
	 * True only for an E2 template holding exactly one pair whose value is an empty string.
	 */
	public boolean hasEmptyResponse() {
		if (cardResponse.getTagValueList() != null
				&& cardResponse.getTagValueList().getTemplateType() == TagValueList.TemplateType.E2) {
			final ArrayList<String> list = cardResponse.getTagValueList().getTagValuePairs();

			if (list.size() == 2 && list.get(1).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for a null request or an empty or null configured list; otherwise it tests
	 * each configured entry.
	 */
	public boolean isPureEftposAid(String aid, MIURAPaymentRequest request){
		if(request == null){
			return false;
		}else{
			ArrayList<String> eftposAids = request.getPureEFTPOSAids();
			if(eftposAids == null || eftposAids.size() == 0){
				return false;
			}else{
				for (String eftposAidKeys: eftposAids) {
					// Reverse of the check in isEligibleForEftpos: here a configured entry must
					// contain the given aid, so configured "A0000003841010" matches aid
					// "A000000384".
					if(eftposAidKeys.contains(aid)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
