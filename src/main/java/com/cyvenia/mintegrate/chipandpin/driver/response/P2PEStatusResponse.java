package com.cyvenia.mintegrate.chipandpin.driver.response;

/**
 * The reader's P2PE status (tag DFAE01): an error (bit 8 set, message from the error code) or
 * the ready (0x02) and key-injected (0x04) flags.
 */
public class P2PEStatusResponse extends StatusTagParser {

    public boolean hasError() {
        return isExtended();
    }

    public boolean isP2PEReady() {
        return isBit2();
    }

    public boolean isKeyInjectionDone() {
        return isBit4();
    }
}
