/*
 * Runs a background service that asks the location client for a fix every 5 seconds and adds up
 * the distance driven for the current order. Each fix is handed to a single-thread executor as a
 * Task, which holds a shared lock, compares the fix with the previous point and computes the
 * great-circle distance in km. When the move is at least 10 m and implies no more than 100 km/h
 * since the last saved time, it adds the move to the stored DistanceInfo and saves the new
 * position and timestamp. A broadcast on action "wyf.wpf.MyService" whose cmd extra is 15900 stops
 * the service, and onDestroy then stops the client, unregisters the receiver and shuts the
 * executor down.
 */
package com.elratia.android.taxi.driver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elratia.android.entity.DistanceInfo;
import com.elratia.android.entity.GpsLocation;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用来更新地理位置的Service
 */
public class LocationService extends Service {
	public static final String FILE_NAME = "log.txt";
	private BigDecimal temp;

	private static final double DEF_PI = 3.14159265359;
	private static final double DEF_2PI = 6.28318530712;
	/**
	 * Degrees-to-radians factor (π/180), used on all four inputs of getLongDistance.
	 */
	private static final double DEF_PI180 = 0.01745329252;
	/**
	 * Earth radius in metres; getLongDistance multiplies the central angle by it.
	 */
	private static final double DEF_R = 6370693.5;

	/**
	 * Every Task body runs inside this monitor, so reads and writes of the previous point, the
	 * database row and the date formatter happen one fix at a time.
	 */
	private Object lock = new Object();

	// LocationClient对百度定位类的实例，具体的定位动作私有的发生在该类中
	LocationClient mLocClient;
	// 时刻准备着接受定位的监听器（响应定位的动作）
	private MyLocationListenner myListener = new MyLocationListenner();

	// 做标记用的对象，表明将要计算的距离的两个点中的上一个点
	private volatile GpsLocation prevGpsLocation = new GpsLocation();

	// 当前的地理位置，注意GPS对象中的坐标都是保留8位小数位的
	private volatile GpsLocation currentGpsLocation = new GpsLocation();

	// 百度GPS定位的结构体对象（用来从该对象中取出相对应的值）
	private double prevLongit, prevLatit;
	/**
	 * Running total in km, reloaded from the database row before each addition rather than kept
	 * between fixes.
	 */
	private float drivedDistance;
	private BDLocation prev;
	/**
	 * Counts fixes that were dropped as invalid; it is reset to 1 after each successful save and
	 * is only logged.
	 */
	private volatile int discard = 1;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private DatabaseHelper dbHelper;

	private double checkHour;

	private String orderEndTime;

	private boolean locating = false;

	private String checkEndTime;
	private long dateStart;
	private long dataEnd;

	/**
	 * The same pattern both parses the saved end time in checkProperMove and formats the new one,
	 * so whatever is written is what the next fix reads back.
	 */
	private SimpleDateFormat sdFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocClient = new LocationClient(this); // 声明LocationClient类
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		// 间隔单位是毫秒：不到1秒时百度定位只定一次
		int interval = 5 * 1000;

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(interval);// 设置扫描间隔
		option.setProdName(getResources().getString(R.string.app_name));
		mLocClient.setLocOption(option);

		startLocating();

		cmdReceiver = new CommandReceiverD();
		IntentFilter filter = new IntentFilter();
		filter.addAction("wyf.wpf.MyService");
		registerReceiver(cmdReceiver, filter);
		
