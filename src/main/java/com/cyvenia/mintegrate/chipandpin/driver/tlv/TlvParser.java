package com.cyvenia.mintegrate.chipandpin.driver.tlv;

import com.cyvenia.mintegrate.chipandpin.driver.resource.Strings;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import java.util.ArrayList;

/**
 * Parses TLV-formatted Hex string from card response and updates the result.
 */
public class TlvParser {

    /**
     * Tag used for every log line from this parser.
     */
    private String logTag = TlvParser.class.getSimpleName();

    private static final int MAX_LENGTH = 256;
    private static final int HEX_CHARS_PER_BYTE = 2;
    private static final int SINGLE_BYTE = 1;

    // constants to identify tag class
    private static int TAG_NONE = 0;
    private static int CLASS_APPLICATION_MASK = 0x40; // 01xxxxxx
    private static int CLASS_CONTEXT_MASK = 0x80; // 10xxxxxx
    private static int CLASS_PRIVATE_MASK = 0xC0; // 11xxxxxx
    private static int CONSTRUCTED_MASK = 0x20; // xx1xxxxx
    private static int TAG_NUMBER_MASK = 0x1F; // xxx11111

    // constants to check if tag or length is more than one byte
    private static int MORE_FOLLOWS_MASK = 0x80; // 1xxxxxxx
    private static int LONG_LENGTH_MASK = 0x80;	// 1xxxxxxx
    private static int SHORT_LENGTH_MAX = 0x7F;	// 01111111
    private static int LENGTH_BYTES_MASK = 0x0F; // xxxx1111

    /**
     * Length in hex characters of the current top-level template's value, set only when
     * parseElement runs with getTotalLength true.
     */
    private int expectedLength;
    private ResponseData result;
    private StringBuffer hexData = new StringBuffer();

    private ArrayList<String> entries;

    public TlvParser() {
        this.entries = new ArrayList<>();
        result = new ResponseData();
    }

    /**
     * Loads Hex string into the parser.
     */
    public void loadResponse(String response) {
        // Clears the buffer and entries so a reused parser never mixes a new response with an old
        // one; the result object starts fresh.
        hexData.delete(0, hexData.length()); // clear previous contents
        clearEntries();
        result = new ResponseData();
        hexData.append(response);
    }

    /**
     * Entries are a flat list of alternating tag then value, so readers must step through it two
     * at a time.
     */
    private void addEntry(String tag, String value) {
        entries.add(tag);
        entries.add(value);
    }

    private ArrayList<String> getEntries() {
        return this.entries;
    }

    public void clearEntries() {
        this.entries.clear();
    }

    /**
     * Parses TLV-formatted hex string.
     */
    public void parse() {
        LogUtils.log(this.logTag, "Parsing.. ");
        // Must run before parseElement because it sets the template class, data type and response
        // code on the result from the first byte.
        parseTagBytes(); // parse the template tag
        parseElement(0, true); // parse the BER-object from the 1st position
    }

