/*
 * Holds a longitude and a latitude as two public mutable doubles, both 0.0 until assigned.
 */
package com.elratia.android.entity;

public class GpsLocation {
	public double lng;
	public double lat;
}
