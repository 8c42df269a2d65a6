/*
 * Builds terminal protocol frames as hex strings in three steps meant to run in order.
 * addCheckCode appends an XOR byte, replace7E7d escapes the reserved bytes, and addInstruction
 * wraps the result in 7E markers. stringToByte turns hex text into bytes for the checksum and for
 * sending.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 终端协议帧（十六进制字符串）的转换：校验码、转义、标识位、转字节
 */
public class ConvertUtil {
	private static final String IDENTIFICATION = "7E";

	/**
	 * 在末尾加上校验码（所有字节的异或）
	 */
	public static String addCheckCode(String hex) {
		byte[] bytes = stringToByte(hex);
		int check = 0;
		for (byte b : bytes) {
			// XOR over all bytes: for "0102", 0x01 ^ 0x02 = 0x03, so "010203" is returned; an
			// empty string gives "00".
			check ^= b;
		}
		return hex + String.format("%02X", check & 0xff);
	}

	/**
	 * 转义：7D -> 7D01，7E -> 7D02
	 */
	public static String replace7E7d(String hex) {
		StringBuilder sb = new StringBuilder();
		// Steps two characters at a time, so an odd trailing character is dropped.
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			String b = hex.substring(i, i + 2).toUpperCase();
			if (b.equals("7D")) {
				sb.append("7D01");
			} else if (b.equals("7E")) {
				sb.append("7D02");
			} else {
				sb.append(b);
			}
		}
		return sb.toString();
	}

	/**
	 * 首尾加上标识位 7E
	 */
	public static String addInstruction(String hex) {
		return IDENTIFICATION + hex + IDENTIFICATION;
	}

	/**
	 * 十六进制字符串转字节数组
	 */
	public static byte[] stringToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each pair is parsed in base 16 and cast, so "FF" becomes -1 as a signed byte;
			// non-hex text throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
