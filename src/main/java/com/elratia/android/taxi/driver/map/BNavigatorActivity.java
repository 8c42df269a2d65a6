/*
 * Shows the names of a start and an end point and plans a driving route between them on a Baidu
 * map, reading every input from intent extras. onCreate starts the asynchronous drivingSearch; the
 * listener later draws the first returned route and zooms to fit it, or shows a toast when no
 * route comes back. The map view receives the activity's resume, pause and destroy calls, and the
 * route search is destroyed together with the activity.
 */
package com.elratia.android.taxi.driver.map;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Utils;

/**
 * 导航页面：显示导航的起点、终点及两点间的驾车路线（起终点由BaiduNaviManager.launchNavigator放入Intent）
 */
public class BNavigatorActivity extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private RoutePlanSearch mRoutePlanSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bnavigator);
		// Expects start_name, end_name and the four latitude and longitude doubles in the extras;
		// a missing double reads as 0.0.
		Bundle configParams = getIntent().getExtras();
		log("onCreate(" + configParams + ")");
		((TextView) findViewById(R.id.tv_nav_start)).setText(configParams.getString("start_name"));
		((TextView) findViewById(R.id.tv_nav_end)).setText(configParams.getString("end_name"));
		findViewById(R.id.btn_nav_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.nav_map_view);
		mBaiduMap = mMapView.getMap();
		// 规划起点到终点的驾车路线
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		// The listener is set before drivingSearch is issued, so the result callback has somewhere
		// to go.
		mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);
		PlanNode stNode = PlanNode.withLocation(new LatLng(configParams.getDouble("start_latitude"),
				configParams.getDouble("start_longitude")));
		PlanNode enNode = PlanNode.withLocation(new LatLng(configParams.getDouble("end_latitude"),
				configParams.getDouble("end_longitude")));
		mRoutePlanSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(enNode));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		mRoutePlanSearch.destroy();
	}

	OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {
		// Only drivingSearch is issued, so the walking and transit callbacks stay empty.
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// Any error code other than NO_ERROR is treated as no route.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				// 0 equals Toast.LENGTH_SHORT, the value sendMessage passes to the same helper.
				Utils.toast(BNavigatorActivity.this, "未找到合适线路！", 0);
				return;
			}
			DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
			// Only the first of the returned route lines is drawn.
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			// Called after addToMap, so the camera fits the overlay that was just added.
			overlay.zoomToSpan();
		}
	};

	private void log(String msg) {
		Log.e("BNavigatorActivity", msg);
	}
}
