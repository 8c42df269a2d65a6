/*
 * Shows one taxi order to the driver as a fragment, with the order's fields in text views, a Baidu
 * map centred on the driver's last known location, and a driving route drawn between the order's
 * start and end coordinates. The hosting activity passes the order in through setDriverOrder
 * before the view is built, and onCreateView fills the views from it. Each onResume, and each
 * order-change broadcast, starts TaskGetOrderInfo, which replaces driverOrder with the server's
 * copy and repaints the screen through updateUIinfo. A location fix goes through mHandler, which
 * centres the map and calls requestRoutePlan; the route then arrives later in
 * routePlanResultlistener. Receivers follow the lifecycle: closeReceiver is registered from
 * onCreateView to onDestroy, and commonReplyReceiver from onResume to onPause.
 */
package com.elratia.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.map.BNavigatorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends Fragment {
	private RoutePlanSearch mRoutePlanSearch;
	/**
	 * Message code that mHandler acts on. It is only sent after locationStart has been set,
	 * because the handler reads that field without a null check.
	 */
	private final int WHAT_NEW_LOCATION = 107;
	/**
	 * Zoom level passed to mapAnimateTo on the first location fix. A later route result may
	 * re-frame the map through zoomToSpan.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;// 单位ms
	private Button btnGetOn, btnNav;
	private LinearLayout layoutBottomBtn;
	private TextView tvOrderType, tvReserveTime, tvStartTime, tvStartAddr,
			tvEndAddr, tvOrderStatus, tvPassengerName, tvMessage, tvPeopleNum,
			tvPassengerSex, tvOrderTip, tvBondId, payPriceTv, reasonTv;
	private ImageView ivBarCode;
	private Button btnCallPassenger;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private DriverApp myApp;
	private ActivityMain activity;
	/**
	 * Shared by both confirmation dialogs, so only the last one built is held. onDestroy dismisses
	 * whichever one is showing.
	 */
	private AlertDialog dialog;
	/**
	 * Set by setDriverOrder or replaced by TaskGetOrderInfo. It is null when the system recreates
	 * the fragment, and then the views stay blank and no refresh runs.
	 */
	private DriverOrder driverOrder;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept so that the progress dialog's cancel listener can cancel the running request.
	 */
	private TaskGetOn taskGetOn;
	private TaskGetOrderInfo taskGetOrderInfo;
	private LinearLayout pinLayout, reasonLayout;

	/**
	 * Must be called before the fragment's view is created, or onCreateView finds nothing to show.
	 */
	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		// The cast ties this fragment to ActivityMain, whose service, current driver, display
		// metrics and fragment add/remove methods are used throughout. Any other host activity
		// fails here with ClassCastException.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_detail, container, false);
		// Returning true consumes every touch that reaches the root layout, so taps on empty areas
		// stop here instead of reaching views drawn beneath this fragment.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		pinLayout = (LinearLayout) layout.findViewById(R.id.pinLayout);
		tvPassengerSex = (TextView) layout.findViewById(R.id.passengerSex);
		tvOrderTip = (TextView) layout.findViewById(R.id.orderTip);
		reasonTv = (TextView) layout.findViewById(R.id.reasonTv);
		tvPeopleNum = (TextView) layout.findViewById(R.id.peopleNum);
		tvBondId = (TextView) layout.findViewById(R.id.bondId);
		tvReserveTime = (TextView) layout.findViewById(R.id.tv_reserve_time);
		tvStartTime = (TextView) layout.findViewById(R.id.tv_start_time);
		tvOrderType = (TextView) layout.findViewById(R.id.tv_order_type);
		tvStartAddr = (TextView) layout.findViewById(R.id.tv_start_addr);
		tvEndAddr = (TextView) layout.findViewById(R.id.tv_end_addr);
		tvOrderStatus = (TextView) layout.findViewById(R.id.tv_order_status);
		tvPassengerName = (TextView) layout.findViewById(R.id.tv_passenger_name);
		tvMessage = (TextView) layout.findViewById(R.id.tv_message);
		btnCallPassenger = (Button) layout
				.findViewById(R.id.btn_call_passenger);
		btnGetOn = (Button) layout.findViewById(R.id.btn_get_on);
		layoutBottomBtn = (LinearLayout) layout
				.findViewById(R.id.layout_bottom_btn);
		btnNav = (Button) layout.findViewById(R.id.btn_nav);
		mMapView = (MapView) layout.findViewById(R.id.bmapView);
		reasonLayout = (LinearLayout) layout.findViewById(R.id.reasonLayout);
		payPriceTv = (TextView) layout.findViewById(R.id.payPriceTv);
		mBaiduMap = mMapView.getMap();
		// Runs only after mMapView is assigned. It hides the map's built-in zoom buttons.
		hideZoomBar();
		// 初始化搜索模块，注册事件监听
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);
		// 获取当前的位置（转屏重建时服务还没连上）
		BDLocation location = activity.mService == null ? null : activity.mService.getCurrentlocation();
		// The fix is stored and a message is posted instead of acting directly. Centring the map
		// and requesting the route therefore happen on a later pass of the main loop, after this
		// view has been returned.
		if (location != null) {
			locationStart = location;
			mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
		}
		if (driverOrder != null) {
			// "r" orders hide the pin block. Every other type fills it with price, tip and
			// passenger count; the price text goes into tvPassengerSex here, and updateUIinfo
			// later overwrites it with a salutation.
			if (driverOrder.getOrderType().equals("r")) {
				pinLayout.setVisibility(View.GONE);
			} else {
				tvPassengerSex.setText(driverOrder.getPrice() + "");
				if (driverOrder.getTips() != null)
					tvOrderTip.setText(driverOrder.getTips() + "");
				log("tvPeopleNum==" + tvPeopleNum);
				log("driverOrder.getPeopleCount()=="
						+ driverOrder.getPeopleCount());
				tvPeopleNum.setText(driverOrder.getPeopleCount() + "");
			}
			// The bond label is shown only for a non-null, non-zero bond id. A null id or 0 hides
			// it.
			if (driverOrder.getBondId() != null
					&& (driverOrder.getBondId().intValue() != 0)) {
				tvBondId.setVisibility(View.VISIBLE);
			} else {
				tvBondId.setVisibility(View.GONE);
			}
			if (driverOrder.getOrderStatus() != null)
				tvOrderStatus.setText(Constants.OrderStatus.convertEnum(
						driverOrder.getOrderStatus()).getCnName());
			tvStartTime.setText(driverOrder.getStartTime());
			// "p" gets the carpool label and no reserve time. Every other type, including "r", is
			// labelled as a reservation and shows its use time.
			if (driverOrder.getOrderType().equals("p")) {
				tvOrderType.setText("拼车");
				tvReserveTime.setVisibility(View.GONE);
			} else {
				tvOrderType.setText("预约打车");
				tvReserveTime.setVisibility(View.VISIBLE);
				tvReserveTime.setText(driverOrder.getUseTimeStr());
			}
			tvStartAddr.setText(driverOrder.getStartAddr());
			tvEndAddr.setText(driverOrder.getEndAddr());
			tvPassengerName.setText(driverOrder.getPassengerName());
			if (driverOrder.getPayPrice() != null)
				payPriceTv.setText("已付" + driverOrder.getPayPrice() + "元");
			// Finished or cancelled orders hide the action buttons. A null status also hides them,
			// so only a known, open status shows them.
			if (driverOrder.getOrderStatus() != null) {
				if (driverOrder.getOrderStatus().equals(
						Constants.OrderStatus.FINISHED.getVauleInt())
						|| driverOrder.getOrderStatus().equals(
								Constants.OrderStatus.CANCEL.getVauleInt())) {
					layoutBottomBtn.setVisibility(View.GONE);
				} else {
					layoutBottomBtn.setVisibility(View.VISIBLE);
				}
				// The cancel reason appears only when the order is cancelled and the reason is
				// non-null. Otherwise the block is hidden.
				if(driverOrder.getOrderStatus().equals(
								Constants.OrderStatus.CANCEL.getVauleInt())&&driverOrder.getReasion()!=null){
				 reasonTv.setText(driverOrder.getReasion());
				 reasonLayout.setVisibility(View.VISIBLE);
				}else{
					reasonLayout.setVisibility(View.GONE);
				}
			
			} else {
				layoutBottomBtn.setVisibility(View.GONE);
			}
		}
		btnCallPassenger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens when there is no order or no passenger phone number.
				if (driverOrder != null && driverOrder.getPassengerTel() != null) {
					Utils.call(activity, driverOrder.getPassengerTel());
				}
			}
		});
		btnGetOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fee fragment receives the same DriverOrder instance, not a copy made here.
				if (driverOrder != null) {
					OrderTes orderFee = new OrderTes();
					orderFee.setDriverOrder(driverOrder);
					activity.addFragment(orderFee);
				}

			}
		});
		btnNav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navigate();
			}
		});
		layout.findViewById(R.id.btn_cancel_order).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					log("=====取消订单");
 					OrderCancel orderCancel = new OrderCancel();
					orderCancel.setDriverOrder(driverOrder);
					activity.addFragment(orderCancel);
				}
			});
		// Paired with unregisterReceiver in onDestroy. Any broadcast with this action reaches
		// closeReceiver, which triggers the activity's back navigation.
		activity.registerReceiver(closeReceiver, new IntentFilter(
				"action_close_fragment"));
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// The map view and the route search were both created in onCreateView and are released
		// here.
		mMapView.onDestroy();
		// 释放检索
		mRoutePlanSearch.destroy();
		activity.unregisterReceiver(closeReceiver);

	}

	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("order detail onResume");
		// 系统重建的页面没有订单
		if (driverOrder != null) {
			// A fresh server copy is fetched every time the fragment resumes, so status changes
			// made on other screens show up on return.
			taskGetOrderInfo = new TaskGetOrderInfo();
			taskGetOrderInfo.execute();
		}
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);

		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("elratia_socket_broadcast_order_msg_change");
		// Registered only while resumed, so order-change broadcasts that arrive while paused cause
		// no refresh.
		activity.registerReceiver(commonReplyReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		mMapView.onPause();
		mBaiduMap.setMyLocationEnabled(false);
		// Must stay paired with the registration in onResume, or the unregister call fails.
		activity.unregisterReceiver(commonReplyReceiver);

	}

	private void log(String msg) {
		// All logging goes out at error level under the tag "Map".
		Log.e("Map", msg);
	}

	@SuppressLint("NewApi")
	private void showDialogConfirmCancelOrder(int moneyAmount) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		else
			dialog = new AlertDialog.Builder(activity).create();

		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		TextView tvMessage = (TextView) layout.findViewById(R.id.tv_question);
		 tvMessage.setText("取消订单将降低您的信誉度，是否取消？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Confirming only removes this fragment from the activity; no server request is
				// made.
				activity.removeFragment(OrderDetail.this);
			}
		});

		dialog.setView(layout);
		dialog.show();

		// For example, a 1080-pixel-wide screen gives a dialog 864 pixels wide.
		int width = (int) (activity.mDisplayMetrics.widthPixels * 0.80f); // 宽度，为屏幕的80%
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Reports the order to the server's getOn endpoint for the current driver. On "OK" it hides
	 * the action buttons, shows the FINISHED status name and broadcasts action_order_data_changed.
	 */
	private class TaskGetOn extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// publishProgress hands control to the UI thread, so onProgressUpdate can show the
			// progress dialog before the blocking HTTP call runs here.
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String url = Constants.SERVER_URL + "/taxi_driver/getOn.faces?driverId="
					+ curDriver.getId() + "&orderId=" + driverOrder.getId();
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable. Cancelling it reaches the task through the taskGetOn
			// field, not through this instance.
			mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskGetOn != null)
								taskGetOn.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// resultCode stays null when the "Result" key is missing, and null falls into the
			// server-error branch below.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Result codes map as follows: empty or "server_error" shows the server-error toast,
			// "network_error" shows the network toast, "OK" counts as success, and any other
			// string is shown to the driver as-is for a long duration.
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				layoutBottomBtn.setVisibility(View.GONE);
				tvOrderStatus
						.setText(Constants.OrderStatus.FINISHED.getCnName());
				// This broadcast lets other screens that list orders reload their data.
				activity.sendBroadcast(new Intent(
						"action_order_data_changed"));
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Repaints the views from the current driverOrder after a refresh. A passenger sex of 1 shows
	 * 先生 and any other non-null value shows 女士. The payment and cancel-reason views are not
	 * touched, so they keep what onCreateView set.
	 */
	public void updateUIinfo() {
		if (driverOrder != null) {
			if (driverOrder.getOrderType().equals("r")) {
				pinLayout.setVisibility(View.GONE);
			} else {
				if (driverOrder.getTips() != null)
					tvOrderTip.setText(driverOrder.getTips() + "");
				log("tvPeopleNum==" + tvPeopleNum);
				log("driverOrder.getPeopleCount()=="
						+ driverOrder.getPeopleCount());
				tvPeopleNum.setText(driverOrder.getPeopleCount() + "");
			}
			if (driverOrder.getPassengerSex() != null) {
				if (driverOrder.getPassengerSex().intValue() == 1)
					tvPassengerSex.setText("先生");
				else
					tvPassengerSex.setText("女士");
			}
			if (driverOrder.getBondId() != null
					&& (driverOrder.getBondId().intValue() != 0)) {
				tvBondId.setVisibility(View.VISIBLE);
			} else {
				tvBondId.setVisibility(View.GONE);
			}
			if (driverOrder.getOrderStatus() != null)
				tvOrderStatus.setText(Constants.OrderStatus.convertEnum(
						driverOrder.getOrderStatus()).getCnName());
			tvStartTime.setText(driverOrder.getStartTime());
			if (driverOrder.getOrderType().equals("p")) {
				tvOrderType.setText("拼车");
				tvReserveTime.setVisibility(View.GONE);
			} else {
				tvOrderType.setText("预约打车");
				tvReserveTime.setVisibility(View.VISIBLE);
				tvReserveTime.setText(driverOrder.getUseTimeStr());

			}
			tvStartAddr.setText(driverOrder.getStartAddr());
			tvEndAddr.setText(driverOrder.getEndAddr());
			tvPassengerName.setText(driverOrder.getPassengerName());
			if (driverOrder.getOrderStatus() != null) {
				if (driverOrder.getOrderStatus().equals(
						Constants.OrderStatus.FINISHED.getVauleInt())
						|| driverOrder.getOrderStatus().equals(
								Constants.OrderStatus.CANCEL.getVauleInt())) {
					layoutBottomBtn.setVisibility(View.GONE);
				} else {
					layoutBottomBtn.setVisibility(View.VISIBLE);
				}
			} else {
				layoutBottomBtn.setVisibility(View.GONE);
			}
		}
	}

	// 注册详情指令update 广播
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		// On the order-change action a new TaskGetOrderInfo is created rather than reused, because
		// an AsyncTask instance can execute only once.
		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive(" + intent + ")");
			if (TextUtils
					.equals(intent.getAction(),
							"elratia_socket_broadcast_passenger_cancel_order_notice")) {
				log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
			} else if (TextUtils.equals(intent.getAction(),
					"elratia_socket_broadcast_order_msg_change")) {
				log("RECEIVE_ORDER_UPDATE_BROADCAST");
				taskGetOrderInfo = new TaskGetOrderInfo();
				taskGetOrderInfo.execute();
			} else if (TextUtils.equals(intent.getAction(),
					"action_close_fragment")) {
				finish();
			}

		}
	};

	/**
	 * Uses the same progress and result-code handling as TaskGetOn, against the getOrderInfo
	 * endpoint. An "OK" reply without a driverOrder object leaves the screen unchanged.
	 */
	private class TaskGetOrderInfo extends
			AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String url = Constants.SERVER_URL + "/taxi_driver/getOrderInfo.faces?driverId="
					+ curDriver.getId() + "&orderId=" + driverOrder.getId();
			log("url:" + url);
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskGetOrderInfo != null)
								taskGetOrderInfo.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				if (result.has("driverOrder")) {
					// Replacing the field means that later button actions, the route and
					// navigation all use the server's copy of the order.
					driverOrder = new DriverOrder(
							result.optJSONObject("driverOrder"));
					updateUIinfo();
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private void hideZoomBar() {
		// Scans the map view's direct children and hides only the first ZoomControls it finds.
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				child.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Set to true only in engineInitSuccess. The start and fail callbacks leave it unchanged.
	 */
	private boolean mIsEngineInitSuccess = false;
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {

		@Override
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
		}

		@Override
		public void engineInitStart() {

		}

		@Override
		public void engineInitFail() {

		}
	};
	/**
	 * locationStart is filled in onCreateView from the activity's service before WHAT_NEW_LOCATION
	 * is posted.
	 */
	private BDLocation locationEnd, locationStart;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_NEW_LOCATION:
				// The map is centred first and the route is requested next. When the route result
				// arrives, zoomToSpan can replace this framing.
				mapAnimateTo(locationStart.getLatitude(),
						locationStart.getLongitude(),
						BAIDU_MAP_DEFAULT_ZOOM_LEVEL,
						MAP_ANIMATION_DEFAULT_DURATION);
				requestRoutePlan();
				/**
				 * 在地图上显示当前定位按钮
				 */
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(locationStart.getRadius())
						.direction(100).latitude(locationStart.getLatitude())
						.longitude(locationStart.getLongitude()).build();
				// The location dot takes its accuracy circle from the fix radius, with a fixed
				// direction of 100.
				mBaiduMap.setMyLocationData(locData);
				BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
						.fromResource(R.drawable.car_position);// 修改SDK内的显示图标
				// Keeps the map's current location mode and replaces only the marker with the
				// car_position drawable.
				MyLocationConfiguration locationConfig = new MyLocationConfiguration(
						mBaiduMap.getLocationConfigeration().locationMode, false,
						mCurrentMarker);
				mBaiduMap.setMyLocationConfigeration(locationConfig);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Runs two animations. A zoom-only update is applied when zoomLevel > 0, then a status
	 * combining zoom and target is animated over durationMs; for example, (lat, lng, 16, 300)
	 * zooms to 16 and then glides to the point in 300 ms. A null mBaiduMap skips both, and any
	 * exception is printed and swallowed so the caller carries on.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel,
			int durationMs) {
		try {
			if (zoomLevel > 0) {
				MapStatusUpdate zoomUpdate = MapStatusUpdateFactory
						.zoomTo(zoomLevel);
				if (zoomUpdate != null && mBaiduMap != null)
					mBaiduMap.animateMapStatus(zoomUpdate);
			}
			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder builder = new MapStatus.Builder();
			MapStatus ms = builder.zoom(zoomLevel).target(ll).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			if (u != null && mBaiduMap != null)
				mBaiduMap.animateMapStatus(u, durationMs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// A null or failed result shows a short toast, and nothing is drawn.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				// 未找到合适线路
				Utils.toast(activity, "未找到合适线路！", Toast.LENGTH_SHORT);
				return;
			}
			if (mBaiduMap != null) {
				DrivingRouteOverlay overlay = null;
				// Only the first route line is drawn, and zoomToSpan fits the camera to it.
				DrivingRouteLine routeLine = result.getRouteLines().get(0);
				overlay = new DrivingRouteOverlay(mBaiduMap);
				overlay.setData(routeLine);
				overlay.addToMap();
				overlay.zoomToSpan();
			}
		}
	};

	/**
	 * Requests a driving route from the order's start to its end, not from the driver's position.
	 * All four coordinate strings must be non-null; they are parsed with Double.parseDouble, and
	 * the result arrives asynchronously in routePlanResultlistener.
	 */
	private void requestRoutePlan() {
		log("requestRoutePlan()");
		if (activity != null && activity.mBound && activity.mService.getCurrentlocation() != null)
			activity.mService.getCurrentlocation();
		if (driverOrder.getStartlati() != null
				&& driverOrder.getStartLongi() != null
				&& driverOrder.getEndLati() != null
				&& driverOrder.getEndLongi() != null) {
			double startLati = Double.parseDouble(driverOrder.getStartlati());
			double startLongti = Double
					.parseDouble(driverOrder.getStartLongi());
			PlanNode stNode = PlanNode.withLocation(new LatLng(startLati,
					startLongti));
			double endLati = Double.parseDouble(driverOrder.getEndLati());
			double endLongti = Double.parseDouble(driverOrder.getEndLongi());
			LatLng endLocation = new LatLng(endLati, endLongti);
			PlanNode enNode = PlanNode.withLocation(endLocation);
			// Exceptions from the search call are printed and swallowed, so no route is drawn and
			// no toast is shown.
			if (mRoutePlanSearch != null) {
				try {
					mRoutePlanSearch
							.drivingSearch((new DrivingRoutePlanOption())
									.from(stNode).to(enNode));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Uses the same four-coordinate guard as requestRoutePlan. BNaviPoint is constructed with
	 * longitude before latitude, and both points are tagged BD09_MC and named by the order's
	 * addresses.
	 */
	protected void navigate() {
		if (activity != null && driverOrder.getStartlati() != null
				&& driverOrder.getStartLongi() != null
				&& driverOrder.getEndLati() != null
				&& driverOrder.getEndLongi() != null) {
			double startLati = Double.parseDouble(driverOrder.getStartlati());
			double startLongti = Double
					.parseDouble(driverOrder.getStartLongi());
			BNaviPoint startPoint = new BNaviPoint(startLongti, startLati,
					driverOrder.getStartAddr(),
					BNaviPoint.CoordinateType.BD09_MC);
			double endLati = Double.parseDouble(driverOrder.getEndLati());
			double endLongti = Double.parseDouble(driverOrder.getEndLongi());
			BNaviPoint endPoint = new BNaviPoint(endLongti, endLati,
					driverOrder.getEndAddr(), BNaviPoint.CoordinateType.BD09_MC);
			BaiduNaviManager.getInstance().launchNavigator(activity,
					startPoint, endPoint, 2, true, 1,
					new BaiduNaviManager.OnStartNavigationListener() { // 跳转监听

						@Override
						public void onJumpToNavigator(Bundle configParams) {
							Intent intent = new Intent(activity,
									BNavigatorActivity.class);
							intent.putExtras(configParams);
							startActivity(intent);

						}

						@Override
						public void onJumpToDownloader() {
						}
					});
		}
	}

	/**
	 * Any broadcast reaching this receiver triggers the activity's back navigation. It is
	 * registered in onCreateView with the action_close_fragment filter.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.onBackPressed();
		}
	};

	@SuppressLint("NewApi")
	private void showDialogConfirmGetOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		else
			dialog = new AlertDialog.Builder(activity).create();

		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		TextView tvMessage = (TextView) layout.findViewById(R.id.tv_question);
		tvMessage.setText("确认乘客上车后完成订单，是否确认？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (dialog != null)
					dialog.dismiss();
				// A new task is built on every confirm because an AsyncTask runs once. It is
				// stored in the field so the progress dialog's cancel listener can stop it.
				taskGetOn = new TaskGetOn();
				taskGetOn.execute();
			}
		});

		dialog.setView(layout);
		dialog.show();

		int width = (int) (activity.mDisplayMetrics.widthPixels * 0.80f); // 宽度，为屏幕的80%
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
