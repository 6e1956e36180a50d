package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Chip and Pin AmountRequest byte builder.
 *
 */
public class AmountRequest extends MiuraCommandRequest {

    /**
     * The header is built without P1 and P2; buildTransactionRequest sets them and must run before
     * toBytes.
     */
    public AmountRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("00");
        header.setIns("D7");

        payload = new TlvBuilder();
    }

    private final String templateTag = "E0";
    private final String offsetTag = "DFA301";
    private final String lengthTag = "DFA302";
    private final String limitTag = "DFA303";
    /**
     * Sent as the value of the limit tag, hex encoded.
     */
    private final int maxValue = 100;

    public void buildTransactionRequest(int offset, int hexLength, boolean isLastChunk) {
        // P1 01 marks the last chunk of the file; P2 is always 00.
        if (isLastChunk) {
            header.setP1("01");
            header.setP2("00");
        } else {
            header.setP1("00");
            header.setP2("00");
        }

        String offsetString = HexUtil.toHex(offset);

        StringBuffer sb = new StringBuffer();

        // Add padding if the value is not 6 chars
        if (offsetString.length() != 6) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < (6 - offsetString.length()); i++) {
                buf.append("0");
            }

            buf.append(offsetString);
            offsetString = buf.toString();
        }

        TlvElement offsetElement = new TlvElement();
        offsetElement.setTag(offsetTag);
        offsetElement.setValue(offsetString);

        sb.append(offsetElement.encode());

        // The length is given in hex characters and halved to bytes before encoding, so 36 is
        // sent as "000012".
        String lengthString = HexUtil.toHex(hexLength / 2);

        // Same three-byte left padding as the offset.
        if (lengthString.length() != 6) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < (6 - lengthString.length()); i++) {
                buf.append("0");
            }

            buf.append(lengthString);
            lengthString = buf.toString();
        }

        TlvElement lengthElement = new TlvElement();
        lengthElement.setTag(lengthTag);
        lengthElement.setValue(lengthString);

        sb.append(lengthElement.encode());

        TlvElement limitElement = new TlvElement();
        limitElement.setTag(limitTag);
        limitElement.setValue(HexUtil.toHex(maxValue));

        sb.append(limitElement.encode());

        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag(templateTag);
        tlvElement.setValue(sb.toString());

        // Replaced so the payload holds only the E0 template and not the loose inner elements as
        // well.
        sb = new StringBuffer();
        sb.append(tlvElement.encode());

        payload.setData(sb.toString());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Payload length
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }
}
