// Stand-in for the Baidu Navigation SDK's BNaviPoint: a named start or end point of a navigation.
package com.baidu.navisdk;

public class BNaviPoint {
	final double longitude, latitude;
	final String name;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType coordinateType) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
	}

	public enum CoordinateType {
		BD09_MC
	}
}
