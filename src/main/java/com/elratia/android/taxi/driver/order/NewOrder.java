/*
 * Shows one incoming taxi order to the driver and carries it through its stages: grabbing the
 * order, driving to the passenger, metering the fare while the passenger is aboard, and either
 * arriving at the destination or cancelling. Each server step is an AsyncTask whose onPostExecute
 * branches on the JSON "Result" text. On success, the local order row is updated through
 * DatabaseHelper on a worker thread, then a message is posted to mHandler, which makes every
 * layout change and computes the fare. Metering begins when refreshTimer posts WHAT_FARE every
 * REFRESH_TIME milliseconds; each tick reads the accumulated distance record, fills the stored
 * formula and reports the result every mCount ticks. finish() takes this page out of the shared
 * OrderContainer list, or out of the activity, and stops the timer. Most fields are written from
 * the UI thread, the Timer thread and short-lived worker threads.
 */
package com.elratia.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.elratia.android.entity.CarFareAndMileage;
import com.elratia.android.entity.DistanceInfo;
import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.LocationService;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Formula;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per displayed order. The order comes either as a serialized OrderInfo argument for
 * a live push, or is reloaded from the history_order table when an appointment id or the history
 * flag is passed.
 */
@SuppressLint("NewApi")
public class NewOrder extends Fragment {
	/**
	 * Value given to pos once finish() has taken this page out of the container list.
	 */
	private final int POS_REMOVED = -1;
	/**
	 * Host page whose listFragment holds every open order page; it stays null when this fragment
	 * was added to the activity directly, and finish() then removes this fragment itself.
	 */
	private OrderContainer orderContainer = null;

	private ActivityMain activity;
	private TextView tv_addr_start;
	private TextView tv_addr_end;
	private LinearLayout tv_cancel;
	private TextView tv_back;
	private TextView tv_ignore;
	private TextView tv_second;
	private TextView tv_distance;
	private TextView orderTypeTxt;
	private TextView navigationTxt;
	private TextView time_long;
	private TextView total_money_fen;
	private TextView time_long_money;
	private TextView total_money;
	private TextView mileage;
	private TextView mileage_money;
	private LinearLayout btnAccept;
	private LinearLayout goToPassengerLayout;
	private LinearLayout newOrderlayout;
	private View subLayout;
	private LinearLayout received_passenger;
	private LinearLayout gps_layout;
	private LinearLayout call_passengers;
	private TextView cancel_orders;
	private LinearLayout destination_layout;
	private final String BTN_TEXT_TRYING_TO_GET_ORDER = "抢单中\n...";
	private OrderInfo newOrder;
	private DriverOrder driverOrder;
	private View mRootView;
	/**
	 * refreshTask posts a fare tick only while this is true.
	 */
	boolean isRefreshUI = true;
	/**
	 * Stage text read by the tv_back handler: "0" right after the view is built, "1" once
	 * WHAT_GO_TO_PASSENGER runs, "2" once the passenger is aboard.
	 */
	String orderStatus;
	/**
	 * Second stage marker read by tv_back: "1" after a successful grab, "2" once the passenger is
	 * aboard; it stays null for orders restored from the database until one of those steps runs.
	 */
	String instantState;
	/**
	 * Set in onCreateView to the new-order broadcast name.
	 */
	public String status;
	private LinearLayout confirm_layout;
	private DatabaseHelper myHelper;
	private String endTimeContinue;
	private String timeContinueStr;
	/**
	 * Milliseconds from the stored order start time to the current fare tick.
	 */
	private long timeContinue;
	private long dateStartContinue;// 订单开始的时间(毫秒值)
	private long dateEndContinue;// 订单结束的时间(毫秒值)
	private DistanceInfo mDistanceInfoContinue;
	private String startTimeContinue;// 订单开始的时间(时间格式)
	private String orderStartTimeContinue;// 订单开始的时间(时分秒)
	private String orderEndTimeContinue;// 订单结束的时间(时分秒)
	private double distanceContinue;// 总距离(千米)
	/**
	 * Elapsed minutes rounded to three decimals; for example, 90,000 ms gives 1.5.
	 */
	private double fenContinue = 0.0;
	/**
	 * Kilometres driven inside the night-fee window; it is reset to 0 whenever the trip has no
	 * overlap with that window.
	 */
	private double nightContinue = 0.0;
	/**
	 * Overlap between the night window and the trip time for the current tick, as returned by
	 * Utils.ReturnTimelong.
	 */
	private double nightContinuePre = 0.0;
	/**
	 * Overlap value from the previous tick, kept in prefs under "night_Continue_Yi". When the
	 * current overlap equals it, the overlap has stopped growing and the night mileage is frozen.
	 */
	private double nightContinueYi = 0.0;
	private String distanceContinueStr;// 总距离(String类型报给调度台用)
	private String nightContinueStr;// 夜间费里程(String类型报给调度台用)
	private String[] strContinue;
	public boolean fromHistory;
	private String currentTime;
	private String driverPhoneNum;
	private Order order;
	private int pos;

	/**
	 * The Saved flags make sure the night start and end mileage are written to the order row at
	 * most once per page; the Restored flags skip that write when the row already held a value.
	 */
	private boolean nightStartSaved;
	private boolean nightEndSaved;
	private boolean nightRecordRestored;
	private boolean nightStartRestored;
	private boolean nightEndRestored;
	private boolean one3;
	private boolean one4;

	private double loclon;// 司机当前的经度
	private double loclat;// 司机当前的纬度

	private double totalContinue;// 实时总车费
	private double liChengMoney;// 里程费
	private double shiJianMoney;// 时长费
	private double halfOfMoney;
	private double chaoLiChengMoney;// 超里程费
	private double chaoYeJianMoney;// 夜间费

	/**
	 * Degrees-to-radians factor used by getLongDistance.
	 */
	private static final double DEF_PI180 = 0.01745329252;// PI/180.0
	/**
	 * Radius in metres; getLongDistance divides the arc length by 1000 to return kilometres.
	 */
	private static final double DEF_R = 6370693.5;// 地球的半径
	/**
	 * Static, so every order page shares the interval last read from prefs "count_money_money"
	 * (default 5000).
	 */
	private static int REFRESH_TIME;// 实时计费的刷新时间(毫秒为单位)

	/**
	 * Number of fare ticks between two reports to the server, read from prefs "update_fare_money"
	 * (default 1) on each tick.
	 */
	private int mCount;

	private String liCheng = null;// 拆分后的里程公式
	private String shiJian = null;// 拆分后的时间公式
	private String chaoLiCheng = null;// 拆分后的超里程公式
	private String chaoYeJian = null;// 拆分后的超夜间公式
	private String jiSuanGongShi;// 计算公式
	private String chaoMileage;// 超里程的临界点
	/**
	 * Scratch value used to round the driver's coordinates to eight decimals.
	 */
	private BigDecimal temp = null;

	private SimpleDateFormat sdfC = new SimpleDateFormat("ss");
	private SimpleDateFormat sdfCon = new SimpleDateFormat("mm:ss");
	private SimpleDateFormat sdfConBig = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Parses the start time stored in DistanceInfo and formats the current time; the stored text
	 * must use this pattern, or the parse on each fare tick throws and leaves the time values from
	 * the previous tick.
	 */
	private SimpleDateFormat sdfContinue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdfCont = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdFo = new SimpleDateFormat("HH:mm");

	private final int DEFAULT_APPOINTMENT_ORDER_ID = -1;
	/**
	 * Stays -1 unless the arguments carry "appoint_order_id"; initData takes the database path
	 * only when it differs or fromHistory is set.
	 */
	private int appointmentOrderId = DEFAULT_APPOINTMENT_ORDER_ID;

