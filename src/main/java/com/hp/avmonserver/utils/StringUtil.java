/*
 * Null-tolerant string helpers; isBlank treats null and whitespace-only text as blank.
 */
package com.hp.avmonserver.utils;

public class StringUtil {
	private StringUtil() {
	}

	public static String dealNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
