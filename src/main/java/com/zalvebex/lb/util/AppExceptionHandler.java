package com.zalvebex.lb.util;

/**
 * The decode-style members of the hidden strings that the SDK's error messages use.
 */
public class AppExceptionHandler {

	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}

	public static String getMessage(String str) {
		return str;
	}
}
