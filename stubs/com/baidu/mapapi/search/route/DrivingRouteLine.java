// Stand-in for the Baidu Map SDK's DrivingRouteLine: one driving route, here straight from its start node to its end node.
package com.baidu.mapapi.search.route;

public class DrivingRouteLine {
	private final PlanNode starting, terminal;

	DrivingRouteLine(PlanNode starting, PlanNode terminal) {
		this.starting = starting;
		this.terminal = terminal;
	}

	public PlanNode getStarting() {
		return starting;
	}

	public PlanNode getTerminal() {
		return terminal;
	}
}
