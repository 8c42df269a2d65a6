/*
 * Holds one billed-mileage record as a plain bean: distance travelled, the latest and the starting
 * coordinates, the order's start and end times, and its order ID. Callers fill it through setters
 * and read it back through getters. id has a setter but no getter, so it shows up only in
 * toString.
 */
package com.elratia.android.entity;

/**
 * 计费里程记录（milestone 表的一行）。距离单位为公里，时间格式为 yyyy-MM-dd HH:mm:ss。
 */
public class DistanceInfo {
	private int id;
	/**
	 * Distance is a float, while the coordinates are doubles.
	 */
	private float distance;
	private double longitude;
	private double latitude;
	/**
	 * Starting point of the trip, kept beside the latest point so both ends of the trip are stored
	 * together.
	 */
	private double startlongitude;
	private double startlatitude;
	private String orderStartTime;
	private String orderEndTime;
	private String orderID;

	public void setId(int id) {
		this.id = id;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getStartlongitude() {
		return startlongitude;
	}

	public void setStartlongitude(double startlongitude) {
		this.startlongitude = startlongitude;
	}

	public double getStartlatitude() {
		return startlatitude;
	}

	public void setStartlatitude(double startlatitude) {
		this.startlatitude = startlatitude;
	}

	public String getOrderStartTime() {
		return orderStartTime;
	}

	public void setOrderStartTime(String orderStartTime) {
		this.orderStartTime = orderStartTime;
	}

	public String getOrderEndTime() {
		return orderEndTime;
	}

	public void setOrderEndTime(String orderEndTime) {
		this.orderEndTime = orderEndTime;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	@Override
	public String toString() {
		// Lists every field, id included, for logging.
		return "DistanceInfo [id=" + id + ", distance=" + distance + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", startlongitude=" + startlongitude
				+ ", startlatitude=" + startlatitude + ", orderStartTime=" + orderStartTime
				+ ", orderEndTime=" + orderEndTime + ", orderID=" + orderID + "]";
	}
}
