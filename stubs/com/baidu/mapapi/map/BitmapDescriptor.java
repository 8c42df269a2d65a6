// Stand-in for the Baidu Map SDK's BitmapDescriptor: names the image of a marker or info window.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
	/** 图片资源 id，由视图生成时为 0 */
	public final int resourceId;
	public final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}
}
