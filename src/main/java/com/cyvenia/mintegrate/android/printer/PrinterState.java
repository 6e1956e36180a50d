package com.cyvenia.mintegrate.android.printer;

/**
 * States of a {@link PrinterConnection}.
 */
public class PrinterState {

    public static final int STATE_NONE = 0;
    /**
     * Only these three values are set by PrinterConnection.
     */
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
}
