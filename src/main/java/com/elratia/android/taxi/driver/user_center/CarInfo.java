/*
 * Shows the current driver's car code, brand and service type, read from ActivityMain.getCurDriver
 * once when the view is built.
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
 * 车辆信息
 */
public class CarInfo extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.car_info, container, false);
		// The values are set on the TextViews only here, so later changes to the driver don't show
		// until the view is rebuilt.
		Driver driver = ((ActivityMain) getActivity()).getCurDriver();
		((TextView) layout.findViewById(R.id.tv_car_info_code)).setText(driver.getCarCode());
		((TextView) layout.findViewById(R.id.tv_car_info_brand)).setText(driver.getCarBrand());
		((TextView) layout.findViewById(R.id.tv_car_info_service_type)).setText(driver.getCarServiceType());
		return layout;
	}
}
