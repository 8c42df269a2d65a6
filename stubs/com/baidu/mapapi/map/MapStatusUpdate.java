// Stand-in for the Baidu Map SDK's MapStatusUpdate: a change to the map status (a new zoom level or a whole status).
package com.baidu.mapapi.map;

public class MapStatusUpdate {
	private final MapStatus status;
	private final float zoom;

	MapStatusUpdate(MapStatus status, float zoom) {
		this.status = status;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus current) {
		return status != null ? status : new MapStatus(zoom, current.target);
	}
}
