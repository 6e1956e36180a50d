package com.cyvenia.mintegrate.chipandpin.driver.response;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the reader reports about itself: name, serial number, KSN, battery level, OS and MPI
 * versions, the installed configuration files and other version entries by name.
 */
public class MIURAGetDeviceInfoResponse {

    private String deviceName;
    private String deviceSerialNumber;
    private String deviceKSN;
    /**
     * Reads 0 until setBatteryLevel is called.
     */
    private int batteryLevel;
    private String osVersion;
    private String mpiVersion;
    /**
     * Both collections start empty, never null. Their getters return them live, and callers fill
     * the config file list through getConfigFileArray.
     */
    private HashMap<String, String> deviceInfo = new HashMap<String, String>();
    private ArrayList<ConfigFile> configFileArray = new ArrayList<ConfigFile>();

    /**
     * A configuration file on the reader, by name and version.
     */
    public static class ConfigFile {

        private String name;
        private String version;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * getValue and getFileVersion both return the version.
         */
        public String getValue() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getFileName() {
            return name;
        }

        public String getFileVersion() {
            return version;
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceKSN() {
        return deviceKSN;
    }

    public void setDeviceKSN(String deviceKSN) {
        this.deviceKSN = deviceKSN;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setOSVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setMPIVersion(String mpiVersion) {
        this.mpiVersion = mpiVersion;
    }

    public void addDeviceInfo(String key, String value) {
        // A repeated key replaces the earlier value.
        deviceInfo.put(key, value);
    }

    public HashMap<String, String> getDeviceInfo() {
        return deviceInfo;
    }

    public ArrayList<ConfigFile> getConfigFileArray() {
        return configFileArray;
    }
}
