/*
 * Hosts the driver app's screens: every page is a fragment stacked in R.id.framelayout, and the
 * static listFragment mirrors that stack so the title and the top-left button (menu or back) can
 * follow its top. Navigation runs through addFragment, replaceFragment, removeFragment and
 * onBackPressed, each of which must update the mirror and then call initTopLeftBtn. Broadcasts
 * about new orders, payments, boarding, cancellations, location and fares reach one receiver,
 * which hands most of them to mHandler on the main thread to open a page or a dialog. mHandler and
 * the fragment methods do nothing while onSaveInstanceState is set. onCreate must load prefs
 * before super.onCreate and create the sliding menu, whose click listeners the button helpers use,
 * before the posted WHAT_INIT_FRAGMENT message picks Login or MyOffDuty as the base page.
 */
package com.elratia.android.taxi.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.elratia.android.entity.CarFareAndMileage;
import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.entity.Passenger;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.ErrorMsg;
import com.elratia.android.taxi.driver.driver_utils.FragmentInfo;
import com.elratia.android.taxi.driver.driver_utils.OperateType;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.im.ActivityFormClient;
import com.elratia.android.taxi.driver.map.Map;
import com.elratia.android.taxi.driver.order.NewOrder;
import com.elratia.android.taxi.driver.order.NewOrder_bak;
import com.elratia.android.taxi.driver.order.OrderCancel;
import com.elratia.android.taxi.driver.order.OrderContainer;
import com.elratia.android.taxi.driver.order.OrderDetail;
import com.elratia.android.taxi.driver.order.OrderFee;
import com.elratia.android.taxi.driver.order.OrderTes;
import com.elratia.android.taxi.driver.order.PassengerCancelOrder;
import com.elratia.android.taxi.driver.settings.About;
import com.elratia.android.taxi.driver.settings.WebPage;
import com.elratia.android.taxi.driver.user.Login;
import com.elratia.android.taxi.driver.user.MyOffDuty;
import com.elratia.android.taxi.driver.user.MyOnDuty;
import com.elratia.android.taxi.driver.user.Register1;
import com.elratia.android.taxi.driver.user.RegisterShungFeng;
import com.elratia.android.taxi.driver.user.ResetPassword1;
import com.elratia.android.taxi.driver.user.ResetPassword2;
import com.elratia.android.taxi.driver.user_center.CarInfo;
import com.elratia.android.taxi.driver.user_center.UpdatePassword;
import com.elratia.android.taxi.driver.user_center.UserCenter;
import com.elratia.android.taxi.driver.user_center.UserInfo;
import com.elratia.android.taxi.driver.wallet.IncomeStatics;
import com.elratia.android.taxi.driver.wallet.Wallet;
import com.elratia.android.taxi.driver.wallet.WithdrawalDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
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

/**
 * Single activity for the whole driver UI. The fields below are shared by the dialogs, the
 * receiver, mHandler and the inner tasks, so a change to one flow can affect the others.
 */
public class ActivityMain extends FragmentActivity{
	
	/**
	 * Filled once in onCreate. Every dialog sets its width to 80% of widthPixels; for example, a
	 * 1080 px wide screen gives (int)(1080 * 0.8f) = 864 px.
	 */
	public DisplayMetrics mDisplayMetrics;
	public SharedPreferences prefs;//本地数据管理器
	private ImageView leftImage;//左边按钮的图片
	private TextView tvTitle;
	private LinearLayout leftLayout;//左边按钮layout
	/**
	 * Static, so it outlives one activity instance. loadErrorMsgList clears it and refills it from
	 * a background thread.
	 */
	public static LinkedList<ErrorMsg> listErrorMsg = new LinkedList<ErrorMsg>();
	/**
	 * Static and appended to on every onCreate without being cleared, so a recreated activity adds
	 * a second copy of each entry. setTitle stops at the first class match, so repeated entries
	 * give the same title.
	 */
	public static LinkedList<FragmentInfo> listFragmentInfo = new LinkedList<FragmentInfo>();
	/**
	 * Mirror of the pages shown, with the top at the end. initTopLeftBtn reads its size (1 gives
	 * the menu button, more than 1 gives back), and onBackPressed uses it to decide between moving
	 * the task to the back and popping a page.
	 */
	public static ArrayList<Fragment> listFragment = new ArrayList<Fragment>();
	private SimpleDateFormat sdfCon=new SimpleDateFormat("mm:ss");
	private SimpleDateFormat sdfConCen=new SimpleDateFormat("HH:mm");
	/**
	 * The only formatter here used by the shown code. It turns the fare's elapsed time into an
	 * "HHmm" string in the elratia_order_price branch and uses the device's default time zone.
	 */
	private SimpleDateFormat sdfConCenSub = new SimpleDateFormat("HHmm");
	private SimpleDateFormat sdfConBig=new SimpleDateFormat("HH:mm:ss");
	private DriverApp myApp;
	/**
	 * Message codes for mHandler. The mapping is as handleMessage has it: WHAT_ON_DUTY shows
	 * MyOffDuty and WHAT_OFF_DUTY shows MyOnDuty.
	 */
	private final int WHAT_ON_DUTY = 101;
	private final int WHAT_OFF_DUTY = 102;
	private final int WHAT_TIME_TICK = 103;
	private final int WHAT_HIDE_MENU_POPUP = 104;
	private final int WHAT_INIT_FRAGMENT = 105;
	private final int WHAT_SHOW_SOFT_KEYBOAD = 106;
	private final int WHAT_LOAD_PORTRAIT= 107;
	private final int WHAT_SHOW_DIALOG_PAY_INFO = 108;
	private final int WHAT_FORCE_OFF_DUTY = 109;
	private final int WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER = 110;
	private final int WHAT_REFRESH_TODAY_MONEY = 111;
	private final int WHAT_ALERT_APPOINTMENT = 112;
	private final int WHAT_Z_ORDER = 113;
	private final int WHAT_SHOW_DIALOG_PASSENGER_GETON_INFO = 114;
	private final int WHAT_SHOW_DIALOG_PASSENGER_CANCEL_ORDER_INFO = 115;
	/**
	 * Runs the delayed popup-hide task off the main thread. The task only posts
	 * WHAT_HIDE_MENU_POPUP back to mHandler. onDestroy cancels the timer and sets it to null.
	 */
	private Timer mTimer = new Timer();
	/**
	 * At most one pending hide task is kept. dispatchTouchEvent and toggleLayoutMenuPopup cancel
	 * the old task before they schedule a new one or change the popup themselves.
	 */
	private TimerTask taskHideMenuPopup;
	private LinearLayout layoutMenuPopup;
	private ImageView ivMenuPopupArrow;
	private LinearLayout layoutLeftBar;
	private boolean layoutMenuPopupShow = false;
	/**
	 * True between onSaveInstanceState and the next onCreate or onResume. A fragment commit after
	 * state has been saved throws IllegalStateException, so the fragment methods and mHandler
	 * check this flag and drop their work while it is set.
	 */
	private boolean onSaveInstanceState = false;
	private View.OnClickListener leftClickListener;
	/**
	 * Holds the confirm button of the dialog created last. Each countdown timer writes "确认（n）"
	 * into whatever button this field holds when it ticks, not into the button of its own dialog.
	 */
	private Button btnDialogPayInfoEnter;
	public Register1 register1;
	public RegisterShungFeng register2;
	public RegisterShungFeng register3;
	public int registerType = 0;
	/**
	 * Acquired in onCreate and released in onDestroy, so the screen stays on for as long as this
	 * activity exists.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Stays null until onServiceConnected runs. Code that may run before the binding completes
	 * (the service menu item, showDialogPayInfo, the location branch) checks it for null first.
	 */
	public ServiceLocation mService;
	public boolean mBound = false;
	private ProgressDialog mProgressDialog;
	/**
	 * One slot shared by every dialog builder here. The listeners read this field when they fire,
	 * so if a newer dialog has replaced the reference, they dismiss the newer dialog.
	 */
	private AlertDialog dialog;
	/**
	 * Created in initReceiver, registered in registerReceiver and unregistered in onDestroy. Both
	 * of the first two must run before onDestroy can unregister it.
	 */
	public BroadcastReceiver receiver;
	private final String APPOINTMENT_ORDER_ALERT = "您有预约单未完成，请确认并联系客户";
	
