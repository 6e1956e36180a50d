/*
 * Extracts device details from a parsed response whose card outcome holds a flat token list, in
 * which each tag token is followed by its value token. setSource must be called before any lookup.
 * findValue returns the token that follows a tag. parseDeviceInfo uses it for the serial number,
 * then collects name/version pairs into the response and into entries, and swaps the files whose
 * names mention OS and MPI. Each public parse method returns true on failure and false on success.
 */
package com.cyvenia.mintegrate.chipandpin.driver.deviceinfo;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

import java.util.ArrayList;

public class DeviceInfoParser {

    private ParsedResponse response;
    /**
     * Holds decoded name/version pairs in the order collectConfigFiles found them. The list is
     * never cleared, so repeat calls on one instance append to it.
     */
    private ArrayList<TlvEntry> entries;

    private final String TAG_SERIAL_NUMBER = "9F1E";
    private final String TAG_CONFIG = "DF0D";
    private final String TAG_CONFIG_ALT = "DF7F";
    private final String TAG_BATTERY = "DFA20A";

    public DeviceInfoParser() {
        entries = new ArrayList<>();
    }

    private ParsedResponse getSource() {
        return response;
    }

    public void setSource(ParsedResponse response) {
        this.response = response;
    }

    /**
     * Only the first occurrence of the tag counts, including one that appears in a value position.
     * Returns null when there is no outcome, no token list or no such tag, or when the tag is the
     * last token (the resulting exception is ignored). Example: tokens [9F1E, AB12] give "AB12"
     * for 9F1E.
     */
    public String findValue(String tag) {
        ResponseData data = response.getCardOutcome();

        if (data == null) {
            return null;
        }
        ArrayList<String> parts = data.getTokens();
        try {
            if (parts != null && parts.contains(tag)) {
                int index = parts.indexOf(tag);
                return parts.get(index + 1);
            }
        } catch (RuntimeException ex) {
            // ignore
        }

        return null;
    }

    /**
     * Returns true if the serial number is missing or no config file was collected. The serial
     * number is stored as text converted from its hex token.
     */
    public boolean parseDeviceInfo(MIURAGetDeviceInfoResponse response) {
        boolean fail;
        String serialNumber = findValue(TAG_SERIAL_NUMBER);

        fail = serialNumber == null;
        if (fail) return fail;

        response.setDeviceSerialNumber(HexUtil.hexToString(serialNumber));
        fail = collectConfigFiles(response);

        if (fail) return fail;

        int mpiIndex = -1, osIndex = -1;

        // A name containing "OS" is tested before "MPI", so a name containing both counts as OS.
        // When several names match, the last one sets the version.
        for (int index = 0; index < entries.size(); index++) {
            TlvEntry entry = entries.get(index);
            String val = entry.getValue();
            if (val.contains("OS") || val.contains("os")) {
                osIndex = index;
                response.setOSVersion(entry.getAltValue());
            } else if (val.contains("MPI") || val.contains("mpi")) {
                mpiIndex = index;
                response.setMPIVersion(entry.getAltValue());
            }
        }

        // The indexes come from entries, so they select the matching files only when both the
        // response's list and entries were empty before collection.
        if (osIndex != -1 && mpiIndex != -1) {
            ArrayList<MIURAGetDeviceInfoResponse.ConfigFile> array = response.getConfigFileArray();
            MIURAGetDeviceInfoResponse.ConfigFile a = array.get(osIndex);
            MIURAGetDeviceInfoResponse.ConfigFile b = array.get(mpiIndex);
            response.getConfigFileArray().set(mpiIndex, a);
            response.getConfigFileArray().set(osIndex, b);
        }

        return fail;
    }

