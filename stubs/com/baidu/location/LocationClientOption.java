// Stand-in for the Baidu Location SDK's LocationClientOption: the settings a LocationClient locates with.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;
	String prodName;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** 两次定位的最小间隔，单位毫秒 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}
}
