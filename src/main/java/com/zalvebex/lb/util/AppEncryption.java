package com.zalvebex.lb.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hashing used by the SDK, and the decode-style members of the hidden strings.
 */
public class AppEncryption {

	public static String D(String str) {
		return str;
	}

	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}

	/**
	 * Returns the SHA-1 digest of the data as a lowercase hex string.
	 */
	public static String sha1(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
