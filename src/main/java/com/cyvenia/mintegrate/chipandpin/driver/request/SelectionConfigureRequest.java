package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command D2 04 01 01 configuring the account selection limits.
 */
public class SelectionConfigureRequest extends ConfigureRequest2 {
}
