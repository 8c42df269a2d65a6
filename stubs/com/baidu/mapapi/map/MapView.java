// Stand-in for the Baidu Map SDK's MapView: a plain FrameLayout (no tiles are drawn) that owns one BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 地图区域以浅绿色底色示意
		setBackgroundColor(Color.rgb(0xE3, 0xEE, 0xD9));
	}

	public BaiduMap getMap() {
		return map;
	}

	// 替代地图不绘制瓦片，前后台切换无事可做
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}
}
