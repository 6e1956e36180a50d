package com.cyvenia.mintegrate.chipandpin.driver.parser;

import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountApplication;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountGroup;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountIdentifier;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountPair;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountRecord;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountSection;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountTags;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads the "accountSelection" JSON: "cardConfig" (AID list, BIN ranges, line and key ids),
 * "lineIds" (prompt lines) and "keyIds" (account keys).
 */
public class AccountSelectionDeserializer implements JsonDeserializer<AccountSelectionConfig> {

    @Override
    public AccountSelectionConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A missing "accountSelection", "cardConfig", "lineIds" or "keyIds" member gives null
        // here, and the first use then throws NullPointerException rather than JsonParseException.
        JsonObject root = json.getAsJsonObject().getAsJsonObject("accountSelection");

        ArrayList<AccountApplication> applications = new ArrayList<AccountApplication>();
        for (JsonElement e : root.getAsJsonArray("cardConfig")) {
            JsonObject card = e.getAsJsonObject();
            ArrayList<AccountIdentifier> identifiers = new ArrayList<AccountIdentifier>();
            for (JsonElement aid : card.getAsJsonArray("AID")) {
                // Each AID entry must be a JSON primitive; an object in the array makes
                // getAsString throw.
                identifiers.add(new AccountIdentifier(aid.getAsString()));
            }
            ArrayList<AccountPair> pairs = new ArrayList<AccountPair>();
            for (JsonElement r : card.getAsJsonArray("BIN-RANGE")) {
                JsonObject range = r.getAsJsonObject();
                // BIN bounds are kept as the strings given. A missing bound becomes null; it is
                // not rejected.
                pairs.add(new AccountPair(string(range, "BIN-MinRange"), string(range, "BIN-MaxRange")));
            }
            // Key and line config ids link this card to the keyIds and lineIds entries; nothing
            // here checks that they match.
            applications.add(new AccountApplication(identifiers, pairs,
                    string(card, "keyConfigId"), string(card, "lineConfigId")));
        }

        ArrayList<AccountGroup> groups = new ArrayList<AccountGroup>();
        for (JsonElement e : root.getAsJsonArray("lineIds")) {
            JsonObject group = e.getAsJsonObject();
            ArrayList<AccountRecord> items = new ArrayList<AccountRecord>();
            for (JsonElement l : group.getAsJsonArray("lineConfig")) {
                JsonObject line = l.getAsJsonObject();
                items.add(new AccountRecord(string(line, "line"), string(line, "lineIndex")));
            }
            groups.add(new AccountGroup(string(group, "lineConfigId"), items));
        }

        ArrayList<AccountSection> sections = new ArrayList<AccountSection>();
        for (JsonElement e : root.getAsJsonArray("keyIds")) {
            JsonObject section = e.getAsJsonObject();
            ArrayList<AccountTags> entries = new ArrayList<AccountTags>();
            JsonArray keys = section.getAsJsonArray("keyConfig");
            for (JsonElement k : keys) {
                JsonObject key = k.getAsJsonObject();
                entries.add(new AccountTags(string(key, "keymap"), string(key, "cardType"),
                        string(key, "lineConfigId"), string(key, "keyConfigId")));
            }
            sections.add(new AccountSection(string(section, "keyConfigId"), entries));
        }

        // The constructor takes key sections before line groups, the reverse of the order they are
        // read in.
        return new AccountSelectionConfig(applications, sections, groups);
    }

    /**
     * A missing member or JSON null gives null. Anything else goes through getAsString, so a
     * number 12 comes back as "12".
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
