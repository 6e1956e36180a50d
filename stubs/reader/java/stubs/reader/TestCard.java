// Stand-in data: the payment card a test hands to the card reader stand-in (a PED card reader over
// Bluetooth SPP, a device that cannot be had here). No real card data; no cryptography.
package stubs.reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The card for the next transaction on a {@link ReaderStandIn}: how it is presented (chip,
 * swipe, contactless), its PAN, expiry, cardholder, application, how the cardholder is verified
 * (PIN or signature) and what the cardholder keys in. Setters return the card, e.g.
 * {@code TestCard.chip("4761739001010119").expiry("2812").cardholder("TEST/CARD").pin()}.
 */
public final class TestCard {

    /** How the card reaches the reader. */
    public enum Entry { CHIP, SWIPE, CONTACTLESS }

    /** Cardholder verification the card asks for. */
    public enum Cvm {
        /** offline PIN, checked by the card: no signature */
        PIN,
        /** PIN enciphered for the host (online PIN) */
        ONLINE_PIN,
        /** paper/screen signature */
        SIGNATURE,
        /** nothing (e.g. a small contactless payment) */
        NO_CVM
    }

    Entry entry;
    String pan;
    String expiry = "2812";
    String cardholder = "TEST/CARDHOLDER";
    String label = "VISA CREDIT";
    String aid = "A0000000031010";
    String serviceCode;
    Cvm cvm = Cvm.SIGNATURE;
    String pin = "1234";
    char accountKey = '3';
    String tip = "0";
    boolean cancelPin;
    boolean cancelAtAccount;
    boolean cancelTip;
    boolean declineSecondGen;
    final Map<String, String> applications = new LinkedHashMap<String, String>();
    final Map<String, String> extraTags = new LinkedHashMap<String, String>();

    private TestCard(Entry entry, String pan) {
        this.entry = entry;
        this.pan = pan;
        this.serviceCode = entry == Entry.SWIPE ? "101" : "201";
    }

    /** A chip card, inserted when the reader prompts for it. */
    public static TestCard chip(String pan) {
        return new TestCard(Entry.CHIP, pan);
    }

    /** A magnetic-stripe card, swiped when the reader prompts for it (service code 101). */
    public static TestCard swipe(String pan) {
        return new TestCard(Entry.SWIPE, pan);
    }

    /** A contactless card, tapped when the reader starts a contactless transaction. */
    public static TestCard contactless(String pan) {
        TestCard card = new TestCard(Entry.CONTACTLESS, pan);
        card.cvm = Cvm.NO_CVM;
        return card;
    }

    public TestCard entry(Entry entry) {
        this.entry = entry;
        return this;
    }

    /** YYMM. */
    public TestCard expiry(String yymm) {
        this.expiry = yymm;
        return this;
    }

    public TestCard cardholder(String name) {
        this.cardholder = name;
        return this;
    }

    /** Application label (tag 50). */
    public TestCard label(String label) {
        this.label = label;
        return this;
    }

    /** Application identifier, hex. */
    public TestCard aid(String aid) {
        this.aid = aid;
        return this;
    }

    /** Three digits; for a swipe, first digit 2 or 6 marks a chip card (the SDK then refuses the swipe). */
    public TestCard serviceCode(String serviceCode) {
        this.serviceCode = serviceCode;
        return this;
    }

    public TestCard pin() {
        this.cvm = Cvm.PIN;
        return this;
    }

    public TestCard pin(String pin) {
        this.pin = pin;
        return pin();
    }

    public TestCard onlinePin() {
        this.cvm = Cvm.ONLINE_PIN;
        return this;
    }

    public TestCard signature() {
        this.cvm = Cvm.SIGNATURE;
        return this;
    }

    /**
     * The key pressed on the account menu (D2 04 01 01): '1' cheque, '2' savings, '3' credit,
     * '0' none.
     */
    public TestCard account(char key) {
        this.accountKey = key;
        return this;
    }

    /** The tip keyed in at the tip prompt (D2 04 00 01), sent back as ASCII, e.g. "500". */
    public TestCard tip(String tip) {
        this.tip = tip;
        return this;
    }

    /** The cardholder cancels at the PIN pad (online PIN gives data 08, offline PIN SW 9F41). */
    public TestCard cancelPin() {
        this.cancelPin = true;
        return this;
    }

    /** The cardholder cancels on the account menu (SW 9F41). */
    public TestCard cancelAtAccount() {
        this.cancelAtAccount = true;
        return this;
    }

    /** The cardholder cancels at the tip prompt (SW 9F41). */
    public TestCard cancelTip() {
        this.cancelTip = true;
        return this;
    }

    /** The card declines at the second cryptogram (E5) even when the host approved. */
    public TestCard declineSecondGen() {
        this.declineSecondGen = true;
        return this;
    }

    /**
     * Adds an application: with two or more, a start without device-side selection
     * (DFA204 = 00) returns the application list (E2 with 9F06/50 pairs).
     */
    public TestCard application(String aid, String label) {
        if (applications.isEmpty() && this.aid != null) {
            applications.put(this.aid, this.label);
        }
        applications.put(aid, label);
        return this;
    }

    /** An extra tag (hex value) added to every EMV template the card produces. */
    public TestCard tag(String tag, String valueHex) {
        extraTags.put(tag.toUpperCase(), valueHex.toUpperCase());
        return this;
    }

    /** First six and last four digits kept, the rest as F (as tag DFAE5A carries it). */
    String maskedPanDigits(char mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pan.length(); i++) {
            sb.append(i < 6 || i >= pan.length() - 4 ? pan.charAt(i) : mask);
        }
        return sb.toString();
    }

    List<String[]> applicationList() {
        List<String[]> list = new ArrayList<String[]>();
        if (applications.isEmpty()) {
            list.add(new String[]{aid, label});
        } else {
            for (Map.Entry<String, String> e : applications.entrySet()) {
                list.add(new String[]{e.getKey(), e.getValue()});
            }
        }
        return list;
    }
}
