/*
 * Creates 100000 objects, each holding a string of about 100000 characters, and keeps only a short
 * number parsed from each. Memory use therefore depends on whether the kept pieces still reference
 * the large strings. Extracted substrings go through new String to copy them, and a separate
 * helper turns yyyyMMddHHmmss text into a Date.
 */
package com.hp.avmonserver.test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TestMemLeak {
	public static void main(String[] args) {
		leakTest();

	}

	public static class Huge {
		private String str = new String(new char[100000]);

		public Huge() {
			str = "123,world," + new String(new char[100000]);
		}

		public String getSubStringRight(int begin, int end) {
			return new String(str.substring(begin, end));
		}

		public String getSubStringWrong(int begin, int end) {
			return str.substring(begin, end);
		}

		/**
		 * Splitting on commas gives "123", "world" and the long run of NUL characters. The first
		 * piece is copied and parsed, so this returns 123.
		 */
		public int getSplitWrong() {
			String ret = "1";
			String[] ss = str.split(",");
			if (ss.length > 0) {
				ret = new String(ss[0]);
			}
			return Integer.parseInt(ret);
		}
	}

	public static void leakTest() {
		List<String> handler = new ArrayList<String>();
		for (int i = 0; i < 100000; i++) {
			Huge h = new Huge();
			handler.add(String.valueOf(h.getSplitWrong()));
		}

	}

	private static Date parsePerformanceDate(String tempDate) {
		Date date = new Date();
		// expects yyyyMMddHHmmss
		if (tempDate.length() == 14) {
			Calendar c = Calendar.getInstance();
			int year = Integer.parseInt(new String(tempDate.substring(0, 4)));
			// Calendar months start at 0, so the text "01" becomes month 0.
			int month = Integer
					.parseInt(new String(tempDate.substring(4, 6)))
					- 1;
			int date1 = Integer.parseInt(new String(tempDate.substring(6, 8)));
			int hourOfDay = Integer
					.parseInt(new String(tempDate.substring(8, 10)));
			int minute = Integer.parseInt(new String(tempDate
					.substring(10, 12)));
			int second = Integer.parseInt(new String(tempDate
					.substring(12, 14)));

			// set does not touch the milliseconds field, so the result keeps the milliseconds of
			// the current time. Text of any length other than 14 returns the current time instead.
			c.set(year, month, date1, hourOfDay, minute, second);
			date = c.getTime();
		}
		return date;
	}
}
