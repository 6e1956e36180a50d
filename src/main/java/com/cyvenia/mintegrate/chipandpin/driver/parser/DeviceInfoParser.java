package com.cyvenia.mintegrate.chipandpin.driver.parser;

import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;

/**
 * Fills a device-info response from the reader's replies. Each check parses the last reply given
 * to {@link #parseResponse(CardResponse)} and returns true when it is invalid.
 */
public class DeviceInfoParser extends com.cyvenia.mintegrate.chipandpin.driver.deviceinfo.DeviceInfoParser {

    public void parseResponse(CardResponse response) {
        setSource(response);
    }

    /**
     * Serial number and configuration files from the transaction-mode (reset) reply.
     */
    public boolean isResetInvalid(MIURAGetDeviceInfoResponse response) {
        return parseDeviceInfo(response);
    }

    public boolean isBatteryInvalid(MIURAGetDeviceInfoResponse response) {
        return parseBatteryLevel(response);
    }

    public boolean isConfigInvalid(MIURAGetDeviceInfoResponse response) {
        return appendConfigFiles(response);
    }
}