	/** 当前调优的单号 */
	public String currentRealOrderInfoId;
	
	/**
	 * Set from outside this class. The first tap on register1_next installs it as that button's
	 * click handler, and it handles the taps after that.
	 */
	public View.OnClickListener registerNextBt;
	
	/** 司机信息  */
	private Driver curDriver;
	/**
	 * A one-shot flag. The service menu item sets it, and chatService opens the chat only when it
	 * is set and then clears it. An Openfire login broadcast that was not started by a tap
	 * therefore opens nothing.
	 */
	private boolean isClickService = false;
	
	/**
	 * Builds the driver from prefs on the first call, caches it here and in myApp, and returns the
	 * cache after that. Later pref writes are not seen until setCurDriver replaces the cache.
	 * driver_unique_code defaults to "0", which parses to id 0 when the key is absent; a
	 * non-numeric stored value would throw NumberFormatException.
	 */
	public Driver getCurDriver() {
		if (curDriver == null) {
			curDriver = new Driver();
			//司机姓名
			String name = prefs.getString("register_name", null);
			curDriver.setName(name);
			//司机手机号码
			String tel = prefs.getString("logined_phone_num", null);
			curDriver.setTel(tel);
			//工号和司机ID
			String idStr = prefs.getString("driver_unique_code", "0");
			int id = Integer.parseInt(idStr);
			curDriver.setId(id);
			//密码
			String passwd = prefs.getString("register_pwd", null);
			curDriver.setPassword(passwd);
			//车牌号
			String carCode = prefs.getString("car_code", null);
			curDriver.setCarCode(carCode);
			//车服务类型
			String carServiceType = prefs.getString("car_service_type", null);
			curDriver.setCarServiceType(carServiceType);
			//车品牌
			String carBrand = prefs.getString("car_brand", null);
			curDriver.setCarBrand(carBrand);
			//所属公司
			String companyName = prefs.getString("company_name", null);
			curDriver.setCompanyName(companyName);
			//营运证号码
			String yyzCode = prefs.getString("register_yyz_number", null);
			curDriver.setLicense(yyzCode);
			//身份证号
			String identityCard = prefs.getString("register_id_number", null);
			curDriver.setIdentityCard(identityCard);
			// Keeps the application object's copy the same as this cache, so other screens reading
			// myApp see the same driver.
			myApp.setCurDriver(curDriver);
		}
		return curDriver;
	}

