/*
 * Reads a JSON object keyed by region code into RegionConfig values with Gson, converts each one
 * to a ReceiptDetails and keeps them in a map for the life of the process. getInstance builds the
 * one instance on first use under a lock, and after that getConfig and hasConfig only read the
 * map. A missing file, a null parse result or an IO error leaves the map empty, so every lookup
 * then returns null.
 */
package com.cyvenia.mintegrate.sdk.dto;

import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gateway configuration per region, loaded once from the bundled gateway_config.json beside this
 * class. Each region is handed out as a ReceiptDetails that carries each setting under the same
 * name, except sandbox mode, which is held in the signed flag.
 */
public class GatewayConfigRegistry {
    private static final String CONFIG_FILE = "gateway_config.json";
    private static GatewayConfigRegistry instance;

    private final Map<String, ReceiptDetails> configs = new HashMap<>();

    /**
     * Gson fills these fields by matching JSON keys to field names, so renaming a field changes
     * the key it reads; absent booleans stay false, absent numbers stay 0 and an absent list stays
     * null.
     */
    private static class RegionConfig {
        String validationHost;
        String integratorName;
        String resellerId;
        String readerCountryCode;
        boolean contactlessSupported;
        boolean swipeSupported;
        boolean eftposSupported;
        boolean pinBypassSupported;
        boolean forceOnlinePinForCredit;
        ArrayList<String> pureEftposAids;
        boolean legacyPosEntryMode;
        boolean readerRegistration;
        boolean fetchUserSettings;
        boolean merchantSignatureRequired;
        boolean sandboxMode;
        int updateCheckIntervalMinutes;
    }

    private GatewayConfigRegistry() {
        InputStream in = GatewayConfigRegistry.class.getResourceAsStream(CONFIG_FILE);
        if (in == null) {
            // With no bundled file the registry stays empty instead of failing.
            return;
        }
        try {
            Map<String, RegionConfig> regions = new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                    new TypeToken<Map<String, RegionConfig>>() {}.getType());
            if (regions != null) {
                for (Map.Entry<String, RegionConfig> entry : regions.entrySet()) {
                    configs.put(entry.getKey(), toDetails(entry.getValue()));
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    private static ReceiptDetails toDetails(RegionConfig c) {
        ReceiptDetails d = new ReceiptDetails();
        d.setValidationHost(c.validationHost);
        d.setIntegratorName(c.integratorName);
        d.setResellerId(c.resellerId);
        d.setReaderCountryCode(c.readerCountryCode);
        d.setContactlessSupported(c.contactlessSupported);
        d.setSwipeSupported(c.swipeSupported);
        d.setEftposSupported(c.eftposSupported);
        d.setPinBypassSupported(c.pinBypassSupported);
        d.setForceOnlinePinForCredit(c.forceOnlinePinForCredit);
        // A region with no pureEftposAids key gets an empty list, so details built here never hold
        // a null list.
        d.setPureEftposAids(c.pureEftposAids != null ? c.pureEftposAids : new ArrayList<String>());
        d.setLegacyPosEntryMode(c.legacyPosEntryMode);
        d.setReaderRegistration(c.readerRegistration);
        d.setFetchUserSettings(c.fetchUserSettings);
        d.setMerchantSignatureRequired(c.merchantSignatureRequired);
        d.setSigned(c.sandboxMode);
        d.setUpdateCheckIntervalMinutes(c.updateCheckIntervalMinutes);
        return d;
    }

    /**
     * synchronized stops concurrent first calls from building two instances; the file is read only
     * once, inside the constructor.
     */
    public static synchronized GatewayConfigRegistry getInstance() {
        if (instance == null) {
            instance = new GatewayConfigRegistry();
        }
        return instance;
    }

    /**
     * Returns null for an unknown region.
     */
    public ReceiptDetails getConfig(String regionCode) {
        // Each call for a region returns the same ReceiptDetails object, so a change one caller
        // makes to it is seen by every later caller.
        return regionCode == null ? null : configs.get(regionCode);
    }

    public boolean hasConfig(String regionCode) {
        return getConfig(regionCode) != null;
    }
}
