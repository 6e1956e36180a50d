/*
 * Empty class with no members and no behavior.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

public class Placeholder {
}
