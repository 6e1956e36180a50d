/*
 * Interprets a parsed reader response whose card outcome holds tags and values as one flat list,
 * each tag followed by its value. A caller stores the response with setResponse, and
 * isApprovedOnline also replaces it. The lookups, the filling of a MIURATransactionResponse, the
 * error text built from the status words, the card type reading and the CVM check all read that
 * stored response. Tag/value pairs collected through addPendingTags are merged with the outcome's
 * own pairs when buildTlvData encodes them as TLV. The remaining methods work only on their string
 * arguments, turning a response code into text or testing a masked PAN's leading digits.
 */
package com.cyvenia.mintegrate.chipandpin.driver.deviceinfo;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.Tag48Parser;

import java.util.ArrayList;

public class TransactionResponseParser
{
    /**
     * Read by most methods without a null check, so setResponse or isApprovedOnline must run
     * first; only getApplicationSummaries returns null when it is unset.
     */
    private ParsedResponse response;

    private ArrayList<String> candidateList = new ArrayList<String>();

    /**
     * Flat list alternating tag and value, filled by addPendingTags. Entries accumulate across
     * calls and no method here clears them, so a tag can appear more than once.
     */
    private ArrayList<String> pendingTags = new ArrayList<String>();

    /**
     * Tag strings compared against entries of the card outcome's list. contains and indexOf match
     * the exact string, so case matters there; only the compareToIgnoreCase and equalsIgnoreCase
     * checks ignore it.
     */
    private final String tagCardholderName = "5F20";
    private final String tagMaskedPan = "DFAE5A";
    private final String tagAmountAuthorized = "9F02";
    private final String tagTransactionDate = "9A";
    private final String tagAppLabel = "50";
    private final String tagAppId = "9F06";
    private final String tagChipPinFlag = "DF28";
    private final String tagCardType = "DFA208";
    private final String tagContactless="DFAE6B";
    private final String tagMaskedPanAlt="DFAE57";
    private final String tagCurrencyCode = "5F2A";

    /**
     * Compared ignoring case against each summary's application id in hasKnownAid.
     */
    private final String knownAidOne = "A00000038410";
    private final String knownAidTwo = "A00000038420";

    private String logTag = "TransactionResponseParser";

    /**
     * parseCardType maps a numeric value of 0 to NONE, 1 to CHEQUE, 2 to SAVINGS and 3 to CREDIT.
     * Any other value also gives NONE.
     */
    public enum CardType
    {
        CARD_TYPE_NONE,

        CARD_TYPE_CREDIT,

        CARD_TYPE_SAVINGS,

        CARD_TYPE_CHEQUE
    }


    public void setResponse(ParsedResponse response)
    {
        this.response = response;
       
    }


    /**
     * Pairs the application ids (9F06) with the application labels (50) found in the card outcome.
     * Returns null when the counts do not match or the data cannot be parsed.
     */
    public ArrayList<MIURAApplicationSummary> getApplicationSummaries()
    {
        if (response == null)
        {
            return null;
        }

        ResponseData responseData = response.getCardOutcome();
        if (responseData == null)
        {
            return null;
        }

        ArrayList<String> dataChain = responseData.getTagValueList();
        if (dataChain == null)
        {
            return null;
        }

        if (dataChain.size() > 0)
        {
            // Returns null only when both tags are absent. If just one is present, the size check
            // below returns null instead.
            if (!dataChain.contains(tagAppLabel) && !dataChain.contains(tagAppId))
            {
                return null;
            }

            ArrayList<MIURAApplicationSummary> summaryList = null;

            try
            {
                ArrayList<String> aidList = new ArrayList<String>();
                ArrayList<String> labelList = new ArrayList<String>();

                // Every entry is checked, including value positions. A match on the last entry
                // reads past the end, and the exception is caught below, so the method returns
                // null.
                for (int n = 0; n < dataChain.size(); n++)
                {
                    if (dataChain.get(n).compareToIgnoreCase(tagAppId) == 0)
                    {
                        aidList.add(dataChain.get(n + 1));
                    }

                    if (dataChain.get(n).compareToIgnoreCase(tagAppLabel) == 0)
                    {
                        // Labels are stored hex-encoded and are converted to text here, while ids
                        // are kept as hex. Pairing is positional: the nth id goes with the nth
                        // label, e.g. [9F06, A1, 50, x, 9F06, A2, 50, y] pairs A1 with x and A2
                        // with y.
                        labelList.add(HexUtil.hexToAscii(dataChain.get(n + 1)));
                    }
                }

                if (aidList.size() != labelList.size())
                {
                    return null;
                }

                summaryList = new ArrayList<MIURAApplicationSummary>();

                for (int n = 0; n < aidList.size(); n++)
                {
                    MIURAApplicationSummary summary = new MIURAApplicationSummary();
                    summary.setApplicationId(aidList.get(n));
                    summary.setApplicationLabel(labelList.get(n));
                    summaryList.add(summary);
                }

            } catch (RuntimeException e)
            {
                e.printStackTrace();
                return null;
            }

            return summaryList;
        }

        return null;
    }