	/**
	 * Shared by both confirmation dialogs, so only the most recently shown one can be dismissed
	 * through this field.
	 */
	private AlertDialog dialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept so the progress dialog's cancel listener can cancel the running request.
	 */
	private TaskAcceptOrder taskAcceptOrder;
	// 到达目的地网络数据
	private ArriveDestination arriveDestination;
	// 取消订单网络数据
	private CancelOrders cancelOrders;
	/**
	 * The task fields exist so their progress dialogs can cancel them; a fresh task is built for
	 * each click because an AsyncTask runs only once.
	 */
	private TaskGetPassenger taskGetPassenger;
	/**
	 * Thirty-second window for grabbing the order; when it runs out, the page closes the same way
	 * as tapping ignore.
	 */
	private CountDownTimer mCountDownTimer;
	// 抽成后的计费规则
	private String areaStartTimeContinue;
	private String areaEndTimeContinue;
	private String qiBuJia;
	private String[] ji;// 拆分后的计算公式
	private String jisuanString;// 汇总后的计算公式
	// 计费
	private CarFareAndMileage mCarFareAndMileage;
	/**
	 * Sixty-second auto-dismiss timer for the confirmation dialogs; ignore and finish() cancel it
	 * as well.
	 */
	private CountDownTimer countDownAcceptOrder;
	private TaskGotoGetPassegner taskGotoGetPassegner;
	private static final int WHAT_LOCATE = 0x65;
	/**
	 * Message carrying the seconds left in arg1; 0 means the grab window has run out.
	 */
	private static final int WHAT_COUNT_DOWN = 0x65;
	private static final int WHAT_SPECIAL_FARE = 0x6f;
	private static final int WHAT_SHOW_ORDER_DETAIL = 0x67;
	private static final int WHAT_ORDER_CANCELED_BY_PASSENGER = 0x68;
	private static final int WHAT_ORDER_FINISHED = 0x69;
	private static final int WHAT_ORDER_CANCELED = 0x6a;
	private static final int WHAT_NEW_LOCATION = 0x6b;
	private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 0x6c;
	private static final int WHAT_GET_ON_PASSENGER = 0x6d;// 获得乘客之后
	private static final int WHAT_GO_PASSENGER = 0x6e;
	private static final int WHAT_GO_TO_PASSENGER = 0x73;// 去接乘客
	/**
	 * Posted by refreshTask on every tick; the handler recomputes the fare from the stored
	 * distance record.
	 */
	private static final int WHAT_FARE = 0x6f;
	private static final int WHAT_GET_ORDER = 0x70;// 主动抢单成功
	private static final int WHAT_NEW_TRIP = 0x71;// 新的行程
	private static final int CANCEL_ORDERS = 0x72;// 取消订单
	public static final long DEFAULT_COUNT_DOWN = 7000L;
	/**
	 * Ticks since the last server report; it returns to 0 once it reaches mCount.
	 */
	private int sendCount = 0;

	/**
	 * Resolves the host activity, the optional OrderContainer and the arguments before any view
	 * exists, so initData can choose its path later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the host is ActivityMain, whose prefs, mService and fragment helpers
		// are used throughout.
		activity = (ActivityMain) getActivity();
		myHelper = new DatabaseHelper(activity);
		// The container is looked up by its class name used as the tag; when it is found, this
		// page is one of its listFragment entries.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
		if (fragment != null)
			orderContainer = (OrderContainer) fragment;
		Bundle data = getArguments();
		if (data != null) {
			if (data.containsKey("appoint_order_id")) {
				appointmentOrderId = data.getInt("appoint_order_id");
			}
			if (data.containsKey("order")) {
				newOrder = (OrderInfo) data.getSerializable("order");
				for (int i = 0; orderContainer != null && i < orderContainer.listFragment.size(); i++) {
					NewOrder order = orderContainer.listFragment.get(i);
				}
			}
			// With from_history set, initData reloads the order from the database and tv_back
			// restores the in-trip buttons.
			if (data.containsKey("from_history")) {
				fromHistory = data.getBoolean("from_history");
			}
		}
	}


	/**
	 * Inflates the order layout, sets the starting button set (grab and ignore only) and wires
	 * every button to its task or dialog, then calls initData.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// 适配器重建页面时沿用已有的视图：抢单、接客、计费的状态都留着，也不再播报和倒计时
		if (mRootView != null) {
			return mRootView;
		}
		View layout = mRootView = inflater.inflate(R.layout.actual_time_layout, container, false);
		btnAccept = (LinearLayout) layout.findViewById(R.id.qiang_dan_layout);
		newOrderlayout = (LinearLayout) layout.findViewById(R.id.newOrderlayout);
		goToPassengerLayout = (LinearLayout) layout.findViewById(R.id.goToPassengerLayout);
		tv_addr_start = (TextView) layout.findViewById(R.id.tv_addr_start);
		tv_addr_end = (TextView) layout.findViewById(R.id.tv_addr_end);
		tv_ignore = (TextView) layout.findViewById(R.id.tv_ignore);
		tv_second = (TextView) layout.findViewById(R.id.tv_second);
		tv_cancel = (LinearLayout) layout.findViewById(R.id.tv_cancel);
		tv_distance = (TextView) layout.findViewById(R.id.tv_distance);
		orderTypeTxt = (TextView) layout.findViewById(R.id.orderTypeTxt);
		confirm_layout = (LinearLayout) layout.findViewById(R.id.confirm_layout);
		tv_back = (TextView) layout.findViewById(R.id.tv_back);
		received_passenger = (LinearLayout) layout.findViewById(R.id.received_passenger);
		gps_layout = (LinearLayout) layout.findViewById(R.id.gps_layout);
		call_passengers = (LinearLayout) layout.findViewById(R.id.call_passengers);
		navigationTxt = (TextView) layout.findViewById(R.id.navigationTxt);
		cancel_orders = (TextView) layout.findViewById(R.id.cancel_orders);
		destination_layout = (LinearLayout) layout.findViewById(R.id.destination_layout);
		// Starting state: only grab and ignore can be used; the in-trip buttons keep their space
		// but stay hidden.
		btnAccept.setVisibility(View.VISIBLE);
		tv_ignore.setVisibility(View.VISIBLE);
		received_passenger.setVisibility(View.INVISIBLE);
		gps_layout.setVisibility(View.INVISIBLE);
		call_passengers.setVisibility(View.INVISIBLE);
		cancel_orders.setVisibility(View.INVISIBLE);
		destination_layout.setVisibility(View.GONE);
		orderStatus = "0";
		status = "elratia_socket_broadcast_new_order";

		// 实时计价页面
		subLayout = layout.findViewById(R.id.subview);
		mileage = (TextView) subLayout.findViewById(R.id.tv_addr_mileage_1);
		time_long = (TextView) subLayout.findViewById(R.id.tv_addr_time_long_1);
		mileage_money = (TextView) subLayout.findViewById(R.id.tv_addr_mileage_money_1);
		time_long_money = (TextView) subLayout.findViewById(R.id.tv_addr_time_long_money_1);
		total_money = (TextView) subLayout.findViewById(R.id.tv_order_total_money_1);
		total_money_fen = (TextView) subLayout.findViewById(R.id.tv_order_total_money_fen_1);
		// Returning true consumes every touch on the root, so taps don't fall through to views
		// beneath this overlapping page.
		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		btnAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Grabbing the order goes through TaskAcceptOrder; success ends in WHAT_GET_ORDER
				// through dealGetOrder.
				taskAcceptOrder = new TaskAcceptOrder();
				taskAcceptOrder.execute();
			}
		});
		goToPassengerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TaskGotoGetPassegner().execute();
			}
		});
		tv_ignore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignoring closes the page first, then stops the dialog countdown and the voice
				// prompt.
				finish();
				if (countDownAcceptOrder != null) {
					countDownAcceptOrder.cancel();
					countDownAcceptOrder = null;
				}
				activity.mService.stopSpeak();
			}
		});
		cancel_orders.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows only the confirm/back panel and warns by voice; the order is cancelled
				// only when confirm_layout is tapped.
				newOrderlayout.setVisibility(View.VISIBLE);
				goToPassengerLayout.setVisibility(View.GONE);
				received_passenger.setVisibility(View.INVISIBLE);
				gps_layout.setVisibility(View.INVISIBLE);
				call_passengers.setVisibility(View.INVISIBLE);
				cancel_orders.setVisibility(View.INVISIBLE);
				btnAccept.setVisibility(View.GONE);
				tv_ignore.setVisibility(View.GONE);
				destination_layout.setVisibility(View.GONE);
				confirm_layout.setVisibility(View.VISIBLE);
				tv_back.setVisibility(View.VISIBLE);
				tv_cancel.setVisibility(View.VISIBLE);
				activity.mService.stopSpeak();
				activity.mService.speak("取消订单将降低您的信誉度，是否取消？");

			}
		});
		tv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks below run in order and later ones override earlier ones. For example,
				// orderStatus "2" with instantState "2" ends with the destination button and
				// cancel visible and the confirm panel hidden, while fromHistory alone restores
				// the going-to-passenger set.
				if (fromHistory) {
					confirm_layout.setVisibility(View.GONE);
					tv_back.setVisibility(View.GONE);
					newOrderlayout.setVisibility(View.GONE);
					goToPassengerLayout.setVisibility(View.VISIBLE);
					received_passenger.setVisibility(View.GONE);
					gps_layout.setVisibility(View.VISIBLE);
					call_passengers.setVisibility(View.VISIBLE);
					cancel_orders.setVisibility(View.VISIBLE);
					destination_layout.setVisibility(View.GONE);
				}
				if (orderStatus.equals("1")) {
					received_passenger.setVisibility(View.VISIBLE);
					gps_layout.setVisibility(View.VISIBLE);
					call_passengers.setVisibility(View.VISIBLE);
					cancel_orders.setVisibility(View.VISIBLE);
					goToPassengerLayout.setVisibility(View.GONE);
					btnAccept.setVisibility(View.GONE);
					tv_ignore.setVisibility(View.GONE);
				}
				if (orderStatus.equals("2")) {
					goToPassengerLayout.setVisibility(View.GONE);
					subLayout.setVisibility(View.VISIBLE);
					call_passengers.setVisibility(View.GONE);
					destination_layout.setVisibility(View.VISIBLE);
					received_passenger.setVisibility(View.GONE);
					navigationTxt.setText("到目的地");
				}
				if ("1".equals(instantState)) {
					confirm_layout.setVisibility(View.GONE);
					tv_back.setVisibility(View.GONE);
					received_passenger.setVisibility(View.VISIBLE);
					gps_layout.setVisibility(View.VISIBLE);
					call_passengers.setVisibility(View.VISIBLE);
					cancel_orders.setVisibility(View.VISIBLE);
					goToPassengerLayout.setVisibility(View.GONE);
					btnAccept.setVisibility(View.GONE);
					tv_ignore.setVisibility(View.GONE);
				}
				if ("2".equals(instantState)) {
					confirm_layout.setVisibility(View.GONE);
					tv_back.setVisibility(View.GONE);
					destination_layout.setVisibility(View.VISIBLE);
					gps_layout.setVisibility(View.VISIBLE);
					cancel_orders.setVisibility(View.VISIBLE);
				}

				tv_cancel.setVisibility(View.INVISIBLE);
				activity.mService.stopSpeak();
			}
		});
		confirm_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cancel request runs only from this confirmation; an OK reply ends in
				// CANCEL_ORDERS.
				cancelOrders = new CancelOrders();
				cancelOrders.execute();

			}
		});
		call_passengers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dials the passenger mobile held in newOrder, which dealGetOrder or the database
				// reload sets; ACTION_CALL places the call directly and needs the call-phone
				// permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				String tel = newOrder.getPasengerMobile();
				log("------tel=" + tel);
				Uri data = Uri.parse("tel:" + tel);
				intent.setData(data);
				startActivity(intent);
			}
		});
		received_passenger.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asking the driver to confirm the pickup; confirming starts TaskGetPassenger.
				showDialogReceivedPassenger();
			}
		});
		destination_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asking the driver to confirm arrival; confirming starts ArriveDestination.
				showDialogDestination();
			}
		});
		// Runs after every view is found, because both paths write to views or post
		// WHAT_SHOW_ORDER_DETAIL.
		initData();
		return layout;
	}

	/**
	 * 抢单成功后按钮不可点，显示整个订单流程中要用的按钮
	 */
	public void qiangDanSuccess() {
		btnAccept.setClickable(false);
		received_passenger.setVisibility(View.VISIBLE);
		gps_layout.setVisibility(View.VISIBLE);
		call_passengers.setVisibility(View.VISIBLE);
		cancel_orders.setVisibility(View.VISIBLE);
		goToPassengerLayout.setVisibility(View.GONE);
		btnAccept.setVisibility(View.GONE);
		tv_ignore.setVisibility(View.GONE);
		// With instantState set to "1", tv_back restores this same button set after the cancel
		// panel is dismissed.
		instantState = "1";// 抢单成功状态
		activity.mService.stopSpeak();
		activity.mService.speak("抢单成功");
	}

