package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link DeviceInfoHasher} under the name the 001 reader-update classes use.
 */
public class ConfigFileParser extends DeviceInfoHasher {

    /**
     * The config signature of the reader's file list, as stored per serial.
     */
    public static int getConfigVersion(List<MIURAGetDeviceInfoResponse.ConfigFile> configFiles, String sdkVersion) {
        // sdkVersion is ignored. A copy of the list is hashed, not the caller's list object, and a
        // null list throws NullPointerException.
        return hashDeviceInfo(new ArrayList<MIURAGetDeviceInfoResponse.ConfigFile>(configFiles));
    }
}
