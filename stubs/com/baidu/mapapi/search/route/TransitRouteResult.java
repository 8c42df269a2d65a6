// Stand-in for the Baidu Map SDK's TransitRouteResult: the answer to a transit route request (never requested).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}