	/**
	 * Fills newOrder either from the newest history_order row matching the appointment id or, for
	 * a live push, from the argument. The live path also starts the 30-second grab window, shows
	 * the driver-to-passenger distance and announces the route by voice.
	 */
	public void initData() {
		log("initData()");
		log("appointmentOrderId:" + appointmentOrderId);
		if (appointmentOrderId != DEFAULT_APPOINTMENT_ORDER_ID || fromHistory) {
			log("从数据库返回数据");
				SQLiteDatabase db = null;
				Cursor cursor = null;
			log("从数据库返回数据333");
				try {
					// 以 time 字段倒序排序
					String sortOrder = "time DESC";
					// Rows come newest first and only the first row is read; when nothing matches,
					// newOrder keeps its value from the arguments and the detail message still
					// posts.
					db = new DatabaseHelper(activity).getWritableDatabase();
					cursor = db.query("history_order", null, "operate_id=?", new String[] { appointmentOrderId+"" }, null, null,
							sortOrder);
				log("从数据库返回数据33333");
					if (cursor.moveToNext()) {
						log("#########row");
						long orderId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						long orderTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
						String orderAddrStart = cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
						double orderAddrStartLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
						double orderAddrStartLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_longitude"));
						String orderAddrEnd = cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
						double orderAddrEndLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_latitude"));
						double orderAddrEndLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_longitude"));
						double orderFee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
						int orderStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
						int orderType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
						String orderPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
						String operateId = cursor.getString(cursor.getColumnIndexOrThrow("operate_id"));
						String distance = cursor.getString(cursor.getColumnIndexOrThrow("distance"));
						String tipPrice = cursor.getString(cursor.getColumnIndexOrThrow("tip"));
						String voiceUrl = cursor.getString(cursor.getColumnIndexOrThrow("voice_url"));

						log("---------本地查询 orderType:" + orderType);
						log("orderType:" + orderType);
						log("orderAddrEnd:" + orderAddrEnd);
						log("orderType:" + orderType);
						newOrder = new OrderInfo();
						newOrder.setLocalOrderId(orderId);
						newOrder.setFromStr(orderAddrStart);
						newOrder.setToStr(orderAddrEnd);
						newOrder.setPasengerMobile(orderPhoneNum);
						newOrder.setPassengerlatitudeDouble(orderAddrStartLatitude);
						newOrder.setPassengerLongitudeDouble(orderAddrStartLongitude);
						newOrder.setOrderId(operateId);
						// 数据库里面的order的type 是int型的 1,0
						String type = orderType == 0 ? "p" : "r";
						newOrder.setType(type);
						log("type===" + type);
						// The stored status (9, 10 or 2) selects the layout in
						// WHAT_SHOW_ORDER_DETAIL; status 2 also resumes metering.
						newOrder.setStatus(orderStatus);
						newOrder.setDistanceStr(distance);
						newOrder.setUseCarTime(orderTime + "");
						newOrder.setTipPrice(tipPrice);
						newOrder.setVoiceUrl(voiceUrl);
						newOrder.setGoalLatitudeDouble(orderAddrEndLatitude);
						newOrder.setGoalLongitudeDouble(orderAddrEndLongitude);
					}
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					if (db != null) {
						db.close();
						db.close();
					}
					// Posting to the handler lets restored orders reach their layout through the
					// same code as live ones.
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
			
		} else if (newOrder != null) {
			log("--->newOrder:" + newOrder);
			mHandler.sendEmptyMessage(WHAT_SHOW_ORDER_DETAIL);
			// Only live orders get the grab countdown; restored orders are already past that
			// stage.
			countdown();
			BDLocation bdloc = activity.mService.getCurrentlocation();
			loclon = bdloc.getLongitude();
			loclat = bdloc.getLatitude();
			// getLongDistance returns kilometres, so multiplying by 1000 gives metres; for
			// example, 0.4321 km becomes 432.1 m before Utils.formatNum2 rounds it.
			Double distance = getLongDistance(loclat, loclon, newOrder.getPassengerlatitudeDouble(), newOrder.getPassengerLongitudeDouble()) * 1000;
			distance = Utils.formatNum2(distance);
			tv_distance.setText("乘客距离您" + distance + "米");
				// Stopping any current speech first keeps the new-order announcement from
				// overlapping a previous prompt.
				activity.mService.stopSpeak();
				activity.mService.speak("有新的订单，从" + newOrder.getFromStr() + "到"
						+ newOrder.getToStr());
	
		}
	}

	/**
	 * Keeps the grab countdown alive while the adapter only rebuilds this page, so its ticks keep
	 * updating the reused mRootView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 页面关闭或随容器关闭时，它的倒计时也结束；还在容器里的页面只是随适配器重建
		boolean rebuilt = isRemoving() && orderContainer != null && orderContainer.listFragment.contains(this);
		if (mCountDownTimer != null && !rebuilt) {
			mCountDownTimer.cancel();
		}
	}

	/**
	 * Counts down 30 seconds in one-second steps and sends the seconds left to mHandler. For
	 * example, 29,500 ms left gives arg1 29. onFinish sends 0, which the handler treats as a
	 * timeout.
	 */
	public void countdown() {
		mCountDownTimer = new CountDownTimer(30000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				msg.arg1 = (int) (millisUntilFinished / 1000);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * Built with the no-argument constructor, so it dispatches on the looper of the thread that
	 * creates the fragment; Timer and worker threads post here to change views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				// A zero count closes the page and puts back the "30秒" label; a positive count
				// shows the seconds left.
				int countDown = msg.arg1;
				if (countDown == 0) {
					// 抢单超时的处理，和不抢单处理一样
					finish();
				}
				if (countDown > 0) {
					tv_second.setEnabled(false);
					tv_second.setText(countDown + "秒");
				} else {
					tv_second.setEnabled(true);
					tv_second.setText("30秒");
				}
				break;
			// Sets the addresses and the reservation label, then picks a layout by stored status:
			// 9 shows the pickup confirmation, 10 shows the go-to-passenger button, and 2 resumes
			// an in-progress trip including metering.
			case WHAT_SHOW_ORDER_DETAIL:
				log("WHAT_SHOW_ORDER_DETAIL");
				if (newOrder != null) {
					log("newOrder.getType()===" + newOrder.getType());
					log("----->tv_addr_start:" + tv_addr_start);
					tv_addr_start.setText(newOrder.getFromStr());
					if (!TextUtils.isEmpty(newOrder.getToStr())) {
						tv_addr_end.setText(newOrder.getToStr());
					}
					if (newOrder.getType().equals("r")) {
						orderTypeTxt.setText("预约");
					}

					if (newOrder.getStatus() == 9) {
						// 未到目的地状态 刷新Layout
						newOrderlayout.setVisibility(View.GONE);
						goToPassengerLayout.setVisibility(View.GONE);
						received_passenger.setVisibility(View.VISIBLE);
						gps_layout.setVisibility(View.VISIBLE);
						call_passengers.setVisibility(View.VISIBLE);
						cancel_orders.setVisibility(View.VISIBLE);
						destination_layout.setVisibility(View.GONE);
						tv_addr_end.setText(newOrder.getToStr());
					} else if (newOrder.getStatus() == 10) {
						newOrderlayout.setVisibility(View.GONE);
						goToPassengerLayout.setVisibility(View.VISIBLE);
						received_passenger.setVisibility(View.GONE);
						gps_layout.setVisibility(View.VISIBLE);
						call_passengers.setVisibility(View.VISIBLE);
						cancel_orders.setVisibility(View.VISIBLE);
						destination_layout.setVisibility(View.GONE);
						tv_addr_end.setText(newOrder.getToStr());
					} else if (newOrder.getStatus() == 2) {
						// 未到目的地状态 刷新Layout
						navigationTxt.setText("到目的地");
						newOrderlayout.setVisibility(View.GONE);
						goToPassengerLayout.setVisibility(View.GONE);
						received_passenger.setVisibility(View.GONE);
						gps_layout.setVisibility(View.VISIBLE);
						call_passengers.setVisibility(View.VISIBLE);
						cancel_orders.setVisibility(View.VISIBLE);
						destination_layout.setVisibility(View.VISIBLE);
						tv_addr_end.setText(newOrder.getToStr());
						// 开始计费
						DriverApp.orderDealInfoId = newOrder.getOrderId();
						log("开始计费的通用回复");
						// 获得抽成后的计费规则
						
						getGongShi();
						// 开启提供实时定位和计费的服务
						activity.startService(new Intent(activity, LocationService.class));
						// 实时计费的刷新间隔，默认5秒
						REFRESH_TIME = activity.prefs.getInt("count_money_money", 5000);
						// Timer定时器更新费用，先停掉页面建立时的那一个
						refreshTimer.cancel();
						// A cancelled Timer cannot take new tasks, so a fresh daemon Timer is
						// made; a delay of 0 fires the first fare tick at once.
						refreshTimer = new Timer(true);
						refreshTimer.schedule(refreshTask, 0, REFRESH_TIME);
						// 状态：乘客已上车
						mHandler.sendEmptyMessage(WHAT_GET_ON_PASSENGER);
					}

				}
				break;
			// Shows the meter panel and destination button and marks both stage fields "2", so
			// tv_back keeps this set after a dismissed cancel.
			case WHAT_GET_ON_PASSENGER:
				subLayout.setVisibility(View.VISIBLE);
				call_passengers.setVisibility(View.GONE);
				destination_layout.setVisibility(View.VISIBLE);
				received_passenger.setVisibility(View.GONE);
				orderStatus = "2";
				instantState = "2";
				navigationTxt.setText("到目的地");
				break;
			case WHAT_FARE:
				// Without a current order id there is nothing to meter; the id is cleared on trip
				// completion and on cancel.
				if (DriverApp.orderDealInfoId == null)
					return;
				mCount = activity.prefs.getInt("update_fare_money", 1);
				myHelper = new DatabaseHelper(activity);
				// Reads the accumulated distance record kept under the current order id; its
				// distance is in kilometres and its start time is in yyyy-MM-dd HH:mm:ss.
				mDistanceInfoContinue = myHelper.getById(DriverApp.orderDealInfoId);
				distanceContinue = mDistanceInfoContinue.getDistance();
				startTimeContinue = mDistanceInfoContinue.getOrderStartTime();
				// Splitting on the space keeps only the HH:mm:ss part, which is the form the
				// night-window overlap check compares.
				orderStartTimeContinue = startTimeContinue.split(" ")[1];
				try {
					dateStartContinue = sdfContinue.parse(startTimeContinue).getTime();
					dateEndContinue = System.currentTimeMillis();
					endTimeContinue = sdfContinue.format(dateEndContinue);
					orderEndTimeContinue = endTimeContinue.split(" ")[1];
					// For example, a 10:00:00 start and a 10:12:30 tick give 750,000 ms, which is
					// 12.5 minutes.
					timeContinue = dateEndContinue - dateStartContinue;
					log("订单开始和结束的时间：" + orderStartTimeContinue + "--" + orderEndTimeContinue);
					fenContinue = timeContinue / 60000.0;
					fenContinue = Utils.formatPoint(fenContinue, 3);
					timeContinueStr = Utils.getTimeFormatCn(timeContinue, fenContinue);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				/* 夜间费 */
				try {
					// 夜间费取收费时段与行车时段交集的行车时间计费
					nightContinuePre = Utils.ReturnTimelong("" + areaStartTimeContinue + ":00", "" + areaEndTimeContinue + ":00",
							"" + orderStartTimeContinue + "", "" + orderEndTimeContinue + "");
					// The overlap is rounded to three decimals, and an exact 0 means no part of
					// the trip so far falls in the night window.
					nightContinuePre = Utils.formatPoint(nightContinuePre, 3);
					if (nightContinuePre == 0) {
						nightContinue = 0;
					}
					/* 第一次计费时从数据库和偏好中恢复夜间费的记录 */
					if (!nightRecordRestored) {
						nightRecordRestored = true;
						DatabaseHelper dbHelper = new DatabaseHelper(activity);
						Order order = dbHelper.query(newOrder.getOrderId());
						log("order==" + order);
						// Both the text "null" and an empty string count as no saved mileage, so
						// only real values mark the start or end as restored.
						if (!TextUtils.equals(order.nightStartDistance, "null") && !TextUtils.isEmpty(order.nightStartDistance)) {
							newOrder.setNightStartDistance(order.nightStartDistance);
							nightStartRestored = true;
							log("从数据库取出夜间费开始计费时的里程数" + order.nightStartDistance);
						}
						if (!TextUtils.equals(order.nightEndDistance, "null") && !TextUtils.isEmpty(order.nightEndDistance)) {
							newOrder.setNightEndDistance(order.nightEndDistance);
							nightEndRestored = true;
							log("从数据库取出夜间费结束计费时的里程数" + order.nightEndDistance);
						}
						// The previous overlap is restored from prefs once, so the frozen-window
						// comparison survives the page being rebuilt.
						nightContinueYi = activity.prefs.getFloat("night_Continue_Yi", 0);
						log("需要计夜间费的时间记录nightContinueYi:" + nightContinueYi);
					}
					if (nightContinuePre != 0) {// 有夜间费计费的时间段
						/** 计算夜里当天第一个/次挂起的时间段的夜间费 **/
						if (!nightStartSaved && !nightStartRestored) {
							// The start mileage is whatever distance has been driven when the trip
							// first enters the night window; it is written to the order row and to
							// newOrder.
							nightStartSaved = true;
							DatabaseHelper dbHelper = new DatabaseHelper(activity);
							Order order = dbHelper.query(newOrder.getOrderId());
							if (order != null) {
								order.nightStartDistance = distanceContinue + "";
								newOrder.setNightStartDistance(distanceContinue + "");
								if (dbHelper.update(order, order.id) > 0) {
									log("夜间费开始时的里程数" + order.nightStartDistance);
								}
							}
						}
						// Night mileage so far is the current distance minus the start mileage;
						// for example, 12.4 − 10.0 gives 2.4 km.
						nightContinue = distanceContinue - Double.parseDouble(newOrder.getNightStartDistance());
						/** 计算夜里当天出现最后一个/次挂起的时间段的夜间费 **/
						if (nightContinuePre - nightContinueYi == 0) {
							// An unchanged overlap means the trip has left the window, so the end
							// mileage is frozen once and the night mileage stays at end minus
							// start, for example 14.0 − 10.0 = 4.0 km.
							if (!nightEndSaved && !nightEndRestored) {
								nightEndSaved = true;
								DatabaseHelper dbHelper = new DatabaseHelper(activity);
								Order order = dbHelper.query(newOrder.getOrderId());
								if (order != null) {
									order.nightEndDistance = distanceContinue + "";
									newOrder.setNightEndDistance(distanceContinue + "");
									if (dbHelper.update(order, order.id) > 0) {
										log("夜间费结束时的里程数" + order.nightEndDistance);
									}
								}
							}
							nightContinue = Double.parseDouble(newOrder.getNightEndDistance()) - Double.parseDouble(newOrder.getNightStartDistance());
						}

						log("后一个点nightContinuePre:" + nightContinuePre + ";前一个点nightContinueYi:" + nightContinueYi);
						// This tick's overlap becomes the reference for the next tick and is also
						// written to prefs for restores.
						nightContinueYi = nightContinuePre;
					/* 记住需要计夜间费的时间段 */
					Editor edit = activity.prefs.edit();
					edit.putFloat("night_Continue_Yi", (float) nightContinueYi);
					edit.commit();
					}
					log("需要计算夜间费的里程数nightContinue:" + nightContinue);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				/* 夜间费 */
				// 根据超里程的临界点算出超里程
				double chaoMileageContinue;
				// Only distance beyond the threshold counts; with the default "25", 31.2 km gives
				// 6.2 and anything at or below 25 gives 0.
				if ((distanceContinue - Double.parseDouble(chaoMileage)) > 0) {
					chaoMileageContinue = distanceContinue - Double.parseDouble(chaoMileage);
				} else {
					chaoMileageContinue = 0;
				}
				log("超里程的临界点" + chaoMileage + "公里;收夜间费的时间" + areaStartTimeContinue + "--" + areaEndTimeContinue);
				log("基本数据：实时总里程" + distanceContinue + ";行车总时间(分钟)" + fenContinue + ";超里程" + chaoMileageContinue + ";夜间费的(里程)" + nightContinue);

				// The formula is split on "+" and each term is routed by the first letter it
				// holds: a for distance, b for minutes, c for over-mileage, d for night mileage.
				// For example, "2*a+0.5*b+1*c+3*d" gives four part formulas; terms without any of
				// these letters join no part.
				ji = jisuanString.split("\\+");
				for (String jString : ji) {
					if (jString.indexOf("a") >= 0) {
						liCheng = jString.replace("a", distanceContinue + "");
					} else if (jString.indexOf("b") >= 0) {
						shiJian = jString.replace("b", fenContinue + "");
					} else if (jString.indexOf("c") >= 0) {
						chaoLiCheng = jString.replace("c", chaoMileageContinue + "");
					} else if (jString.indexOf("d") >= 0) {
						chaoYeJian = jString.replace("d", nightContinue + "");
					}
				}

				log("拆分后的公式" + liCheng + ";" + shiJian + ";" + chaoLiCheng + ";" + chaoYeJian);
				// The whole formula gets the same four substitutions, for example
				// "2*12.5+0.5*8.0+1*0.0+3*0.0".
				jiSuanGongShi = jisuanString.replace("a", distanceContinue + "").replace("b", fenContinue + "").replace("c", chaoMileageContinue + "")
						.replace("d", nightContinue + "");
				log("计算公式:" + jiSuanGongShi);
				totalContinue = new Formula(jiSuanGongShi).eval();
				liChengMoney = new Formula(liCheng).eval();
				shiJianMoney = new Formula(shiJian).eval();
				log("时长费的时长:" + shiJian + ",时长费的钱:" + shiJianMoney);
				chaoLiChengMoney = new Formula(chaoLiCheng).eval();
				chaoYeJianMoney = new Formula(chaoYeJian).eval();
				log("1实时总车费" + totalContinue + "+里程费" + liChengMoney + "+时长费" + shiJianMoney);
				// 统一小数位数
				distanceContinue = Utils.formatNum2(distanceContinue);
				distanceContinueStr = Utils.subPointBackLastZero(distanceContinue);// 总里程
				nightContinue = Utils.formatNum2(nightContinue);
				nightContinueStr = Utils.subPointBackLastZero(nightContinue);// 夜间费的里程
				liChengMoney = Utils.formatNum2(liChengMoney);
				shiJianMoney = Utils.formatNum2(shiJianMoney);
				chaoLiChengMoney = Utils.formatNum2(chaoLiChengMoney);
				chaoYeJianMoney = Utils.formatNum2(chaoYeJianMoney);
				chaoMileageContinue = Utils.formatNum2(chaoMileageContinue);
				totalContinue = Utils.formatNum2(totalContinue);
				// The stored total is the sum of the four rounded parts, replacing the value
				// evaluated from the whole formula, so terms that joined no part don't reach it.
				totalContinue = liChengMoney + shiJianMoney + chaoLiChengMoney + chaoYeJianMoney;
				log("2实时总车费" + totalContinue + "+里程费" + liChengMoney + "+时长费" + shiJianMoney);
				mileage.setText("里程费(" + distanceContinueStr + "公里)");
				time_long.setText("时长费(" + timeContinueStr + ")");
				// Only the number part is coloured; the span length is the length of the number
				// text, leaving the "元" suffix plain.
				mileage_money.setText(Utils.colorString(0, String.valueOf(liChengMoney).length(), "" + liChengMoney + "元", activity.getResources().getColor(R.color.money_orange)));
				time_long_money.setText(Utils.colorString(0, String.valueOf(shiJianMoney).length(), "" + shiJianMoney + "元", activity.getResources().getColor(R.color.money_orange)));

				// 计费布局 中间里程费+时长费
				halfOfMoney = liChengMoney + shiJianMoney;
				// The middle of the meter shows mileage plus time fee only; over-mileage and night
				// fees are reported separately.
				halfOfMoney = Utils.formatNum2(halfOfMoney);// 里程费与时长费之和
				// The amount is split on the dot so yuan and fraction use separate views; for
				// example, 23.5 becomes "23" and ".5".
				strContinue = String.valueOf(halfOfMoney).split("\\.");
				total_money.setText(strContinue[0]);
				if (strContinue.length == 2) {
					total_money_fen.setText("." + strContinue[1]);
				}
				log("实时更新计费布局完成");
				// The lock is the class object, so it is shared by every order page; the snapshot
				// built here is what the report thread and the completion broadcast read.
				synchronized (getClass()) {
					mCarFareAndMileage = new CarFareAndMileage();
					mCarFareAndMileage.setCurrentLat(String.valueOf(mDistanceInfoContinue.getLatitude()));
					mCarFareAndMileage.setCurrentLng(String.valueOf(mDistanceInfoContinue.getLongitude()));
					mCarFareAndMileage.setCurrentTime(endTimeContinue);
					mCarFareAndMileage.setDistance(String.valueOf(distanceContinueStr));// 总距离
					mCarFareAndMileage.setDistancePrice(String.valueOf(liChengMoney));// 里程费
					mCarFareAndMileage.setLongTimePrice(String.valueOf(shiJianMoney));// 时长费
					mCarFareAndMileage.setLongTime(timeContinueStr);// 总时间
					mCarFareAndMileage.setOrderId(mDistanceInfoContinue.getOrderID());
					mCarFareAndMileage.setStartLat(String.valueOf(mDistanceInfoContinue.getStartlatitude()));
					mCarFareAndMileage.setStartLng(String.valueOf(mDistanceInfoContinue.getStartlongitude()));
					mCarFareAndMileage.setStartTime(String.valueOf(startTimeContinue));
					mCarFareAndMileage.setTotalPrice(String.valueOf(halfOfMoney));// 里程费与时长费之和
					mCarFareAndMileage.setChaoMileagePrice(String.valueOf(chaoLiChengMoney));// 超里程费
					mCarFareAndMileage.setNightPrice(String.valueOf(chaoYeJianMoney));// 夜间费
					mCarFareAndMileage.setNightTime(String.valueOf(nightContinueStr));// 夜间费的里程
					mCarFareAndMileage.setChaoMileage(String.valueOf(chaoMileageContinue));// 超里程
					mCarFareAndMileage.setAddChaoMileageChaoNightTotalPrice(String.valueOf(totalContinue));// 所有总费用

					mCarFareAndMileage.setTimeMinute(String.valueOf(timeContinue));
					mCarFareAndMileage.setSmallDian(String.valueOf(Utils.formatPoint(distanceContinue, 1)));
				}
				// Reports once every mCount ticks; with mCount 3 and a 5-second interval, that is
				// every 15 seconds. The network call runs on its own thread so the handler thread
				// is not blocked.
				sendCount++;
				if (sendCount == mCount) {
					sendCount = 0;
					log("往服务器发送实时定位和实时计费的信息 " + mCarFareAndMileage.toString());
					new Thread() {
						public void run() {
							Utils.sendCarFareAndMileage(activity.getApplicationContext(), mCarFareAndMileage);
						};
					}.start();
				}
				break;
			case WHAT_GET_ORDER:
				// Posted by dealGetOrder after the local insert: it stops the grab countdown,
				// shows the in-order buttons and calls the passenger. Reservation orders ("r")
				// close the page afterwards.
				if (mCountDownTimer != null) {

					mCountDownTimer.cancel();
				}
				qiangDanSuccess();
				activity.callPassenger(driverOrder.getPassengerTel());
				String orderType = newOrder.getType();
				if (orderType.equals("r")) {
					finish();
				}
				break;
			case WHAT_NEW_TRIP:
				// Clearing the id makes the next timer ticks return early. The row is marked
				// status 3 before the final fare snapshot is broadcast, and finish() below stops
				// the timer.
				DriverApp.orderDealInfoId = null;
				new Thread(){
					public void run() {
	                    DatabaseHelper dbHelper = new DatabaseHelper(activity);
	                    Order order = dbHelper.query(newOrder.getOrderId());
	                    if (order != null) {
	                        order.status = 3;
	                        if (dbHelper.update(order, order.id) > 0) {
	                        	log("完成订单更新完毕");
	                        }
	                    }
						// 弹出订单详细的价格（本地订单更新完再发，收到的一方写入的车费不会被这里的旧记录盖掉）
						Intent intent = new Intent("elratia_order_price");
						Bundle b = new Bundle();
						b.putSerializable("mCarFareAndMileage", mCarFareAndMileage);
						b.putString("operateId", newOrder.getOrderId());
						intent.putExtras(b);
						activity.sendBroadcast(intent);
					};
				}.start();
				finish();
				break;
			case CANCEL_ORDERS:
				// A cancel also clears the metering id, closes the page and tells listeners the
				// order data changed.
				DriverApp.orderDealInfoId = null;
				activity.mService.stopSpeak();
					finish();
					activity.sendBroadcast(new Intent("action_order_data_changed"));
				break;
			case WHAT_GO_TO_PASSENGER:
				// Posted by dealGotoPassenger once the row is back at status 9: it stops the grab
				// countdown, shows the pickup buttons and marks orderStatus "1" for tv_back.
				if (mCountDownTimer != null) {

					mCountDownTimer.cancel();
				}
				btnAccept.setClickable(false);
				received_passenger.setVisibility(View.VISIBLE);
				gps_layout.setVisibility(View.VISIBLE);
				call_passengers.setVisibility(View.VISIBLE);
				cancel_orders.setVisibility(View.VISIBLE);
				goToPassengerLayout.setVisibility(View.GONE);
				btnAccept.setVisibility(View.GONE);
				tv_ignore.setVisibility(View.GONE);
				orderStatus="1";
	
			break;
			}
		}
	};

	/** 定时器更新费用以及其他的一些变量 **/
	private Timer refreshTimer = new Timer(true);
	/** 定时器更新费用所要调用的TimerTask **/
	private TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts a message and leaves the fare work and
			// view updates to mHandler.
			if (isRefreshUI) {
				Message msg = mHandler.obtainMessage(WHAT_FARE);
				msg.sendToTarget();
			}
		}
	};

