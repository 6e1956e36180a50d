package com.cyvenia.mintegrate.chipandpin.driver.util;

public class TextUtils {
	
	public TextUtils() {
		
	}

	public static String formatLines(String s) {
		
		// Replace dash with new lines
		String[] tokens = s.split("-");
		// Stays true for fewer than four tokens, which adds a leading new line.
		StringBuffer buff = new StringBuffer();
		boolean addLeadingNewline = true;
		
		if (tokens != null && tokens.length >= 4) {
			// With four or more lines, the first line gets no leading new line
			addLeadingNewline = false;
		}

		if (tokens != null && tokens.length > 0) {
			for (int i = 0; i < tokens.length; i++) {
				if (i == 0) {
					if (addLeadingNewline) {
						buff.append("\n");
					}
				} else {
					buff.append("\n");
				}
				// Each line is centered to 21 characters, e.g. "PIN" gets 9 spaces before and 9
				// after.
				buff.append(padText(tokens[i], 21, " "));
			}
		} else {
			buff.append("\n");
			buff.append(padText(s, 21, " "));
		}

		return buff.toString();
	}
	
	/**
	 * Centers the string within the given width using the pad string.
	 */
	public static String padText(String string, int width, String padChar) {
		if (padChar == null)
			throw new NullPointerException("pad cannot be null");
		if (padChar.length() <= 0)
			throw new IllegalArgumentException("pad cannot be empty");

		if (string != null && width > string.length()) {
			StringBuilder buffer = new StringBuilder();
			// Left padding gets the smaller half; width 6 and "abc" give one space before and two
			// after.
			for (int i = 0; i < (width - string.length()) / 2; i++) {
				buffer.append(padChar);
			}
			buffer.append(string);

			while (buffer.length() < width)
				buffer.append(padChar);
			return buffer.toString();
		}
		// A null string, or one as wide as the width or wider, comes back unchanged.
		return string;
	}
}
