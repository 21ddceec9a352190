/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import java.util.Base64;

public class SecUtil {
	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks in the text are allowed. */
	public static byte[] base64Decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
