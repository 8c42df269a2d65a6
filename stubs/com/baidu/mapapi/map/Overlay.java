// Stand-in for the Baidu Map SDK's Overlay: something drawn on a BaiduMap until removed.
package com.baidu.mapapi.map;

public class Overlay {
	private final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
