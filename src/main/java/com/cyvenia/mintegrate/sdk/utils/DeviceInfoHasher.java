package com.cyvenia.mintegrate.sdk.utils;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders device info entries by name and computes a combined hash of them
 */
public class DeviceInfoHasher implements Comparator
{
    /**
     * Calculate the hash of the device info entries from the list
     *
     * @param configFileList list of entries to hash
     * @return common hash of the entries, 0 if the list is empty
     */
    public static int hashDeviceInfo(ArrayList<MIURAGetDeviceInfoResponse.ConfigFile> configFileList)
    {
        // Sorting a copy leaves the order of the caller's list unchanged.
        ArrayList<MIURAGetDeviceInfoResponse.ConfigFile> deviceConfigFiles = new ArrayList<>(configFileList);

        if (deviceConfigFiles == null || deviceConfigFiles.size() == 0) return 0;
        // Sorting by name makes the hash independent of input order. Collections.sort is stable,
        // so entries with the same name keep their input order.
        Collections.sort(deviceConfigFiles, new DeviceInfoHasher());
        StringBuffer sb = new StringBuffer();
        for (MIURAGetDeviceInfoResponse.ConfigFile configFile : deviceConfigFiles)
        {
            sb.append(configFile.getName());
            sb.append(configFile.getValue());
        }
        // String.hashCode is defined by the language, so equal entries give the same value on
        // every run.
        return sb.toString().hashCode();
    }

    public int compareItems(MIURAGetDeviceInfoResponse.ConfigFile t1, MIURAGetDeviceInfoResponse.ConfigFile t2)
    {
        return t1.getName().compareTo(t2.getName());
    }

    @Override
    public int compare(Object configFile1, Object configFile2)
    {
        return compareItems((MIURAGetDeviceInfoResponse.ConfigFile) configFile1, (MIURAGetDeviceInfoResponse.ConfigFile) configFile2);
    }
}
