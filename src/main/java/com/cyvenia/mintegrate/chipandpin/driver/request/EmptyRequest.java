/*
 * Declares an empty class with no members and no parent class.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

public class EmptyRequest {
}
