/*
 * Declares an empty public class with no fields and no methods.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

public class Reserved {

	
}
