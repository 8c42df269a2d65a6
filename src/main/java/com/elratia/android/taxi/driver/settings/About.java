/*
 * Shows the app name and the installed version name in the settings_about layout. The hosting
 * ActivityMain is cached in onCreate and then used in onCreateView for the package lookup, which
 * relies on onCreate running first, as the fragment lifecycle ensures.
 */
package com.elratia.android.taxi.driver.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;

/**
 * 关于：显示应用名称和版本号
 */
public class About extends Fragment {
	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails unless the host is ActivityMain.
		this.activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_about, container, false);
		((TextView) layout.findViewById(R.id.tv_about_app_name)).setText(getString(R.string.app_name));
		// Stays empty if the package lookup throws, so the label then shows only the 版本号： prefix
		// with no version after it.
		String versionName = "";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		log("versionName:" + versionName);
		((TextView) layout.findViewById(R.id.tv_about_version)).setText("版本号：" + versionName);
		return layout;
	}

	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
