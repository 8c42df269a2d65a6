// Stand-in for the Baidu Map SDK's DrivingRouteOverlay: puts a driving route's start and end markers on a BaiduMap.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay {
	private final BaiduMap map;
	private DrivingRouteLine route;

	public DrivingRouteOverlay(BaiduMap map) {
		this.map = map;
	}

	public void setData(DrivingRouteLine route) {
		this.route = route;
	}

	public void addToMap() {
		if (route == null) {
			return;
		}
		// Only start and end markers are added, without icons, unlike Baidu's overlay, which also
		// draws the route line and step nodes.
		map.addOverlay(new MarkerOptions().position(route.getStarting().getLocation()));
		map.addOverlay(new MarkerOptions().position(route.getTerminal().getLocation()));
	}

	/** 把地图移到起终点的中间，并缩放到能同时看到两点 */
	public void zoomToSpan() {
		if (route == null) {
			return;
		}
		LatLng a = route.getStarting().getLocation(), b = route.getTerminal().getLocation();
		double span = Math.max(Math.abs(a.latitude - b.latitude), Math.abs(a.longitude - b.longitude));
		// 第 z 级时 256 像素约覆盖 360/2^z 度
		float zoom = span <= 0 ? 18 : (float) Math.max(3, Math.min(18, Math.floor(Math.log(360 / span) / Math.log(2))));
		LatLng center = new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2);
		map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom).target(center).build()));
	}
}
