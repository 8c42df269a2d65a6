// Stand-in for the Baidu Map SDK's SDKInitializer: the stand-in map needs no engine, key or native library.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
		// 替代地图无需初始化引擎
	}
}
