// Stand-in for the Baidu Map SDK's Projection: converts between LatLng and view pixels for a map status.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final LatLng center;
	private final double pixelsPerDegree;
	private final int centerX, centerY;

	Projection(MapStatus status, int width, int height) {
		center = status.target;
		// 第 0 级时 256 像素表示 360 度，每放大一级翻倍
		pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
		centerX = width / 2;
		centerY = height / 2;
	}

	public Point toScreenLocation(LatLng latLng) {
		// Latitude scales linearly here, not by Baidu's Mercator projection.
		int x = (int) Math.round(centerX + (latLng.longitude - center.longitude) * pixelsPerDegree);
		int y = (int) Math.round(centerY - (latLng.latitude - center.latitude) * pixelsPerDegree);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(center.latitude - (point.y - centerY) / pixelsPerDegree,
				center.longitude + (point.x - centerX) / pixelsPerDegree);
	}
}
