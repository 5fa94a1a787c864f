package com.zalvebex.lb.util;

/**
 * The decode-style members of the hidden strings that the SDK's file and key names use.
 */
public class AppFileEncryption {

	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}
}