    /**
     * Parses the first byte of the first tag in the hex string.
     */
    private void parseTagBytes() {
        try {
            // get first byte of tag
            StringBuffer element = new StringBuffer();
            // Reads only the first byte, two hex chars; a response shorter than that lands in the
            // catch and the result keeps its default settings.
            element.append(hexData.substring(0, 2));
            Integer temp = HexUtil.hexToInt(element.toString());

            // check tag class
            /*1.	Back to back 0 represents Universal Class - common to all applications
                2.	01 represents Application Class - unique to an application
                3.	10 represents Context-specific Class - specific to the environment
                4.	11 represents Private Class - specific to an entity */
            if ((temp.intValue() & CLASS_PRIVATE_MASK) == CLASS_PRIVATE_MASK) {
                result.setTagClass(ResponseData.TagClass.PRIVATE_CLASS);
            } else if ((temp.intValue() & CLASS_CONTEXT_MASK) == CLASS_CONTEXT_MASK) {
                result.setTagClass(ResponseData.TagClass.CONTEXT_SPECIFIC_CLASS);
            } else if ((temp.intValue() & CLASS_APPLICATION_MASK) == CLASS_APPLICATION_MASK) {
                result.setTagClass(ResponseData.TagClass.APPLICATION_CLASS);
            } else {
                result.setTagClass(ResponseData.TagClass.UNIVERSAL_CLASS);
            }

            // 6th bit is for Data Type of data object the data object could be either constructed or primitive
            if ((temp.intValue() & CONSTRUCTED_MASK) == CONSTRUCTED_MASK) {
                result.setDataType(ResponseData.DataType.CONSTRUCTED_DATA_OBJECT);
            } else {
                result.setDataType(ResponseData.DataType.PRIMITIVE_DATA_OBJECT);
            }

            // identify the template tag as a response code
            if ((temp.intValue() & 0xE0) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E0);
            } else if ((temp.intValue() & 0xE1) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E1);
            } else if ((temp.intValue() & 0xE2) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E2);
            } else if ((temp.intValue() & 0xE3) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E3);
            } else if ((temp.intValue() & 0xE4) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E4);
            } else if ((temp.intValue() & 0xE5) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E5);
            } else if ((temp.intValue() & 0xE6) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.E6);
            } else if ((temp.intValue() & 0xEE) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.EE);
            } else if ((temp.intValue() & 0x6F) == temp.intValue()) {
                result.setResponseCode(ResponseData.ResponseCode.SIX_F);
            }

        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the TLV elements organized into tree structure.
     */
    private void parseElement(int start, boolean getTotalLength) {
        boolean flag = false;
        try {
            StringBuffer currentTag = new StringBuffer(); // Tag
            StringBuffer tempBuffer = new StringBuffer();
            String currentLengthStr = "";// Length
            String currentValueStr = ""; // Value
            Integer currentLength;

            // Leading tag byte; bits 1 to 5 all set (0x1F) means more tag bytes follow.
            tempBuffer.append(hexData.substring(start, start + 2));
            start += 2;

            Integer leadingTagByte = HexUtil.hexToInt(tempBuffer.toString());
            Integer tempInt = leadingTagByte;
            currentTag.append(tempBuffer);

            if ((tempInt.intValue() & TAG_NUMBER_MASK) == TAG_NUMBER_MASK) {
                flag = true;
            }
            // format tag
            while (flag) {
                tempBuffer.delete(0, tempBuffer.length());
                tempBuffer.append(hexData.substring(start, start + 2));

                tempInt = HexUtil.hexToInt(tempBuffer.toString());

                // Subsequent tag bytes keep coming while bit 8 is set; the first byte without it
                // ends the tag, so 9F 02 gives tag "9F02".
                if ((tempInt.intValue() & MORE_FOLLOWS_MASK) == MORE_FOLLOWS_MASK) {
                    currentTag.append(tempBuffer);
                    start += 2;
                } else {
                    currentTag.append(tempBuffer);
                    start += 2;
                    flag = false;
                }
            }
            tempBuffer.delete(0, tempBuffer.length());
            tempBuffer.append(hexData.substring(start, start + 2));
            start += 2;

            tempInt = HexUtil.hexToInt(tempBuffer.toString());

            // Long form: the low nibble gives how many length bytes follow, for example 81 then 0A
            // gives a length of 10 bytes.
            if ((tempInt.intValue() & LONG_LENGTH_MASK) == LONG_LENGTH_MASK) {
                int numOfBytesForLength = tempInt.intValue() & LENGTH_BYTES_MASK;
                tempInt = Integer.valueOf(numOfBytesForLength);

                int temp = tempInt.intValue() * 2;

                currentLengthStr = hexData.substring(start, start + temp);
                start += temp;

            } else {
                currentLengthStr = tempBuffer.toString();
            }
            if (getTotalLength) {
                // Byte lengths are doubled because offsets here count hex characters.
                expectedLength = HexUtil.hexToInt(currentLengthStr) * 2;
            }
            currentLength = HexUtil.hexToInt(currentLengthStr) * 2;

            // For a constructed element this substring is the whole nested body, and recursion
            // then parses it again child by child.
            currentValueStr = hexData.substring(start, start + currentLength);

            // parse the current tlv element
            addEntry(currentTag.toString(), currentValueStr);

            /*
                If the BER-TLV tag field consists of a single byte or two or more bytes, bit 6 of the leading byte is used to
                indicate whether the TLV-coded data field is primitive or constructed
            */
            if ((leadingTagByte.intValue() & CONSTRUCTED_MASK) == CONSTRUCTED_MASK) {
                parseElement(start, false);
            } else {
                start += currentLength;
                // Check for next element, parses next if exists
                if (start + 2 <= expectedLength) {
                    parseElement(start, false);
                } else { // else, parse the next template if data remains
                    // Leftover data is treated as another top-level template and resets
                    // expectedLength.
                    if (start < hexData.length()) {
                        parseElement(start, true);
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException out) {
            LogUtils.log(this.logTag, "StringOutOfBoundException..");
            result.setErrorMessage(Strings.BER_TLV_PARSING_ERROR);
        } catch (NumberFormatException nfe) {
            LogUtils.log(this.logTag, "NumberFormatException..");
            result.setErrorMessage(Strings.BER_TLV_PARSING_ERROR);
        }
    }

    /**
     * Hands over the live entries list, so a later loadResponse or clearEntries also empties the
     * returned result's entries.
     */
    public ResponseData getResult() {
        result.setEntries( getEntries());
        return this.result;
    }
}
