/*
 * Drives the driver's off-duty home screen. It lists the driver's unfinished orders two per page
 * in a ViewPager, shows today's income, and can mark nearby passengers on a Baidu map with
 * tappable info windows. Background threads and AsyncTasks make the HTTP calls and send their
 * results to mHandler, so views are only touched on the main thread. The go-to-work button first
 * reconnects the messaging service and then runs TaskOnDuty. When the server confirms,
 * onDutyHandler swaps this fragment for MyOnDuty. A broadcast receiver reacts to order changes,
 * reconnects, logins on another device and new locations by reloading data or marking the driver
 * off duty.
 */
package com.elratia.android.taxi.driver.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.InfoWindow.OnInfoWindowClickListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.nplatform.comapi.map.MapController;
import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.GetSysInfoTask;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewEditTextSuggestion;
import com.elratia.android.taxi.driver.driver_utils.ViewOrderOnDuty;
import com.elratia.android.taxi.driver.order.OrderCancel;
import com.elratia.android.taxi.driver.order.OrderContainer;
import com.elratia.android.taxi.driver.order.OrderDetail;
import com.elratia.android.taxi.driver.order.OrderTes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOffDuty extends Fragment implements OnClickListener {

	/**
	 * Cast from getActivity() in onCreate; every task and thread reads the current driver, prefs
	 * and service through it, so none of them may run before onCreate.
	 */
	private ActivityMain activity;
	public SharedPreferences prefs;
	private DriverApp myApp;
	private TextView go_work;
	private TextView Tv_exit; 
	protected ViewPager mPager;
	private TextView incomeTxt;
	private View fragmentContainer;
	/**
	 * Written by the background thread in loadTodayIncomeData and read on the main thread when
	 * WHAT_LOAD_INCOME_DATA arrives; it stays null until a reply contains an "income" field.
	 */
	String income;
	private RelativeLayout adLineLayout;
	private TextView driverNameTxt;
	/**
	 * Reached only through a WHAT_RE_ON_DUTY message; it starts a new TaskOnDuty, which decides
	 * whether to send onDuty=true or false from the go_work label at that moment.
	 */
	private void reOnDuty() {
		Utils.toast(activity, "正在重新连接...", Toast.LENGTH_SHORT);

		taskOnDuty = new TaskOnDuty();
		taskOnDuty.execute();
	}

	/**
	 * Dispatches on the intent action string; actions other than the four handled here fall
	 * through and are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "action_order_data_changed")) {
				loadOrderData();
			} else if (TextUtils.equals(intent.getAction(), "action_reconnect_openfire")) {
				// The reconnect action marks the driver off duty locally, relabels the duty views
				// and then posts WHAT_RE_ON_DUTY so the new duty request starts from the handler
				// rather than inside onReceive.
				Driver driver = activity.getCurDriver();
				isOnDuty = false;
				driver.setOnDuty(false);
				tvDutyMsg.setText("断线");
				btnGoOffWork.setText("重新\n上班");
				mHandler.sendEmptyMessage(WHAT_RE_ON_DUTY);
			} else if (TextUtils.equals(intent.getAction(), "action_other_login")) {
				Utils.toast(activity, "你已被迫下线，账号在其它设备登录。", Toast.LENGTH_SHORT);
				Driver driver = activity.getCurDriver();
				isOnDuty = false;
				driver.setOnDuty(false);
				tvDutyMsg.setText("断线");
				btnGoOffWork.setText("重新\n上班");
				if (taskOnline != null) {
					taskOnline.cancel(true);
				}
				continueChkOnLine = false;
			} else if (TextUtils.equals(intent.getAction(), "action_location_received")) {
				// A new location fix refreshes the nearby-passenger markers through
				// loadPassengerOrders.
				log("加载乘客位置");
				loadPassengerOrders();
			}
		}
	};

	private TextView tvOndutyHour;
	private TextView tvOndutyMinute;
	private TextView tvOndutyOrderCount;
	private TextView tvPeopleCount;
	private TextView tvDutyMsg;
	private ProgressDialog mProgressDialog;
	private Button btnGoOffWork, btnLeftMenu;
	private LinearLayout layoutMenuPopup; // 添加popup的视图
	private LinearLayout layoutUnfinished;

	/**
	 * Both the timer and its task are cancelled and dropped in onDestroy.
	 */
	private Timer mTimer;
	private TimerTask taskOndutyTime;
	/**
	 * Start of the current duty period in epoch milliseconds; WHAT_ON_TIME_DUTY turns the gap to
	 * now into the hour and minute labels.
	 */
	private long getOnDutyTime;
	/**
	 * Read from the "on_duty_order_coumt" preference in onCreate and again in every onResume; it
	 * defaults to 0 when the key is absent.
	 */
	private int orderCount;

	private TaskOnDuty taskOnDuty;
	private TaskUploadGps taskUploadGps;
	/**
	 * Replaced as a whole on the main thread by each WHAT_LOAD_DATA message; the pager click
	 * handlers index into it with page*2 and page*2+1, so it must match listViewOrder.
	 */
	private ArrayList<DriverOrder> listOrder = new ArrayList<DriverOrder>();
	/**
	 * One view per pager page, each holding up to two orders; it is rebuilt in step with
	 * listOrder.
	 */
	private ArrayList<ViewOrderOnDuty> listViewOrder = new ArrayList<ViewOrderOnDuty>();
	private ImageButton ibtnPre, ibtnNex;
	private LinearLayout poplv; // 乘客信息
	/**
	 * Set by TaskUploadGps only when a location was available and sent; uploads are skipped while
	 * less than 30000 ms have passed since this time.
	 */
	private long lastUploadTime;

	private ViewEditTextSuggestion etAddrFrom, etAddrTo; // 出发地/目的地

	private ViewEditTextSuggestion currentET;
	/**
	 * Codes for mHandler messages; WHAT_ON_TIME_DUTY is also the only code onDutyHandler acts on.
	 */
	private static final int WHAT_ON_TIME_DUTY = 101;
	private static final int WHAT_LOAD_DATA = 102;
	private static final int WHAT_RE_ON_DUTY = 103;
	private static final int WHAT_SERVICE_TYPE = 104;
	private static final int WHAT_LOAD_INCOME_DATA = 107;
	private static final int WHAT_SHOW_PASSENGER = 105;
	private TaskOnline taskOnline;
	private String driverPhoneNum;
	private TextView startAddressTv;
	private String locationAdress;
	private String peopleCount = "0";
	private LinearLayout peopleNumLayout;
	private TaskSetDriverPeopleNum taskSetDriverPeopleNum;
	private TextView serviceTypeTxt;
	private Marker myLocationMarker;
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	BitmapDescriptor passengerBitmap = BitmapDescriptorFactory
			.fromResource(R.drawable.car_position);
	public List<Marker> carMarkerList = null;

	/**
	 * Filled by the loadPassengerOrders thread; index i here matches index i in carMarkerList,
	 * which showPassengerPop relies on to find the passenger behind a tapped marker.
	 */
	private List<DriverOrder> driverOrderList = null;
	private List<DriverOrder> passengerOrderList = null;

	private View passInfoPopView = null; // 乘客气泡视图的

	public LocationClient mLocationClient = null;
	private BDLocationListener myListener;

	private boolean mIsEngineInitSuccess = false;
	private MapController mMapController = null;

	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	private final int MAP_ANIMATION_NONE = 6;

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * fragment, normally the main thread; every background result reaches the views through it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ON_TIME_DUTY:
				// Sixty seconds are added so a duty that just started already shows one minute.
				// Example: 3540000 ms elapsed gives 3540 + 60 = 3600 s, so hour 3600/3600 = 1 and
				// minute 3600 % 3600 / 60 = 0.
				long secondTime = (System.currentTimeMillis() - getOnDutyTime) / 1000 + 60;

				int hour = (int) (secondTime / 3600);
				int minute = (int) (secondTime % 3600 / 60);

				if (tvOndutyHour != null) {
					tvOndutyHour.setText(hour + "");
				}

				if (tvOndutyMinute != null) {
					tvOndutyMinute.setText(minute + "");
				}

				// Each clock tick also serves as the GPS upload trigger, throttled to one upload
				// every 30 seconds through lastUploadTime.
				if (System.currentTimeMillis() - lastUploadTime > 30000) {
					taskUploadGps = new TaskUploadGps();
					taskUploadGps.execute();
				}
				break;

			case WHAT_RE_ON_DUTY:
				reOnDuty();
				break;
			case WHAT_LOAD_DATA:// 数据接口
				// The object is always the list built in loadOrderData, whose finally block sends
				// it even after a failure, so it is never null but may be empty.
				listOrder = (ArrayList<DriverOrder>) msg.obj; // 后台取到的订单在主线程换上
				listViewOrder.clear();
				if (listOrder.size() > 0) {
					// Pages are ceil(n/2). Example with 5 orders: (5+1)/2 = 3 pages; page 2 shows
					// order 4 as its first slot and hides the second, since 5 >= 5.
					for (int position = 0; position < (listOrder.size() + 1) / 2; position++) {
						log("position:" + position);

						ViewOrderOnDuty view = new ViewOrderOnDuty(activity);

						int posPre = position * 2;
						final DriverOrder orderPre = listOrder.get(posPre);
						view.setPreOrderTime(orderPre.getStartTime());
						view.setPreOrderAddrStart(orderPre.getStartAddr());
						view.setPreOrderAddrEnd(orderPre.getEndAddr());
						// Positions are shown 1-based against the total, such as "3/5" for index 2
						// of 5 orders.
						view.setPreOrderPosition((posPre + 1) + "/"
								+ listOrder.size());

						int posNext = posPre + 1;
						if (posNext >= listOrder.size()) {
							view.hideNextOrder();
						} else {
							final DriverOrder orderNext = listOrder
									.get(posNext);
							view.setNextOrderTime(orderNext.getStartTime());
							view.setNextOrderAddrStart(orderNext.getStartAddr());
							view.setNextOrderAddrEnd(orderNext.getEndAddr());
							view.setNextOrderPosition(posNext + 1 + "/"
									+ listOrder.size());
						}

						listViewOrder.add(view);
					}
				}
				// A fresh adapter is set even for an empty list, so the pager drops old pages; the
				// adapter's constructor also registers itself as the page change listener.
				mPager.setAdapter(new MyPageAdapter());

				break;

			case WHAT_SERVICE_TYPE:// 服务类型
				// 取到的司机信息在主线程换上；上下班由按钮记下，取信息时还没点的上班不被这份答复改掉
				Driver newd = (Driver) msg.obj;
				newd.setOnDuty(activity.getCurDriver().isOnDuty());
				// Replaces the driver object held by the activity; code that still holds the old
				// Driver reference will not see the new fields.
				activity.setCurDriver(newd);
				break;
			case WHAT_LOAD_INCOME_DATA:// 收入信息
				// Nothing changes when no income was received, so the label keeps its layout text.
				if (income != null) {
					incomeTxt.setText("今天已挣了￥" + income);
				}
				break;
			case WHAT_SHOW_PASSENGER:// 显示乘客
				// Clearing first makes the redraw replace the old passenger markers instead of
				// stacking on top of them.
				clearPassenger();
				drawPassenger(passengerOrderList);

				break;

			}
		}
	};
	private InfoWindow orderInfoWindow;

	/**
	 * Only the success callback matters here; it records the result in mIsEngineInitSuccess.
	 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {

		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;

		}

		public void engineInitStart() {
		}

		public void engineInitFail() {
		}
	};
	/**
	 * Created with the fragment and released in onDestroy.
	 */
	private GeoCoder mGeoCoder = GeoCoder.newInstance();
	private boolean isOnDuty = false;
	private boolean continueChkOnLine = true;

	/**
	 * Fires after TaskOnDuty gets an OK for going on duty and replaces this screen with MyOnDuty
	 * through the activity.
	 */
	private Handler onDutyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_ON_TIME_DUTY) {
				activity.replaceFragment(new MyOnDuty());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		// The location client is built on the application object, and its listener ignores every
		// fix it gets.
		mLocationClient = new LocationClient(myApp);
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {

			}
		});

		// Both prefs reads are skipped when the activity or its prefs are missing, leaving
		// driverPhoneNum null and orderCount 0.
		if (activity != null && activity.prefs != null)
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");

		if (activity != null && activity.prefs != null) {

			log("---getOnDutyTime===:" + getOnDutyTime);
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
		}

	}

	/**
	 * Places a marker at the last location stored as string preferences; if either coordinate is
	 * empty nothing is drawn, and a non-numeric value makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	private void showMyLocation() {

		String locationLastLatitude = activity.prefs.getString(
				"location_last_latitude", "");
		String locationLastLongitude = activity.prefs.getString(
				"location_last_longtitude", "");
		locationAdress = activity.prefs.getString(
				"location_last_assress", "");
		log("LOCATION_LAST_ADDRESS" + locationAdress);

		log("locationLastLatitude:" + locationLastLatitude
				+ " locationLastLongitude:" + locationLastLongitude);

		if (TextUtils.isEmpty(locationLastLongitude)
				|| TextUtils.isEmpty(locationLastLatitude)) {

		} else {

			double latitude = Double.parseDouble(locationLastLatitude);
			double longitude = Double.parseDouble(locationLastLongitude);
			LatLng point = new LatLng(latitude, longitude);

			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.pick_me_up_here);
			OverlayOptions option = new MarkerOptions().position(point).icon(
					bitmap);
			myLocationMarker = (Marker) mBaiduMap.addOverlay(option);

			log("locationAdress: " + locationAdress);
		}

	}

	private int carLocationHeight = 80;
	/**
	 * Matches the tapped marker by reference against carMarkerList and uses the same index into
	 * passengerOrderList; it returns the marker once its pop-up is built, or null when the marker
	 * is not a passenger marker.
	 */
	private Marker showPassengerPop(Marker markers) {
		log("fingPassengerMaker");
		for (int i = 0; i < carMarkerList.size(); i++) {
			if (carMarkerList.get(i) == markers) {
				DriverOrder passenger = passengerOrderList.get(i);
				log("createPassengerPop"+passenger.getStartAddr()+" "+passengerOrderList.size());
				createPassengerPop(passenger, markers);
				return markers;
			}
		}
		return null;
	}

	/**
	 * Fills the shared passInfoPopView with the passenger's fields, renders it to a bitmap and
	 * stores the resulting InfoWindow in orderInfoWindow; clearCarListMarker later hides and drops
	 * it.
	 */
	private void createPassengerPop(final DriverOrder passenger,
			Marker markers) {

		TextView endTV = (TextView) passInfoPopView.findViewById(R.id.endTV);
		TextView tipTV = (TextView) passInfoPopView.findViewById(R.id.tipTV);
		TextView sexTV = (TextView) passInfoPopView.findViewById(R.id.sexTV);
		TextView passengerTypeTV = (TextView) passInfoPopView
				.findViewById(R.id.passengerTypeTV);
		TextView passengerCountTV = (TextView) passInfoPopView
				.findViewById(R.id.passengerCountTV);

		endTV.setText(" " + passenger.getEndAddr() + " ");
		// Concatenating with "" turns a null tip into the text "null", which this test catches, so
		// a missing tip leaves the field as it was.
		if (!(passenger.getTips() + "").equals("null")) {
			tipTV.setText(passenger.getTips() + "元");
		}

		log("passenger.getTips" + passenger.getTips());
		String sex = "先生";
		// A sex code of 1 gives the male form of address; any other value gives the female form.
		if (passenger.getPassengerSex() == 1)
			sex = "先生";
		else {
			sex = "女士";
		}
		sexTV.setText(sex);
		// Only types "p" and "r" set a label; since passInfoPopView is reused, any field not set
		// here keeps the text from the passenger shown before.
		if (passenger.getOrderType().equals("p")) {
			passengerTypeTV.setText("拼车");
		} else if (passenger.getOrderType().equals("r")) {
			passengerTypeTV.setText("预约");
		}
		if (!TextUtils.isEmpty(passenger.getPeopleCount() + "")) {
			passengerCountTV.setText(passenger.getPeopleCount() + "");
		}
		log("getOrderType" + passenger.getOrderType());

		// The anchor is moved in screen pixels and converted back to map coordinates. Example:
		// marker at y = 500 with a car icon height of 80 gives y = 500 - 75 = 425.
		Point p = mBaiduMap.getProjection().toScreenLocation(
				markers.getPosition());

		p.y -= carLocationHeight - 5;

		LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);

		// Tapping the window copies the passenger's order into an OrderInfo and opens
		// OrderContainer with it under the "order" key; coordinate and status strings go through
		// parseDouble and parseInt, which throw on malformed text.
		OnInfoWindowClickListener orderlistener = new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick() {
				log("==========");
				OrderInfo order = new OrderInfo();
				order.setFromStr(passenger.getStartAddr());
				order.setPassengerlatitudeDouble(Double.parseDouble(passenger
						.getStartlati()));
				order.setPassengerLongitudeDouble(Double.parseDouble(passenger
						.getStartLongi()));
				order.setUseCarTime(passenger.getUseTimeStr());
				order.setType(passenger.getOrderType());
				order.setToStr(passenger.getEndAddr());
				order.setGoalLatitudeDouble(Double.parseDouble(passenger
						.getEndLati()));
				order.setGoalLongitudeDouble(Double.parseDouble(passenger
						.getEndLongi()));
				order.setPassengerSex(passenger.getPassengerSex());
				order.setStatus(Integer.parseInt(passenger.getStatus()));
				order.setPasengerMobile(passenger.getPassengerTel());
				order.setPeopleCount(passenger.getPeopleCount());
				order.setPrice(passenger.getPrice());
				order.setOrderId(passenger.getId() + "");
				order.setSubsidies(passenger.getSubsidies());
				Bundle bundle = new Bundle();
				bundle.putSerializable("order", order);

				OrderContainer orderContainer = new OrderContainer();
				orderContainer.setArguments(bundle);
				activity.addFragment(orderContainer);
			}
		};
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromView(passInfoPopView);

		// 创建InfoWindow展示的view
		orderInfoWindow = new InfoWindow(bitmap, llInfo, 1, orderlistener);

	}

	/**
	 * 隐藏乘客点
	 */
	public void clearPassenger() {
		log("clearPassenger");
		// BaiduMap.clear removes every overlay, including the position marker; carMarkerList still
		// holds references to the removed markers until drawPassenger replaces it.
		mBaiduMap.clear();
	}

	/**
	 * 加载附近乘客的订单，完成后通知显示乘客
	 */
	private void loadPassengerOrders() {

		// A new list is assigned on the main thread before the worker starts, so the worker only
		// appends to it.
		passengerOrderList = new ArrayList<DriverOrder>();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// When no location has been stored, 0 and 0 are sent to the server as the
				// coordinates.
				double latitude = 0;
				double longitude = 0;
				String locationLastLatitude = activity.prefs.getString(
						"location_last_latitude", "");
				String locationLastLongitude = activity.prefs.getString(
						"location_last_longtitude", "");
				locationAdress = activity.prefs.getString(
						"location_last_assress", "");
				log("LOCATION_LAST_ADDRESS" + locationAdress);

				log("locationLastLatitude:" + locationLastLatitude
						+ " locationLastLongitude:" + locationLastLongitude);

				if (TextUtils.isEmpty(locationLastLongitude)
						|| TextUtils.isEmpty(locationLastLatitude)) {

				} else {
					latitude = Double.parseDouble(locationLastLatitude);
					longitude = Double.parseDouble(locationLastLongitude);
				}

				try {
					Driver driver = activity.getCurDriver();
					String url = Constants.SERVER_URL + "/taxi_driver/passengerList.faces?driverId="
							+ driver.getId() + "&longtitude=" + longitude
							+ "&latitude=" + latitude;
					JSONObject result = Utils.doHttpGet(activity, url);
					System.out.println("lodingOtherCar:  " + url);
	
					String resultCode = null;
					try {
						resultCode = result.getString("Result");
						if (TextUtils.isEmpty(resultCode)
								|| TextUtils
										.equals(resultCode, "server_error")) {
							Utils.toastServerError(activity);
						} else if (TextUtils.equals(resultCode, "network_error")) {
							Utils.toastNetworkError(activity);
						} else if (TextUtils.equals(resultCode, "OK")) {
							// A missing "orderList" is treated as no passengers rather than as an
							// error.
							if (result.has("orderList")) {
								JSONArray orderArray = result
										.getJSONArray("orderList");
								for (int i = 0; i < orderArray.length(); i++) {
									JSONObject json = orderArray
											.getJSONObject(i);
									DriverOrder order = new DriverOrder(json);
									passengerOrderList.add(order);
									log("Newsorder:" + order.getStartlati()
											+ "  " + order.getStartLongi()+" "+order.getStartAddr());
								}
								log("Driversss:length" + orderArray.length()
										+ " ndriverOrderList"
										+ passengerOrderList.size());
	
							}
						}
	
					} catch (JSONException e) {
						e.printStackTrace();
						log(e.toString() + "JSONExceptionJSONException");
					}
					log("resultCode:==" + resultCode);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					// Sent from finally, so the map is redrawn after a success, a server error or
					// an exception, in the last case with whatever passengers were parsed before
					// the failure.
					mHandler.sendEmptyMessage(WHAT_SHOW_PASSENGER);

				}
			}
		}).start();

	}

	/**
	 * 根据乘客数据绘制乘客位置的图标
	 * 
	 * @param driverOrderlists
	 */
	public void drawPassenger(List<DriverOrder> driverOrderlists) {
		Log.d("drawPassenger", "drawPassenger");
		// A new list is built on each call so that marker i always matches order i of the list
		// passed in.
		carMarkerList = new LinkedList<Marker>();
		// Each marker stacks above the one before it; for example the third order gets z-index
		// 1002 + 2 = 1004.
		int zIndexBase = 1002;
		if (driverOrderlists != null && driverOrderlists.size() > 0) {
			for (int i = 0; i < driverOrderlists.size(); i++) {
				DriverOrder order = driverOrderlists.get(i);

				// 位置
				LatLng llcarLocation = new LatLng(Double.parseDouble(order
						.getStartlati()), Double.parseDouble(order
						.getStartLongi()));
				log("OverlayOptions:latitude: " + llcarLocation.latitude
						+ "  longitude" + llcarLocation.longitude);
				// 图标
				if (order.getSubsidies()) {
					passengerBitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.passenger_ponit_red);

				} else {
					passengerBitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.passenger_ponit_green);

				}
				// 把上面两项属性赋予给Overlay
				OverlayOptions ooA = new MarkerOptions()
						.position(llcarLocation).icon(passengerBitmap)
						.zIndex(zIndexBase + i).draggable(false);
				// 并把Overlay加入到地图中
				Marker newMarker = (Marker) mBaiduMap.addOverlay(ooA);
				carMarkerList.add(newMarker);
			}
		} else {
			log("clearCarListMarker");
			// With no passengers the marker list is cleared, which leaves carMarkerList null until
			// the next draw.
			clearCarListMarker();
		}
	}

	/**
	 * 清楚地图上乘客的标注去除
	 */
	public void clearCarListMarker() {
		// The info window belongs to a passenger marker, so it is hidden before the markers
		// themselves are removed.
		if (orderInfoWindow != null) {
			mBaiduMap.hideInfoWindow();
			orderInfoWindow = null;
		}

		if (carMarkerList != null && carMarkerList.size() > 0) {
			System.out.println("clearCarListMarker carMarkerList.size()=="
					+ carMarkerList.size());
			for (Marker marker : carMarkerList) {
				marker.remove();
			}
			carMarkerList.clear();
		} else {
			System.out.println("clearCarListMarker carMarkerList.size()==0");
		}
		// Set to null even after a successful clear; drawPassenger always makes a new list.
		carMarkerList = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragmentContainer = inflater.inflate(R.layout.my_off_duty, container,
				false);

		// Returning true consumes every touch on the root view so touches do not reach views below
		// this fragment.
		fragmentContainer.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// An ad banner is set up in code and added into the ad_view container.
		adLineLayout = (RelativeLayout) fragmentContainer.findViewById(R.id.ad_view);
		 
		 AdView.setAppSid(activity, "YOUR_BAIDU_AD_APP_ID"); 
		 AdView.setAppSec(activity, "YOUR_BAIDU_AD_APP_ID");
		 AdSettings.setKey(new String[] { "baidu", "中 国 " });
		 AdView adView = new AdView(activity);
		 
		 adLineLayout.addView(adView);

		mPager = (ViewPager) fragmentContainer.findViewById(R.id.viewpager);

		Tv_exit = (TextView) fragmentContainer.findViewById(R.id.Tv_exit);
		go_work = (TextView) fragmentContainer.findViewById(R.id.go_work);
		incomeTxt = (TextView) fragmentContainer.findViewById(R.id.incomeTxt);
		driverNameTxt = (TextView) fragmentContainer.findViewById(R.id.driverNameTxt);
		driverNameTxt.setText(activity.getCurDriver().getName());
		// Logging out disconnects the messaging connection, closes the menu, clears the stored
		// "driver_unique_code" and replaces this screen with Login.
		Tv_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.mService.openFireManager.disConnection();
				activity.closeMenu();
				activity.prefs.edit().putString("driver_unique_code", "").commit();
				
				activity.replaceFragment(new Login());
			}
		});
		
		// Reconnects the messaging connection before asking the server to change duty state.
		go_work.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.mService.openFireManager.reConnection();
				taskOnDuty = new TaskOnDuty();
				taskOnDuty.execute();

			}
		});
		// This ImageView is never added to a layout; it only measures the car icon so the
		// passenger pop-up can be raised by its height.
		ImageView carPositionImageView = new ImageView(activity);
		carPositionImageView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		carPositionImageView.setImageResource(R.drawable.car_position);
		carLocationHeight = carPositionImageView.getDrawable()
				.getIntrinsicHeight();
		layoutMenuPopup = (LinearLayout) fragmentContainer
				.findViewById(R.id.layout_menu_popup); 


		
		// Orders and income load every time the view is created; driver info and system info load
		// only for a logged-in driver.
		loadOrderData();
		loadTodayIncomeData();
		if (activity.isLogin()) {
			new Thread(new GetDriverInfo()).start();
			new Thread(new GetSysInfoTask(activity)).start();
		}
		return fragmentContainer;
	}

	/**
	 * Looks through the map view's direct children and hides the first ZoomControls it finds.
	 */
	private void hideZoomBar() {
		int childCount = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

	/**
	 * Loads the first page of the driver's unfinished orders on a worker thread and hands the list
	 * to the main thread through WHAT_LOAD_DATA.
	 */
	private void loadOrderData() {
		log("loadOrderData()");
		new Thread() {
			public void run() {
				ArrayList<DriverOrder> orders = new ArrayList<DriverOrder>();
				try {
					Driver driver = activity.getCurDriver();
					String url = Constants.SERVER_URL + "/taxi_driver/driverOrderList.faces?driverId="
							+ driver.getId() + "&curPage=1&orderStatus="
							+ Constants.OrderStatus.UNFINISHED.getVauleInt();
					JSONObject result = Utils.doHttpGet(activity, url);

					String resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					// An empty or "server_error" code and a "network_error" code each show a
					// toast; any code other than "OK" adds no orders.
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);

					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);

					} else if (TextUtils.equals(resultCode, "OK")) {

						if (result.has("orderList")) {

							JSONArray orderArray = result
									.getJSONArray("orderList");
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								DriverOrder driverOrder = new DriverOrder(json);
								orders.add(driverOrder);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					// Sent from finally, so the pager is rebuilt even on failure, then with an
					// empty or partial list.
					mHandler.obtainMessage(WHAT_LOAD_DATA, orders).sendToTarget();
				}
			}

		}.start();
	}

	/**
	 * The order count may change while another fragment is on top, so it is read from prefs again
	 * on each resume.
	 */
	@Override
	public void onResume() {

		super.onResume();
		log("onResume()");

		if (activity != null && activity.prefs != null) {
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
			if (tvOndutyOrderCount != null) {
				tvOndutyOrderCount.setText(orderCount + "");
			}
		}

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Stops the duty clock and releases the geocoder when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
			taskOndutyTime = null;
		}
		mGeoCoder.destroy();
	}

	/**
	 * Logs at error level under the class's simple name.
	 */
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * A click on anything other than the menu popup hides the popup if it is showing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_menu_popup) {
			log("点击菜单里面");

		} else {
			log("点击菜单外面面");
			if (layoutMenuPopup.getVisibility() == View.VISIBLE) {
				layoutMenuPopup.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends the duty change to the server. The request goes out on a worker thread, and the
	 * progress dialog and the result handling run on the main thread.
	 */
	private class TaskOnDuty extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate show the progress dialog on the main thread
			// before the request goes out.
			publishProgress(1);

			Driver driver = activity.getCurDriver();
			// The go_work label decides the request: any label containing the go-to-work word
			// sends onDuty=true, otherwise false.
			String onDuty = go_work.getText().toString().indexOf("上班") > -1 ? "true"
					: "false";
			String url = Constants.SERVER_URL + "/taxi_driver/setOnDuty.faces?driverId=" + driver.getId()
					+ "&onDuty=" + onDuty;
			log("-----上班=" + url);
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it cancels the task.
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (taskOnDuty != null)
								taskOnDuty.cancel(true);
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
				// This is an exact text match, stricter than the contains test in doInBackground;
				// a label that only contains the word sends onDuty=true but does not switch
				// screens.
				if(go_work.getText().toString().equals("上班"))
				{
					activity.getCurDriver().setOnDuty(true);
					onDutyHandler.sendEmptyMessage(WHAT_ON_TIME_DUTY);
				}
			}

			else {
				// Any other result code is shown to the driver as it came back.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

		}
	}

	/**
	 * Asks the messaging server's online-status plugin on port 9090 of the messaging host whether
	 * this driver is online.
	 */
	private class TaskOnline extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			String openfireUrl = Constants.getOpenfireUrl(activity);
			String onlineUrl = "http://" + openfireUrl
					+ ":9090/plugins/online/status";
			String result = Utils.doHttpGetString(activity, onlineUrl);
			return result;
		}
 
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在检测在线，请稍候…", false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (taskOnline != null)
								taskOnline.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			Driver driver = activity.getCurDriver();
			// The driver counts as online when the status text contains the phone number followed
			// by "d"; for a number 555 the text must contain "555d".
			if (result != null && result.indexOf(driver.getTel() + "d") > -1) {
				driver.setOnDuty(true);
				tvDutyMsg.setText("工作中");
				btnGoOffWork.setText("下班");

				if (System.currentTimeMillis() - lastUploadTime > 30000) {
					taskUploadGps = new TaskUploadGps();
					taskUploadGps.execute();
				}
			} else { 
				isOnDuty = false; 
				driver.setOnDuty(false);
				tvDutyMsg.setText("断线");
				btnGoOffWork.setText("重新\n上班");
			}
		}
	}

	private class TaskUploadGps extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Without a current location from the service nothing is sent and lastUploadTime keeps
			// its old value, so the next tick tries again.
			BDLocation curLocation = activity.mService.getCurrentlocation();
			if (curLocation != null) {
				Driver driver = activity.getCurDriver();
				String url = Constants.SERVER_URL + "/taxi_driver/uploadGps.faces?driverId="
						+ driver.getId() + "&longti="
						+ curLocation.getLongitude() + "&lati="
						+ curLocation.getLatitude() + "&cityCode="
						+ curLocation.getCityCode();
				Utils.doHttpGet(activity, url);
				log("url==" + url);
				lastUploadTime = System.currentTimeMillis();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Requests weather for a latitude and longitude passed as params[0] and params[1].
	 */
	private class TaskWeather extends AsyncTask<Double, Integer, JSONObject> {
		// 获得天气数据
		@Override
		protected JSONObject doInBackground(Double... params) {
			String url = Constants.SERVER_URL_HTTPS + "?module=Driver&action=GetWeatherInfo" + "&lat=" + params[0] + "&lng="
					+ params[1] + "&terminal=";
			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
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
				try {
					// Walks Msg.results[0].weather_data[0]; a missing level throws and is caught
					// here.
					JSONObject obj = result.getJSONObject("Msg")
							.getJSONArray("results").getJSONObject(0)
							.getJSONArray("weather_data").getJSONObject(0);
					obj.getString("temperature");
					obj.getString("weather");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 获取司机信息
	public class GetDriverInfo implements Runnable {
		public void run() {
			// The closing break means the body runs at most once; the loop test only stops it from
			// starting on an interrupted thread.
			while (!Thread.currentThread().isInterrupted()) {
				HttpClient httpclient = new DefaultHttpClient();
				String url = Constants.SERVER_URL_HTTPS + "/taxi_driver/driver_info.faces";
				Driver driver = activity.getCurDriver();
				url = url + "?phoneNum=" + driver.getTel();
				// 打印时不包含密码
				System.out.println("url:" + url);
				// 密码放在https的请求体里，不放进地址
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("password", driver.getPassword()));
				try {
					HttpPost request = new HttpPost(url);
					request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
					String response = httpclient.execute(request,
							new BasicResponseHandler());
					// Returning here still runs finally, so the connection manager is shut down on
					// every exit path.
					if (response == null)
						return;
					response = response.trim();
					try {
						JSONObject jsonObj = new JSONObject(response);
						Driver newd = new Driver(jsonObj);
						mHandler.obtainMessage(WHAT_SERVICE_TYPE, newd).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				break;
			}

		}
	}

	/**
	 * Sends the current peopleCount to the server; on OK it dismisses the people dialog and shows
	 * the new count.
	 */
	private class TaskSetDriverPeopleNum extends
			AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);

			Driver driver = activity.getCurDriver();

			if (btnGoOffWork.getText().toString().indexOf("上班") > -1) {

			}
			// peopleCount is whatever the dialog's buttons last set, "0" by default.
			String url = Constants.SERVER_URL + "/taxi_driver/setDriverPeopleNum.faces?driverId="
					+ driver.getId() + "&peopleNum=" + peopleCount;

			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (taskSetDriverPeopleNum != null)
								taskSetDriverPeopleNum.cancel(true);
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
				// The dialog is closed only after the server accepts the count, so a failed
				// request leaves it open for another try.
				dialog.dismiss();
				tvPeopleCount.setText(peopleCount);

			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

		}
	}

	private AlertDialog dialog;

	/**
	 * Builds the seat-count dialog: four buttons for 0 to 3, the current count highlighted and a
	 * confirm button that runs TaskSetDriverPeopleNum.
	 */
	@SuppressLint("NewApi")
	private void showDialogSetPeopleNum() {

		// The dark device-default dialog theme is used from API 14; older versions get the plain
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout_set_people_num, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final Button people0Btn = (Button) layout
				.findViewById(R.id.people0Btn);
		final Button people1Btn = (Button) layout
				.findViewById(R.id.people1Btn);
		final Button people2Btn = (Button) layout
				.findViewById(R.id.people2Btn);
		final Button people3Btn = (Button) layout
				.findViewById(R.id.people3Btn);
		String curentPeopleNumStr = tvPeopleCount.getText().toString();
		// The current count comes from the label text; a non-numeric label makes parseInt throw,
		// and a value outside 0 to 3 leaves every button unhighlighted.
		if (Integer.parseInt(curentPeopleNumStr) == 0) {
			people0Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people0Btn.setTextColor(getResources().getColor(R.color.normal));

			people1Btn.setBackgroundResource(R.drawable.green_circle);
			people1Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people2Btn.setBackgroundResource(R.drawable.green_circle);
			people2Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people3Btn.setBackgroundResource(R.drawable.green_circle);
			people3Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

		} else if (Integer.parseInt(curentPeopleNumStr) == 1) {
			people0Btn.setBackgroundResource(R.drawable.green_circle);
			people0Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people1Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people1Btn.setTextColor(getResources().getColor(R.color.normal));

			people2Btn.setBackgroundResource(R.drawable.green_circle);
			people2Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people3Btn.setBackgroundResource(R.drawable.green_circle);
			people3Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

		} else if (Integer.parseInt(curentPeopleNumStr) == 2) {
			people0Btn.setBackgroundResource(R.drawable.green_circle);
			people0Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people1Btn.setBackgroundResource(R.drawable.green_circle);
			people1Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people2Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people2Btn.setTextColor(getResources().getColor(R.color.normal));

			people3Btn.setBackgroundResource(R.drawable.green_circle);
			people3Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

		} else if (Integer.parseInt(curentPeopleNumStr) == 3) {
			people0Btn.setBackgroundResource(R.drawable.green_circle);
			people0Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people1Btn.setBackgroundResource(R.drawable.green_circle);
			people1Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people2Btn.setBackgroundResource(R.drawable.green_circle);
			people2Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));

			people3Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people3Btn.setTextColor(getResources().getColor(R.color.normal));

		}

		people0Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button only records the choice and moves the highlight; nothing is sent
				// until the confirm button is pressed.
				peopleCount = "0";

				people0Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people0Btn.setTextColor(getResources().getColor(R.color.normal));

				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

			}
		});

		people1Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "1";

				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people1Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people1Btn.setTextColor(getResources().getColor(R.color.normal));

				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

			}
		});

		people2Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "2";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people2Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people2Btn.setTextColor(getResources().getColor(R.color.normal));

				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

			}
		});

		people3Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "3";

				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));

				people3Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people3Btn.setTextColor(getResources().getColor(R.color.normal));

			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				taskSetDriverPeopleNum = new TaskSetDriverPeopleNum();
				taskSetDriverPeopleNum.execute();

			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		dialog.setView(layout);
		dialog.show();
		// The width is applied after show(); for example, a 1080-pixel-wide screen gives a dialog
		// 864 pixels wide.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8F),
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Animates the map to a point. A positive zoomLevel first starts a zoom animation; then the
	 * map animates to the combined target and zoom over durationMs. Exceptions are printed and not
	 * rethrown.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel,
			int durationMs) {
		try {

			if (zoomLevel > 0) {

				MapStatusUpdate status = MapStatusUpdateFactory
						.zoomTo(zoomLevel);

				if (null != status && mBaiduMap != null) {
					mBaiduMap.animateMapStatus(status);
				}
			}

			LatLng ll = new LatLng(latitude, longitude);

			MapStatus.Builder build = new MapStatus.Builder();

			// The combined status always carries zoomLevel as given, including values of 0 or
			// below that skipped the zoom-only step.
			MapStatus status = build.zoom(zoomLevel).target(ll).build();

			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
			if (null != u && mBaiduMap != null) {
				mBaiduMap.animateMapStatus(u, durationMs); // animation
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Fetches today's income on a worker thread and stores it in income for the handler to
	 * display.
	 */
	private void loadTodayIncomeData() {
		new Thread() {
			public void run() {
				log("----------oooo");
				try {

					Driver driver = activity.getCurDriver();
					String url = Constants.SERVER_URL + "/taxi_driver/currentIncomCome.faces?driverId="
							+ driver.getId();
					log("url:==" + url);
					JSONObject result = Utils.doHttpGet(activity, url);

					String resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						log("####");
						if (result.has("income")) {
							income = result.getString("income");
							log("#### income==" + income);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					log("send notice list refresh");
					// Sent from finally, so the handler runs after every attempt; it changes the
					// label only when income is set.
					mHandler.sendEmptyMessage(WHAT_LOAD_INCOME_DATA);
				}
			}
		}.start();
	}

	/**
	 * Serves the pages in listViewOrder and maps page p to orders 2p and 2p+1 in listOrder for the
	 * click handlers.
	 */
	class MyPageAdapter extends PagerAdapter implements OnPageChangeListener {

		public MyPageAdapter() {
			if (mPager != null) {
				mPager.setOnPageChangeListener(this);
			}

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages can be destroyed after a reload has shrunk listViewOrder, so out-of-range
			// positions are skipped.
			if (position < listViewOrder.size()) {
				container.removeView(listViewOrder.get(position));
			}

		}

		@Override
		public int getCount() {

			return listViewOrder.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Listeners are attached each time a page is built, capturing its position; the
			// pager's adapter is replaced whenever the lists change, so the position stays in step
			// with listOrder.
			ViewOrderOnDuty view = listViewOrder.get(position);
			view.findViewById(R.id.layout_order_pre).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderDetail orderDetail = new OrderDetail();
							// The first slot of page p is order 2p; for example page 2 opens order
							// 4.
							DriverOrder order = listOrder.get(position * 2);
							orderDetail.setDriverOrder(order);
							activity.addFragment(orderDetail);
						}
					});

			view.findViewById(R.id.pre_cancel_btn).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {

							DriverOrder order = listOrder.get(position * 2);
							OrderCancel orderCancel = new OrderCancel();
							orderCancel.setDriverOrder(order);
							activity.addFragment(orderCancel);
						}
					});

			view.findViewById(R.id.pre_pay_btn).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							DriverOrder order = listOrder.get(position * 2);
							OrderTes orderFee = new OrderTes();
							orderFee.setDriverOrder(order);
							activity.addFragment(orderFee);
						}
					});

			view.findViewById(R.id.layout_order_next).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							OrderDetail orderDetail = new OrderDetail();
							final DriverOrder order = listOrder
									.get(position * 2 + 1);
							orderDetail.setDriverOrder(order);
							activity.addFragment(orderDetail);
						}
					});

			view.findViewById(R.id.next_cancel_btn).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							final DriverOrder order = listOrder
									.get(position * 2 + 1);
							OrderCancel orderCancel = new OrderCancel();
							orderCancel.setDriverOrder(order);
							activity.addFragment(orderCancel);
						}
					});

			view.findViewById(R.id.next_pay_btn).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							final DriverOrder order = listOrder
									.get(position * 2 + 1);
							OrderTes orderFee = new OrderTes();
							orderFee.setDriverOrder(order);
							activity.addFragment(orderFee);
						}
					});

			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			// Each page's key object is its view, so a view matches only itself.
			return arg0 == arg1;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			log("onPageSelected(" + position + ")");
			if (listOrder.size() > 0) {
				int posNext = (position + 1) * 2;
				if (posNext + 1 <= listOrder.size()) {
				}
			}
		}
	}
}
