// Stand-in for the Baidu ads SDK's AdView: an empty view (no ads are fetched); the app keys it is given are kept.
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private static String appSid, appSec;

	/**
	 * Unlike the SDK's view, this one never requests or shows ads.
	 */
	public AdView(Context context) {
		super(context);
	}

	/** 没有广告就不占地方。 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public static void setAppSid(Context context, String sid) {
		appSid = sid;
	}

	public static String getAppSid() {
		return appSid;
	}

	public static void setAppSec(Context context, String sec) {
		appSec = sec;
	}

	public static String getAppSec() {
		return appSec;
	}
}
