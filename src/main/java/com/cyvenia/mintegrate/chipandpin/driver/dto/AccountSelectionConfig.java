package com.cyvenia.mintegrate.chipandpin.driver.dto;

import java.util.ArrayList;

/**
 * Account selection configuration: which card (by AID or BIN range) uses which line and key
 * configuration, the prompt lines, and the account keys offered on the reader.
 */
public class AccountSelectionConfig {

    /**
     * The lists are kept as passed, not copied, and the getters return those same lists, so
     * changes on either side show through.
     */
    private final ArrayList<AccountApplication> applications;
    private final ArrayList<AccountSection> sections;
    private final ArrayList<AccountGroup> groups;

    public AccountSelectionConfig(ArrayList<AccountApplication> applications, ArrayList<AccountSection> sections,
                                  ArrayList<AccountGroup> groups) {
        this.applications = applications;
        this.sections = sections;
        this.groups = groups;
    }

    /** The card configurations, in the order given. */
    public ArrayList<AccountApplication> getApplications() {
        return applications;
    }

    /** The key configurations. */
    public ArrayList<AccountSection> getSections() {
        return sections;
    }

    /** The line configurations. */
    public ArrayList<AccountGroup> getGroups() {
        return groups;
    }

    /**
     * A card configuration: AIDs, BIN ranges, and the key and line configuration ids it uses.
     */
    public static class AccountApplication {
        private final ArrayList<AccountIdentifier> identifiers;
        private final ArrayList<AccountPair> pairs;
        private final String keyConfigId;
        private final String lineConfigId;

        /**
         * Constructor order is key configuration id, then line configuration id. They read back as
         * getValue and getLabel.
         */
        public AccountApplication(ArrayList<AccountIdentifier> identifiers, ArrayList<AccountPair> pairs,
                                  String keyConfigId, String lineConfigId) {
            this.identifiers = identifiers;
            this.pairs = pairs;
            this.keyConfigId = keyConfigId;
            this.lineConfigId = lineConfigId;
        }

        public ArrayList<AccountIdentifier> getIdentifiers() {
            return identifiers;
        }

        public ArrayList<AccountPair> getPairs() {
            return pairs;
        }

        /** The key configuration id. */
        public String getValue() {
            return keyConfigId;
        }

        /** The line configuration id. */
        public String getLabel() {
            return lineConfigId;
        }
    }

    /**
     * An AID prefix, or "*" for any card.
     */
    public static class AccountIdentifier {
        /**
         * "*" stands for any card rather than an AID prefix.
         */
        private final String id;

        public AccountIdentifier(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * A BIN range: the code is the upper bound, the description the lower bound.
     */
    public static class AccountPair {
        private final String binMin;
        private final String binMax;

        /**
         * Arguments are lower bound, then upper bound. getCode reads back binMax and
         * getDescription reads back binMin.
         */
        public AccountPair(String binMin, String binMax) {
            this.binMin = binMin;
            this.binMax = binMax;
        }

        public String getCode() {
            return binMax;
        }

        public String getDescription() {
            return binMin;
        }
    }

    /**
     * A key configuration: its id and the account keys it offers.
     */
    public static class AccountSection {
        private final String keyConfigId;
        private final ArrayList<AccountTags> entries;

        /**
         * getKey is the key configuration id that a card configuration's getValue names.
         */
        public AccountSection(String keyConfigId, ArrayList<AccountTags> entries) {
            this.keyConfigId = keyConfigId;
            this.entries = entries;
        }

        public String getKey() {
            return keyConfigId;
        }

        public ArrayList<AccountTags> getEntries() {
            return entries;
        }
    }

    /**
     * A line configuration: its id and the prompt lines.
     */
    public static class AccountGroup {
        private final String lineConfigId;
        private final ArrayList<AccountRecord> items;

        /**
         * getName is the line configuration id that a card configuration's getLabel names.
         */
        public AccountGroup(String lineConfigId, ArrayList<AccountRecord> items) {
            this.lineConfigId = lineConfigId;
            this.items = items;
        }

        public String getName() {
            return lineConfigId;
        }

        public ArrayList<AccountRecord> getItems() {
            return items;
        }
    }

    /**
     * One prompt line: its number and its index.
     */
    public static class AccountRecord {
        private final String line;
        private final String lineIndex;

        /**
         * getTag returns the line number and getData returns its index.
         */
        public AccountRecord(String line, String lineIndex) {
            this.line = line;
            this.lineIndex = lineIndex;
        }

        public String getTag() {
            return line;
        }

        public String getData() {
            return lineIndex;
        }
    }

    /**
     * One account key: the key code sent by the reader, the card type it stands for, and the
     * line and key configuration that follow it.
     */
    public static class AccountTags {
        private final String keymap;
        private final String cardType;
        private final String lineConfigId;
        private final String keyConfigId;

        /**
         * getAid and getIndex both return the key code. getLabel and getName both return the card
         * type. getPriority returns the line configuration id and getTerminalCode the key
         * configuration id.
         */
        public AccountTags(String keymap, String cardType, String lineConfigId, String keyConfigId) {
            this.keymap = keymap;
            this.cardType = cardType;
            this.lineConfigId = lineConfigId;
            this.keyConfigId = keyConfigId;
        }

        public String getAid() {
            return keymap;
        }

        public String getIndex() {
            return keymap;
        }

        public String getLabel() {
            return cardType;
        }

        public String getName() {
            return cardType;
        }

        public String getPriority() {
            return lineConfigId;
        }

        public String getTerminalCode() {
            return keyConfigId;
        }
    }
}
