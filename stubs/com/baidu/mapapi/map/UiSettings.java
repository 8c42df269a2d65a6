// Stand-in for the Baidu Map SDK's UiSettings: keeps the map's control switches.
package com.baidu.mapapi.map;

public class UiSettings {
	private boolean compassEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}
}
