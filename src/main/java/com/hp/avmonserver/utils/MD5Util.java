package com.hp.avmonserver.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	private MD5Util() {
	}

	/**
	 * The 32-character lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when a fresh digest equals the stored one; a missing stored digest never matches.
	 */
	public static boolean checkData(String md5, String oldMd5) {
		return md5 != null && md5.equals(oldMd5);
	}
}