	/**
	 * Builds the pickup confirmation dialog; confirming starts TaskGetPassenger. Any earlier
	 * dialog countdown is cancelled first because the field is shared, then a new 60-second
	 * countdown shows the seconds left on the cancel button and dismisses the dialog at zero.
	 */
	private void showDialogReceivedPassenger() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView dialogQuestion = (TextView) layout.findViewById(R.id.tv_question);
		dialogQuestion.setText("是否确定接到乘客？");
		final Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setTextColor(Color.rgb(102, 102, 102));
		btnDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.mService.stopSpeak();
				dialog.dismiss();
				activity.mService.speak("取消");
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				taskGetPassenger = new TaskGetPassenger();
				taskGetPassenger.execute();
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The window is sized to 80% of the screen width after show(), once the dialog window
		// exists.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
		if (countDownAcceptOrder != null) {
			countDownAcceptOrder.cancel();
			countDownAcceptOrder = null;
		}
		countDownAcceptOrder = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				int countDown = (int) (millisUntilFinished / 1000);
				btnDialogCancel.setText("取消" + countDown + "秒");
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		};
		countDownAcceptOrder.start();
	}

	/**
	 * Arrival confirmation built the same way as the pickup dialog; confirming sends
	 * ArriveDestination, and the meter keeps running until that request replies OK.
	 */
	private void showDialogDestination() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView dialogQuestion = (TextView) layout.findViewById(R.id.tv_question);
		dialogQuestion.setText("是否确定到达目的地？");
		final Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setTextColor(Color.rgb(102, 102, 102));
		btnDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.mService.stopSpeak();
				dialog.dismiss();
				activity.mService.speak("取消");
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送到达目的地
				arriveDestination = new ArriveDestination();
				arriveDestination.execute();
				dialog.dismiss();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
		if (countDownAcceptOrder != null) {
			countDownAcceptOrder.cancel();
			countDownAcceptOrder = null;
		}
		countDownAcceptOrder = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				int countDown = (int) (millisUntilFinished / 1000);
				btnDialogCancel.setText("取消" + countDown + "秒");
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		};
		countDownAcceptOrder.start();

	}

	/**
	 * Logs at error level, tagged with the class's simple name.
	 */
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);

	}

	/** 抢单成功后把订单保存到数据库 **/
	public void dealGetOrder() {
		// Copies the server's pickup and destination coordinates and passenger phone into
		// newOrder, then inserts the local order row on a worker thread. parseDouble throws on a
		// missing or non-numeric coordinate, and the thread then ends before posting
		// WHAT_GET_ORDER.
		new Thread() {
			public void run() {
				DatabaseHelper dbHelper = new DatabaseHelper(activity);
				activity.getCurDriver();
				// 设置接客/到达目的地位置和乘客的号码
				newOrder.setPassengerlatitudeDouble(Double.parseDouble(driverOrder.getStartlati()));
				newOrder.setPassengerLongitudeDouble(Double.parseDouble(driverOrder.getStartLongi()));
				newOrder.setPasengerMobile(driverOrder.getPassengerTel());
				newOrder.setGoalLatitudeDouble(Double.parseDouble(driverOrder.getEndLati()));
				newOrder.setGoalLongitudeDouble(Double.parseDouble(driverOrder.getEndLongi()));
				int status = 9;
				long time = System.currentTimeMillis();
				// The stored type is 1 for reservations ("r") and 0 otherwise, which initData maps
				// back.
				int type = newOrder.getType().equals("r")?1:0;
				Order order = new Order(Integer.parseInt(newOrder.getOrderId()), driverPhoneNum, type, time, newOrder.getFromStr(), newOrder.getToStr(),
						newOrder.getPassengerlatitudeDouble(), newOrder.getPassengerLongitudeDouble(), newOrder.getGoalLatitudeDouble(), newOrder.getGoalLongitudeDouble(), 0.0, status,
						newOrder.getPasengerMobile(), newOrder.getOrderId(), newOrder.getVoiceUrl());
				order.tipPrice = newOrder.getTipPrice();
				if (order != null) {
					// The status given to the constructor is overwritten here: reservations are
					// saved as 10 and immediate orders as 9, matching the layouts in
					// WHAT_SHOW_ORDER_DETAIL.
					String orderType = newOrder.getType();
					if (orderType.equals("r")) {
						order.status = 10;
					} else {
						order.status = 9;
					}

					dbHelper.insert(order);
				}
				// The handler message goes out only after the insert, so WHAT_GET_ORDER sees the
				// saved row.
				mHandler.sendEmptyMessage(WHAT_GET_ORDER);
			};
		}.start();
	}

	/** 从偏好中获取抽成后的计费规则 **/
	private void getGongShi() {
		/* 夜间费开始时间 */
		areaStartTimeContinue = activity.prefs.getString("night_Start_Time", "23:00");
		/* 夜间费结束时间 */
		areaEndTimeContinue = activity.prefs.getString("night_End_Time", "01:00");
		/* 超里程的临界点 */
		chaoMileage = activity.prefs.getString("over_Mileage", "25");
		/* 计算公式 */
		jisuanString = activity.prefs.getString("lists", "0*a+0*b+0*c+0*d");
		// qiBuJia is read along with the rules, but the fare tick uses only the formula, the
		// over-mileage threshold and the night window; the defaults match the ones GetFormulaMode
		// substitutes for empty server values.
		qiBuJia = activity.prefs.getString("start_Price", "0");
	}

	/**
	 * Removes this page from the container list and refreshes its adapter. When the list becomes
	 * empty, the whole container is removed and playback on the bound service is stopped. Without
	 * a container, only this fragment is removed. In every case the stop broadcast is sent and the
	 * fare timer is cancelled.
	 */
	public void finish() {
		log("finish()");
		if (orderContainer != null) {
			if (orderContainer.listFragment.size() > 0) {
				if (countDownAcceptOrder != null) {
					countDownAcceptOrder.cancel();
					countDownAcceptOrder = null;
				}
				if (orderContainer.listFragment.size() == 1)
					pos = 0;
				pos = POS_REMOVED;
				try {
					// Any exception from the list or adapter is only printed, so the broadcast and
					// timer stop below still run.
					orderContainer.listFragment.remove(this);
					orderContainer.adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (orderContainer.listFragment.size() == 0) {
					activity.removeFragment(orderContainer);
					if (activity.mBound)
						activity.mService.setPlayingFalse();
				}
			}
		} else {
			activity.removeFragment(this);
		}
		// This is the broadcast that the log line below describes as stopping live location.
		Intent myIntent = new Intent();
		myIntent.setAction("wyf.wpf.MyService");
		myIntent.putExtra("cmd", 15900);
		activity.sendBroadcast(myIntent);
		refreshTimer.cancel();
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		log("取消订单时发出停止实时定位的广播,停止Timer循环更新费用");
		
	}
	/*------------计费中算距离的算法---------*/
	public double getLongDistance(double lat1, double lon1, double lat2,
			double lon2) {
		// 将角度转换为弧度
		double ew1 = lon1 * DEF_PI180;
		// Spherical law of cosines: the central angle from the cosine formula times the radius.
		// For example, two equator points 0.01° apart give 0.000174533 rad × 6,370,693.5 ≈ 1111.9
		// m, so about 1.112 km is returned.
		double ns1 = lat1 * DEF_PI180;
		double ew2 = lon2 * DEF_PI180;
		double ns2 = lat2 * DEF_PI180;
		double dew = ew1 - ew2;
		
		double dx = Math.cos(ns1) * Math.cos(ns2) * Math.cos(dew)
				+ Math.sin(ns1) * Math.sin(ns2);
		// Rounding can push the cosine slightly outside [-1, 1], where Math.acos returns NaN, so
		// the value is clamped first.
		if (dx > 1) {
			dx = 1.0;
		} else if (dx < -1) {
			dx = -1.0;
		}
		double dew12 = Math.acos(dx);
		dew12 = DEF_R * dew12;
		return dew12 / 1000.0;
	}
	
	
	/*--------------------抢单------------------*/
	private class TaskAcceptOrder extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Sends the grab request with driver id, order id and order type. publishProgress(1)
		 * raises the progress dialog on the UI thread before the blocking GET, because
		 * doInBackground cannot touch views.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver driver = activity.getCurDriver();
			String orderType = newOrder.getType();
			String url = Constants.SERVER_URL + "/taxi_driver/driverAcceptOrder.faces" + "?driverId=" + driver.getId()
					+ "&orderId=" + newOrder.getOrderId() + "&orderType=" + orderType;
			JSONObject result = Utils.doHttpGet(activity,url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在接单，请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskAcceptOrder != null)
						taskAcceptOrder.cancel(true);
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
				// A reply without "Result" throws JSONException here, leaving resultCode null and
				// sending control to the server-error branch.
				resultCode = result.getString("Result");
				log("--------resultCode=" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Server errors and unexpected texts close the page. A network error keeps it so the
			// driver can tap again. A passenger-side cancel removes the top fragment. OK with a
			// driverOrder saves the order and bumps the on-duty count.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				finish();
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
				activity.removeTopFragment();
				if (countDownAcceptOrder != null) {
					countDownAcceptOrder.cancel();
					countDownAcceptOrder = null;
				}
			} else if (TextUtils.equals(resultCode, "OK")) {
				if (result.has("driverOrder")) {
					driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
					// The grab countdown is stopped before saving, so it cannot time out and close
					// the page while dealGetOrder runs.
					mCountDownTimer.cancel();
					dealGetOrder();
					int orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
					// The on-duty count is incremented and committed synchronously.
					activity.prefs.edit().putInt("on_duty_order_coumt", ++orderCount).commit();
					activity.sendBroadcast(new Intent("action_order_data_changed"));
				}
			} else {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
				finish();
			}
		}
	}
	
	/** 接到乘客 **/
	private class TaskGetPassenger extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Reports the pickup. On OK it marks the row status 2, records the driver's position and
		 * the current time as the metering start in a new DistanceInfo with distance 0, then
		 * fetches the fare rules; metering starts only after that second reply.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver driver = activity.getCurDriver();
			String orderType = newOrder.getType();
			String url = Constants.SERVER_URL + "/taxi_driver/getOn.faces" + "?driverId=" + driver.getId()
					+ "&orderId=" + newOrder.getOrderId() + "&orderType=" + orderType;
			JSONObject result = Utils.doHttpGet(activity,url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskGetPassenger != null)
						taskGetPassenger.cancel(true);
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
				log("--------resultCode=" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// The id is set here and again after the insert below, because WHAT_FARE reads the
				// distance record by this id.
				DriverApp.orderDealInfoId = newOrder.getOrderId();
				new Thread(){
					public void run() {
	                    DatabaseHelper dbHelper = new DatabaseHelper(activity);
	                    Order order = dbHelper.query(newOrder.getOrderId());
	                    if (order != null) {
	                        order.status = 2;
	                        if (dbHelper.update(order, order.id) > 0) {
	                        	log("完成订单更新完毕");
	                        }
	                    }
					};
				}.start();
				
				log("开始计费的通用回复,如果是专车");
				// 记录司机当前的经纬度作为计费起点
				BDLocation bdloc = activity.mService.getCurrentlocation();
				loclon = bdloc.getLongitude();
				loclat = bdloc.getLatitude();
				// Rounds half-up to eight decimals; for example, 116.123456789 becomes
				// 116.12345679.
				temp = new BigDecimal(loclon);
				loclon = temp.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();// 取8小数点尾数
				temp = new BigDecimal(loclat);
				loclat = temp.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();// 取8小数点尾数
				String orderId_d = newOrder.getOrderId();
				SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				Date nowTime1 = new Date(System.currentTimeMillis()); 
				String startTime = sdFormatter.format(nowTime1); 
				newOrder.setOrderStartTime(startTime);
				Date nowTime2 = new Date(System.currentTimeMillis());   
				String endTime = sdFormatter.format(nowTime2); 
				DistanceInfo mDistanceInfo = new DistanceInfo();
				mDistanceInfo.setDistance(0);
				mDistanceInfo.setLongitude(loclon);
				mDistanceInfo.setLatitude(loclat);
				mDistanceInfo.setStartlongitude(loclon);
				mDistanceInfo.setStartlatitude(loclat);
				mDistanceInfo.setOrderStartTime(startTime);
				mDistanceInfo.setOrderEndTime(endTime);
				mDistanceInfo.setOrderID(orderId_d);
				log("距离信息:" + mDistanceInfo);
				// Any result other than -1 is treated as a saved record and confirmed with a
				// toast.
				if (myHelper.insertAndGet(mDistanceInfo) != -1) {
					// 保存信息成功
					DriverApp.orderDealInfoId = orderId_d;
					Toast.makeText(activity, "已开始计算...", Toast.LENGTH_SHORT).show();
				}
				// 请求到底计费公式是多少
				log("获得计算车费的公式" + String.valueOf(loclon) + String.valueOf(loclat) + activity.prefs.getString("driver_child_type", "1"));
				mGetFormulaMode = new GetFormulaMode();
				mGetFormulaMode.execute(String.valueOf(loclon), String.valueOf(loclat));
			} else {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private GetFormulaMode mGetFormulaMode;
	/** 请求计费公式 **/
	private class GetFormulaMode extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Fetches the fare rules. On OK it fills empty fields with defaults, writes every rule to
		 * prefs, then getGongShi reads them back and the fare timer starts. Any other reply leaves
		 * metering off.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			String childType = activity.prefs.getString("driver_child_type", "1");
			String url = Constants.SERVER_URL + "/taxi_driver//driverCostGongshi.faces";
			JSONObject result = Utils.doHttpGet(activity,url);
			log("车费公式信息：" + result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {// 网络错误
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				JSONObject msg = null;
				try {
					msg = result.getJSONObject("Msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String startPrice = null;// 起步价
				String mileagePrice = null;// 里程费
				String timePrice = null;// 时长费
				String overMileagePrice = null;// 超公里费
				String overMileage = null;// 超里程数
				String nightStartTime = null;// 夜间费开始时间
				String nightEndTime = null;// 夜间费结束时间
				String nightTimePrice = null;// 夜间费用
				String lists = null;// 计算公式
				try {
					startPrice = msg.getString("StartPrice");
					log("起步价" + startPrice);
					mileagePrice = msg.getString("MileagePrice");
					log("里程费" + mileagePrice);
					timePrice = msg.getString("TimePrice");
					log("时长费" + timePrice);
					overMileagePrice = msg.getString("OverMileagePrice");
					log("超公里费" + overMileagePrice);
					overMileage = msg.getString("OverMileage");
					log("超里程数" + overMileage);
					nightStartTime = msg.getString("NightStartTime");
					log("夜间费开始时间" + nightStartTime);
					nightEndTime = msg.getString("NightEndTime");
					log("夜间费结束时间" + nightEndTime);
					nightTimePrice = msg.getString("NightTimePrice");
					log("夜间费用" + nightTimePrice);
					lists = msg.getString("Lists");
					log("计算公式" + lists);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The night window and the over-mileage threshold fall back for both null and
				// empty; the start price and the formula fall back only for an empty string.
				if (TextUtils.equals(nightStartTime, "") || nightStartTime == null) {
					nightStartTime = "23:00";
					log("默认的夜间费开始时间" + nightStartTime);
				}
				if (TextUtils.equals(nightEndTime, "") || nightEndTime == null) {
					nightEndTime = "01:00";
					log("默认的夜间费结束时间" + nightEndTime);
				}
				if (TextUtils.equals(overMileage, "") || overMileage == null) {
					overMileage = "25";
					log("默认的超里程数" + overMileage);
				}
				if (TextUtils.equals(startPrice, "")) {
					startPrice = "0";
					log("默认的起步价" + startPrice);
				}
				if (TextUtils.equals(lists, "")) {
					lists = "0*a+0*b+0*c+0*d";
					log("默认的计算公式" + lists);
				}
				
				log("夜间费开始时间nightStartTime" + nightStartTime + ";夜间费结束时间nightEndTime" + nightEndTime);
				Editor edit = activity.prefs.edit();
				edit.putString("start_Price", startPrice);
				edit.putString("mileage_Price", mileagePrice);
				edit.putString("time_Price", timePrice);
				edit.putString("over_Mileage_Price", overMileagePrice);
				edit.putString("over_Mileage", overMileage);
				edit.putString("night_Start_Time", nightStartTime);
				edit.putString("night_End_Time", nightEndTime);
				edit.putString("night_Time_Price", nightTimePrice);
				edit.putString("lists", lists);
				// commit() writes synchronously, so the getGongShi call right after reads the new
				// values.
				edit.commit();

					getGongShi();
					// 开启提供实时定位和计费的服务
					activity.startService(new Intent(activity, LocationService.class));
					// 实时计费的刷新间隔，默认5秒
					REFRESH_TIME = activity.prefs.getInt("count_money_money", 5000);
					// Timer定时器更新费用，先停掉页面建立时的那一个
					refreshTimer.cancel();
					refreshTimer = new Timer(true);
					refreshTimer.schedule(refreshTask, 0, REFRESH_TIME);
					// 状态：乘客已上车
					mHandler.sendEmptyMessage(WHAT_GET_ON_PASSENGER);

			}
		}
	}
	
	
	/**
	 * Reports that the driver is heading to the passenger. Error handling follows TaskAcceptOrder.
	 * On OK, dealGotoPassenger resets the row to status 9 and the order-data broadcast goes out.
	 */
	private class TaskGotoGetPassegner extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver driver = activity.getCurDriver();
			String orderType = newOrder.getType();
			String url = Constants.SERVER_URL + "/taxi_driver/driverGoToPassenger.faces" + "?driverId=" + driver.getId()
					+ "&orderId=" + newOrder.getOrderId() + "&orderType=" + orderType;
			JSONObject result = Utils.doHttpGet(activity,url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskGotoGetPassegner != null)
						taskGotoGetPassegner.cancel(true);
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
				log("--------resultCode=" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				finish();
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
				activity.removeTopFragment();
			} else if (TextUtils.equals(resultCode, "OK")) {
				dealGotoPassenger();

				activity.sendBroadcast(new Intent("action_order_data_changed"));
			} else {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
				finish();
			}
		}

	}

	/**
	 * Updates the row on a worker thread and posts WHAT_GO_TO_PASSENGER only afterwards, even when
	 * no row matched.
	 */
	public void dealGotoPassenger() {
		new Thread() {
			public void run() {
				DatabaseHelper dbHelper = new DatabaseHelper(activity);
				Order order = dbHelper.query(newOrder.getOrderId());
				if (order != null) {
					order.status = 9;
					dbHelper.update(order, order.id);
				}
				mHandler.sendEmptyMessage(WHAT_GO_TO_PASSENGER);
			};
		}.start();
	}
	
	
	/*--------------------到达目的地------------------*/
	
	private class ArriveDestination extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Reports arrival through finishOrder. Only an OK reply posts WHAT_NEW_TRIP; every failure
		 * leaves the page and the meter running so the driver can confirm again.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver driver = activity.getCurDriver();
			String orderType = newOrder.getType();
			String url = Constants.SERVER_URL + "/taxi_driver/finishOrder.faces" + "?driverId=" + driver.getId()+"&orderId=" + newOrder.getOrderId() + "&orderType=" + orderType;
			JSONObject result = Utils.doHttpGet(activity,url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (arriveDestination != null)
						arriveDestination.cancel(true);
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
				log("--------resultCode=" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
			} else if (TextUtils.equals(resultCode, "OK")) {
				mHandler.sendEmptyMessage(WHAT_NEW_TRIP);
			} else {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	/*--------------------取消订单------------------*/
	
	private class CancelOrders extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Sends the cancel with only the order id. OK posts CANCEL_ORDERS. A server error closes
		 * the page without the order-data broadcast. Any other text is shown and the page stays.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver driver = activity.getCurDriver();
			String orderType = newOrder.getType();
			String url = Constants.SERVER_URL + "/taxi_driver/cancel_order.jsp"+"?orderId=" + newOrder.getOrderId();
			JSONObject result = Utils.doHttpGet(activity,url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在取消订单，请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (cancelOrders != null)
						cancelOrders.cancel(true);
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
				log("--------resultCode=" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				finish();
			} else if (TextUtils.equals(resultCode, "OK")) {
				mHandler.sendEmptyMessage(CANCEL_ORDERS);
			} else {
				Utils.toast(activity,resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	
}
