/*
 * Holds a place suggestion as city, district and name. toString joins them with "|" so
 * Utils.formatString2Addr can split the text back into the three parts.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 地址建议（城市、区、名称）。toString() 的文字可由 Utils.formatString2Addr 还原。
 */
public class Addr {
	public static final String SEPARATOR = "|";
	public String city;
	public String district;
	public String key;

	public Addr(String city, String district, String key) {
		this.city = city;
		this.district = district;
		this.key = key;
	}

	@Override
	public String toString() {
		return city + SEPARATOR + district + SEPARATOR + key;
	}
}
