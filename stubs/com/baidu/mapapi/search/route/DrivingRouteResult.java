// Stand-in for the Baidu Map SDK's DrivingRouteResult: the answer to a driving route request.
package com.baidu.mapapi.search.route;

import java.util.List;

import com.baidu.mapapi.search.core.SearchResult;

public class DrivingRouteResult extends SearchResult {
	private final List<DrivingRouteLine> routeLines;

	DrivingRouteResult(ERRORNO error, List<DrivingRouteLine> routeLines) {
		this.error = error;
		this.routeLines = routeLines;
	}

	public List<DrivingRouteLine> getRouteLines() {
		return routeLines;
	}
}
