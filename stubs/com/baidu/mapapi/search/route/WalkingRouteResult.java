// Stand-in for the Baidu Map SDK's WalkingRouteResult: the answer to a walking route request (never requested).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}
