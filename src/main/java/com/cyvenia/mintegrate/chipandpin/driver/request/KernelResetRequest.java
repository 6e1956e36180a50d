package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command D0 FF 00 00: aborts the reader's current transaction.
 */
public class KernelResetRequest extends ResetRequest {
}
