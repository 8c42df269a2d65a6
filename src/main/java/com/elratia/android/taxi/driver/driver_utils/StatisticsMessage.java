/*
 * One chart point: a time label and an integer value.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 统计图的一项：时间和数值
 */
public class StatisticsMessage {
	public String time;
	public int value;

	public StatisticsMessage(String time, int value) {
		this.time = time;
		this.value = value;
	}
}