	/**
	 * Replaces both cached copies at once. Use this after a profile change, because getCurDriver
	 * never reloads from prefs once the cache exists.
	 */
	public void setCurDriver(Driver curDriver) {
		this.curDriver = curDriver;
		myApp.setCurDriver(curDriver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Set after super, once the fragment state has been written. Any later commit would throw,
		// so addFragment, replaceFragment, removeFragment and mHandler check this flag.
		onSaveInstanceState = true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle arg0) {
		//本地存储工具初始化（系统重建的页面在 super.onCreate 里就要用）
		prefs = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
		super.onCreate(arg0);
		Window window = getWindow();
		// These two flags let the activity show over the lock screen and dismiss the keyguard, so
		// an incoming order can be seen without unlocking.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		log("onCreate("+arg0+")");
		setContentView(R.layout.activity_main);
		myApp = (DriverApp) getApplication();
		// Cleared here because a restored activity starts with the flag from the field's default,
		// and a stale true would block the first page from being shown.
		onSaveInstanceState = false;
		//界面UI参数
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		//保持屏幕常亮
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen at full brightness until onDestroy releases it.
		// acquire() has no timeout, so the lock lasts as long as the activity.
		mWakeLock =  pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakelockTag");
		mWakeLock.acquire();
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		leftLayout = (LinearLayout) findViewById(R.id.back_layout);
		leftImage = (ImageView) findViewById(R.id.back_image);
		// setMenus wires the popup menu to views in activity_main. It finds those views itself, so
		// it only needs setContentView to have run first.
		setMenus();
		
		
		// Creates leftClickListener and backClickListener. initTopLeftBtn and replaceFragment
		// install these listeners, so this call must come before the WHAT_INIT_FRAGMENT message is
		// handled.
		initSlidingMenu();
		// Must run before the first page is shown, because setTitle finds titles only in
		// listFragmentInfo.
		loadFragmentInfo();
		long delayMillis = 0;
		// On a restore (a non-null bundle) the first page is posted 200 ms later; otherwise it is
		// posted at once. Either way it runs after onCreate has returned.
		if(arg0!=null){
			delayMillis=200;
		}
		mHandler.sendEmptyMessageDelayed(WHAT_INIT_FRAGMENT, delayMillis);
		loadErrorMsgList();
		initReceiver();
		// The receiver built by initReceiver is registered here and stays registered until
		// onDestroy.
		registerReceiver();
		//启动Location Service
		Intent intent = new Intent(ActivityMain.this, ServiceLocation.class);
		// WHAT_INIT_FRAGMENT calls bindService() again. Because mBound turns true only in
		// onServiceConnected, that second call also binds when the connection has not arrived yet.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		
		//保证可以push
		String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
		System.out.println("=======registrationID:"+registrationID);
		System.out.println("=======myApp.isLogin():"+myApp.isLogin());
		// Only a logged-in driver, as myApp reports it, gets the registration ID bound to the
		// phone number. The request runs on a new thread because it does network I/O.
		if(registrationID!=null && myApp.isLogin()){
			new Thread(new JPushBindAccountTask(registrationID)).start();
		}
		
	}

	/**
	 * Picks up an order that myApp stored while the activity was not in front. It sets the stored
	 * order to null first so the order is handled once, then chooses the action by myApp's operate
	 * type.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		log("onResume()");
		onSaveInstanceState = false;
		
		final OrderInfo newOrder = myApp.getBackgroudOrder();
		log("newOrder===" + newOrder);
		log("OperateType.cancel_order.getEName()===" + myApp.getOperateType());
		if (newOrder != null) {
			myApp.setBackgroudOrder(null);
			log("myApp.getOperateType()==" + myApp.getOperateType());
			log("OperateType.new_order.getEName())==" + OperateType.new_order.getEName());
			if (myApp.getOperateType().equals(OperateType.new_order.getEName())) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The tag is the class name that addFragment uses, so an open
						// OrderContainer is found and receives the order instead of a second
						// container being stacked.
						Fragment fragment = getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());;
						log("fragment:" + fragment);
						OrderContainer orderContainer;
						if (fragment == null) {
							orderContainer = new OrderContainer();
							Bundle bundle = new Bundle();
							bundle.putSerializable("order", newOrder);
							orderContainer.setArguments(bundle);
							addFragment(orderContainer);
						} else {
							orderContainer = (OrderContainer) fragment;
							orderContainer.addOrder(newOrder);
						}
					}
				});
			} else if (myApp.getOperateType().equals(OperateType.cancel_order.getEName())) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DriverOrder driverOrder = new DriverOrder();
						// The order id is parsed as an int; a non-numeric id throws here on the UI
						// thread.
						driverOrder.setId(Integer.parseInt(newOrder.getOrderId()));
						driverOrder.setStartAddr(newOrder.getFromStr());
						driverOrder.setEndAddr(newOrder.getToStr());
						driverOrder.setReasion(newOrder.getPassengerReason());
						driverOrder.setCreateTimeStr(newOrder.getUseCarTime());
						driverOrder.setPassengerReason(newOrder.getPassengerReason());
						PassengerCancelOrder passengerCancel = new PassengerCancelOrder();
						passengerCancel.setDriverOrder(driverOrder);
						addFragment(passengerCancel);
					}
				});
			} else if (myApp.getOperateType().equals(OperateType.passegner_pay_price.getEName())) {
				// This goes through mHandler rather than calling showDialogPayInfo directly, so
				// the local Order record is also marked paid before the dialog appears.
				DriverOrder payOrder = myApp.getDriverOrder();
				if (payOrder != null) {
					Message msg = mHandler.obtainMessage(WHAT_SHOW_DIALOG_PAY_INFO, payOrder);
					msg.sendToTarget();
					myApp.setDriverOrder(null);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("onPause()");
	}

	/**
	 * 初始化所有的fragment信息
	 */
	private void loadFragmentInfo() {
		// Maps each fragment class to its title bar text; setTitle does a linear search using
		// exact class equality. Classes that are not listed, such as NewOrder_bak, OrderFee and
		// WebPage, leave the current title unchanged when shown.
		listFragmentInfo.add(new FragmentInfo(MyOffDuty.class, "星途打车司机"));
		listFragmentInfo.add(new FragmentInfo(MyOnDuty.class, "星途打车司机"));
		listFragmentInfo.add(new FragmentInfo(NewOrder.class, "订单状态"));
		listFragmentInfo.add(new FragmentInfo(NewOrderList.class, "找乘客"));
		listFragmentInfo.add(new FragmentInfo(History.class, "历史订单"));
		listFragmentInfo.add(new FragmentInfo(Map.class, "地图导航"));
		listFragmentInfo.add(new FragmentInfo(About.class, "关于"));
		listFragmentInfo.add(new FragmentInfo(Login.class, "登录"));
		listFragmentInfo.add(new FragmentInfo(Register1.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(RegisterShungFeng.class, "填写信息"));
		listFragmentInfo.add(new FragmentInfo(ResetPassword1.class, "密码重置"));
		listFragmentInfo.add(new FragmentInfo(ResetPassword2.class, "密码重置"));
		listFragmentInfo.add(new FragmentInfo(CarInfo.class, "车辆信息"));
		listFragmentInfo.add(new FragmentInfo(UpdatePassword.class, "修改密码"));
		listFragmentInfo.add(new FragmentInfo(UserCenter.class, "我的信息"));
		listFragmentInfo.add(new FragmentInfo(UserInfo.class, "个人信息"));
		listFragmentInfo.add(new FragmentInfo(IncomeStatics.class, "收入明细"));
		listFragmentInfo.add(new FragmentInfo(Wallet.class, "钱包账户"));
		listFragmentInfo.add(new FragmentInfo(WithdrawalDetails.class, "提现明细"));
		listFragmentInfo.add(new FragmentInfo(OrderDetail.class, "订单详情"));
		listFragmentInfo.add(new FragmentInfo(OrderCancel.class, "取消订单"));
		listFragmentInfo.add(new FragmentInfo(PassengerCancelOrder.class, "乘客已取消订单"));
		listFragmentInfo.add(new FragmentInfo(OrderTes.class, "发起收款"));
		listFragmentInfo.add(new FragmentInfo(OrderTes.class, "发起收款"));
		listFragmentInfo.add(new FragmentInfo(OrderContainer.class, "新订单"));
	}
	
	/**
	 * 报错信息初始化
	 */
	private void loadErrorMsgList() {
		// Reads R.raw.result_msg on a background thread, one line at a time. Each trimmed line is
		// split on '#', and the first two parts become code and text; for example "E01#Timeout"
		// gives ErrorMsg("E01", "Timeout"), a third part is ignored, and a line without '#' is
		// skipped. Any exception ends the read silently, so the list may be left partly filled.
		new Thread(){
			@Override
			public void run() {
			    InputStream instream = null;
			    InputStreamReader inputreader = null;
			    BufferedReader buffreader = null;
			    try { 
			        instream = getResources().openRawResource(R.raw.result_msg);
			        if (instream != null) {
			        	inputreader = new InputStreamReader(instream); 
				        if(inputreader!=null){
				        	buffreader = new BufferedReader(inputreader);
				            String line;
				            // Cleared just before the refill, so a second activity instance does
				            // not append duplicates to the static list.
				            listErrorMsg.clear();
				            while(true){
				            	line = buffreader.readLine();
				            	if(line==null){
				            		break;
				            	}
				            	String[] arr = line.trim().split("#");
				            	if (arr.length < 2) {
				            		continue;
				            	}
				            	listErrorMsg.add(new ErrorMsg(arr[0], arr[1]));
				            }
				        }
			        }
			    }catch(Exception e){
			    }finally{
			    	// The streams are closed from the outermost reader inward. Closing the
			    	// BufferedReader already closes the ones it wraps, so the later close calls
			    	// are harmless repeats.
			    	try {
			    		if(buffreader!=null){
		    				buffreader.close();
		    			}
		    			if(inputreader!=null){
		    				inputreader.close();
		    			}
		    			if(instream!=null){
		    				instream.close();
		    			}
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
			}
			
		}
		.
		start();
	}
	
	/**
	 * 初始化顶部弹出的菜单
	 */
	private void setMenus(){
		//钱包
		findViewById(R.id.tv_wallet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isLoginedIn()){
			    	toastLoginFirst();
			    	return;
			    }
				// Clearing first keeps the stack two deep after this tap: the base page plus the
				// wallet page, so back returns straight to the base page.
				clearMenuFragments();
				addFragment(new Wallet());
				hideMenuPopup();
			}
		});
		
		//登录注册
		this.findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only reacts when logged out; once driver_unique_code is set, taps on
				// right_layout do nothing.
				if(!isLoginedIn()){
					clearMenuFragments();
					addFragment(new Register1());
					hideMenuPopup();
				}
			}
		});
		// The first tap only installs registerNextBt and does nothing else, so the handler runs
		// from the second tap on. If registerNextBt is still null, the button stops reacting.
		this.findViewById(R.id.register1_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.register1_next).setOnClickListener(registerNextBt);
			}
		});
		
		//右上集合菜单
		layoutMenuPopup = (LinearLayout) findViewById(R.id.layout_menu_popup);
		ivMenuPopupArrow = (ImageView) findViewById(R.id.iv_menu_popup_arrow);
		findViewById(R.id.tv_menu_popup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLayoutMenuPopup();
			}
		});
		//搜索订单
		findViewById(R.id.tv_search_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
				} else {
					clearMenuFragments();
					addFragment(new NewOrderList());
					hideMenuPopup();
				}
			}
		});
		findViewById(R.id.tv_profiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
				} else {
					clearMenuFragments();
					addFragment(new UserCenter());
					hideMenuPopup();
				}
			}
		});
		//历史订单
		findViewById(R.id.tv_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
				} else {
					clearMenuFragments();
					addFragment(new History());
					hideMenuPopup();
				}
			}
		});
		//关于
		findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearMenuFragments();
				addFragment(new About());
				hideMenuPopup();
			}
		});
		// If Openfire is already logged in, the chat opens at once. Otherwise a connection is
		// started, and the chat opens when the elratia_login_openfire_success broadcast reaches
		// chatService with isClickService still set. Nothing happens before the location service
		// is bound.
		findViewById(R.id.tv_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
				}else {
					hideMenuPopup();
					if(mService!=null){
						isClickService = true;
						if(mService.openFireManager.isLoginOpenfire){
							chatService();
						}else{
							mService.openFireManager.connection();
						}
					}
				}
			}
		});
	}
	
	/**移除除了底层Fragment之外的所有Fragment*/
	public void clearMenuFragments() {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			List<Fragment> listFragments = getSupportFragmentManager().getFragments();
			for (int i = listFragments.size() - 1; i > 0; i--) {
				Fragment topFragment = listFragments.get(i);
				if (topFragment != null) {
					getSupportFragmentManager().popBackStackImmediate();
					transaction.remove(topFragment);
					if(listFragment.size()>0){
						listFragment.remove(listFragment.size()-1);
					}
				}
			}
			// Runs before the commit, so the button reflects the trimmed mirror while the queued
			// removals are still pending.
			initTopLeftBtn();
			transaction.commit();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (layoutMenuPopup.getVisibility() == View.VISIBLE) {
				if (taskHideMenuPopup != null) {
					taskHideMenuPopup.cancel();
				}
				taskHideMenuPopup = new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(WHAT_HIDE_MENU_POPUP);
					}
				};
				mTimer.schedule(taskHideMenuPopup, 50);
			}
		}
		// Runs for every motion event, not only touch-down, so any touch outside a field closes
		// the keyboard.
		hideSoftKeyboard();
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 隐藏键盘，返回true则隐藏成功，返回false则隐藏失败
	 * 
	 * @return
	 */
	public boolean hideSoftKeyboard() {
		boolean result = false;
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			result = true;
		}
		return result;
	}
	
	protected void toastLoginFirst(){
		Utils.toast(this, "请先登录", Toast.LENGTH_SHORT);
		hideMenuPopup();
	}
	
	/**
	 * Login here is read only from driver_unique_code in prefs, while isLogin asks myApp. After
	 * logout removes the key, this returns false at once.
	 */
	protected boolean isLoginedIn(){
		String driverId = prefs.getString("driver_unique_code", "");
		if(TextUtils.isEmpty(driverId)){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Unlike the WHAT_HIDE_MENU_POPUP path, this also resets layoutMenuPopupShow. The handler path
	 * changes only the two views.
	 */
	protected void hideMenuPopup(){
		layoutMenuPopup.setVisibility(View.GONE);
		layoutMenuPopupShow = false;
		ivMenuPopupArrow.setVisibility(View.GONE);
	}

	/**
	 * 展示菜单信息
	 */
	public void toggleLayoutMenuPopup() {
		if (taskHideMenuPopup != null) {
			taskHideMenuPopup.cancel();
		}
		if (layoutMenuPopup.getVisibility() == View.GONE) {
			layoutMenuPopup.setVisibility(View.VISIBLE);
			layoutMenuPopupShow = true;
			ivMenuPopupArrow.setVisibility(View.VISIBLE);
		} else {
			layoutMenuPopup.setVisibility(View.GONE);
			layoutMenuPopupShow = false;
			ivMenuPopupArrow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 添加Fragment
	 * 
	 * @param fragment
	 */
	public void addFragment(Fragment fragment) {
		if (!onSaveInstanceState) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.framelayout, fragment, fragment.getClass().getName());
			transaction.addToBackStack(fragment.getClass().getName());
			transaction.commit();
			listFragment.add(fragment);
			setTitle(fragment);
			// A stacked page always shows the left button; initTopLeftBtn below then chooses its
			// icon and click action from the mirror's size.
			findViewById(R.id.back_layout).setVisibility(View.VISIBLE);
			//增加注册页面右上角下一步按钮
			if(fragment.getClass().getName().contains("Register1")){
				Log.d("Register1", "Register1......");
				this.findViewById(R.id.right_layout).setVisibility(View.GONE);
			}else{
				this.findViewById(R.id.register1_next).setVisibility(View.GONE);
			}
			initTopLeftBtn();
		}
	}

	/**
	 * 替换fragment，会销毁以前的fragment
	 * @param fragment
	 */
	public void replaceFragment(Fragment fragment) {
		try{
			if (!onSaveInstanceState) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.framelayout, fragment, fragment.getClass().getName());
				transaction.commit();
				if (listFragment.size() > 0) {
					listFragment.set(listFragment.size() - 1, fragment);
				}else{
					listFragment.add(fragment);
				}
				
				// For a logged-in driver on MyOnDuty, the left button opens the sliding menu. The
				// final initTopLeftBtn call may overwrite this again based on the mirror's size.
				if(isLoginedIn() && fragment.getClass().getName().contains("MyOnDuty")){
					findViewById(R.id.back_layout).setVisibility(View.VISIBLE);
					leftImage.setImageResource(R.drawable.left_btn);
					findViewById(R.id.back_layout).setOnClickListener(leftClickListener);
				}
				
				// Matched by substring of the class name, so any class whose name contains "Login"
				// shows right_layout and hides back_layout.
				if(fragment.getClass().getName().contains("Login")){
					findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.back_layout).setVisibility(View.GONE);
				}else{
					findViewById(R.id.right_layout).setVisibility(View.GONE);
				}
				Log.d("fragment.getClass().getName(): ", fragment.getClass().getName()+"");
				
				
				setTitle(fragment);
				initTopLeftBtn();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 从Activity删除一个Fragment
	 * 
	 * @param fragment
	 */
	public void removeFragment(Fragment fragment) {
		log("removeFragment(" + fragment + ")");
		if (fragment != null) {
			if (!onSaveInstanceState) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commit();
				getSupportFragmentManager().popBackStackImmediate();
				if (listFragment.size() > 0) {
					listFragment.remove(listFragment.size() - 1);
				}
				//增加注册页面右上角下一步按钮
				if(fragment.getClass().getName().contains("RegisterShungFeng")){
					this.findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.back_layout).setVisibility(View.GONE);
				}else{
					findViewById(R.id.right_layout).setVisibility(View.GONE);
				}
				initTopLeftBtn();
				refreshTitle();
			}
		}
	}
	
	/**
	 * Takes the top from the mirror, so it throws IndexOutOfBoundsException when the mirror is
	 * empty; the cancel-order case in mHandler calls it only when more than one page is tracked.
	 */
	public void removeTopFragment(){
		Fragment topFragment = listFragment.get(listFragment.size() - 1);
		if (topFragment != null) {
			if (!onSaveInstanceState) {
				getSupportFragmentManager().beginTransaction().remove(topFragment).commit();
				getSupportFragmentManager().popBackStackImmediate();
				if (listFragment.size() > 0) {
					listFragment.remove(listFragment.size() - 1);
				}
				initTopLeftBtn();
				setTitle(topFragment);
			}
		}
	}
	
	public void setTitle(String title){
		tvTitle.setText(title);
	}

	/**
	 * Uses exact class equality, so a subclass of a listed fragment gets no title, and an unlisted
	 * class keeps the current text.
	 */
	public void setTitle(Fragment fragment) {
		for (FragmentInfo info : listFragmentInfo) {
			if (fragment.getClass() == info.fragment) {
				setTitle(info.title);
				break;
			}
		}
	}

	/**
	 * An empty mirror leaves the title as it is.
	 */
	public void refreshTitle() {
		if (listFragment.size() > 0) {
			setTitle(listFragment.get(listFragment.size() - 1));
		}
	}
	
	@Override
	public void onBackPressed() {
		log("onBackPressed()");
		//当前菜单弹出状态，则收回菜单
		if (layoutMenuPopup.getVisibility() == View.VISIBLE) {
			hideMenuPopup();
		} else {
			synchronized (listFragment) {
				//当前的Fragment的个数
				if (listFragment.size() <= 1) {
					String driverId = prefs.getString("driver_unique_code", "");
					if(!TextUtils.isEmpty(driverId)){
						moveTaskToBack(false);
					}
					return;
				}
				listFragment.remove(listFragment.size() - 1);
				refreshTitle();
				// Read after the removal, so this is the page that will be visible once super pops
				// the back stack.
				String framentName = listFragment.get(listFragment.size() - 1).getClass().getName();
				if(framentName.contains("MyOnDuty")){
					leftImage.setImageResource(R.drawable.left_btn);
					findViewById(R.id.back_layout).setOnClickListener(leftClickListener);
				}
				
				if(framentName.contains("Login")){
					findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
				}
				log("listFragment.size():"+listFragment.size());
				if(framentName.contains("Register1")){
					Log.d("Register1", "Register1......");
					this.findViewById(R.id.right_layout).setVisibility(View.GONE);
					findViewById(R.id.register1_next).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.register1_next).setVisibility(View.GONE);
				}
				initTopLeftBtn();
			}
			// Runs after the bookkeeping and pops the back-stack entry that addFragment added,
			// which makes the fragment manager match the trimmed mirror.
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		if (taskHideMenuPopup != null) {
			taskHideMenuPopup.cancel();
			taskHideMenuPopup = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		mWakeLock.release();
		unregisterReceiver(receiver);
	}

	/**
	 * 退出应用程序
	 */
	private void exit() {
		stopService(new Intent(ActivityMain.this, ServiceLocation.class));
		finish();
		System.exit(0);
	}

	/**
	 * 打印调试信息
	 * @param text
	 */
	private void log(String text) {
		Log.e("ActivityMain", text);
	}
	
	/**
	 *  获取司机详细信息
	 */
	public void queryDriverDetails(){
		new TaskQueryDriverDetailedInfo().execute();
	}
	
	/**
	 * 注销登录
	 */
	public void logout(){
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("register_company_name");// 公司名字
		edit.remove("driver_unique_code"); // 司机（工号）唯一ID
		edit.remove("driver_verify_status"); // 司机验证状态
		edit.remove("register_phone_num"); // 手机号码
		edit.remove("register_pwd"); // 密码
		edit.remove("register_name"); // 姓名
		edit.remove("register_yyz_number"); // 营运证号码
		edit.remove("register_plate_number"); // 车牌号码
		edit.remove("register_id_number"); // 身份证号码
		edit.remove("register_company_name"); // 所属公司
		edit.remove("register_portrait_image");
		edit.remove("register_portrait_image_url");
		edit.remove("register_yyz_image");
		edit.remove("register_yyz_image_url");
		edit.remove("wallet_bank_type");
		edit.remove("wallet_bank_number");
		edit.remove("wallet_alipay");
		edit.remove("car_settings_device_number");
		edit.remove("car_settings_server_ip");
		edit.remove("car_settings_server_port");
		edit.remove("car_settings_dial_account");
		edit.remove("car_settings_dial_pwd");
		edit.remove("on_duty_time");
		edit.remove("on_duty_order_coumt");
		// commit() writes to storage synchronously before returning.
		edit.commit();
		
		
		mService.openFireManager.logoutOpenfire();
		
		
	}
	
	/**
	 * 不让点击事件向DetailFragment下面扩散
	 * @param view
	 */
	public void preventClickThrough(View view){
		// Only logs and closes the popup; the view argument is used just for the log line.
		log("preventClickThrough(" + view + ")");
		hideMenuPopup();
	}
	
	/**
	 * 取消订单
	 * @param driverOrder
	 */
	@SuppressLint("NewApi") 
	private void showDialogPassengerCancelOrderInfo(final DriverOrder driverOrder) {
		log("showDialogPassengerCancelOrderInfo");
		final CountDownTimer countDownTimer = new CountDownTimer(11 * 1000, 1000) {
			@Override
			public void onFinish() {
				// The null check matters because other dialogs reuse the shared field. Setting it
				// to null after onBackPressed stops a second dismiss from reaching a newer dialog.
				if (dialog != null) {
					dialog.dismiss();
					onBackPressed();
					dialog = null;
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null) {
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
						}
					}
				});
			}
		};
		AlertDialog.Builder builder;
		// From API 14 on, the dialog uses the dark device-default theme; older systems use the
		// plain builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				onBackPressed();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "乘客取消订单";
		String text2 = "";
		String text3= "";
		// text2 is empty, so the span runs from text1.length() to the same index and nothing is
		// coloured; the call only shares the layout with the pay dialog.
		tvQuestion.setText(Utils.colorString(text1.length(), text1.length() + text2.length(), 
				text1 + text2 + text3, 
				getResources().getColor(R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				onBackPressed();
			}
		});
		// Stopping the timer on dismiss or cancel keeps onFinish from running later and calling
		// onBackPressed a second time after the user has already left.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The size is set after show(), once the window exists, and overrides the layout's default
		// width.
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}
	
	/**
	 * 乘客已上车
	 * @param driverOrder
	 */
	@SuppressLint("NewApi") 
	private void showDialogPassengerGetonInfo(final DriverOrder driverOrder) {
		log("showDialogPassengerGetonInfo");
		final CountDownTimer countDownTimer = new CountDownTimer(11 * 1000, 1000) {
			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null) {
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
						}
					}
				});
			}
		};
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "乘客已上车";
		String text2 = "";
		String text3= "";
		tvQuestion.setText(Utils.colorString(text1.length(), text1.length() + text2.length(), 
				text1 + text2 + text3, 
				getResources().getColor(R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}
	
	/**
	 * 支付之后的提示框
	 * @param driverOrder
	 */
	@SuppressLint("NewApi") 
	private void showDialogPayInfo(final DriverOrder driverOrder) {
		if (mService != null) { // 定位服务可能还没连上
			mService.playLocalVoice(mService.pay_success);
		}
		final CountDownTimer countDownTimer = new CountDownTimer(11 * 1000, 1000) {
			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					// Reads the mirror's top when the timer ends, which may differ from the page
					// that was on top when the dialog opened.
					Fragment topFragment = listFragment.get(listFragment.size() - 1);
					OrderDetail orderDetail = new OrderDetail();
					orderDetail.setDriverOrder(driverOrder);
					if (topFragment instanceof OrderDetail) {
						myApp.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
					} 
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null) {
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
						}
					}
				});
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				Fragment topFragment = listFragment.get(listFragment.size() - 1);
				OrderDetail orderDetail = new OrderDetail();
				orderDetail.setDriverOrder(driverOrder);
				if (topFragment instanceof OrderDetail) {
					myApp.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
				} else {
					addFragment(orderDetail);
				}
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "乘客已向您账户支付";
		String text2 = Utils.formatMoney(driverOrder.getPayPrice().doubleValue());
		String text3= "元";
		// The amount is coloured orange. text1 has 9 characters, so if formatMoney returned
		// "25.00" the span would cover indices 9 to 14, followed by "元".
		tvQuestion.setText(Utils.colorString(text1.length(), text1.length() + text2.length(), 
				text1 + text2 + text3, 
				getResources().getColor(R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				Fragment topFragment = listFragment.get(listFragment.size() - 1);
				OrderDetail orderDetail = new OrderDetail();
				orderDetail.setDriverOrder(driverOrder);
				if (topFragment instanceof OrderDetail) {
					myApp.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
				} else {
					addFragment(orderDetail);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}
	
	/**
	 * 通用提示框
	 */
	@SuppressLint("NewApi") 
	private void showDialogAlert(String text) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(text);
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * 预约单提示框
	 */
	@SuppressLint("NewApi") 
	private void showDialogAppointmentAlert(String text, final int orderId) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(text);
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Bundle data = new Bundle();
				data.putInt("appointment_order_id", orderId);
				data.putBoolean("from_history", true);
				NewOrder_bak fragment = new NewOrder_bak();
				fragment.setArguments(data);
				addFragment(fragment);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * 显示提示框，确认退出
	 */
	@SuppressLint("NewApi") 
	private void showDialogConfirmExit() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出" + getResources().getString(R.string.app_name) + "？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				exit();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * 显示软件盘
	 * @param view
	 */
	public void showSoftKeyboard(View view){
		Message msg = new Message();
		msg.what = WHAT_SHOW_SOFT_KEYBOAD;
		msg.obj = view;
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * 初始化广播
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				log("onReceive(" + intent + ")");
				if (TextUtils.equals(intent.getAction(), "elratia_socket_broadcast_new_order")) {
					log("----------------新订单来了-----------------");
					// Read with getInt, matching the putInt in goOffDuty; here it is only logged.
					long getOnDutyTime = prefs.getInt("on_duty_time", 0);
					final OrderInfo newOrder = (OrderInfo) intent.getSerializableExtra("newOrder");
					log("newOrder:" + newOrder);
					log("mBound:" + mBound);
					log("mService.isplaying():" + (mService != null && mService.isplaying()));
					log("currentRealOrderInfoId:" + currentRealOrderInfoId);
					log("getOnDutyTime:" + getOnDutyTime);
					log("(mBound && !mService.isplaying()):" + (mBound && !mService.isplaying()));
					log("TextUtils.isEmpty(currentRealOrderInfoId):" + TextUtils.isEmpty(currentRealOrderInfoId));
					if (newOrder != null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Same tag lookup as in onResume, so a second order while one is
								// on screen queues in the open container rather than stacking a
								// new page.
								Fragment fragment = getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
								log("fragment:" + fragment);
								OrderContainer orderContainer;
								if (fragment == null) {
									orderContainer = new OrderContainer();
									Bundle bundle = new Bundle();
									bundle.putSerializable("order", newOrder);
									orderContainer.setArguments(bundle);
									addFragment(orderContainer);
									log("fragment addFrame orderContainer=====:" + bundle);
								} else {
									orderContainer = (OrderContainer) fragment;
									orderContainer.addOrder(newOrder);
								}
							}
						});
					}
				}else if(TextUtils.equals(intent.getAction(),"action_location_received")){
					if(mService!=null){
						BDLocation location = mService.getCurrentlocation();
					if(location!=null && location.getAddrStr()!=null){
						log("location.getAddrStr()=="+location.getAddrStr());
						TaskUploadGps taskUploadGps = new TaskUploadGps();
						taskUploadGps.execute();
					}
					}
				}else if(TextUtils.equals(intent.getAction(),"elratia_socket_broadcast_passenger_pay_order")){
					final DriverOrder payOrder = (DriverOrder) intent.getSerializableExtra("payOrder");
					log("broadcast payOrder:" + payOrder);
					Message msg = mHandler.obtainMessage(WHAT_SHOW_DIALOG_PAY_INFO, payOrder);
					msg.sendToTarget();
				}else if(TextUtils.equals(intent.getAction(),"elratia_socket_broadcast_passenger_get_on_order")){
					final DriverOrder getOnOrder = (DriverOrder) intent.getSerializableExtra("getOnOrder");
					log("broadcast passenger get on:");
					Message msg = mHandler.obtainMessage(WHAT_SHOW_DIALOG_PASSENGER_GETON_INFO, getOnOrder);
					msg.sendToTarget();
				}else if(TextUtils.equals(intent.getAction(),"elratia_socket_broadcast_passenger_cancel_order_notice")){
					final DriverOrder cancelOrder = (DriverOrder) intent.getSerializableExtra("cancelOrder");
					log("broadcast passenger cancel order :");
					Message msg = mHandler.obtainMessage(WHAT_SHOW_DIALOG_PASSENGER_CANCEL_ORDER_INFO, cancelOrder);
					msg.sendToTarget();
				}else if(TextUtils.equals(intent.getAction(),"elratia_login_openfire_success")){
					chatService();
				}else if(TextUtils.equals(intent.getAction(),"elratia_order_price")){
					Bundle bundle = intent.getExtras();
					final CarFareAndMileage mCarFareAndMileage = (CarFareAndMileage) bundle.getSerializable("mCarFareAndMileage");
					final String operateId = bundle.getString("operateId");
					ActivityMain.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							DatabaseHelper dbHelper = new DatabaseHelper(ActivityMain.this);
							Order order = dbHelper.query(operateId);
							if(mCarFareAndMileage!=null){
								if(order!=null){
									order.orderEndTime = mCarFareAndMileage.getCurrentTime();
									order.orderStartTime = mCarFareAndMileage.getStartTime();
									String mTimeMinute = mCarFareAndMileage.getTimeMinute();
									long mTimeMinuteLong = Long.parseLong(mTimeMinute);
									// The time string is parsed as milliseconds and shifted down
									// by 28800*1000 before being formatted as "HHmm" in the device
									// zone. Traced in UTC, "5400000" gives -23,400,000 ms, which
									// is 17:30, so "1730".
									order.useTime = sdfConCenSub.format(mTimeMinuteLong - 28800*1000);
									order.useTimeHaoMiao = mTimeMinute;
									// Drops the decimal point from the distance text, for example
									// "12.5" becomes "125".
									order.km = mCarFareAndMileage.getSmallDian().replace(".", "");
									order.startFare = prefs.getString("start_Price", "0");
									order.distancePrice = mCarFareAndMileage.getDistancePrice();
									order.longTimePrice = mCarFareAndMileage.getLongTimePrice();
									order.chaoMileage = mCarFareAndMileage.getChaoMileage();
									order.chaoMileagePrice = mCarFareAndMileage.getChaoMileagePrice();
									order.nightTime = mCarFareAndMileage.getNightTime();
									order.nightPrice = mCarFareAndMileage.getNightPrice();
									// A non-numeric total throws NumberFormatException here on the
									// UI thread.
									order.fee = Double.parseDouble(mCarFareAndMileage.getAddChaoMileageChaoNightTotalPrice());
									if (order != null && dbHelper.update(order, order.id) > 0) {
										log("专车结束计费之后更新Order表成功");
									}
									log("专车结束计费之后，进入OrderFeeSpecial;CarFareAndMileage=" + mCarFareAndMileage + "; " 
											+"   order:" + order);
									OrderFee orderFee = new OrderFee();
									orderFee.setCarFareAndMileage(mCarFareAndMileage, order);
									addFragment(orderFee);
								}
							}
							
						}
					});
					
				
				}
			}
		};
	}
	
	/**强制下班*/
	public void goOffDuty(){
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("on_duty_time", 0);
		edit.putInt("on_duty_order_coumt", 0);
		edit.commit();
		clearMenuFragments();
		replaceFragment(new MyOffDuty());
	}
	
	/**
	 * 注册接收的广播
	 */
	private void registerReceiver() {
		log("registerReceiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction("elratia_socket_broadcast_new_order");
		filter.addAction("elratia_socket_broadcast_passenger_pay_order");
		filter.addAction("action_location_received");
		filter.addAction("elratia_socket_broadcast_driver_not_finish_order");
		filter.addAction("elratia_socket_broadcast_passenger_get_on_order");
		filter.addAction("elratia_socket_broadcast_passenger_cancel_order_notice");
		filter.addAction("elratia_login_openfire_success");
		filter.addAction("elratia_order_price");
		// 只收本应用发的广播：Android 13起注册为不导出，之前要求发送方有本应用的签名权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/**
	 * mBound turns true only once the service is connected, and onServiceDisconnected clears only
	 * mBound. mService keeps its last value, so a null check alone does not show that the service
	 * is still connected.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceLocation.LocalBinder binder = (ServiceLocation.LocalBinder) service;
			///拿到mService 调用参数
			System.out.println("==========启动 ServiceConnection");
			mService = binder.getService();
			mBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};
	/**
	 * 验证未通过时
	 */
	public void toastDriverVerifyStatus(int status){
		String text = "您的资料未通过审核";
		if(status == 1){
			text = "正在审核您的资料，暂无法操作";
		}
		Utils.toast(this, text, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Fetches the wallet on a background thread. Only a "OK" result, with the Income and TradeFair
	 * keys present (getString throws when a key is missing), saves a non-empty balance and posts
	 * WHAT_REFRESH_TODAY_MONEY.
	 */
	public void getBalance(){
		new Thread(){
			public void run() {
				String driverId = prefs.getString("driver_unique_code", "");
				String url = Constants.SERVER_URL_HTTPS + "?module=Driver&action=GetDriverPochetInfo&driverID=" + driverId;
				JSONObject result = Utils.doHttpsGet(ActivityMain.this, url);
				String resultCode = null;
				try {
					resultCode = result.getString("Result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty code or one of the two error codes ends the request silently, with no
				// toast or retry.
				if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error") || TextUtils.equals(resultCode, "network_error")){
					return;
				}
				if(!TextUtils.equals(resultCode, "OK")){
					return;
				}
				
				try {
					JSONObject msg = result.getJSONObject("Msg");
					String balance = msg.getString("RMBMoney");
					msg.getString("Income");
					msg.getString("TradeFair");
					if (!TextUtils.isEmpty(balance)) {
						prefs.edit().putString("driver_balance", balance).commit();
					}
					mHandler.sendEmptyMessage(WHAT_REFRESH_TODAY_MONEY);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * 司机点击中心调度单
	 * @param orderInfo
	 */
	public void showCurrentOrder(OrderInfo orderInfo) {
		log("showCurrentOrder(" + orderInfo + ")");
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
		log("fragment:" + fragment);
		if (fragment != null) {
			removeFragment(fragment);
		}
		//未完成的订单，继续接单
		//未完成的订单，此处需要弹出订单，不能先弹出地图
		//需要继续接单
		OrderContainer orderContainer = new OrderContainer();
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", orderInfo);
		bundle.putBoolean("from_history", true);
		orderContainer.setArguments(bundle);
		addFragment(orderContainer);
	}
	
	public void showHistoryBtn(boolean show) {
		if (show) {
			findViewById(R.id.order_menu).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.order_menu).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the chat with the service account. The local user id is the driver's phone number
	 * followed by "d", and the other user's id must be numeric or parseInt throws. Nothing opens
	 * while getServicePassenger returns null.
	 */
	private void chatService(){
		if(isClickService){
			isClickService = false;
			myApp.curDriver = getCurDriver();
			Passenger sysPassenger = myApp.getServicePassenger();
			if(sysPassenger!=null){
				Intent intent = new Intent(ActivityMain.this, ActivityFormClient.class);
				intent.putExtra("THE_OTHER_USER_NICKNAME", "客服");
				intent.putExtra("USERID", curDriver.getTel() + "d");
				intent.putExtra("THE_OTHER_USER_USERNAME", sysPassenger.getPhoneNum());
				intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
				intent.putExtra("THE_OTHER_USER_USERID", Integer.parseInt(sysPassenger.getId()));
				startActivity(intent);
			
			}
						
		}
		
	}
	
	/**
	 * 呼叫用户
	 * @param tel
	 */
	@SuppressLint("NewApi") 
	public void callPassenger(final String tel) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//当前系统大于等于4.0
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialog = builder.create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				} 
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("呼叫乘客：" + tel);
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setText("呼叫");
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.call(ActivityMain.this, tel);
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * One tracked page gives the menu icon and the sliding-menu listener; more than one gives the
	 * back icon and the onBackPressed listener. An empty mirror leaves the button unchanged. Both
	 * listeners come from initSlidingMenu.
	 */
	private void initTopLeftBtn() {
		if (listFragment != null && listFragment.size() == 1) {
			// 显示menu
			leftImage.setImageResource(R.drawable.left_btn);
			findViewById(R.id.back_layout).setOnClickListener(leftClickListener);
		} else if(listFragment.size() > 1){
			// 显示back
			leftImage.setImageResource(R.drawable.nav_btn_back);
			findViewById(R.id.back_layout).setOnClickListener(backClickListener);
		}
	}
	
	 /**
	  * Binds the push registration ID to the driver's account. The URL carries the phone number
	  * and the ID, while the password goes in the UTF-8 form body. The trimmed response is not
	  * checked, and network errors are only printed.
	  */
	 public class JPushBindAccountTask implements Runnable {
		 
		 DriverApp myApp;
		 Context mContext;
		 Activity activity;
		 String registrationID;
		 
		 public JPushBindAccountTask(String registrationID){
		    	this.registrationID = registrationID;
		    }
		 
	    	@Override
			public void run() {

				HttpClient httpclient;
				// If the thread has already been interrupted, the request is skipped.
				if (!Thread.currentThread().isInterrupted()) {
					httpclient = new DefaultHttpClient();

				 
					String url = Constants.SERVER_URL_HTTPS + "/taxi_driver/bindloginAcccount.faces?deviceType=a";
					Driver curDriver = getCurDriver();
					url += "&phoneNum=" + curDriver.getTel();
					url += "&registrationID="+registrationID;
					// 密码走https的POST表单（编码），不进地址和日志
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("password", curDriver.getPassword()));
					log("url:" + url);
					HttpPost request = new HttpPost(url);

					try {
						request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						String response = httpclient.execute(request, new BasicResponseHandler());
						if (response != null) {
							response = response.trim();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	 
	 
	/**
	 * Created as a field while the activity is being built on the main thread, so messages run on
	 * the main thread. Every message is dropped while state is saved, including
	 * WHAT_SHOW_DIALOG_PAY_INFO, whose local database update then does not happen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (onSaveInstanceState) {
				return;
			}
			switch (msg.what) {
			case WHAT_ON_DUTY:
				replaceFragment(new MyOffDuty());
				break;
			case WHAT_OFF_DUTY:
				replaceFragment(new MyOnDuty());
				break;
			case WHAT_FORCE_OFF_DUTY:
				String driverName = prefs.getString("register_name", "");
				showDialogAlert("司机" + driverName + "刚上班，您被强制下班");
				break;
			case WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER:
				showDialogAlert("乘客已选择完成订单，请确认");
				break;
			case WHAT_ALERT_APPOINTMENT:
				int orderId = msg.arg1;
				showDialogAppointmentAlert(APPOINTMENT_ORDER_ALERT, orderId);
				break;
			case WHAT_HIDE_MENU_POPUP:
				layoutMenuPopup.setVisibility(View.GONE);
				ivMenuPopupArrow.setVisibility(View.GONE);
				break;
			// The base page is chosen from driver_unique_code: empty gives Login, otherwise
			// MyOffDuty. replaceFragment puts it at index 0 of the mirror.
			case WHAT_INIT_FRAGMENT:
				String driverId = prefs.getString("driver_unique_code", "");
				if (TextUtils.isEmpty(driverId)) {
					replaceFragment(new Login());
				} else {
					replaceFragment(new MyOffDuty());
				}
				bindService();
				break;
			case WHAT_SHOW_SOFT_KEYBOAD:
				EditText edittext = (EditText) msg.obj;
				if(edittext.requestFocus()){
					edittext.setSelection(edittext.getText().toString().length());
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edittext, 0);
				}
				break;
			case WHAT_LOAD_PORTRAIT:
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyOnDuty.class.getName());
				if(fragment!=null){
					MyOnDuty mFragment = (MyOnDuty) fragment;
				}
				break;
			// Looks up the local record by the order id as text and writes the status and the paid
			// amount before the dialog is shown. A missing record just skips the update.
			case WHAT_SHOW_DIALOG_PAY_INFO:
				final DriverOrder payOrder = (DriverOrder) msg.obj;
				// 乘客已在线支付：本地记录记为已支付
				DatabaseHelper payDb = new DatabaseHelper(ActivityMain.this);
				Order paidOrder = payDb.query(payOrder.getId() + "");
				if (paidOrder != null) {
					paidOrder.status = 7;
					paidOrder.fee = payOrder.getPayPrice().doubleValue();
					payDb.update(paidOrder, paidOrder.id);
				}
				showDialogPayInfo(payOrder);
				break;
			case WHAT_REFRESH_TODAY_MONEY:
				Fragment fmFragment = getSupportFragmentManager().findFragmentByTag(MyOnDuty.class.getName());
				if(fmFragment!=null){
					MyOnDuty mFragment = (MyOnDuty) fmFragment;
				}
				break;
			case WHAT_Z_ORDER:
				layoutLeftBar.bringToFront();
				break;
			// Adds OrderDetail only when no fragment with its tag exists, then shows the boarding
			// dialog. handleMessage already runs on the main thread, so runOnUiThread runs the
			// block at once.
			case WHAT_SHOW_DIALOG_PASSENGER_GETON_INFO:
				final DriverOrder getorder = (DriverOrder) msg.obj;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
				Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(OrderDetail.class.getName());;
						log("fragment:" + fragment2);
						if (fragment2 == null) {
							OrderDetail orderDetail = new OrderDetail();
							orderDetail.setDriverOrder(getorder);
							addFragment(orderDetail);
						} 
					}
				});
				showDialogPassengerGetonInfo(getorder);
				break;
			// The order page on top is replaced by the cancellation page, and the base page is
			// kept. With only one tracked page, the cancellation page is simply stacked above it.
			case WHAT_SHOW_DIALOG_PASSENGER_CANCEL_ORDER_INFO:
				final DriverOrder cancelorder = (DriverOrder) msg.obj;
				//跳转界面
				log("主页调用=====PassengerCancelOrder");
				PassengerCancelOrder passengerCancel = new PassengerCancelOrder();
				passengerCancel.setDriverOrder(cancelorder);
				// 换掉上面的订单页，最底下的页面留着
				if (listFragment.size() > 1) {
					removeTopFragment();
				}
				addFragment(passengerCancel);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 绑定数据
	 */
	public void bindService(){
		if(!mBound){
			Intent intent = new Intent(ActivityMain.this, ServiceLocation.class);
			//绑定service
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			
			
		}
	}
	
	/**
	 * Asks the application object, unlike isLoginedIn, which reads driver_unique_code from prefs;
	 * the two can disagree.
	 */
	public boolean isLogin(){
	 return myApp.isLogin();
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when the stored last news id is not numeric.
	 */
	public void setNewNotice(){
		String lastNewIds = myApp.getLastNewsId();
		Integer.parseInt(lastNewIds);
		myApp.getNewIds();
	}
	
	/**
	 * Sends the current fix to the server using Constants.SERVER_URL with driver id, longitude,
	 * latitude and city code as query parameters. It runs only from the location branch of the
	 * receiver, which has already checked mService for null.
	 */
	private class TaskUploadGps extends AsyncTask<Void, Integer, String>{
		@Override
		protected String doInBackground(Void... params) {
			BDLocation curLocation = mService.getCurrentlocation();
			if(curLocation!=null){
				Driver curDriver = getCurDriver();
				String url = Constants.SERVER_URL + "/taxi_driver/uploadGps.faces?driverId=" + curDriver.getId()
						+ "&longti=" + curLocation.getLongitude() + "&lati=" + curLocation.getLatitude() 
						+ "&cityCode=" + curLocation.getCityCode();
				Utils.doHttpGet(ActivityMain.this, url);
				log("url==" + url);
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
	 * Logs touch-down and fling events and otherwise keeps the default SimpleOnGestureListener
	 * behaviour.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
		        log("onDown: " + e.toString());  
			return super.onDown(e);
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			log("onFling: " + e1.toString()+e2.toString()); 
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * 获取司机详细信息
	 */
	public class TaskQueryDriverDetailedInfo extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The value under register_company_name is sent as the companyid parameter. The
			// company thread below later stores the company name under that same key.
			String companyId = prefs.getString("register_company_name", "");
			try {
				companyId = URLEncoder.encode(companyId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String driverId = prefs.getString("driver_unique_code", "");
			String url = Constants.SERVER_URL_HTTPS + "?module=Driver&action=GetDriverDetail&driverId=" + driverId + "&companyid=" + companyId;
			JSONObject result = Utils.doHttpsGet(ActivityMain.this, url);
			return result;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			log("onPostExecute(" + result + ")");
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error") || TextUtils.equals(resultCode, "network_error")){
				return;
			}
			if(!TextUtils.equals(resultCode, "OK")){
				return;
			}
			try {
				final JSONObject msg = result.getJSONObject("Msg");
				int verifyStatus = msg.getInt("VerifyStatus");
				String driverUniqueID = msg.getString("WorkNo");
				final String portraitURL = msg.getString("HeadImg");
				String driverName = msg.getString("Name");
				String yyzNumber = msg.getString("TaxiDriverPermitNumber");
				String sex = msg.getString("Sex");
				String balance = msg.getString("RMBMoney");
				String credits = msg.getString("Credits");
				String driverStar = msg.getString("ServiceLevel");
				String plateNumber = msg.getString("CarNo");
				String terminal = msg.getString("Terminal");
				// The terminal number is padded on the left with zeros to 10 characters, so
				// "12345" becomes "0000012345"; a value with 10 or more characters stays
				// unchanged.
				if(terminal!=null && terminal.trim().length()>0){
					String zero = "";
					for(int i = 0;i < 10-terminal.length();i++){
						zero += "0";
					}
					terminal = zero + terminal;
				}
				final String companyId = msg.getString("CompanyId");
				log("yyzNumber:" + yyzNumber);
				log("plateNumber:" + plateNumber);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("driver_unique_code", driverUniqueID);
				edit.putInt("driver_verify_status", verifyStatus);
				edit.putString("register_name", driverName);
				edit.putString("driver_star", driverStar);
				edit.putString("driver_balance", balance);
				edit.putString("register_yyz_number", yyzNumber);
				edit.putString("register_plate_number", plateNumber);
				edit.putString("register_company_id", companyId);
				edit.putString("register_terminal", terminal);
				edit.commit();
				
				// Searches the whole company list for the matching id and saves its name. Any
				// failure, including a null result, is caught and printed.
				new Thread(){
					public void run() {
						try {
							String url = Constants.SERVER_URL_HTTPS + "?module=Driver&action=GetCompanyList&keywords=";
							JSONObject result = Utils.doHttpsGet(ActivityMain.this, url);
							if((result.getJSONObject("Msg").has("CompanyList"))){
								JSONArray array = result.getJSONObject("Msg").getJSONArray("CompanyList");
								for (int i = 0; i < array.length(); i++) {
									JSONObject company = array.getJSONObject(i);
									if (TextUtils.equals(company.getString("COMPANYID"), companyId)) {
										final String companyName = company.getString("COMPANYNAME");
										prefs.edit().putString("register_company_name", companyName).commit();
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				
				//头像下载
				new Thread(){
					@Override
					public void run() {
						log("portraitURL:" + portraitURL);
						String imageName = "portrait.png";
						boolean rs = Utils.doHttpDownload(ActivityMain.this, portraitURL, imageName);
						log("download rs:" + rs);
						if (rs) {
							prefs.edit().putString("register_portrait_image", imageName).commit();
							mHandler.sendEmptyMessage(WHAT_LOAD_PORTRAIT);
						}
					}
				}.start();
				// Runs at once, without waiting for the two threads above.
				replaceFragment(new MyOnDuty());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private SlidingMenu slidingMenu = null;
	private LinearLayout profileLayout;
	private LinearLayout walletLayout;
	private LinearLayout historyLayout;
	private LinearLayout aboutLayout;
	private RelativeLayout adLineLayout;
	private LinearLayout noticeLayout;
	///车辆调整
	private LinearLayout carInfoLayout;
	private TextView phoneText;
	private ImageView newNoticeImg;
	private View.OnClickListener backClickListener;
	
	/**
	 * TOUCHMODE_MARGIN lets the menu open by swiping from the screen edge; closeMenu turns swiping
	 * off, leaving only the left button.
	 */
	public void openMenu() {
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	}
	
	public void closeMenu(){
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}
	
	/**
	 * Attaches the left sliding menu to the content, sets up the ad view and the phone label, and
	 * wires the menu items. It must run before any fragment change because it creates the two
	 * listeners that initTopLeftBtn installs.
	 */
	public void initSlidingMenu(){
			slidingMenu = new SlidingMenu(ActivityMain.this);
	        slidingMenu.setMode(SlidingMenu.LEFT);
	        slidingMenu.setMenu(R.layout.left_menu);
	        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	        //百度SDK集成
	         adLineLayout = (RelativeLayout) slidingMenu.findViewById(R.id.ad_view);
	         AdView.setAppSid(ActivityMain.this, "YOUR_BAIDU_APP_SID");
	         AdView.setAppSec(ActivityMain.this, "YOUR_BAIDU_APP_SEC");
	         AdSettings.setKey(new String[]{"baidu","中 国 "});
	         AdView adView = new AdView(ActivityMain.this);
	         adLineLayout.addView(adView);
			phoneText = (TextView) slidingMenu.findViewById(R.id.phoneText);
			// The phone label is filled only when myApp reports a login, and a later login does
			// not update it.
			if(isLogin()){
				Driver driver=  getCurDriver();
				phoneText.setText(driver.getTel());
			}
			

			profileLayout = (LinearLayout) slidingMenu.findViewById(R.id.profileLayout);
			walletLayout = (LinearLayout) slidingMenu.findViewById(R.id.walletLayout);
			historyLayout = (LinearLayout) slidingMenu.findViewById(R.id.historyLayout);
			aboutLayout = (LinearLayout) slidingMenu.findViewById(R.id.aboutLayout);
			carInfoLayout = (LinearLayout) slidingMenu.findViewById(R.id.carInfoLayout);
			noticeLayout = (LinearLayout) slidingMenu.findViewById(R.id.noticeLayout);
			slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
				
				@Override
				public void onOpen() {
				}
			});
			
			slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
				
				@Override
				public void onClosed() {
				}
			});
				
			// Each gated item either shows the login toast or clears the stacked pages, adds its
			// own page and slides the menu closed.
			profileLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new UserCenter());
						slidingMenu.showContent();
					}
				}
			});
			walletLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new Wallet());
						slidingMenu.showContent();
					}
				}
			});
			historyLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new History());
						slidingMenu.showContent();
					}
				}
			});
			carInfoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new CarInfo());
						slidingMenu.showContent();
					}
				}
			});
			noticeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new WebPage(myApp.getNewIds()));
						slidingMenu.showContent();
					}
				}
			});
			aboutLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new About());
						slidingMenu.showContent();
					}
				}
			});
			// This replaces the wallet listener set earlier, and it behaves the same way.
			walletLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isLoginedIn()){
				    	toastLoginFirst();
				    }else{
						clearMenuFragments();
						addFragment(new Wallet());
						slidingMenu.showContent();
					}
					
				}
			});
			// This later listener replaces the earlier aboutLayout one, so About opens from the
			// side menu without a login check.
			aboutLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					clearMenuFragments();
					addFragment(new About());
					slidingMenu.showContent();
				}
			});
	        // Used whenever one page is tracked: a tap on the left button slides the menu open.
	        leftClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.showMenu();
				}
			};
			backClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			};
		// Installed at once, so the left button opens the menu before the first page is shown.
		leftLayout.setOnClickListener(leftClickListener);
	}
}