    /**
     * Returns true as soon as any summary's id equals either known id, ignoring case. A null or
     * empty list gives false.
     */
    public boolean hasKnownAid(ArrayList<MIURAApplicationSummary> arr)
    {
        if (arr == null || arr.size() == 0)
        {
            return false;
        }

        for (MIURAApplicationSummary sum : arr)
        {
            if (sum.getApplicationId().equalsIgnoreCase(knownAidOne) ||
                    sum.getApplicationId().equalsIgnoreCase(knownAidTwo))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Every field is set inside one try block, so an exception in an earlier step skips every
     * later step, and the fields already set stay set. The response must have been stored first.
     */
    public void fillTransactionResponse(MIURATransactionResponse mrtTransactionResponse)
    {
        ResponseData responseData = response.getCardOutcome();
        if (responseData == null)
        {
            return;
        }

        ArrayList<String> dataChain = responseData.getTagValueList();
        if (dataChain == null)
        {
            return
            
                    ;
        }

        if (dataChain.size() > 0)
        {
            try
            {
                if (dataChain.contains(tagAmountAuthorized))
                {
                    int idx = dataChain.indexOf(tagAmountAuthorized);
                    if (idx != -1)
                    {
                        String amt = dataChain.get(idx + 1);
                        // Parsing as a decimal int drops leading zeros, e.g. "000000001000"
                        // becomes "1000". Digits beyond the int range, or any non-digit, throw
                        // NumberFormatException, which the outer catch absorbs.
                        mrtTransactionResponse.setAmountAuthorized(String.valueOf(Integer.valueOf(amt)));
                    }
                }

                if (dataChain.contains(tagCardholderName))
                {
                    int idx = dataChain.indexOf(tagCardholderName);
                    if (idx != -1)
                    {
                        mrtTransactionResponse.setCardHoldersName
                                (HexUtil.hexToAscii(dataChain.get(idx + 1)));
                    }
                }

                if(dataChain.contains(tagMaskedPan))
                {

                    int idx = dataChain.indexOf(tagMaskedPan);

                    if (idx != -1)
                    {
                        String temp = dataChain.get(idx + 1);
                        // Each 'F' in the value becomes 'X' in the masked PAN. The track tags
                        // checked below can overwrite this value.
                        mrtTransactionResponse.setMaskedPan(temp.replace("F", "X"));
                    }
                }

                if (dataChain.contains(tagTransactionDate))
                {
                    int idx = dataChain.indexOf(tagTransactionDate);
                    if (idx != -1)
                    {
                        mrtTransactionResponse.setTransactionDate(dataChain.get(idx + 1));
                    }
                }

                // track data: the PAN is the part before the 'D' separator
                if(dataChain.contains(tagMaskedPanAlt))
                {
                    int idx = dataChain.indexOf(tagMaskedPanAlt);
                    if (idx != -1)
                    {
                        String fullTrack = dataChain.get(idx + 1);
                        String[] str = fullTrack.split("D");
                        if(str.length==2)
                        {
                            mrtTransactionResponse.setMaskedPan(str[0]);
                        }
                    }

                }

                else if (dataChain.contains(tagContactless))
                {
                    int idx = dataChain.indexOf(tagContactless);
                    if (idx != -1)
                    {
                        String fullTrack = dataChain.get(idx + 1);
                        String[] str = fullTrack.split("D");
                        if(str.length==2)
                        {
                            mrtTransactionResponse.setMaskedPan(str[0]);

                            // Only the contactless path marks the transaction as contactless mag
                            // stripe, and only when its PAN was split successfully.
                            mrtTransactionResponse.setContactlessMagStripeTransaction(true);
                        }
                    }
                }

                if (dataChain.contains(tagChipPinFlag))
                {
                    int idx = dataChain.indexOf(tagChipPinFlag);
                    if (idx != -1)
                    {
                        String flag   = dataChain.get(idx + 1);

                        HexUtil.hexToByte(flag);

                        // The signature decision depends on isChipnPin already being set on the
                        // response object before this call. For chip, flags 01, 02 or 04 (any
                        // case) mean no signature and every other flag means signature. For
                        // non-chip the flag always means no signature.
                        if (mrtTransactionResponse.isChipnPin())
                        {
                            if (flag.compareToIgnoreCase("01") == 0 || flag.compareToIgnoreCase("02") == 0
                                    || flag.compareToIgnoreCase("04") == 0)
                            {
                                mrtTransactionResponse.setSignatureRequired(false);
                            }
                            else
                            {
                                mrtTransactionResponse.setSignatureRequired(true);
                            }
                        }
                        else
                        {
                            mrtTransactionResponse.setSignatureRequired(false);
                        }
                    }
                }

                else
                {
                    // With no flag tag at all, a signature is always required, whatever the chip
                    // setting.
                    mrtTransactionResponse.setSignatureRequired(true);
                }
            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * get a human readable error based on sw1 and sw2
     */
    public MIURAError getError()
    {
        // Stays "Unknown error" when sw2 matches none of the listed values.
        String errorMsg = "Unknown error";
        int sw2InByte = HexUtil.hexToInt(response.getSw2());

        // Every compared value is below 0x80, so the byte cast keeps it positive and the test is a
        // plain int comparison.
        if (sw2InByte == (byte) 0x21)
        {
            errorMsg = "Invalid data in command APDU";
        }

        else if (sw2InByte == (byte) 0x22)
        {
            errorMsg = "Terminal not ready (Continue before start)";
        }

        else if (sw2InByte == (byte) 0x23)
        {
            errorMsg = "No smartcard in slot";
        }

        else if (sw2InByte == (byte) 0x25)
        {
            errorMsg = "Invalid card, card respond incorrectly, no MSR fall back allowed";
        }

        else if (sw2InByte == (byte) 0x26)
        {
            errorMsg = "Transaction already in progress";
        }

        else if (sw2InByte == (byte) 0x27)
        {
            errorMsg = "Data missing from command APDU (data field should list missing objects(s))";
        }

        else if (sw2InByte == (byte) 0x28)
        {
            errorMsg = "Unsupported card, EMV kernal not configured for this card, MSR fall back allowed";
        }

        else if (sw2InByte == (byte) 0x2A)
        {
            errorMsg = "Missing file (data field should list missing file)";
        }

        else if (sw2InByte == (byte) 0x30)
        {
            errorMsg = "ICC read error";
        }

        else if (sw2InByte == (byte) 0x40)
        {
            errorMsg = "Invalid issuer public key, hash check failed";
        }

        else if (sw2InByte == (byte) 0x41)
        {
            errorMsg = "User cancelled";
        }

        MIURAError error = new MIURAError();
        // The code combines both status words, with sw1 written before sw2, while the message
        // depends only on sw2.
        error.setErrorCode(HexUtil.hexToInt(response.getSw1() + response.getSw2()));
        error.setErrorMessage(errorMsg);
        return error;
    }


    /**
     * Returns the entry that follows the first occurrence of the exact tag string, or null when
     * the tag or list is missing. A tag found at the last entry has no following value, so the
     * index exception is caught and null is returned.
     */
    public String getTagValue(String tag)
    {
        ResponseData responseData = response.getCardOutcome();
        if (responseData == null)
        {
            return null;
        }

        ArrayList<String> arr = responseData.getTagValueList();
        try
        {
            if (arr == null)
            {
                return null;
            }
            else if (arr.contains(tag))
            {
                int idx = arr.indexOf(tag);
                idx++;
                return arr.get(idx);
            }
        }
        catch (RuntimeException e)
        {
            return null;
        }
        return null;
    }

    /**
     * Prefixes the code to its text, e.g. "51" gives "51 Insufficient funds" and "99" gives "99
     * Unknown error". A null code gives null.
     */
    public String describeResponseCode(String code)
    {
        String str = null;
        if (code != null)
        {
            if (code.compareToIgnoreCase("01") == 0)
            {
                str = "Refer to card issuer";
            }
            else if (code.compareToIgnoreCase("03") == 0)
            {
                str = "Invalid merchant";
            }
            else if (code.compareToIgnoreCase("04") == 0)
            {
                str = "Capture card";
            }
            else if (code.compareToIgnoreCase("05") == 0)
            {
                str = "Do not honour";
            }
            else if (code.compareToIgnoreCase("12") == 0)
            {
                str = "Invalid transaction";
            }
            else if (code.compareToIgnoreCase("13") == 0)
            {
                str = "Invalid amount";
            }
            else if (code.compareToIgnoreCase("14") == 0)
            {
                str = "Invalid card number";
            }
            else if (code.compareToIgnoreCase("15") == 0)
            {
                str = "Invalid issuer";
            }
            else if (code.compareToIgnoreCase("25") == 0)
            {
                str = "Unable to locate original transaction";
            }
            else if (code.compareToIgnoreCase("30") == 0)
            {
                str = "Format error";
            }
            else if (code.compareToIgnoreCase("39") == 0)
            {
                str = "No Credit Account";
            }
            else if (code.compareToIgnoreCase("41") == 0)
            {
                str = "Lost card";
            }
            else if (code.compareToIgnoreCase("43") == 0)
            {
                str = "Stolen card";
            }
            else if (code.compareToIgnoreCase("51") == 0)
            {
                str = "Insufficient funds";
            }
            else if (code.compareToIgnoreCase("52") == 0)
            {
                str = "No Cheque Account";
            }
            else if (code.compareToIgnoreCase("53") == 0)
            {
                str = "No Savings Account";
            }
            else if (code.compareToIgnoreCase("54") == 0)
            {
                str = "Expired card";
            }
            else if (code.compareToIgnoreCase("55") == 0)
            {
                str = "Invalid PIN";
            }
            else if (code.compareToIgnoreCase("57") == 0)
            {
                str = "Transaction not permitted to cardholder";
            }
            else if (code.compareToIgnoreCase("58") == 0)
            {
                str = "Transaction not permitted on terminal";
            }
            else if (code.compareToIgnoreCase("61") == 0)
            {
                str = "Exceeds withdrawal limit";
            }
            else if (code.compareToIgnoreCase("62") == 0)
            {
                str = "Restricted card";
            }
            else if (code.compareToIgnoreCase("63") == 0)
            {
                str = "Security violation";
            }
            else if (code.compareToIgnoreCase("65") == 0)
            {
                str = "Exceeds withdrawal frequency limit";
            }
            else if (code.compareToIgnoreCase("77") == 0)
            {
                str = "Reconcile error";
            }
            else if (code.compareToIgnoreCase("80") == 0)
            {
                str = "Invalid date";
            }
            else if (code.compareToIgnoreCase("75") == 0)
            {
                str = "Allowable number of PIN tries exceeded";
            }
            else if (code.compareToIgnoreCase("91") == 0)
            {
                str = "Authorisation system or issuer not available";
            }
            else if (code.compareToIgnoreCase("92") == 0)
            {
                str = "Unable to route transaction";
            }
            else if (code.compareToIgnoreCase("93") == 0)
            {
                str = "Violation law";
            }
            else if (code.compareToIgnoreCase("94") == 0)
            {
                str = "Duplicate transmission detected";
            }
            else if (code.compareToIgnoreCase("96") == 0)
            {
                str = "System error";
            }
            else
            {
                str = "Unknown error";
            }

            str = code + " " + str;
        }

        return str;
    }

    /**
     * Reads the card type tag (DFA208) from an E1 card outcome. For a cheque, savings or credit
     * card the tag, its length and its value are appended to the given buffer.
     */
    public CardType parseCardType(StringBuffer str)
    {
        // Returns null when the outcome or its list is missing, when the outcome is not E1, or
        // when the card type tag is absent.
        if (response.getCardOutcome() == null || response.getCardOutcome().getTagValueList() == null)
        {
            return null;
        }

        if (response.getCardOutcome().getResponseCode() == ResponseData.ResponseCode.E1)
        {
            ArrayList<String> tlvChain = response.getCardOutcome().getTagValueList();
            if (tlvChain.contains(tagCardType))
            {
                int idx = tlvChain.indexOf(tagCardType);
                String tagValue = tlvChain.get(idx + 1);
                // The parsed integer is treated as a character code point, so a value of 0x31, the
                // character '1', yields 1. Code points that are not digit characters give -1,
                // which falls through to CARD_TYPE_NONE.
                int cardType   = Character.getNumericValue(HexUtil.hexToInt(tagValue));

                switch (cardType)
                {
                    case 0:
                        return CardType.CARD_TYPE_NONE;

                    case 1:
                        str.append("DFA208");
                        // The length is counted in bytes, at two hex characters per byte, e.g. a
                        // value "31" appends DFA208 followed by intToHex(1) and then 31.
                        str.append(HexUtil.intToHex(tagValue.length() / 2));
                        str.append(tagValue);
                        return CardType.CARD_TYPE_CHEQUE;

                    case 2:
                        str.append("DFA208");
                        str.append(HexUtil.intToHex(tagValue.length() / 2));
                        str.append(tagValue);
                        return CardType.CARD_TYPE_SAVINGS;

                    case 3:
                        str.append("DFA208");
                        str.append(HexUtil.intToHex(tagValue.length() / 2));
                        str.append(tagValue);
                        return CardType.CARD_TYPE_CREDIT;
                }

                return CardType.CARD_TYPE_NONE;
            }
        }

        return null;
    }


    /**
     * A null argument throws from addAll. The list should hold whole tag/value pairs, because
     * buildTlvData reads them two at a time.
     */
    public void addPendingTags(ArrayList<String> _pendingTags)
    {
        pendingTags.addAll(_pendingTags);
    }


    public boolean hasRequiredTags()
    {
        if (pendingTags == null || pendingTags.size() == 0)
        {
            return false;
        }

        // Each tag may match anywhere in the list, including value positions.
        if (pendingTags.contains(tagAppLabel) && pendingTags.contains(tagCardholderName) && pendingTags.contains(tagCurrencyCode))
        {
            return true;
        }

        return false;
    }

    /**
     * Both values are looked up in the stored response, so setResponse must have been called.
     */
    public boolean hasCardholderAndLabel()
    {
        String cardholderName = getTagValue(tagCardholderName);
        String appLabel = getTagValue(tagAppLabel);

        if (cardholderName != null && appLabel != null)
        {
            return true;
        }

        return false;
    }


    /**
     * Appends the pending tag/value pairs whose tag is not already in the response's list,
     * then encodes every pair as TLV.
     */
    public StringBuffer buildTlvData(ParsedResponse response)
    {
        // The parameter shadows the stored response; only the argument is read here. Copying its
        // list keeps the response's own list unchanged.
        ArrayList<String> availList = new ArrayList<String>();
        availList.addAll(response.getCardOutcome().getTagValueList());

        for (int n = 0; n < pendingTags.size(); n++)
        {
            String tag = pendingTags.get(n);
            // An existing tag wins and its pending value is skipped. The contains test also
            // matches value strings. An odd-length pending list makes get(n + 1) throw, and
            // nothing catches it here.
            if (!availList.contains(tag))
            {
                availList.add(tag);
                availList.add(pendingTags.get(n + 1));
                n++;
            }
            else
            {
                n++;
            }
        }

        StringBuffer tlvBlob = new StringBuffer();
        // One element is reused; tag and value are set before each encode, so nothing carries over
        // between pairs. Pairs are encoded in list order, outcome pairs first and then the added
        // pending pairs.
        TlvElement element = new TlvElement();
        for (int n = 0; n < availList.size(); n++)
        {
            String tag = availList.get(n);
            n++;
            String value = availList.get(n);

            element.setTag(tag);
            element.setValue(value);
            tlvBlob.append(element.encode());
        }

        return tlvBlob;
    }


    public boolean isApprovedOnline(ParsedResponse parsedResponse)
    {
        // Replaces the stored response, so later calls such as getError or fillTransactionResponse
        // read this one.
        setResponse(parsedResponse);

        String v = getTagValue("DFAE07");
        if (v == null)
        {
            return false;
        }

        // Only the value "01" (any case) counts as approved; a missing tag gives false.
        if (v.compareToIgnoreCase("01") == 0)
        {
            return true;
        }

        return false;
    }

    public boolean isChipCardResponse(ParsedResponse parsedResponse)
    {
        // Only E1 outcomes are checked. The transaction counts as chip when Tag48Parser parses and
        // reports no card present.
        if(parsedResponse.getCardOutcome()!=null&&parsedResponse.getCardOutcome().getResponseCode() == ResponseData.ResponseCode.E1)
        {
            ArrayList<String> cardOutcome = parsedResponse.getCardOutcome().getTagValueList();

            Tag48Parser parser = new Tag48Parser();
            boolean chipTransaction = false;

            // A failed parse leaves the result false, the same as a card reported present.
            if(parser.parse(cardOutcome))
            {
                if(!parser.isCardPresent())
                {
                    chipTransaction = true;
                }
            }

            return chipTransaction;
        }

        return false;
    }

    public boolean isAmexPan(String maskedPan)
    {
        // Needs at least two characters, or three with a leading ';', because a shorter string
        // makes substring throw.
        if(maskedPan==null||maskedPan.isEmpty())
        {
            return false;
        }

        String leadingDigits = "";

        //skip a leading ';' before reading the first two digits
        if(maskedPan.substring(0, 1).equals(";"))
        {
            leadingDigits = maskedPan.substring(1, 3);
        }
        else
        {
            leadingDigits = maskedPan.substring(0, 2);
        }

        // e.g. ";371234..." reads "37" and returns true.
        if(leadingDigits.equalsIgnoreCase("34") || leadingDigits.equalsIgnoreCase("37"))
        {
            return true;
        }

        return false;
    }

    /**
     * Brand               IIN/BIN Range
     * Visa                400000 – 499999
     * MasterCard          510000 – 559999
     * American Express    340000 – 349999, 370000 – 379999
     *
     * The six digits are read after any leading ';'.
     */
    public String getCardBrand(String maskedPan)
    {
        // Requires at least seven characters even without a ';'. Null, shorter input, or a prefix
        // outside every range, e.g. 500000 to 509999, returns "MAG SWIPE".
        if(maskedPan!=null&&!maskedPan.isEmpty()&&maskedPan.length()>=7)
        {
            // Skips a leading ';' as in track data. A non-digit among the six characters makes
            // Integer.valueOf throw.
            int start = maskedPan.startsWith(";") ? 1 : 0;
            String substring = maskedPan.substring(start, start + 6);

            int pan = Integer.valueOf(substring);

            // e.g. "412345XXXXXX1234" reads 412345 and gives VISA.
            if(pan >=400000 && pan <=499999)
            {
                return "VISA";
            }
            else if(pan >=510000 && pan <=559999)
            {
                return "MASTERCARD";
            }
            else if((pan >=340000 && pan <=349999)
                    || ((pan >=370000 && pan <=379999)))
            {
                return "AMEX";
            }
        }

        return "MAG SWIPE";
    }



    public boolean isCvmRequest()
    {
        // Joins sw1 and sw2, e.g. "9F" and "43" give "9F43", which returns true. The comparison
        // ignores case.
        String sw1Sw2 = response.getSw1() + response.getSw2();

        if(sw1Sw2.toLowerCase().equalsIgnoreCase("9f43")|| sw1Sw2.toLowerCase().equalsIgnoreCase("9f44"))
        {
            return true;
        }

        return false;
    }

}
