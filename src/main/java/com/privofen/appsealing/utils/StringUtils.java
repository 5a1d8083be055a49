/*
 * Converts bytes with the platform's default charset.
 */
package com.privofen.appsealing.utils;

public class StringUtils {
	// Turns the bytes into a String as they are; the key is not applied.
	public static String b2s(byte[] data, byte key) {
		return new String(data);
	}
}
