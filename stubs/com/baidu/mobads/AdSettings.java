// Stand-in for the Baidu ads SDK's AdSettings: keeps the ad keywords it is given.
package com.baidu.mobads;

public class AdSettings {
	private static String[] keys;

	public static void setKey(String[] keys) {
		AdSettings.keys = keys;
	}

	public static String[] getKey() {
		return keys;
	}
}
