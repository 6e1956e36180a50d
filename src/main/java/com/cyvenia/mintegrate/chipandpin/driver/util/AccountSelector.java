/*
 * Works out which accounts a card may use, and then either completes the choice itself or asks the
 * listener to prompt the user. setSelectedConfig must be called first. selectAccount then matches
 * the card against the config's applications, by AID or, when no AID is given, by the first four
 * PAN digits, and applyConfig loads the account list and display lines for the matched entry. An
 * empty line ID means no prompt is needed, so the first account is reported as chosen; otherwise
 * onUserSelectionRequired receives the IDs and both lists. chooseAccount follows on to the key and
 * line set named by the account that was picked.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountApplication;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountGroup;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountIdentifier;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountPair;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountRecord;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountSection;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig.AccountTags;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;

import java.util.ArrayList;

public class AccountSelector {

    /**
     * Both callbacks are invoked synchronously from selectAccount or chooseAccount, on the
     * caller's thread.
     */
    public interface SelectionListener {
        /**
         * selectedAID is the first account's AID passed through Integer.valueOf, so that AID must
         * be plain decimal digits or a NumberFormatException is thrown before this runs.
         */
        public void onAccountSelProcessCompleted(MIURATransactionResponse.AccountType transactionType,
                                                 int selectedAID);

        /**
         * lines and accounts are the lists that applyConfig last loaded for lineID and keyID.
         */
        public void onUserSelectionRequired(String lineID, String keyID,
                                            ArrayList<AccountRecord> lines, ArrayList<AccountTags> accounts);
    }

    private SelectionListener listener;

    public AccountSelector(SelectionListener selListener) {
        this.listener = selListener;
    }

    /**
     * Left pointing at the matched application, or at the fallback one, after resolveLineConfig.
     */
    private AccountApplication currentCard = null;
    /**
     * Must be set before selectAccount or chooseAccount, since both read it through
     * resolveLineConfig or applyConfig.
     */
    private AccountSelectionConfig selectedConfig;
    /**
     * Entries of the section whose key contains keyId; if no section matches, the list from the
     * previous call is kept.
     */
    private ArrayList<AccountTags> accounts;
    /**
     * keyId and lineId are static, so every instance shares them, and each resolve or choose
     * overwrites them.
     */
    private static String keyId = null;
    private static String lineId = null;
    private ArrayList<AccountRecord> lines;


    public void setSelectedConfig(AccountSelectionConfig config) {
        this.selectedConfig = config;
    }


    /**
     * A non-empty aid takes precedence and the pan is then not read; pass a null or empty aid to
     * match by BIN instead.
     */
    public void selectAccount(String aid, String pan) {

        resolveLineConfig(aid, pan);

        if (isUnresolved()) {
            // An empty line configuration needs no prompt: the first account is taken.
            AccountTags tag = accounts.get(0);
            listener.onAccountSelProcessCompleted(toTransactionType(tag), Integer.valueOf(tag.getAid()));
        } else {
            listener.onUserSelectionRequired(lineId, keyId, lines,
                    accounts);
        }
    }

    /**
     * Scans every account whose AID contains selectedAID; when several match, the last one's
     * priority and terminal code become the next line and key IDs. If none match, the method
     * returns without calling the listener. For example, picking an account with an empty priority
     * makes isUnresolved true, so the first account of the new key set is reported as completed.
     */
    public void chooseAccount(ArrayList<AccountTags> accounts, String selectedAID) {
        boolean aidExists = false;
        for (AccountSelectionConfig.AccountTags t : accounts) {
            if (t.getAid().contains(selectedAID)) {
                lineId = t.getPriority();
                keyId = t.getTerminalCode();
                aidExists = true;

            }
        }
        if (!aidExists) {
            return;
        }
        applyConfig(lineId, keyId);
        if (isUnresolved()) {
            // This is the field, not the parameter: it now holds the list that applyConfig just
            // loaded for the new key ID.
            AccountTags tag = this.accounts.get(0);
            listener.onAccountSelProcessCompleted(toTransactionType(tag), Integer.valueOf(tag.getAid()));
        } else {
            listener.onUserSelectionRequired(lineId, keyId, lines,
                    this.accounts);
        }

    }

    /**
     * Tries applications in list order and stops at the first match. For example, AID
     * A0000000251010 contains A000000025 and so picks the first entry, and PAN 3530... gives 3530,
     * which lies within 3528 to 3589.
     */
    public void resolveLineConfig(String aid, String pan) {
        ArrayList<AccountApplication> cards = selectedConfig.getApplications();
        boolean aidFound = false;
        boolean binMatched = false;
        // Fallback index: the last examined application that had a * identifier or range, or else
        // 0, the first application.
        int selectedIndex = 0;
        cardLoop:
        for (int i = 0; i < cards.size(); i++) {
            currentCard = cards.get(i);
            ArrayList<AccountIdentifier> ids = currentCard.getIdentifiers();
            ArrayList<AccountPair> pairs = currentCard.getPairs();
            if (aid != null && !aid.isEmpty()) {
                for (AccountIdentifier ti : ids) {
                    String t = ti.getId();
                    // A wildcard only records this entry as the fallback and does not end the
                    // search, so specific entries further down the list can still match.
                    if (t.equalsIgnoreCase("*")) {
                        selectedIndex = i;
                    }
                    if (aid.contains(t)) {
                        aidFound = true;
                        keyId = currentCard.getValue();
                        lineId = currentCard.getLabel();
                        applyConfig(lineId, keyId);
                        break cardLoop;
                    }
                }
            } else if (pan != null && !pan.isEmpty()) {
                //Match Bin in pairs
                int bin = Integer.valueOf(pan.substring(0, 4));
                // bin holds the first four PAN characters as a number; a PAN shorter than four
                // characters, or one with non-digits there, throws.
                for (int j = 0; j < pairs.size(); j++) {
                    AccountPair pair = pairs.get(j);
                    String binMax = pair.getCode();
                    String binMin = pair.getDescription();
                    // If either bound is *, the pair is a wildcard fallback rather than a numeric
                    // range.
                    if (binMax.equalsIgnoreCase("*")
                            || binMin.equalsIgnoreCase("*")) {
                        selectedIndex = i;
                    } else {
                        int min = Integer.valueOf(pair.getDescription());
                        int max = Integer.valueOf(pair.getCode());
                        // Both bounds are inclusive, so 3528 and 3589 themselves match the 3528 to
                        // 3589 range.
                        if (bin >= min && bin <= max) {
                            keyId = currentCard.getValue();
                            lineId = currentCard.getLabel();
                            binMatched = true;
                            applyConfig(lineId, keyId);
                            break cardLoop;
                        }
                    }
                }
            }

        }
        // Reached when nothing matched, or when both aid and pan were empty; an empty applications
        // list makes get throw here.
        if (!binMatched && !aidFound) {
            currentCard = cards.get(selectedIndex);
            keyId = currentCard.getValue();
            lineId = currentCard.getLabel();
            applyConfig(lineId, keyId);
        }
    }

    /**
     * Only an empty string counts as resolved without a prompt; a null lineId returns false, so
     * the caller prompts.
     */
    public boolean isUnresolved() {
        if (lineId != null && lineId.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the substrings in a fixed order and returns the first hit, or UNKNOWN if none match.
     * The order matters: a label such as EFTPOS_CREDIT maps to CREDIT_LINE, because EFTPOS_CRE is
     * tested before plain CREDIT.
     */
    public MIURATransactionResponse.AccountType toTransactionType(AccountTags result) {

        MIURATransactionResponse.AccountType type = MIURATransactionResponse.AccountType.UNKNOWN;
        String label = result.getLabel();
        if (label.contains("EFTPOS_SAV")) {
            type = MIURATransactionResponse.AccountType.SAVING;
        } else if (label.contains("EFTPOS_CHQ")) {
            type = MIURATransactionResponse.AccountType.CHEQUE;
        } else if (label.contains("EFTPOS_CUR")) {
            type = MIURATransactionResponse.AccountType.CURRENT;
        } else if (label.contains("EFTPOS_CRE")) {
            type = MIURATransactionResponse.AccountType.CREDIT_LINE;
        } else if (label.contains("EFTPOS_DEF")) {
            type = MIURATransactionResponse.AccountType.DEFAULT;
        } else if (label.contains("CREDIT")) {
            type = MIURATransactionResponse.AccountType.CREDIT;
        }
        return type;
    }


    /**
     * True only when an account whose AID contains selectedAID also has NONE in its label; the
     * first such account ends the scan.
     */
    public boolean hasNoneAccount(ArrayList<AccountTags> accounts, String selectedAID) {

        boolean hasNone = false;
        for (AccountTags tm : accounts) {
            if (tm.getAid().contains(selectedAID)) {
                if (tm.getLabel().contains("NONE")) {
                    hasNone = true;
                    break;
                }
            }
        }
        return hasNone;
    }


    /**
     * Takes the first section whose key contains keyID and the first group whose name contains
     * lineID. Because this is a substring match, key1 would also match key10001. Whatever is not
     * found keeps its previous value.
     */
    private void applyConfig(String lineID, String keyID) {
        ArrayList<AccountSection> sections = selectedConfig.getSections();
        ArrayList<AccountGroup> groups = selectedConfig.getGroups();
        for (AccountSection sec : sections) {
            if (sec.getKey().contains(keyID)) {
                accounts = sec.getEntries();
                break;
            }
        }
        for (AccountGroup gro : groups) {
            if (gro.getName().contains(lineID)) {
                lines = gro.getItems();
                break;
            }
        }
    }


    public void setBin(String bin) {
        this.bin = bin;
    }


    public AccountSelectionConfig getSelectedConfig() {
        return selectedConfig;
    }


    private String bin;
}
