// Stand-in for the Baidu Location SDK's BDLocation: one position fix with the address found for it.
package com.baidu.location;

public class BDLocation {
	/**
	 * These types are 1 and 2 here, unlike the Baidu SDK, where GPS and network fixes are 61 and
	 * 161.
	 */
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	private double latitude, longitude;
	private float radius;
	private int locType;
	private String addrStr, city;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** 定位精度，单位米 */
	public float getRadius() {
		return radius;
	}

	void setRadius(float radius) {
		this.radius = radius;
	}

	public int getLocType() {
		return locType;
	}

	void setLocType(int locType) {
		this.locType = locType;
	}

	/** 地址，逆地理编码没有结果时为 null */
	public String getAddrStr() {
		return addrStr;
	}

	void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	public String getCity() {
		return city;
	}

	void setCity(String city) {
		this.city = city;
	}

	/** 平台的地理编码只给城市名，没有城市编码：以城市名作编码 */
	public String getCityCode() {
		return city;
	}
}
