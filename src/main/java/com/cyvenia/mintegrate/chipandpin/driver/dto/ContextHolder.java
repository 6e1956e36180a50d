package com.cyvenia.mintegrate.chipandpin.driver.dto;

import android.content.Context;

/**
 * Holds the application Context for the driver, as {@link AppState} does.
 */
public class ContextHolder extends AppState {

    /**
     * Only forwards to setAppContext, so both classes share the one stored Context.
     */
    public static void setContext(Context context) {
        setAppContext(context);
    }
}