    /**
     * Finds each DF0D token, takes the next token as the name, and takes the version from the
     * fourth token if the third is DF7F. Example: for tokens [DF0D, n, DF7F, v, DF0D, m, 9F1E, s],
     * i=0 yields n with v and jumps to 4, then i=4 yields m without a version. A trailing name
     * with no token after it throws, so that file is skipped and true is returned.
     */
    private boolean collectConfigFiles(MIURAGetDeviceInfoResponse response) {
        boolean fail = true;
        ResponseData data = this.response.getCardOutcome();

        if (data == null) return fail;

        ArrayList<String> parts = data.getTokens();

        for (int i = 0; i < parts.size(); i++) {
            try {
                // If DF0D never appears, nothing is collected and the method returns true.
                if (parts != null && parts.contains(TAG_CONFIG)) {
                    TlvEntry entry = new TlvEntry();
                    if (parts.get(i).compareToIgnoreCase(TAG_CONFIG) == 0) {
                        MIURAGetDeviceInfoResponse.ConfigFile configFile = new MIURAGetDeviceInfoResponse.ConfigFile();
                        String val = parts.get(i+1);
                        entry.setValue(HexUtil.hexToString(val));
                        configFile.setName(HexUtil.hexToString(val));
                        int next = i + 2;
                        if (parts.get(next).compareToIgnoreCase(TAG_CONFIG_ALT) == 0) {
                            val = parts.get(next+1);
                            entry.setAltValue(HexUtil.hexToString(val));
                            configFile.setVersion(HexUtil.hexToString(val));
                        }
                        response.getConfigFileArray().add(configFile);
                        entries.add(entry);
                        // Skip past the version slot when it was present
                        i = (parts.get(next).compareToIgnoreCase(TAG_CONFIG_ALT) == 0) ? next + 1 : next - 1;
                        fail = false;
                    }
                }
            } catch (RuntimeException ex) {
                fail = true;
            }
        }
        return fail;
    }

    /**
     * Converts the hex value to an int; returns true only when the tag is absent.
     */
    public boolean parseBatteryLevel(MIURAGetDeviceInfoResponse response) {
        boolean fail;
        String batteryLevel = findValue(TAG_BATTERY);

        fail = batteryLevel == null;
        if (fail) return fail;

        response.setBatteryLevel(HexUtil.hexToInt(batteryLevel));

        return fail;
    }

    /**
     * Walks the tokens the same way as collectConfigFiles but adds only to the response's list,
     * leaving entries and the OS/MPI order untouched.
     */
    public boolean appendConfigFiles(MIURAGetDeviceInfoResponse response) {
        boolean fail = true;
        ResponseData data = this.response.getCardOutcome();

        if (data == null) return fail;

        ArrayList<String> parts = data.getTokens();

        for (int i = 0; i < parts.size(); i++) {
            try {
                if (parts != null && parts.contains(TAG_CONFIG)) {
                    MIURAGetDeviceInfoResponse.ConfigFile configFile = new MIURAGetDeviceInfoResponse.ConfigFile();
                    if (parts.get(i).compareToIgnoreCase(TAG_CONFIG) == 0) {
                        String val = parts.get(i+1);
                        configFile.setName(HexUtil.hexToString(val));
                        int next = i + 2;
                        if (parts.get(next).compareToIgnoreCase(TAG_CONFIG_ALT) == 0) {
                            val = parts.get(next+1);
                            configFile.setVersion(HexUtil.hexToString(val));
                        }
                        response.getConfigFileArray().add(configFile);
                        // Skip past the version slot when it was present
                        i = (parts.get(next).compareToIgnoreCase(TAG_CONFIG_ALT) == 0) ? next + 1 : next - 1;
                        fail = false;
                    }
                }
            } catch (RuntimeException ex) {
                fail = true;
            }
        }

        return fail;
    }

    /**
     * value holds the decoded config name, and altValue holds its version, or null when no DF7F
     * token followed.
     */
    private static class TlvEntry {
        private String value;
        private String altValue;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getAltValue() {
            return altValue;
        }

        public void setAltValue(String altValue) {
            this.altValue = altValue;
        }
    }
}