		dbHelper = new DatabaseHelper(this);
	}

	/**
	 * Sets the locating flag, starts the client so fixes begin arriving at the listener, and shows
	 * a short toast.
	 */
	private void startLocating() {
		locating = true;
		mLocClient.start();// 开始定位
		Utils.toast(this, "正在定位，请稍候…", Toast.LENGTH_SHORT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		unregisterReceiver(cmdReceiver);
		executor.shutdown();
	}

	/**
	 * Spherical law of cosines: for two equator points 1° of longitude apart, result is
	 * cos(0.01745) and the answer is 6370693.5 × 0.01745 m, about 111.19 km.
	 */
	public double getLongDistance(double lat1, double lon1, double lat2,
			double lon2) {
		double ew1, ns1, ew2, ns2;
		double distance;

		// 角度转换为弧度
		ew1 = lon1 * DEF_PI180;
		ns1 = lat1 * DEF_PI180;
		ew2 = lon2 * DEF_PI180;
		ns2 = lat2 * DEF_PI180;

		// 球面余弦公式
		double result = Math.sin(ns1) * Math.sin(ns2) + Math.cos(ns1)
				* Math.cos(ns2) * Math.cos(ew1 - ew2);
		// Rounding can push the cosine slightly outside [-1, 1], where Math.acos returns NaN;
		// clamping keeps identical points at distance 0.
		if (result > 1.0) {
			result = 1.0;
		} else if (result < -1.0) {
			result = -1.0;
		}

		// 计算两点的距离是单位是m（米）
		distance = DEF_R * Math.acos(result);

		// 返回的单位是km
		return distance / 1000.0;
	}

	/**
	 * 实时的监听定位信息 提供了对百度定位网络数据的监听，从而得到定位的地理数据
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * 每安排好一次定位，就要处理一下获得的地理数据
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Work is queued instead of done here, so database access and distance maths run off
			// the listener thread, one fix at a time in arrival order.
			executor.submit(new Task(location));
			Log.e(MyLocationListenner.class.toString(), "持续监听");
			Log.e(MyLocationListenner.class.toString(), "经度：" + location.getLongitude());
			Log.e(MyLocationListenner.class.toString(), "纬度：" + location.getLatitude());
			// The app-wide coordinates are filled only while both are still ≤ 0, so only the first
			// usable fix sets them.
			if(DriverApp.lng <= 0.0 && DriverApp.lat <= 0.0){
				DriverApp.lng = location.getLongitude();
				DriverApp.lat = location.getLatitude();
			}
		}
	}
	
	private class Task implements Callable<String> {

		private BDLocation location;

		public Task(BDLocation location) {
			this.location = location;
		}
		
		private boolean noMove(float distance) {
			// The threshold is in km, so moves under 10 m count as standing still and are not
			// added.
			if (distance < 0.01) {
				log(LocationService.class + "移动距离太短，没有移动：" + distance);
				return true;
			} else {
				return false;
			}
		}

		private void log(String msg) {
			Log.e(this.getClass().getSimpleName(), msg);
		}

		private boolean checkProperMove(DistanceInfo mDistanceInfo, float distance) throws ParseException {
			checkEndTime = mDistanceInfo.getOrderEndTime();
			// parse throws ParseException if the stored end time does not match the formatter's
			// pattern; the exception leaves call and is held in the discarded Future.
			dateStart=sdFormatter.parse(checkEndTime).getTime();
			dataEnd=System.currentTimeMillis();
			// Hours since the last saved update; for example 0.2 km after 3.6 s is 0.2 / 0.001 =
			// 200 km/h and is rejected.
			checkHour=(dataEnd-dateStart)/3600000.00;
			if (distance / checkHour > 100) {
				log("速度太快，定位飘了");
				return false;
			} else {
				log("速度正常");
				return true;
			}
		}
		
		private boolean checkProperLocation(BDLocation location) {
			// A latitude or longitude of exactly 0 is treated as no fix.
			return location != null && location.getLatitude() != 0
					&& location.getLongitude() != 0;
		}

		@Override
		public String call() throws Exception {
			synchronized (lock) {
				log("定位线程call方法：" + discard);
				
				if (!checkProperLocation(location)) {
					log("location data is null");
					discard++;
				} else if (null != DriverApp.orderDealInfoId) {
					DistanceInfo mDistanceInfo = dbHelper.getById(DriverApp.orderDealInfoId);

					// A previous point of (0,0) means this service has no point yet, so it is
					// seeded from the last saved coordinate and distance carries on across
					// restarts.
					if (prevGpsLocation.lat == 0 && prevGpsLocation.lng == 0) {
						// 从数据库中取出上一个点的坐标（即最后保存在数据库里的坐标）
						if(null != mDistanceInfo) {
							prevLongit = mDistanceInfo.getLongitude();
							prevLatit = mDistanceInfo.getLatitude();
							prev = new BDLocation();
							prev.setLongitude(prevLongit);
							prev.setLatitude(prevLatit);

							GpsLocation tempGpsLocation = new GpsLocation();
							tempGpsLocation.lat = prevLatit;
							tempGpsLocation.lng = prevLongit;
							prevGpsLocation = tempGpsLocation;
							log("为空时获得的上一个点的坐标prevGpsLocation：" + String.valueOf(prevGpsLocation));
						}
					}

					log("距离信息" + mDistanceInfo);

					// 确保订单id的正常的
					if (null != mDistanceInfo) {
						log("行驶中......");

						GpsLocation tempGpsLocation = new GpsLocation();
						tempGpsLocation.lat = location.getLatitude();
						tempGpsLocation.lng = location.getLongitude();
						

						// 如果有效的话，就将该值当前的位置
						if (tempGpsLocation != null) {
							currentGpsLocation = tempGpsLocation;
							// 将经度和纬度都四舍五入保留8位小数
							BigDecimal temp = new BigDecimal(currentGpsLocation.lat);
							currentGpsLocation.lat = temp.setScale(8, BigDecimal.ROUND_HALF_UP)
									.doubleValue();
							BigDecimal temp1 = new BigDecimal(currentGpsLocation.lng);
							currentGpsLocation.lng = temp1.setScale(8, BigDecimal.ROUND_HALF_UP)
									.doubleValue();
						} else {
							discard++;
						}

						String logMsg = "(plat:--->" + prevGpsLocation.lat
								+ "  plgt:--->" + prevGpsLocation.lng
								+ ")\n(clat:--->" + currentGpsLocation.lat
								+ "  clgt:--->" + currentGpsLocation.lng + ")";
						log(logMsg);

						// 得到两个点的距离
						float distance = (float) getLongDistance(
								prevGpsLocation.lat, prevGpsLocation.lng,
								currentGpsLocation.lat, currentGpsLocation.lng);

						if (!noMove(distance) && checkProperMove(mDistanceInfo, distance)) {
							// 从数据库中获取先前距离值
							drivedDistance = mDistanceInfo.getDistance();
							drivedDistance += distance;
							drivedDistance = Utils.formatPoint(drivedDistance, 3);
							// 设置更新后的距离,经度和纬度
							mDistanceInfo.setDistance(drivedDistance);
							mDistanceInfo
									.setLongitude(currentGpsLocation.lng);
							mDistanceInfo
									.setLatitude(currentGpsLocation.lat);
							// 设置距离时间
							Date nowTime = new Date(System.currentTimeMillis());
							orderEndTime = sdFormatter.format(nowTime);
							mDistanceInfo.setOrderEndTime(orderEndTime);
							log(mDistanceInfo + "存入数据库的距离信息");
							dbHelper.updateDistance(mDistanceInfo);
							discard = 1;
						}
						// 将当前点设置成先前的点，供下一次的计算使用
						prevGpsLocation = currentGpsLocation;
					}
				}
			}
			
			return null;
		}
	}
	CommandReceiverD cmdReceiver;

	/**
	 * 命令接受器 当有命令广播过来时，该接收起就会将其处理
	 */
	private class CommandReceiverD extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1 and is ignored.
			int cmd = intent.getIntExtra("cmd", -1);
			if (cmd == 15900) {
				Log.e("", "接到停止实时定位的广播：stopSelf();");
				stopSelf();
			}
		}
	}
}
