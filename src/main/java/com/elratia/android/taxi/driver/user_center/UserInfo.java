/*
 * Read-only page of the current driver's details. Name, phone, identity card, licence and company
 * name are each copied from ActivityMain.getCurDriver into their own TextView when the view is
 * built.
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
 * 个人信息
 */
public class UserInfo extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.user_info, container, false);
		// The driver is read again on every view creation, so returning to this page shows any
		// change made since. A host that is not ActivityMain fails this cast.
		Driver driver = ((ActivityMain) getActivity()).getCurDriver();
		((TextView) layout.findViewById(R.id.tv_user_info_name)).setText(driver.getName());
		((TextView) layout.findViewById(R.id.tv_user_info_tel)).setText(driver.getTel());
		((TextView) layout.findViewById(R.id.tv_user_info_id_number)).setText(driver.getIdentityCard());
		((TextView) layout.findViewById(R.id.tv_user_info_license)).setText(driver.getLicense());
		((TextView) layout.findViewById(R.id.tv_user_info_company)).setText(driver.getCompanyName());
		return layout;
	}
}
