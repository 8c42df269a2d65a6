// Stand-in for the Baidu Navigation SDK's BaiduNaviManager: hands the route's start and end to the app's navigator screen.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class BaiduNaviManager {
	private static final BaiduNaviManager instance = new BaiduNaviManager();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BaiduNaviManager() {
	}

	public static BaiduNaviManager getInstance() {
		return instance;
	}

	/** 起终点的经纬度与名称放进 Bundle，交给 onJumpToNavigator（算路与导航由应用自己的导航页承担） */
	public boolean launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int strategy,
			boolean realGps, int mode, final OnStartNavigationListener listener) {
		final Bundle bundle = new Bundle();
		bundle.putDouble("start_longitude", start.longitude);
		bundle.putDouble("start_latitude", start.latitude);
		bundle.putString("start_name", start.name);
		bundle.putDouble("end_longitude", end.longitude);
		bundle.putDouble("end_latitude", end.latitude);
		bundle.putString("end_name", end.name);
		// Unlike the SDK, this ignores strategy, realGps and mode, checks nothing and always
		// returns true.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onJumpToNavigator(bundle);
			}
		});
		return true;
	}

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}
}
