/*
 * Hashes a string's UTF-8 bytes with MessageDigest MD5 and returns 32 lower-case hex characters.
 * Every Java platform must support MD5 and UTF-8, so the checked exceptions are only rethrown
 * unchecked.
 */
package com.elratia.android.taxi.driver.driver_utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具
 */
public class MD5 {
	/**
	 * 取字符串（UTF-8）的 MD5，返回32位小写十六进制
	 */
	public static String makeMD5Str(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff turns each signed byte into 0–255 so "%02x" prints exactly two digits;
				// byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
