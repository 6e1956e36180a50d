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
 * class. Each region is handed out as a ReceiptDetails whose slots carry the settings: terminalId =
 * validation host, serialNumber = integrator name, receiptNumber = reseller id, firmwareVersion =
 * reader country code, offline = contactless, printed = swipe, cardPresent = EFTPOS/EMV,
 * cancelled = PIN bypass, smsSent = force online PIN for credit, receiptLines = pure EFTPOS AIDs,
 * voided = legacy POS entry mode, emailed = reader registration, refundable = fetch user settings,
 * approved = merchant signature required, signed = sandbox mode, pageCount = update check
 * interval in minutes.
 */
public class GatewayConfigRegistry {
    private static final String CONFIG_FILE = "gateway_config.json";
    private static GatewayConfigRegistry instance;

    private final Map<String, ReceiptDetails> configs = new HashMap<>();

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
        d.setTerminalId(c.validationHost);
        d.setSerialNumber(c.integratorName);
        d.setReceiptNumber(c.resellerId);
        d.setFirmwareVersion(c.readerCountryCode);
        d.setOffline(c.contactlessSupported);
        d.setPrinted(c.swipeSupported);
        d.setCardPresent(c.eftposSupported);
        d.setCancelled(c.pinBypassSupported);
        d.setSmsSent(c.forceOnlinePinForCredit);
        d.setReceiptLines(c.pureEftposAids != null ? c.pureEftposAids : new ArrayList<String>());
        d.setVoided(c.legacyPosEntryMode);
        d.setEmailed(c.readerRegistration);
        d.setRefundable(c.fetchUserSettings);
        d.setApproved(c.merchantSignatureRequired);
        d.setSigned(c.sandboxMode);
        d.setPageCount(c.updateCheckIntervalMinutes);
        return d;
    }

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
        return regionCode == null ? null : configs.get(regionCode);
    }

    public boolean hasConfig(String regionCode) {
        return getConfig(regionCode) != null;
    }
}
