/*
 * Pairs an error code with its message text, both held as public mutable strings.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 报错信息（raw/result_msg 的一行：代码#信息）
 */
public class ErrorMsg {
	public String code;
	public String message;

	public ErrorMsg(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
