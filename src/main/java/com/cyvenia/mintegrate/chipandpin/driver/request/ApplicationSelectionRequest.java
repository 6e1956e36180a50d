package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAApplicationSummary;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipAndPin ApplicationSelecton Request byte builder.
 *
 */
public class ApplicationSelectionRequest extends MiuraCommandRequest {



    /**
     * Sends no payload; the other constructors reuse this header and add an E0 template.
     */
    public ApplicationSelectionRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("DE");
        header.setIns("D2");
        header.setP1("00");
        header.setP2("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }

    public ApplicationSelectionRequest(MIURAApplicationSummary summary) {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("DE");
        header.setIns("D2");
        header.setP1("00");
        header.setP2("00");

        payload = new TlvBuilder();
        StringBuffer sb = new StringBuffer();

        sb.append("9F06");
        // The byte length of the hex application ID, for example "A0000000031010" gives 07. An
        // odd-length ID loses its half byte from this count.
        sb.append(HexUtil.toHex(summary.getApplicationId().length() / 2));
        sb.append(summary.getApplicationId());

        payload.setData(sb.toString());

        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag("E0");
        tlvElement.setValue(payload.getData());

        payload.setData(tlvElement.encode());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);
        // Le 00 is added for this form and the boolean form, but not for the tags form.
        payload.setLe("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length,
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }

    /**
     * Application selection request to device handle application selection
     *
     * @param shouldDeviceHandleApplicationSelection Boolean variable if set to true means device handles application selection else the same is handled at application layer
     */
    public ApplicationSelectionRequest(boolean shouldDeviceHandleApplicationSelection) {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("DE");
        header.setIns("D2");
        header.setP1("00");
        header.setP2("00");

        payload = new TlvBuilder();
        StringBuffer sb = new StringBuffer();

        sb.append("DFA20B");
        sb.append("01");

        // The value is inverted: true sends 00 and false sends 01.
        if (shouldDeviceHandleApplicationSelection) {
            sb.append("00");
        } else {
            sb.append("01");
        }

        payload.setData(sb.toString());

        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag("E0");
        tlvElement.setValue(payload.getData());

        payload.setData(tlvElement.encode());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);
        payload.setLe("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length,
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));

    }

    /**
     * tags must already be hex-encoded TLV; it is wrapped in E0 without checks.
     */
    public ApplicationSelectionRequest(String tags) {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("DE");
        header.setIns("D2");
        header.setP1("00");
        header.setP2("00");

        // Create the TLV payload, encapsulating the supplied tags
        payload = new TlvBuilder();
        payload.setData(tags);

        // Wrap the tags in an E0 template tag
        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag("E0");
        tlvElement.setValue(payload.getData());
        payload.setData(tlvElement.encode());

        // Set the length of the payload
        int size = payload.getData().length() / 2;
        String length = HexUtil.toHex(size);
        // No Le is set here, unlike the other payload constructors.
        payload.setLc(length);

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }

}
