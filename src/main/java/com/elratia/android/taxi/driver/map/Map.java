package com.elratia.android.taxi.driver.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;

/**
 * 地图导航：在地图上显示司机当前的位置，定位更新时随之移动
 */
public class Map extends Fragment {
	private static final int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private ActivityMain activity;
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.map, container, false);
		mMapView = (MapView) layout.findViewById(R.id.map_view);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				mBaiduMap.getLocationConfigeration().locationMode, false,
				BitmapDescriptorFactory.fromResource(R.drawable.car_position)));
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);
		activity.registerReceiver(locationReceiver, new IntentFilter("action_location_received"));
		showMyLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		mBaiduMap.setMyLocationEnabled(false);
		activity.unregisterReceiver(locationReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	/**
	 * 把司机当前位置显示在地图中心
	 */
	private void showMyLocation() {
		if (!activity.mBound || activity.mService.getCurrentlocation() == null) {
			return;
		}
		BDLocation location = activity.mService.getCurrentlocation();
		log("showMyLocation(" + location.getLatitude() + ", " + location.getLongitude() + ")");
		mBaiduMap.setMyLocationData(new MyLocationData.Builder()
				.accuracy(location.getRadius()).direction(100)
				.latitude(location.getLatitude())
				.longitude(location.getLongitude()).build());
		MapStatus ms = new MapStatus.Builder().zoom(BAIDU_MAP_DEFAULT_ZOOM_LEVEL)
				.target(new LatLng(location.getLatitude(), location.getLongitude())).build();
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
	}

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMyLocation();
		}
	};

	private void log(String msg) {
		Log.e("Map", msg);
	}
}
