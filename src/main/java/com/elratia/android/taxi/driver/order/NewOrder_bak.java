/*
 * Shows one taxi order over a Baidu map and drives what the driver can do with it: fill in the
 * order details, count down the time left to grab it, poll the server for its status, play its
 * voice message, send the accept request, and react to socket replies broadcast by the hosting
 * activity. Most events are routed as messages through mHandler, so timers, worker threads and
 * receivers can all update the views on the main thread. The fragment shares state with
 * OrderContainer: pos indexes both listCountDown and listFragment, and finish removes the entry at
 * that index from both. onCreate must run before onCreateView, which binds the views and then
 * calls initData. onResume registers the two receivers and onPause unregisters them, so they are
 * live only while the fragment is resumed.
 */
package com.elratia.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager;
import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.MultiDirectionSlidingDrawer;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOrder_bak extends Fragment {

	/**
	 * Grab window in milliseconds. initCountDown falls back to it when the container gives no
	 * usable seconds value, giving a seven-second countdown.
	 */
	public static final long DEFAULT_COUNT_DOWN = 7000;

	/**
	 * The WHAT_ codes, together with STOP_PLAYER_ORDER, are the message kinds that mHandler
	 * dispatches. Posting them from timers, worker threads and receivers moves the matching view
	 * work onto the handler's thread.
	 */
	private static final int WHAT_LOCATE = 101;

	private static final int WHAT_COUNT_DOWN = 102;

	private static final int WHAT_SHOW_ORDER_DETAIL = 103;

	private static final int WHAT_ORDER_CANCELED_BY_PASSENGER = 104;

	private static final int WHAT_ORDER_FINISHED = 105;

	private static final int WHAT_ORDER_CANCELED = 106;

	private static final int WHAT_NEW_LOCATION = 107;

	private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;

	private TextView tvAddrStart, tvPrice, tvAddrEnd, tvBondId;

	private TextView tvpeopleNum;

	private TextView tvStartTime, tvTipPrice;

	private TextView tvDistance;

	private TextView tvRealtime, tvAppointment, tvArrangement;

	private Button btnAccept;

	private Button btnPass;

	private Button btnCancel;

	private Button btnFinish;

	private Button btnPlay;

	private Button btnPause;

	private ImageView ivLocate, ivFullScreen;

	private RelativeLayout layoutOrderTitle;

	private LinearLayout layoutOrderActionBg, layoutOrderDetail, layoutOrderAction, layoutOrderAction1,
			layoutOrderAction2, layoutZoomBar, layoutPinche;

	private MapView mMapView;

	private CountDownTimer countDownAcceptOrder;

	private AlertDialog dialog;

	/**
	 * Reused by the play button while it still exists. playOrder replaces it through
	 * initMediaPlayer, and the completion listener releases it without clearing the field.
	 */
	MediaPlayer mMediaPlayer = null;

	private String driverPhoneNum;

	private boolean mIsEngineInitSuccess = false;

	/**
	 * Created with the fragment. onCreate attaches geoCoderListener and onDestroy destroys it, so
	 * results only arrive between those two points.
	 */
	private GeoCoder mGeoCoder = GeoCoder.newInstance();

	/**
	 * Starts from the service's city in onCreate when the service is bound, and is overwritten by
	 * every successful reverse-geocode result.
	 */
	public String thisCity = null;

	private BaiduMap mBaiduMap;
	/**
	 * locationReceiver sets locationStart to a GPS or network fix, and WHAT_NEW_LOCATION then
	 * reads it to move the map. locationEnd is filled only from a forward-geocode result.
	 */
	private BDLocation locationStart, locationEnd;

	/**
	 * 是否正在执行定位
	 */
	private boolean locating = false;

	/**
	 * Read once by onGetGeoCodeResult, which clears it before calling navigate, so one geocode
	 * result starts at most one navigation.
	 */
	private boolean wait2Navigate = false;

	private MultiDirectionSlidingDrawer drawer;

	/**
	 * Index of this order in orderContainer.listCountDown. It is forced to 0 whenever the
	 * container holds one fragment, and set to POS_REMOVED by finish so that later countdown ticks
	 * stop themselves.
	 */
	private int pos;

	/**
	 * True when opened from the accepted-order history. In that case the detail handler shows the
	 * first action row and no voice announcement is made.
	 */
	private boolean fromHistory;

	/**
	 * Receives the local database row id when an accepted order is inserted. It is a separate
	 * field from appoitmentOrderId, which comes from the fragment arguments and decides how
	 * initData loads the order.
	 */
	private int appointmentOrderId;

	private ProgressDialog mProgressDialog;

	/**
	 * Only one response timeout runs at a time. Each new progress dialog cancels the previous
	 * timer, and dismissing the dialog cancels the current one.
	 */
	private CountDownTimer mProgressDialogTimer;

	/**
	 * Names the open progress dialog. The timeout message carries this value and is acted on only
	 * if it still matches, and the dismiss listeners reset it to null.
	 */
	private String mProgressDialogTitle;

	private RoutePlanSearch mRoutePlanSearch;

	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;

	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;

	private final int MAP_ANIMATION_NONE = 0;

	private final int STOP_PLAYER_ORDER = 301;

	private final int DEFAULT_APPOINTMENT_ORDER_ID = -1;

	/**
	 * 当前订单所处位置已被清除
	 */
	private final int POS_REMOVED = -1;

	/**
	 * Found by tag in onCreate. When it is null this fragment is shown on its own, and finish
	 * removes only itself.
	 */
	private OrderContainer orderContainer = null;
	private TaskAcceptOrder taskAcceptOrder;
	private ActivityMain activity;
	/**
	 * 尝试抢单
	 */
	private final String TITLE_TRYING_TO_GET_ORDER = "正在抢单，请稍候…";

	/**
	 * 最大等待响应时间
	 */
	private final long TIME_WAIT_FOR_RESPONSE = 15 * 1000;

	/**
	 * Values the database worker threads put in arg1 of WHAT_ORDER_FINISHED and
	 * WHAT_ORDER_CANCELED. Anything other than ORDER_STATUS_UPDATED_OK shows a failure toast after
	 * the fragment closes.
	 */
	private final int ORDER_STATUS_UPDATED_OK = 200;

	private final int ORDER_STATUS_UPDATED_FAIL = 201;

	/**
	 * Stays at DEFAULT_APPOINTMENT_ORDER_ID unless the arguments hold "appointment_order_id". Any
	 * other value makes initData load the order from the history_order table instead of the passed
	 * OrderInfo.
	 */
	private int appoitmentOrderId = DEFAULT_APPOINTMENT_ORDER_ID;

	private OrderInfo newOrder;

	private TaskGetOrderInfo taskGetOrderInfo;

	private DriverOrder driverOrder;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * the fragment. All view changes in the cases below rely on that being the main thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case WHAT_LOCATE:
				startLocating();
				break;
			case WHAT_COUNT_DOWN:
				// arg1 holds the whole seconds left. Any value above zero relabels the accept
				// button, and zero, sent by the timer's onFinish or by a poll that finds the order
				// cancelled, closes the order card.
				int countDownTime = msg.arg1;
				if (countDownTime > 0) {
					btnAccept.setText("抢单\n" + countDownTime + "秒");
				} else {
					finish();
				}
				break;

			case WHAT_SHOW_ORDER_DETAIL:
				log("WHAT_SHOW_ORDER_DETAIL");
				// Nothing is shown while newOrder is null. That happens when the history lookup in
				// initData finds no row.
				if (newOrder != null) {
					log("newOrder.getType()===" + newOrder.getType());
					tvAddrStart.setVisibility(View.VISIBLE);
					tvAddrStart.setText(newOrder.getFromStr());
					log("newOrder.getBondId()" + newOrder.getBondId());
					// The bond label is only ever made visible here, never hidden, so a reused
					// view keeps it once shown.
					if (newOrder.getBondId() != null && newOrder.getBondId() > 0) {
						tvBondId.setVisibility(View.VISIBLE);
					}
					if (newOrder.getType().equals("p")) {// 拼车
						tvRealtime.setText("拼车");
						layoutPinche.setVisibility(View.VISIBLE);
						tvpeopleNum.setText(newOrder.getPeopleCount() + "");
						if (newOrder.getTipPrice() != null) {
							tvTipPrice.setText(newOrder.getTipPrice() + "元小费");
						}
					} else if (newOrder.getType().equals("r")) {// 预约
						tvRealtime.setText("预约");
						layoutPinche.setVisibility(View.GONE);
					} else if (newOrder.getType().equals("z")) {// 专车
						tvRealtime.setText("专车");
						layoutPinche.setVisibility(View.VISIBLE);
						tvpeopleNum.setText(newOrder.getPeopleCount() + "");
						tvTipPrice.setText(newOrder.getTipPrice());
					}
					if (newOrder.getPassengerSex() != null) {
						if (newOrder.getPassengerSex() == 1) {
							tvPrice.setText("先生");
						} else {
							tvPrice.setText("女士");
						}
					}
					if (!TextUtils.isEmpty(newOrder.getToStr())) {
						tvAddrEnd.setText(newOrder.getToStr());
						tvAddrEnd.setVisibility(View.VISIBLE);
					} else {
						tvAddrEnd.setText("");
						tvAddrEnd.setVisibility(View.INVISIBLE);
					}
					if (!TextUtils.isEmpty(newOrder.getDistanceStr())) {
						tvDistance.setText(newOrder.getDistanceStr());
						tvDistance.setVisibility(View.VISIBLE);
					} else {
						tvDistance.setText("");
						tvDistance.setVisibility(View.INVISIBLE);
					}
					if (TextUtils.isEmpty(newOrder.getVoiceUrl())) {
						btnPlay.setVisibility(View.GONE);
						btnPause.setVisibility(View.GONE);
					} else {
						btnPlay.setVisibility(View.VISIBLE);
						btnPause.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(newOrder.getUseCarTime())) {
						tvStartTime.setText("用车时间：" + newOrder.getUseCarTime());
					}

					log("订单类型：" + newOrder.getType());

					// The seconds left are stored as text in the container. A missing entry or bad
					// text leaves the value at 0, which also suppresses the voice announcement
					// below. For example "5" gives 5 and announces, while "2" gives 2 and does
					// not.
					int currentCountDown = 0;
					try {
						// With a single order left its entry must be at index 0, whatever pos held
						// before other orders were removed.
						if (orderContainer.listFragment.size() == 1) {// 只有一单
							pos = 0;
						}
						currentCountDown = Integer.parseInt(orderContainer.listCountDown.get(pos));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (Utils.getOrderType(newOrder) == 0) {// 实时
						tvRealtime.setVisibility(View.VISIBLE);
						tvAppointment.setVisibility(View.GONE);
						tvArrangement.setVisibility(View.GONE);
					}
					if (newOrder.isSubsidies()) {
						btnAccept.setBackgroundResource(R.drawable.red_btn_click_origin);
					}
					// Drawn on every detail refresh. It needs a bound service with a current
					// location, otherwise nothing is drawn.
					requestRoutePlan();
					// A history view has already been accepted, so any leftover progress dialog is
					// closed and the first action row replaces the second.
					if (fromHistory) {// 查看已接收订单详情
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
							mProgressDialog = null;
						}
						layoutOrderAction1.setVisibility(View.VISIBLE);
						layoutOrderAction2.setVisibility(View.GONE);
					} else {
						if (activity != null && activity.mBound && currentCountDown > 2) {// 最后2秒钟的时候不播放语音了
							activity.mService.newOrder(newOrder);
						}
					}
				}
				break;

			case WHAT_ORDER_CANCELED_BY_PASSENGER:
				// arg1 comes from the worker thread in commonReplyReceiver. 2 means the order
				// exists in the local database, so after closing this card the passenger-cancel
				// page is opened with driverOrder. Any other value only closes the card.
				if (msg.arg1 == 1) {
					finish();
				} else {
					if (msg.arg1 == 2) {
						finish();
						PassengerCancelOrder passenger = new PassengerCancelOrder();
						passenger.setDriverOrder(driverOrder);
						activity.addFragment(passenger);
					} else {
						finish();
					}
				}
				break;
			case WHAT_ORDER_FINISHED:
				// Reached after a worker thread has tried to mark the order finished locally. The
				// card closes either way, and only a failed update adds the toast.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				finish();
				if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
					Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
				}
				break;
			case WHAT_ORDER_CANCELED:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				finish();
				if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
					Utils.toast(activity, "取消失败", Toast.LENGTH_SHORT);
				}
				break;
			case WHAT_NEW_LOCATION:
				// Centres on the fix set by locationReceiver, redraws the route from the service's
				// location, and puts the car marker on the location layer. The current location
				// mode is kept and the direction is fixed at 100.
				mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL,
						MAP_ANIMATION_DEFAULT_DURATION);

				requestRoutePlan();
				MyLocationData locData = new MyLocationData.Builder().accuracy(locationStart.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(locationStart.getLatitude()).longitude(locationStart.getLongitude())
						.build();
				mBaiduMap.setMyLocationData(locData);
				BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
				MyLocationConfiguration config = new MyLocationConfiguration(mBaiduMap.getLocationConfigeration().locationMode,
						false, mCurrentMarker);
				mBaiduMap.setMyLocationConfigeration(config);
				break;
			case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
				// msg.obj is the title read when the timer fired, not when it started. A dialog
				// dismissed in the meantime has already cleared the title, so a late message
				// matches nothing and does no harm.
				String time_out = (String) msg.obj;
				// 超时的正是还开着的那个进度框
				if (time_out != null && TextUtils.equals(time_out, mProgressDialogTitle)) {
					getOrderFail();
				}
				break;
			// Posted by the pass button, so it runs after that click handler's finish call has
			// already returned.
			case STOP_PLAYER_ORDER:
				Log.d(getTag(), "stopPlyerOderHandler");
				activity.mService.stopSound();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Plans a driving route from the driver's current location, taken from the bound service, to
	 * the passenger's coordinates in newOrder. The result comes back asynchronously in
	 * routePlanResultlistener. newOrder must be non-null. The search is skipped when there is no
	 * start location, no from-address, or no RoutePlanSearch yet, and SDK exceptions are
	 * swallowed.
	 */
	private void requestRoutePlan() {
		log("requestRoutePlan()");
		BDLocation startLocation = null;
		if (activity != null && activity.mBound) {
			if (activity.mService.getCurrentlocation() != null) {
				startLocation = activity.mService.getCurrentlocation();
			}
		}
		if (newOrder.getFromStr() != null && startLocation != null) {
			PlanNode stNode = PlanNode.withLocation(new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
			LatLng endLocation = new LatLng(newOrder.getPassengerlatitudeDouble(), newOrder.getPassengerLongitudeDouble());
			PlanNode enNode = PlanNode.withLocation(endLocation);

			if (mRoutePlanSearch != null) {
				try {
					mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		public void onGetGeoCodeResult(GeoCodeResult result) {
			log("GEOCODER...onGetGeoCodeResult(" + result + ")");
			// A failed forward geocode shows a long toast and leaves wait2Navigate set, so a later
			// successful result can still start navigation.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
				return;
			}
			if (wait2Navigate) {
				wait2Navigate = false;
				locationEnd = new BDLocation();
				locationEnd.setLatitude(result.getLocation().latitude);
				locationEnd.setLongitude(result.getLocation().longitude);
				navigate();
			}
		}

		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			log("GEOCODER...onGetReverseGeoCodeResult(" + result + ")");
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}
			// Only the city is kept from the reverse-geocode result, and it replaces whatever
			// thisCity held.
			ReverseGeoCodeResult.AddressComponent addrDetail = result.getAddressDetail();
			thisCity = addrDetail.city;
		}
	};

	protected void navigate() {

	}

	/**
	 * Only a successful engine start changes state. Failure leaves mIsEngineInitSuccess false.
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
	 * Casts the host to ActivityMain, so the fragment works only inside that activity. It then
	 * reads the service city and the saved phone number, finds the OrderContainer, and unpacks the
	 * arguments. Preferences are created lazily here when the activity has none yet.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("----------------------------------------->onCreate(" + savedInstanceState + ")");

		activity = (ActivityMain) getActivity();
		if (activity.mBound) {
			this.thisCity = activity.mService.getThisCity();
		}

		if (activity.prefs == null) {
			activity.prefs = getActivity().getSharedPreferences(getResources().getString(R.string.app_name),
					Context.MODE_PRIVATE);
		}
		this.driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		// The container is registered under its class name as tag. Without it the fragment behaves
		// as a standalone page.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(
				OrderContainer.class.getName());
		if (fragment != null) {
			orderContainer = (OrderContainer) fragment;
		}
		Bundle data = getArguments();
		if (data != null) {
			if (data.containsKey("appointment_order_id")) {// 显示预约订单
				appoitmentOrderId = data.getInt("appointment_order_id");
			}
			if (data.containsKey("order")) {
				newOrder = (OrderInfo) data.getSerializable("order");
				for (int i = 0; orderContainer != null && i < orderContainer.listFragment.size(); i++) {
					NewOrder order = orderContainer.listFragment.get(i);
				}
			}
			if (data.containsKey("from_history")) {// 从已接收的订单历史里点击进去
				fromHistory = data.getBoolean("from_history");
			}
		}
		mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
	}

	/**
	 * Removes this order from the container. The timer is cancelled first, then the countdown
	 * entry at pos is removed, then pos is marked POS_REMOVED, then the fragment is removed and
	 * the adapter refreshed. This keeps listCountDown and listFragment aligned by index and makes
	 * any pending tick stop itself. When the last order goes, the whole container is removed and
	 * the service's playback flag is cleared. With an empty container nothing is done.
	 */
	public void finish() {
		log("finish()");

		if (orderContainer != null) {
			if (orderContainer.listFragment.size() > 0) {
				if (countDownAcceptOrder != null) {
					countDownAcceptOrder.cancel();
					countDownAcceptOrder = null;
				}
				if (orderContainer.listFragment.size() == 1) {// 只有一单
					pos = 0;
				}
				// The bounds check skips the removal when listCountDown is shorter than pos, for
				// example after a poll or tick has already dropped entries.
				if (pos < orderContainer.listCountDown.size()) {
					orderContainer.listCountDown.remove(pos);
				}
				pos = POS_REMOVED;
				orderContainer.listFragment.remove(this);
				orderContainer.adapter.notifyDataSetChanged();
				if (orderContainer.listFragment.size() == 0) {// 已没有订单
					activity.removeFragment(orderContainer);
					if (activity.mBound) {
						activity.mService.setPlayingFalse();// 解除播放控制
					}
				}
			}
		} else {
			activity.removeFragment(this);
		}
	}

	/**
	 * Clears the activity's current order id and closes the progress dialog. A failure while
	 * grabbing closes the card silently, while any other operation shows a toast first.
	 */
	protected void getOrderFail() {
		activity.currentRealOrderInfoId = null;
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		if (TextUtils.equals(mProgressDialogTitle, TITLE_TRYING_TO_GET_ORDER)) {
			finish();
		} else {
			Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
			finish();
		}
	}

	/**
	 * Returns only whether the request was accepted. The address itself arrives later in
	 * onGetReverseGeocodeResult, which updates thisCity.
	 */
	private boolean reverseGeocode(BDLocation location) {
		boolean reverseGeocodeRs = mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location
				.getLatitude(), location.getLongitude())));
		return reverseGeocodeRs;
	}

	/**
	 * 调整中心点到指定的经纬度：
	 * 
	 * @param latitude
	 * @param longitude
	 * @param zoomLevel
	 * @param durationMs
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int durationMs) {
		// A positive zoomLevel is applied in a first animation and is also set in the target
		// status. Zero skips the separate zoom step. durationMs 0 places the map without visible
		// animation, as onCreateView does. Nothing happens while mBaiduMap is null, and map
		// exceptions are swallowed.
		try {
			if (zoomLevel > 0) {
				MapStatusUpdate statusUpdate = MapStatusUpdateFactory.zoomTo(zoomLevel);
				if (statusUpdate != null && mBaiduMap != null) {
					mBaiduMap.animateMapStatus(statusUpdate);
				}
			}
			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder build = new MapStatus.Builder();
			MapStatus status = build.zoom(zoomLevel).target(ll).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
			if (u != null && mBaiduMap != null) {
				mBaiduMap.animateMapStatus(u, durationMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取订单类型字符串首字符之后的数字，解析失败返回-1
	 * 
	 * @param str
	 * @return
	 */
	private int formatOrderType(String str) {
		// Drops the first character and parses the rest. For example "02" gives 2, while "p"
		// leaves "" and returns -1. An empty string throws before the try is reached.
		String tempStr = str.substring(1);
		int parseInt = -1;
		try {
			parseInt = Integer.parseInt(tempStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parseInt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		log("----------------------------------------->onCreateView()");

		View layout = inflater.inflate(R.layout.order, container, false);
		layoutOrderDetail = (LinearLayout) layout.findViewById(R.id.layout_order_detail);
		// Consuming every touch keeps gestures on the detail panel from reaching the map
		// underneath.
		layoutOrderDetail.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mMapView = (MapView) layout.findViewById(R.id.bmapView);

		mBaiduMap = mMapView.getMap();

		hideZoomBar();

		// The last fix is saved as text under these keys, with the longitude key spelled as
		// stored. Both must be present and numeric, since parseDouble throws on other text.
		String locationLastLatitude = activity.prefs.getString("location_last_latitude", "");
		String locationLastLongitude = activity.prefs.getString("location_last_longtitude", "");
		if (!TextUtils.isEmpty(locationLastLongitude) && !TextUtils.isEmpty(locationLastLatitude)) {
			double latitude = Double.parseDouble(locationLastLatitude);
			double longitude = Double.parseDouble(locationLastLongitude);
			mapAnimateTo(latitude, longitude, BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_NONE);
		}

		// Created here and destroyed in onDestroy. requestRoutePlan checks for null because the
		// detail handler can run before this point.
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);

		ivFullScreen = (ImageView) layout.findViewById(R.id.iv_full_screen);

		// Toggles a full-map mode. It hides the title and action background and pins the locate
		// button and zoom bar to the bottom; addRule with 0 removes that rule again. The listener
		// uses layoutOrderTitle and the other views bound below, which works because clicks only
		// arrive after onCreateView has finished.
		ivFullScreen.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (layoutOrderTitle.getVisibility() == View.VISIBLE) {
					layoutOrderTitle.setVisibility(View.GONE);
					layoutOrderActionBg.setVisibility(View.GONE);

					LayoutParams paramsLocate = (LayoutParams) ivLocate.getLayoutParams();
					paramsLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					ivLocate.setLayoutParams(paramsLocate);

					LayoutParams paramsZoomBar = (LayoutParams) layoutZoomBar.getLayoutParams();
					paramsZoomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutZoomBar.setLayoutParams(paramsZoomBar);

					ivFullScreen.setImageResource(R.drawable.zoom_in);
				} else {
					layoutOrderTitle.setVisibility(View.VISIBLE);
					layoutOrderActionBg.setVisibility(View.VISIBLE);

					LayoutParams paramsLocate = (LayoutParams) ivLocate.getLayoutParams();
					paramsLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					ivLocate.setLayoutParams(paramsLocate);

					LayoutParams paramsZoomBar = (LayoutParams) layoutZoomBar.getLayoutParams();
					paramsZoomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					layoutZoomBar.setLayoutParams(paramsZoomBar);

					ivFullScreen.setImageResource(R.drawable.zoom_out);
				}
			}
		});
		layoutOrderTitle = (RelativeLayout) layout.findViewById(R.id.layout_order_title);
		layoutOrderActionBg = (LinearLayout) layout.findViewById(R.id.layout_order_action_background);
		layoutOrderAction = (LinearLayout) layout.findViewById(R.id.layout_order_action);

		layoutOrderAction1 = (LinearLayout) layout.findViewById(R.id.layout_1);
		layoutOrderAction2 = (LinearLayout) layout.findViewById(R.id.layout_2);

		ivLocate = (ImageView) layout.findViewById(R.id.iv_locate);

		layoutZoomBar = (LinearLayout) layout.findViewById(R.id.layout_zoom_bar);
		btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnPlay = (Button) layout.findViewById(R.id.btn_order_play);
		btnPause = (Button) layout.findViewById(R.id.btn_order_pause);
		btnAccept = (Button) layout.findViewById(R.id.btn_accept_order);
		btnPass = (Button) layout.findViewById(R.id.btn_pass);

		tvAddrStart = (TextView) layout.findViewById(R.id.tv_addr_start);
		tvBondId = (TextView) layout.findViewById(R.id.bondId);
		tvAddrEnd = (TextView) layout.findViewById(R.id.tv_addr_end);
		tvAddrStart = (TextView) layout.findViewById(R.id.tv_addr_start);
		tvDistance = (TextView) layout.findViewById(R.id.tv_distance);
		btnFinish = (Button) layout.findViewById(R.id.btn_finish_order);
		tvRealtime = (TextView) layout.findViewById(R.id.tv_realtime);
		tvAppointment = (TextView) layout.findViewById(R.id.tv_appointment);
		tvArrangement = (TextView) layout.findViewById(R.id.tv_arrangement);

		tvStartTime = (TextView) layout.findViewById(R.id.tv_start_time);
		tvpeopleNum = (TextView) layout.findViewById(R.id.people_num);
		tvPrice = (TextView) layout.findViewById(R.id.price);
		tvTipPrice = (TextView) layout.findViewById(R.id.tipPrice);
		// Shows a blocking progress dialog and starts the response timer. The dialog is closed by
		// a finish reply in commonReplyReceiver or, after TIME_WAIT_FOR_RESPONSE, by getOrderFail
		// through the timeout message.
		btnFinish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String title = "正在操作，请稍候…";
				mProgressDialogTitle = title;
				mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				// Clearing the title and cancelling the timer on dismiss stops a late timeout from
				// closing a card whose reply has already arrived.
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mProgressDialogTitle = null;
						if (mProgressDialogTimer != null) {
							mProgressDialogTimer.cancel();
						}
					}
				});
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);

				if (mProgressDialogTimer != null) {
					mProgressDialogTimer.cancel();
					mProgressDialogTimer = null;
				}
				mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT,
								mProgressDialogTitle);
						msg.sendToTarget();
					}
				};
				mProgressDialogTimer.start();
			}
		});
		// Stops the voice prompt through the handler, removes this order, and cancels the grab
		// countdown so no further ticks or polls run.
		btnPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = mHandler.obtainMessage(STOP_PLAYER_ORDER, "");
				msg.sendToTarget();
				finish();
				if (countDownAcceptOrder != null) {
					countDownAcceptOrder.cancel();
					countDownAcceptOrder = null;
				}
			}
		});
		// A new task is created on each click because an AsyncTask can be executed only once.
		btnAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				taskAcceptOrder = new TaskAcceptOrder();
				taskAcceptOrder.execute();
			}
		});

		// Resumes the existing player when possible. After completion the player has been
		// released, so start throws and playOrder builds a fresh one from the saved voice file.
		btnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnPause.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
				if (mMediaPlayer != null) {
					try {
						mMediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						playOrder();
					}
				} else {
					playOrder();
				}
			}
		});

		btnPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnPlay.setVisibility(View.VISIBLE);
				btnPause.setVisibility(View.GONE);
				pauseOrder();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialogConfirmCancelOrder();
			}
		});

		// The number comes from the order, or for an accepted order from the server's accept
		// reply.
		layout.findViewById(R.id.iv_call_passenger).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(newOrder.getPasengerMobile())) {
					Utils.call(activity, newOrder.getPasengerMobile());
				} else {
					Utils.toast(activity, "未获取到乘客手机号码", Toast.LENGTH_SHORT);
				}
			}
		});

		// Tapping the zoom bar swaps which of the two action rows is visible.
		layoutZoomBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (layoutOrderAction1.getVisibility() == View.VISIBLE) {
					layoutOrderAction1.setVisibility(View.GONE);
					layoutOrderAction2.setVisibility(View.VISIBLE);
				} else {
					layoutOrderAction1.setVisibility(View.VISIBLE);
					layoutOrderAction2.setVisibility(View.GONE);
				}
			}
		});

		layout.findViewById(R.id.iv_locate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLocating();
			}
		});

		// The first location request is delayed by one second and then runs through WHAT_LOCATE
		// like the locate button does.
		mHandler.sendEmptyMessageDelayed(WHAT_LOCATE, 1000);

		final TextView tvHanderHint = (TextView) layout.findViewById(R.id.tv_handler_hint);
		drawer = (MultiDirectionSlidingDrawer) layout.findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				tvHanderHint.setText("下滑查看订单");
			}
		});
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				tvHanderHint.setText("上滑查看地图");
			}
		});
		// Starting with the drawer open shows the order details first. startLocating later reads
		// the drawer state to decide what it asks of the service.
		drawer.open();
		layoutPinche = (LinearLayout) layout.findViewById(R.id.pin_layout);
		// Must run after every view above is bound, because both of its paths set text and
		// visibility on them.
		initData();
		return layout;
	}

	/**
	 * Uses the passed OrderInfo when there is no appointment id, and otherwise rebuilds the order
	 * from the local history_order row on a worker thread. Either path ends in
	 * WHAT_SHOW_ORDER_DETAIL.
	 */
	public void initData() {
		log("initData()");
		log("appoitmentOrderId:" + appoitmentOrderId);
		if (appoitmentOrderId == DEFAULT_APPOINTMENT_ORDER_ID) {
			if (newOrder != null) {
				log("--->newOrder:" + newOrder);
				mHandler.sendEmptyMessage(WHAT_SHOW_ORDER_DETAIL);
				// Orders of type "02" get a confirm label instead of the grab countdown, and
				// cannot be passed.
				if (!newOrder.getType().equals("02")) {
					initCountDown();
				} else {
					btnAccept.setText("确定");
					btnPass.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			tvRealtime.setVisibility(View.GONE);
			tvAppointment.setVisibility(View.VISIBLE);
			tvArrangement.setVisibility(View.GONE);
			layoutOrderAction1.setVisibility(View.VISIBLE);
			layoutOrderAction2.setVisibility(View.GONE);
			// The query runs off the main thread. newOrder is assigned here before the message is
			// posted, so the handler reads the finished object. If no row matches, newOrder stays
			// null and the detail handler does nothing.
			new Thread() {
				@Override
				public void run() {
					SQLiteDatabase db = null;
					Cursor cursor = null;
					try {
						String sortOrder = "time DESC";
						DatabaseHelper mDbHelper = new DatabaseHelper(activity);
						db = mDbHelper.getWritableDatabase();
						cursor = db.query("history_order", null, "_id=?", new String[] { appoitmentOrderId
								+ "" }, null, null, sortOrder);
						if (cursor.moveToNext()) {
							long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
							String orderAddrStart = cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
							String orderAddrEnd = cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
							double orderAddrStartLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
							double orderAddrStartLongitude = cursor.getDouble(cursor
									.getColumnIndexOrThrow("addr_start_longitude"));
							double orderFee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
							int orderStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
							int orderType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
							String orderPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
							String operateId = cursor.getString(cursor.getColumnIndexOrThrow("operate_id"));
							newOrder = new OrderInfo();
							newOrder.setFromStr(orderAddrStart);
							newOrder.setToStr(orderAddrEnd);
							newOrder.setPasengerMobile(orderPhoneNum);
							newOrder.setPassengerlatitudeDouble(orderAddrStartLatitude);
							newOrder.setPassengerLongitudeDouble(orderAddrStartLongitude);
							newOrder.setOrderId(operateId);
							// The stored type is prefixed with "0", so a stored 2 becomes "02" and
							// later skips the countdown in initData.
							newOrder.setType("0" + orderType);
						}
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
						if (db != null) {
							db.close();
							db.close();
						}
						mHandler.sendEmptyMessage(WHAT_SHOW_ORDER_DETAIL);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						if (db != null) {
							db.close();
							db.close();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Starts the grab timer from the seconds saved in the container, so the remaining time carries
	 * over when the fragment is rebuilt. For example "5" gives 5000 ms. A missing or zero entry
	 * falls back to DEFAULT_COUNT_DOWN, and any earlier timer is cancelled first.
	 */
	private void initCountDown() {
		if (countDownAcceptOrder != null) {
			countDownAcceptOrder.cancel();
			countDownAcceptOrder = null;
		}
		long currentCountDown = 0;
		try {
			if (orderContainer.listFragment.size() == 1) {// 只有一单
				pos = 0;
			}
			currentCountDown = Integer.parseInt(orderContainer.listCountDown.get(pos)) * 1000L;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (currentCountDown == 0) {
			currentCountDown = DEFAULT_COUNT_DOWN;
		}
		countDownAcceptOrder = new CountDownTimer(currentCountDown, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// A removed order has no countdown entry left, so the tick cancels its own timer
				// instead of writing into the shared list.
				if (pos == POS_REMOVED) {// 已被移除，不需要再做操作
					if (countDownAcceptOrder != null) {
						countDownAcceptOrder.cancel();
					}
				} else {
					if (orderContainer.listFragment.size() == 1) {// 只有一单
						pos = 0;
					}
					// Truncates to whole seconds and writes them back to the shared list. For
					// example 6999 ms gives 6, which is divisible by 3, so that tick also polls
					// the server for the order status.
					int countDown = (int) (millisUntilFinished / 1000);
					if (orderContainer.listCountDown.size() > 0) {
						orderContainer.listCountDown.set(pos, countDown + "");
					}
					Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
					msg.arg1 = countDown;
					msg.sendToTarget();
					if (countDown % 3 == 0) {
						taskGetOrderInfo = new TaskGetOrderInfo();
						taskGetOrderInfo.execute();
					}
				}
			}

			@Override
			public void onFinish() {
				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				msg.arg1 = 0;
				msg.sendToTarget();
			}
		};
		countDownAcceptOrder.start();
	}

	/**
	 * Releases any earlier player and points a new one at a local file named after the last path
	 * segment of the voice URL. For example ".../x/v1.amr" gives the prefix followed by "v1.amr".
	 * An IOException is swallowed, leaving a player without a data source.
	 */
	private void initMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {

			int lastsign = newOrder.getVoiceUrl().lastIndexOf("/");
			String filename = newOrder.getVoiceUrl().substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses only a player that is currently playing, so a tap after completion or before
	 * preparation does nothing.
	 */
	private void pauseOrder() {
		if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
			try {
				mMediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays only after music-stream audio focus is granted. A refused request leaves the pause
	 * button shown with no sound. Playback starts in onPrepared after prepareAsync. The error
	 * listener resets the player and returns true, which counts as handled. Completion restores
	 * the play button and releases the player.
	 */
	private void playOrder() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(new OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			initMediaPlayer();
			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					log("onPrepared(" + mp + ")");
				}
			});
			mMediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					log("onError(" + mp + "," + what + "," + extra + ")");
					mp.reset();
					return true;
				}
			});
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					btnPlay.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.GONE);
					mp.release();
				}
			});
			mMediaPlayer.prepareAsync();
		}
	}

	/**
	 * Releases the map, confirm dialog, geocoder, player, countdown and route search. The
	 * receivers are handled by onPause, which always runs before this.
	 */
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");

		mMapView.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		mGeoCoder.destroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		if (countDownAcceptOrder != null) {
			countDownAcceptOrder.cancel();
			countDownAcceptOrder = null;
		}

		mRoutePlanSearch.destroy();
	}

	/**
	 * Receivers registered here must be unregistered in onPause. Unregistering a receiver that was
	 * never registered throws.
	 */
	public void onResume() {
		super.onResume();
		log("onResume");
		mMapView.onResume();

		mBaiduMap.setMyLocationEnabled(true);
		activity.registerReceiver(locationReceiver, new IntentFilter("action_location_received"));

		IntentFilter filter = new IntentFilter();
		filter.addAction("elratia_socket_broadcast_common_reply");
		filter.addAction("elratia_socket_broadcast_accpt_order_result");
		filter.addAction("elratia_socket_broadcast_passenger_send_finish_order");
		activity.registerReceiver(commonReplyReceiver, filter);
	}

	/**
	 * Sets locating so the next location broadcast is used once. The service is told true while
	 * the drawer is closed, that is while the map is in view.
	 */
	private void startLocating() {
		if (activity.mBound) {
			locating = true;
			if (drawer != null && !drawer.isOpened()) {
				activity.mService.startLocating(true);
			} else {
				activity.mService.startLocating(false);
			}
		}
	}

	public void onPause() {
		super.onPause();
		log("onPause");
		mMapView.onPause();

		mBaiduMap.setMyLocationEnabled(false);
		activity.unregisterReceiver(locationReceiver);
		activity.unregisterReceiver(commonReplyReceiver);
	}

	/**
	 * Logs at error level under the class's simple name.
	 */
	private void log(String msg) {
		Log.e(this.getClass().getSimpleName(), msg);
	}

	/**
	 * Confirms cancellation in a dark device theme on API 14 and later. Enter repeats the finish
	 * button's flow: a blocking progress dialog plus the response timer. The window is sized after
	 * show(), at 80% of screen width, so 1080 px gives 864 px.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmCancelOrder() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		else
			dialog = new AlertDialog.Builder(activity).create();

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				String title = "正在操作，请稍候…";
				mProgressDialogTitle = title;
				mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mProgressDialogTitle = null;
						if (mProgressDialogTimer != null) {
							mProgressDialogTimer.cancel();
						}
					}
				});
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);

				if (mProgressDialogTimer != null) {
					mProgressDialogTimer.cancel();
					mProgressDialogTimer = null;
				}
				mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT,
								mProgressDialogTitle);
						msg.sendToTarget();
					}
				};
				mProgressDialogTimer.start();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The intent only signals that a fix arrived, and the location is read from the service. Only
	 * a broadcast that follows startLocating, with a GPS or network fix, moves the map, and it
	 * clears locating so later broadcasts are ignored until the next request.
	 */
	BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			BDLocation location = activity.mService.getCurrentlocation();
			if (location != null && mMapView != null) {
				if (locating) {// 标记收到了百度sdk的地址回调
					locating = false;
					if (location.getLocType() == BDLocation.TypeGpsLocation
							|| location.getLocType() == BDLocation.TypeNetWorkLocation) {
						locationStart = location;
						mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
					}
				}
			}
		}
	};

	/**
	 * 接收广播事件：
	 * 1.取消订单
	 * 2.结束订单
	 * 3.接收到乘客端取消订单
	 * 4.接受到订单反馈信息
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		// Dispatches on the intent action. Every branch acts only on a reply for this card's order
		// id, except common replies, which match on the operation code.
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive("+intent+")");
			if (TextUtils.equals(intent.getAction(), "elratia_socket_broadcast_passenger_send_finish_order")) {//乘客端发送的完成订单
				log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
				String operateId = intent.getStringExtra("operateId");
				// Only a finish notice for this order closes the card. Notices for other orders
				// are ignored.
				if (TextUtils.equals(operateId, newOrder.getOrderId())) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					activity.currentRealOrderInfoId = null;
					finish();
				}
			} else if (TextUtils.equals(intent.getAction(), "elratia_socket_broadcast_passenger_cancel_order_notice")) {// 接收到乘客端取消订单
				log("PASSENGER_CANCEL_ORDER_BROADCAST");
				OrderInfo orderInfo = (OrderInfo) intent.getSerializableExtra("newOrder");
				final String operateId = orderInfo.getOrderId();
				if (TextUtils.equals(operateId, newOrder.getOrderId())) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					activity.currentRealOrderInfoId = null;
					// The local lookup runs off the main thread. Its outcome, 2 if the order is
					// stored and 1 if not, tells the handler whether to open the passenger-cancel
					// page.
					new Thread() {
						@Override
						public void run() {
							Message msg = mHandler.obtainMessage(WHAT_ORDER_CANCELED_BY_PASSENGER);
							DatabaseHelper mDbHelper = new DatabaseHelper(activity);
							Order mRealtimeOrder = mDbHelper.query(operateId);
							if (mRealtimeOrder != null) {
								msg.arg1 = 2;
							} else {
								msg.arg1 = 1;
							}
							msg.sendToTarget();
						}
					}.start();
				}
			} else if (TextUtils.equals(intent.getAction(), "elratia_socket_broadcast_accpt_order_result")) {// 接收到服务器端的抢单反馈
				log("---------------ACCEPT_ORDER_REPLY_BROADCAST---------------");
				OrderInfo newOrderTemp = (OrderInfo) intent.getSerializableExtra("orderDetail");
				log("newOrderTemp:" + newOrderTemp.getOrderId());
				log("newOrder:" + (newOrder != null ? newOrder.getOrderId() : null));
				if (newOrder != null) {
					if (TextUtils.equals(newOrderTemp.getOrderId(), newOrder.getOrderId())) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						// With exactly two cards open, a reply for this order clears the whole
						// container and hands newOrder to the activity's current-order view,
						// without reading the success flag.
						if (orderContainer != null && orderContainer.listFragment.size() == 2) {
							orderContainer.listFragment.clear();
							orderContainer.adapter.notifyDataSetChanged();
							activity.removeFragment(orderContainer);
							activity.showCurrentOrder(newOrder);
						} else {
							log("newOrderTemp.getIsSuccess():" + newOrderTemp.getIsSuccess());
							// On success the passenger's coordinates and phone number from the
							// reply replace those in newOrder before the order is stored and the
							// route is redrawn.
							if (newOrderTemp.getIsSuccess()) {// 服务器接收订单成功，写入订单表
								log(">>>>>>>>>>>>>> 抢单成功 >>>>>>>>>>>>>>>>>>>>");
								layoutOrderAction1.setVisibility(View.VISIBLE);
								layoutOrderAction2.setVisibility(View.GONE);

								if (newOrderTemp != null) {
									newOrder.setPassengerlatitudeDouble(newOrderTemp.getPassengerlatitudeDouble());
									newOrder.setPassengerLongitudeDouble(newOrderTemp.getPassengerLongitudeDouble());
									newOrder.setPasengerMobile(newOrderTemp.getPasengerMobile());
								}
								// Inserts the accepted order with status 0 and its type parsed by
								// formatOrderType, keeps the new row id, and increments the
								// on-duty order counter in preferences.
								new Thread() {
									@Override
									public void run() {
										int status = 0;
										DatabaseHelper mDbHelper = new DatabaseHelper(activity);
										long time = System.currentTimeMillis();
										Order order = new Order(0, driverPhoneNum,
												formatOrderType(newOrder.getType()), time, newOrder.getFromStr(),
												newOrder.getToStr(), newOrder.getPassengerlatitudeDouble(),
												newOrder.getPassengerLongitudeDouble(), 0, 0, 0, status,
												newOrder.getPasengerMobile(), newOrder.getOrderId(),newOrder.getVoiceUrl());
										appointmentOrderId = (int) mDbHelper.insert(order);

										int orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
										activity.prefs.edit().putInt("on_duty_order_coumt", orderCount + 1)
												.commit();
									}
								}.start();
								requestRoutePlan();
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
							} else {
								getOrderFail();
							}
						}
					}
				}
			} else if (TextUtils.equals(intent.getAction(), "elratia_socket_broadcast_common_reply")) {
				// socketOperate names the request being answered and result carries its status
				// code. -1 and a null result are used when the extras are missing.
				int socketOperate = intent.getIntExtra("socketOperate", -1);
				String result = intent.getStringExtra("result");
				// For a grab request, "01" closes the card and clears the current order id, any
				// other code except "00" only clears the id, and "00" changes nothing.
				if (socketOperate == Constants.SocketOperate.GET_ORDER.getValue()) {
					if (TextUtils.equals(result, "00")) {// 订单可用
					} else if (TextUtils.equals(result, "01")) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						finish();
						activity.currentRealOrderInfoId = null;
					} else {
						activity.currentRealOrderInfoId = null;
					}
				} else if (socketOperate == Constants.SocketOperate.CANCEL_ORDER.getValue()) {
					// A confirmed cancel closes the card at once. A worker then writes status 6 to
					// the local row and reports through WHAT_ORDER_CANCELED, which toasts if that
					// write failed.
					if (TextUtils.equals(result, "00")) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						finish();
						new Thread() {
							@Override
							public void run() {
								DatabaseHelper mDbHelper = new DatabaseHelper(activity);
								Order realtimeOrder = mDbHelper.query(newOrder.getOrderId());
								Message msg = mHandler.obtainMessage(WHAT_ORDER_CANCELED);
								msg.arg1 = ORDER_STATUS_UPDATED_FAIL;
								if (realtimeOrder != null) {
									realtimeOrder.status = 6;
									if (mDbHelper.update(realtimeOrder, realtimeOrder.id) > 0) {// 修改订单成功
										msg.arg1 = ORDER_STATUS_UPDATED_OK;
									}
								}
								msg.sendToTarget();
							}
						}.start();
						activity.currentRealOrderInfoId = null;
					} else if (TextUtils.equals(result, "01")) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						Utils.toast(activity, "取消失败", Toast.LENGTH_SHORT);
						finish();
					} else {// 请求错误
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						Utils.toast(activity, "请求错误", Toast.LENGTH_SHORT);
						finish();
						activity.currentRealOrderInfoId = null;
					}
				} else if (socketOperate == Constants.SocketOperate.FINISH_ORDER.getValue()) {
					// A confirmed finish writes status 7 on a worker thread. WHAT_ORDER_FINISHED
					// then closes the dialog and the card. The balance is also refreshed.
					if (TextUtils.equals(result, "00")) {
						new Thread() {
							@Override
							public void run() {
								DatabaseHelper mDbHelper = new DatabaseHelper(activity);
								Order realtimeOrder = mDbHelper.query(newOrder.getOrderId());
								Message msg = mHandler.obtainMessage(WHAT_ORDER_FINISHED);
								msg.arg1 = ORDER_STATUS_UPDATED_FAIL;
								if (realtimeOrder != null) {
									realtimeOrder.status = 7;
									if (mDbHelper.update(realtimeOrder, realtimeOrder.id) > 0) {// 修改订单成功
										msg.arg1 = ORDER_STATUS_UPDATED_OK;
									}
								}
								msg.sendToTarget();
							}
						}.start();
						activity.getBalance();
						activity.currentRealOrderInfoId = null;
					} else if (TextUtils.equals(result, "01")) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
						finish();
					} else {// 请求错误
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						Utils.toast(activity, "请求错误", Toast.LENGTH_SHORT);
						finish();
					}
				}
			}
		}
	};

	/**
	 * Only driving results are used. The first route line is drawn as an overlay and the map zooms
	 * to fit it; a failed search only shows a toast.
	 */
	OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {

		}

		public void onGetTransitRouteResult(TransitRouteResult result) {

		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Utils.toast(activity, "未找到合适线路！", Toast.LENGTH_SHORT);
				return;
			}
			if (mBaiduMap != null) {
				DrivingRouteLine route = result.getRouteLines().get(0);
				DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
				overlay.setData(route);
				overlay.addToMap();
				overlay.zoomToSpan();
			}
		}

	};

	/**
	 * Hides the first ZoomControls child that the MapView adds, so the layout's own zoom bar is
	 * the one shown.
	 */
	private void hideZoomBar() {
		int count = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

	private void hideScale() {
		int count = mMapView.getChildCount();
		View scale = null;
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				scale = child;
				break;
			}
		}
		scale.setVisibility(View.GONE);
	}

	/**
	 * Fetches the map again before turning off the compass.
	 */
	private void hideCompass() {
		mBaiduMap = mMapView.getMap();
		mBaiduMap.getUiSettings().setCompassEnabled(false);
	}

	/**
	 * Sends the accept request. doInBackground publishes progress first so the progress dialog is
	 * shown on the main thread before the HTTP GET. The URL carries the driver id, order id and
	 * order type. Cancelling that dialog cancels the task.
	 */
	private class TaskAcceptOrder extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String orderType = newOrder.getType();
			String url = Constants.SERVER_URL + "/taxi_driver/driverAcceptOrder.faces?driverId=" + curDriver.getId() + "&orderId="
					+ newOrder.getOrderId() + "&orderType=" + orderType;
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在接单，请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskAcceptOrder != null) {
						taskAcceptOrder.cancel(true);
					}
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
				// A missing "Result" key leaves resultCode null, which is handled like a server
				// error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				finish();
				if (countDownAcceptOrder != null) {
					countDownAcceptOrder.cancel();
					countDownAcceptOrder = null;
				}
			} else if (TextUtils.equals(resultCode, "OK")) {
				if (result.has("driverOrder")) {
					driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
					int orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
					activity.prefs.edit().putInt("on_duty_order_coumt", orderCount + 1).commit();
					activity.callPassenger(driverOrder.getPassengerTel());
					activity.sendBroadcast(new Intent("action_order_data_changed"));
					finish();
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}

	}

	/**
	 * Polls the order status every third second of the countdown. Error codes are ignored. A
	 * returned order status of 2 shows the cancelled toast and sends a zero countdown, which
	 * closes the card. Whatever the result, any open progress dialog is dismissed when the poll
	 * returns.
	 */
	private class TaskGetOrderInfo extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			Driver curDriver = activity.getCurDriver();
			String url = Constants.SERVER_URL + "/taxi_driver/getOrderInfo.faces?driverId=" + curDriver.getId() + "&orderId="
					+ newOrder.getOrderId();
			log("url:" + url);
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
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
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
			} else if (TextUtils.equals(resultCode, "network_error")) {
			} else if (TextUtils.equals(resultCode, "OK")) {
				if (result.has("driverOrder")) {
					DriverOrder driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
					if (driverOrder.getOrderStatus() != null && driverOrder.getOrderStatus().intValue() == 2) {
						Utils.toast(activity, "乘客已取消订单", Toast.LENGTH_LONG);
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						msg.arg1 = 0;
						msg.sendToTarget();
					}
				}
			}
		}
	}
}
