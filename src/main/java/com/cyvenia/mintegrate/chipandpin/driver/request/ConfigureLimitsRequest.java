package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipandPin ConfigureLimits Request byte builder.
 *
 */
public class ConfigureLimitsRequest extends MiuraCommandRequest {


    public ConfigureLimitsRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("D2");
        header.setIns("04");
        header.setP1("01");
        header.setP2("01");

        payload = new TlvBuilder();
    }

    /**
     * Each limit takes two bytes; a disabled limit is sent as 0000. An amount above FFFF is left
     * longer than four characters, which moves the following fields.
     */
    public void buildLimitsRequest(boolean cvmLimit,
                                   int cvmAmount,
                                   boolean noCvmLimit,
                                   int noCvmAmount,
                                   boolean floorLimit,
                                   int floorAmount) {

        StringBuffer sb = new StringBuffer();
        sb.append("DFA206");

        StringBuffer buf = new StringBuffer();

        if (cvmLimit) {
            String cvm = HexUtil.toHex(cvmAmount);

            // Pad out the string
            int length = 4 - cvm.length();
            for (int i = length; i > 0; --i) {
                buf.append("0");
            }

            buf.append(cvm);
        } else {
            // Zero stands in for an unset limit, so there is no way to send both enabled and zero.
            buf.append("0000");
        }

        if (noCvmLimit) {
            String noCvm = HexUtil.toHex(noCvmAmount);

            // Pad out the string
            int length = 4 - noCvm.length();
            for (int i = length; i > 0; --i) {
                buf.append("0");
            }

            buf.append(noCvm);
        } else {
            buf.append("0000");
        }

        if (floorLimit) {
            String floor = HexUtil.toHex(floorAmount);

            // Pad out the string
            int length = 4 - floor.length();
            for (int i = length; i > 0; --i) {
                buf.append("0");
            }

            buf.append(floor);
        } else {
            buf.append("0000");
        }

        // The length is normally 06: three fields of two bytes each.
        sb.append(HexUtil.toHex(buf.length() / 2));
        sb.append(buf);

        // This element follows the limits with a fixed two-byte value.
        sb.append("DFA207");
        sb.append("02");
        sb.append("0100");

        TlvElement templateTlv = new TlvElement();
        templateTlv.setValue(sb.toString());
        templateTlv.setTag("E0");

        payload.setData(templateTlv.encode());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }

}
