/*
 * Builds a header-only command, EE E4 00 00, that setCardData can extend with a payload. When
 * encrypted data is given, the payload is an E0 item holding the clear data as ASCII hex under tag
 * 84 and the encrypted hex under DFAE06. The data length is then recomputed.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Sets the card data on the device.
 */
public class SetCardDataRequest extends ApduRequest {

    public SetCardDataRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("EE");
        header.setSubCode("E4");
        header.setParam1("00");
        header.setParam2("00");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }

    public void setCardData(String clearData, String encryptedData) {
        // With null encrypted data the payload stays absent, so the request keeps the header-only
        // data length of 4 bytes.
        if(encryptedData==null) {
            return;
        }
        payload = new TlvElement();
        StringBuffer sb = new StringBuffer();
        // The clear text becomes two hex digits per character, so "1234" gives 8 digits and length
        // 4. The encrypted data must already be hex.
        String hexData = HexUtil.asciiToHex(clearData);
        sb.append("84");
        sb.append(HexUtil.toHex(hexData.length()/2));
        sb.append(hexData);
        sb.append("DFAE06");
        sb.append(HexUtil.toHex(encryptedData.length()/2));
        sb.append(encryptedData);
        payload.setData(sb.toString());
        TlvBuilder tlvBuilder=new TlvBuilder();
        tlvBuilder.setTag("E0");
        tlvBuilder.setValue(payload.getData());
        payload.setData(tlvBuilder.build());
        String s = HexUtil.toHex(payload.getData().length()/2);
        payload.setLength(s);
        setDataLength(HexUtil.toHex((header.getLength()+payload.getSize())/2));

    }
}
