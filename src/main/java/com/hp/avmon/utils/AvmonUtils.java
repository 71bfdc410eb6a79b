package com.hp.avmon.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import com.hp.avmonserver.utils.PropUtil;

/**
 * Small helpers shared by the whole server. Its static state touches no settings, since PropUtil
 * itself logs through it while loading.
 */
public class AvmonUtils {
	private static final AtomicInteger intId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));
	private static final AtomicInteger counter = new AtomicInteger();

	private AvmonUtils() {
	}

	/**
	 * The exception with its whole stack trace and causes.
	 */
	public static String fullErrorMessage(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * The exception with the first lines of its stack trace only.
	 */
	public static String fullErrorMessage(Throwable t, int lines) {
		String[] all = fullErrorMessage(t).split("\n");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < all.length && i <= lines; i++) {
			sb.append(all[i]).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Base64 text decoded with the charset agents send in; text that is no Base64 comes back as it
	 * is.
	 */
	public static String base64Decode(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		try {
			String encoding = PropUtil.getString("config", "received.data.encoding", "UTF-8");
			return new String(Base64.getMimeDecoder().decode(s), Charset.forName(encoding));
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * A time-ordered id, unique within this JVM.
	 */
	public static String generateTimeId() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%04d", (counter.incrementAndGet() & 0x7fffffff) % 10000);
	}

	/**
	 * A positive id, different on every call, that groups the pages of one send.
	 */
	public static int generateTimeIntId() {
		return intId.incrementAndGet() & 0x7fffffff;
	}

	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}
}
