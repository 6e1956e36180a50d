package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvElement;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Online Authorization Request.
 *
 */
public class OnlineAuthorizationRequest extends MiuraCommandRequest {

    private boolean onlineFlag = false;
    private String applicationLabel;
    private String accountNumber;
    private String merchantData;

    public OnlineAuthorizationRequest() {
        setHeaderCla("01");
        setHeaderIns("00");
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public void setMerchantData(String merchantData) {
        this.merchantData = merchantData;
    }

    /**
     * Left-pads with zeros to 12 characters, for example "1234" becomes "000000001234". Longer
     * values are not cut, and null throws.
     */
    private String padAccountNumber(String accountNumber) {
        int length = 12;
        StringBuffer buf = new StringBuffer(accountNumber);

        for (int i = buf.length(); i < length; i++) {
            buf.insert(0, "0");
        }

        return buf.toString();
    }

    public boolean isOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(boolean onlineFlag) {
        this.onlineFlag = onlineFlag;
    }

    /**
     * accountNumber, applicationLabel and merchantData must be set first, or this throws a
     * NullPointerException.
     */
    public void buildAuthRequest(boolean merchantAsciiCoded, String localeAlpha3) {

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("DE");
        header.setIns("D6");
        header.setP1("01");

        if (onlineFlag) {
            header.setP2("01");
        } else {
            header.setP2("00");
        }

        payload = new TlvBuilder();

        StringBuffer sb = new StringBuffer();

        // The length is fixed at 06, so the padded value must be 12 hex characters.
        sb.append("9F02");
        sb.append("06");
        sb.append(padAccountNumber(accountNumber));

        // Application Label TLV
        sb.append("50");
        String applicationLabelHex = HexUtil.asciiToHex(applicationLabel);
        sb.append(HexUtil.toHex(applicationLabelHex.length() / 2));
        sb.append(applicationLabelHex);

        if (merchantAsciiCoded) {

            // Merchant Data Tag.  Set as ASCII coded
            sb.append("DFAE22");

            // merchant data length  here is the length of the data
            sb.append(HexUtil.toHex(merchantData.length()));
            sb.append(HexUtil.asciiToHex(merchantData));

        } else {

            // Merchant Data Tag.  Set as binary coded
            sb.append("DFAE57");

            // merchant data is already hex, so its byte length is half its length
            sb.append(HexUtil.toHex(merchantData.length() / 2));
            sb.append(merchantData);

        }

        // Locale alpha 3 TLV
        sb.append("5F2A");
        sb.append("02");
        sb.append(localeAlpha3);


        payload.setData(sb.toString());

        TlvElement tlvElement = new TlvElement();
        tlvElement.setTag("E0");
        tlvElement.setValue(payload.getData());

        payload.setData(tlvElement.encode());

        // Set the length of the payload
        String length = HexUtil.toHex(payload.getData().length() / 2);
        payload.setLc(length);

        // Set the length of the body.
        // Body length consists of the following:
        // Header length, Data length, Payload length,
        setBodyLength(HexUtil.toHex((header.getLength() + payload.getLength()) / 2));
    }

}
