/*
 * Holds a fixed account selection configuration as JSON text and returns a fresh copy of it on
 * each call. When its online-resource flag is true, ConfigLoader parses this text instead of
 * reading a file, into the same config type that AccountSelector works on. In the text, card
 * entries are matched by application ID or by card number prefix, and each entry names a display
 * line set and a key set that are defined further down in the same document.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

/**
 * Description: Built-in account selection config used to find EFTPOS information
 */

public class AccountSelectionJsonSource {

    /**
     * Static, so one buffer serves every caller; its content matters only during a call, because
     * each call clears it before refilling it.
     */
    static StringBuffer jsonBuffer = new StringBuffer();

    /**
     * Rebuilds the JSON in the shared buffer on each call and returns it.
     */
    public static String getAccountSelectionJson() {
        // Clearing first keeps repeated calls from piling up text: without it the second call
        // would return two JSON objects joined together, which is no longer a single parsable
        // document.
        jsonBuffer.setLength(0);
        // The three lists refer to each other by ID: each cardConfig entry names a lineConfigId
        // from lineIds and a keyConfigId from keyIds, so a new card entry must use IDs that exist
        // in those lists. The first entry lists AID prefixes and three four-digit BIN ranges, and
        // a card starting 3530 falls in the 3528 to 3589 range. The second entry uses * for both
        // AID and range as the catch-all. The cardType texts such as EFTPOS_CHQ and CREDIT are the
        // same substrings that AccountSelector.toTransactionType looks for.
        jsonBuffer.append( "{\n" +
                "  \"accountSelection\": {\n" +
                "    \"version\": \"Payco-1.0.0\",\n" +
                "    \"cardConfig\": [\n" +
                "    {\n" +
                "        \"comment\": \"For AMEX and JCB\",\n" +
                "        \"AID\": [\"A000000025\", \"A0000000651010\"],\n" +
                "        \"BIN-RANGE\": [\n" +
                "          {\n" +
                "            \"BIN-MinRange\": \"3400\",\n" +
                "            \"BIN-MaxRange\": \"3499\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"BIN-MinRange\": \"3528\",\n" +
                "            \"BIN-MaxRange\": \"3589\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"BIN-MinRange\": \"3700\",\n" +
                "            \"BIN-MaxRange\": \"3799\"\n" +
                "          }\n" +
                "        ],\n" +
                "        \"lineConfigId\": \"line10001\",\n" +
                "        \"keyConfigId\": \"key10005\"\n" +
                "      },\n" +
                "      {\n" +
                "        \"comment\": \"For all cards.\",\n" +
                "        \"AID\": [\n" +
                "          \"*\"\n" +
                "        ],\n" +
                "        \"BIN-RANGE\": [\n" +
                "          {\n" +
                "            \"BIN-MinRange\": \"*\",\n" +
                "            \"BIN-MaxRange\": \"*\"\n" +
                "          }\n" +
                "        ],\n" +
                "        \"lineConfigId\": \"line10001\",\n" +
                "        \"keyConfigId\": \"key10001\"\n" +
                "      }\n" +
                "    ],\n" +
                "    \"lineIds\": [\n" +
                "      {\n" +
                "        \"lineConfigId\": \"line10001\",\n" +
                "        \"comment\": \"L1: Please Select L2: Account L3: CHQ SAV CR\",\n" +
                "        \"lineConfig\": [\n" +
                "          {\n" +
                "            \"line\": \"1\",\n" +
                "            \"lineIndex\": \"1\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"line\": \"2\",\n" +
                "            \"lineIndex\": \"31\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"line\": \"3\",\n" +
                "            \"lineIndex\": \"16\"\n" +
                "          }\n" +
                "        ]\n" +
                "      }\n" +
                "    ],\n" +
                "    \"keyIds\": [\n" +
                "      {\n" +
                "        \"keyConfigId\": \"key10001\",\n" +
                "        \"comment\": \"31 CHQ 32 SAV 33 CR\",\n" +
                "        \"keyConfig\": [\n" +
                "          {\n" +
                "            \"keymap\": \"31\",\n" +
                "            \"cardType\": \"EFTPOS_CHQ\",\n" +
                "            \"lineConfigId\": \"\",\n" +
                "            \"keyConfigId\": \"\",\n" +
                "            \"accountTypeId\": \"32\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"keymap\": \"32\",\n" +
                "            \"cardType\": \"EFTPOS_SAV\",\n" +
                "            \"lineConfigId\": \"\",\n" +
                "            \"keyConfigId\": \"\",\n" +
                "            \"accountTypeId\": \"32\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"keymap\": \"33\",\n" +
                "            \"cardType\": \"CREDIT\",\n" +
                "            \"lineConfigId\": \"\",\n" +
                "            \"keyConfigId\": \"\",\n" +
                "            \"accountTypeId\": \"33\"\n" +
                "          }\n" +
                "        ]\n" +
                "      },\n" +
                "      {\n" +
                "        \"keyConfigId\": \"key10005\",\n" +
                "        \"comment\": \"33 CR only\",\n" +
                "        \"keyConfig\": [\n" +
                "          {\n" +
                "            \"keymap\": \"33\",\n" +
                "            \"cardType\": \"CREDIT\",\n" +
                "            \"lineConfigId\": \"\",\n" +
                "            \"keyConfigId\": \"\",\n" +
                "            \"accountTypeId\": \"33\"\n" +
                "          }\n" +
                "        ]\n" +
                "      }\n" +
                "    ]\n" +
                "  }\n" +
                "}");

        // toString builds a new String, so the caller keeps valid text even after a later call
        // clears the buffer.
        return jsonBuffer.toString();
    }


}
