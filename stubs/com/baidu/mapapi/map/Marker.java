// Stand-in for the Baidu Map SDK's Marker: a marker overlay on a BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	public final BitmapDescriptor icon;
	public final int zIndex;
	public final boolean draggable;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, int zIndex, boolean draggable) {
		super(map);
		this.position = position;
		this.icon = icon;
		this.zIndex = zIndex;
		this.draggable = draggable;
	}

	public LatLng getPosition() {
		return position;
	}
}
