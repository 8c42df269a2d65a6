/*
 * Shows the current driver's name and phone number and opens three sub-pages. onCreate casts the
 * host to ActivityMain and keeps it in a field. onCreateView reads the driver from it each time
 * the view is built, so the shown values are whatever getCurDriver returns at that moment. Each of
 * the three rows pushes a new fragment through activity.addFragment: UserInfo, CarInfo or
 * UpdatePassword.
 */
package com.elratia.android.taxi.driver.user_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elratia.android.entity.Driver;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;

/**
 * 我的信息：司机姓名、手机号码，进入个人信息、车辆信息、修改密码
 */
public class UserCenter extends Fragment {
	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException under any other host activity. onCreateView and all
		// three click handlers use this field, so it must be set here first.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.user_center, container, false);
		Driver driver = activity.getCurDriver();
		((TextView) layout.findViewById(R.id.tv_user_center_name)).setText(driver.getName());
		((TextView) layout.findViewById(R.id.tv_user_center_tel)).setText(driver.getTel());
		layout.findViewById(R.id.layout_user_center_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new UserInfo());
			}
		});
		layout.findViewById(R.id.layout_user_center_car).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new CarInfo());
			}
		});
		layout.findViewById(R.id.layout_user_center_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new UpdatePassword());
			}
		});
		return layout;
	}
}
