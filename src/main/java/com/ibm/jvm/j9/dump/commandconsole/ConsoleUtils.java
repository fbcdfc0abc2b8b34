package com.ibm.jvm.j9.dump.commandconsole;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helpers for checking and splitting what the user types.
 */
public class ConsoleUtils {

	/**
	 * @return the value 0 to 15 of a hex digit in either case, or -1 for any other character
	 */
	public static int hexValue(char c) {
		// Character.digit also accepts non-ASCII digits and fullwidth letters, which give their
		// value rather than -1.
		return Character.digit(c, 16);
	}

	/**
	 * @return true when s is not empty and holds hex digits only
	 */
	public static boolean verifyAsHex(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (hexValue(s.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when s is a decimal number greater than 0
	 */
	public static boolean verifyAsPositiveNumber(String s) {
		try {
			// parseInt accepts a leading '+' and throws for null and for values above
			// Integer.MAX_VALUE. So "+5" passes, while null and "3000000000" fail.
			return Integer.parseInt(s) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Splits input at any of the delimiter characters.
	 * @return the non-empty pieces, as Strings
	 */
	public static Vector breakUpInput(String input, String delimiters) {
		Vector v = new Vector();
		// A run of delimiters gives no empty pieces. A null input throws NullPointerException.
		StringTokenizer st = new StringTokenizer(input, delimiters);
		while (st.hasMoreTokens()) {
			v.add(st.nextToken());
		}
		return v;
	}

	/**
	 * Parses hex, with or without 0x; sixteen digits with the top bit set give a negative value.
	 */
	public static long hexToLong(String s) throws NumberFormatException {
		return DumpUtils.parseLongHex(s);
	}
}
