package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command payload: Lc, data and Le as hex, built by {@link TlvElement}.
 */
public class TlvBuilder extends TlvElement {
}
