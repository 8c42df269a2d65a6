/*
 * Carries one order's fare and mileage figures, the start and current positions and times, and
 * separate amounts for chaoMileage, night and per-minute charges, all as Strings, so callers parse
 * and format numbers themselves. Nothing here computes anything: totalPrice and
 * addChaoMileageChaoNightTotalPrice hold whatever the caller sets and are never derived from the
 * other amounts. Because it is Serializable and every field is a String, an instance can go
 * through Java serialization whole.
 */
package com.elratia.android.entity;

import java.io.Serializable;

public class CarFareAndMileage implements Serializable {
	private String orderId;
	/**
	 * Coordinates are stored as text, not numbers, and this class never parses or range-checks
	 * them, so null or an empty string is kept as given.
	 */
	private String startLat;
	private String startLng;
	private String startTime;
	private String currentLat;
	private String currentLng;
	private String currentTime;
	/**
	 * longTime pairs with longTimePrice and distance with distancePrice; totalPrice is set
	 * separately and nothing checks it against their sum.
	 */
	private String longTime;
	private String longTimePrice;
	private String distance;
	private String distancePrice;
	private String totalPrice;

	/* 以下字段存放超里程里程 夜间费用 超里程总费用 */
	// 超里程价格
	private String chaoMileagePrice;
	// 夜间价格
	private String nightPrice;
	// 夜间时间
	private String nightTime;
	// 超里程里程
	private String chaoMileage;

	// 超里程价格与夜间价格总和
	private String addChaoMileageChaoNightTotalPrice;

	/**
	 * The field name starts with an upper-case letter, and toString prints it under that name as
	 * TimeMinute.
	 */
	private String TimeMinute;// 按分钟加费的时间

	/**
	 * smallDian is the one field that toString leaves out, so it never appears in that output.
	 */
	private String smallDian;

	
	public String getSmallDian() {
		return smallDian;
	}

	public void setSmallDian(String smallDian) {
		this.smallDian = smallDian;
	}

	public String getTimeMinute() {
		return TimeMinute;
	}

	public void setTimeMinute(String timeMinute) {
		// The parameter differs from the field only in the case of its first letter, so the
		// assignment reaches the field without this.
		TimeMinute = timeMinute;
	}

	public String getAddChaoMileageChaoNightTotalPrice() {
		return addChaoMileageChaoNightTotalPrice;
	}

	public void setAddChaoMileageChaoNightTotalPrice(
			String addChaoMileageChaoNightTotalPrice) {
		// Stored as given; nothing here checks that it equals chaoMileagePrice plus nightPrice.
		this.addChaoMileageChaoNightTotalPrice = addChaoMileageChaoNightTotalPrice;
	}

	public String getNightTime() {
		return nightTime;
	}

	public void setNightTime(String nightTime) {
		this.nightTime = nightTime;
	}

	public String getChaoMileage() {
		return chaoMileage;
	}

	public void setChaoMileage(String chaoMileage) {
		this.chaoMileage = chaoMileage;
	}

	public String getChaoMileagePrice() {
		return chaoMileagePrice;
	}

	public void setChaoMileagePrice(String chaoMileagePrice) {
		this.chaoMileagePrice = chaoMileagePrice;
	}

	public String getNightPrice() {
		return nightPrice;
	}

	public void setNightPrice(String nightPrice) {
		this.nightPrice = nightPrice;
	}

	public String getLongTime() {
		return longTime;
	}

	public void setLongTime(String longTime) {
		this.longTime = longTime;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getStartLat() {
		return startLat;
	}

	public void setStartLat(String startLat) {
		this.startLat = startLat;
	}

	public String getStartLng() {
		return startLng;
	}

	public void setStartLng(String startLng) {
		this.startLng = startLng;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getCurrentLat() {
		return currentLat;
	}

	public void setCurrentLat(String currentLat) {
		this.currentLat = currentLat;
	}

	public String getCurrentLng() {
		return currentLng;
	}

	public void setCurrentLng(String currentLng) {
		this.currentLng = currentLng;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public String getLongTimePrice() {
		return longTimePrice;
	}

	public void setLongTimePrice(String longTimePrice) {
		this.longTimePrice = longTimePrice;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDistancePrice() {
		return distancePrice;
	}

	public void setDistancePrice(String distancePrice) {
		this.distancePrice = distancePrice;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	@Override
	public String toString() {
		// Fields print in declaration order and each unset one prints as the text null, for
		// example orderId=null when no order id was set.
		return "CarFareAndMileage [orderId=" + orderId + ", startLat="
				+ startLat + ", startLng=" + startLng + ", startTime="
				+ startTime + ", currentLat=" + currentLat + ", currentLng="
				+ currentLng + ", currentTime=" + currentTime + ", longTime="
				+ longTime + ", longTimePrice=" + longTimePrice + ", distance="
				+ distance + ", distancePrice=" + distancePrice
				+ ", totalPrice=" + totalPrice + ", chaoMileagePrice="
				+ chaoMileagePrice + ", nightPrice=" + nightPrice
				+ ", nightTime=" + nightTime + ", chaoMileage=" + chaoMileage
				+ ", addChaoMileageChaoNightTotalPrice="
				+ addChaoMileageChaoNightTotalPrice
				+ ", TimeMinute="
				+ TimeMinute + "]";
	}

}
