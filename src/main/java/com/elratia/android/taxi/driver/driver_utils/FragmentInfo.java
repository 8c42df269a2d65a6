/*
 * Links a Fragment class, not an instance, to the title shown for it.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.support.v4.app.Fragment;

/**
 * 界面（Fragment）与标题的对应
 */
public class FragmentInfo {
	public Class<? extends Fragment> fragment;
	public String title;

	public FragmentInfo(Class<? extends Fragment> fragment, String title) {
		this.fragment = fragment;
		this.title = title;
	}
}
