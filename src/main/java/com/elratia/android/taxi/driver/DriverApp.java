/*
 * Application object that holds state shared across screens: the current driver, the service
 * passenger, the driver order, chat messages and background flags. onCreate initialises JPush,
 * shared preferences and the map SDK, then starts the location service. It also starts a thread
 * that checks once per second whether the app's process is in the foreground and records the
 * result through setBackground. Helper methods report login and network state, post status-bar
 * notifications that open a given activity, and keep the last news id in preferences.
 */
package com.elratia.android.taxi.driver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.entity.Passenger;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.im.ActivityFormClient;
import com.elratia.android.taxi.driver.im.Msg;

import java.util.ArrayList;
import java.util.List;

public class DriverApp extends Application {
	/**
	 * The foreground polling loop runs while this flag is false.
	 */
	private boolean isStop = false;
	public List<Msg> listMsg = new ArrayList<Msg>();
	public String userNameCurrentTalkingTo;
	public String currentActivity = "";
	public static String orderDealInfoId=null;
	public static double lng=0;
	public static double lat=0;
	public OrderInfo backgroudOrder;
	
	public int getNewIds() {
		return newIds;
	}
	public void setNewIds(int newIds) {
		this.newIds = newIds;
	}
	private int newIds = 0;

	private Passenger servicePassenger;
	public DriverOrder getDriverOrder() {
		return driverOrder;
	}
	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}
	private DriverOrder driverOrder;

	public Passenger getServicePassenger() {
		return servicePassenger;
	}
	public void setServicePassenger(Passenger myPassenger) {
		this.servicePassenger = myPassenger;
	}
	public String getOperateType() {
		return operateType;
	}
	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}
	private String operateType;
	public OrderInfo getBackgroudOrder() {
		return backgroudOrder;
	}
	public void setBackgroudOrder(OrderInfo backgroudOrder) {
		this.backgroudOrder = backgroudOrder;
	}
	public boolean isBackground() {
		return isBackground;
	}
	public void setBackground(boolean isBackground) {
		// The value is written to both the static and the instance field, so code without a
		// reference to the application can read isBackgroundStatic.
		isBackgroundStatic = isBackground;
		this.isBackground = isBackground;
	}
	private boolean isBackground;
	public static boolean isBackgroundStatic;

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public Driver getCurDriver() {
		return curDriver;
	}
	public void setCurDriver(Driver curDriver) {
		this.curDriver = curDriver;
	}
	public Driver curDriver;

	public SharedPreferences prefs;
	private ActivityManager activityManager;
	private String packageName;

	@Override
	public void onCreate() {
		super.onCreate();
		try{
		    // Loads AsyncTask here, on the thread running onCreate, so its static initialisation
		    // happens on that thread.
		    Class.forName("android.os.AsyncTask"); 
		}catch(ClassNotFoundException e){ 
		    e.printStackTrace(); 
		} 
		
		System.out.println("------init jpush---------");
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// Any caller of getPrefs or isLogin needs onCreate to have set prefs first.
		prefs = getSharedPreferences(getResources().getString(R.string.app_name), 0);
		SDKInitializer.initialize(getApplicationContext());
		/**
		 * 初始化位置服务 
		 */
		startService(new Intent(this, ServiceLocation.class));
		
		// Both values are read by isAppOnForeground, so they must be assigned before the polling
		// thread below starts.
		activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		packageName = getPackageName();
		
        System.out.println("启动服务");
		// poll every second whether the app is in the foreground
		new Thread() {
			@Override
			public void run() {
				try {
					// The try block wraps the whole loop, so any exception ends polling for good,
					// and the background flags stop updating.
					while (!isStop) {
						Thread.sleep(1000);
						if (isAppOnForeground()) {
							setBackground(false);
						}else {
							setBackground(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}

	public boolean isLogin(){
		// A missing key defaults to "", and only an empty or missing code counts as logged out.
		String driverId = prefs.getString("driver_unique_code", "");
		System.out.println("===driverId:" + driverId);
		if (TextUtils.isEmpty(driverId)) return false;
		return true;
	}
	
	public boolean isNetworkAvailable() {
		ConnectivityManager manger = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, info is null and the method returns false.
		NetworkInfo info = manger.getActiveNetworkInfo();
		if(info != null && info.isConnected()){
			return true;
		}
		return false;
	}
	
	/**
	 * Only stored and returned here; this class never changes it.
	 */
	private int receivedNetworkNotAvailableCount = 0;
	public int getReceivedNetworkNotAvailableCount() {
		return receivedNetworkNotAvailableCount;
	}
	public void setReceivedNetworkNotAvailableCount(
			int receivedNetworkNotAvailableCount) {
		this.receivedNetworkNotAvailableCount = receivedNetworkNotAvailableCount;
	}
	
	public void displayAlertDialog(String msg) {
		Utils.toast(this, msg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 判断是否在前台
	 */
	public boolean isAppOnForeground() {
		// Returns true only when a running process named after this package reports
		// IMPORTANCE_FOREGROUND. A null process list gives false.
		boolean result = false;
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses != null) {
			for (RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * show notification in status bar
	 * @param contentTitle
	 * @param contentText
	 * @param className
	 * @param sourceClassName
	 * @param id
	 */
	public void sendNotification(String contentTitle, String contentText, String className, String sourceClassName, int id) {
		System.out.println("sendNotification(" + contentTitle + ", " + contentText + ", " + className + ")");
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds a legacy Notification that auto-cancels on tap and uses the default sound,
        // vibration and lights. recoverBuilder then sets the title, text and tap intent.
        Notification n = new Notification(R.drawable.ic_launcher, contentTitle, System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_ALL;
        Intent intent = new Intent();
        intent.setClassName(getBaseContext(), className);
        if (sourceClassName != null) intent.putExtra("sourceClass", sourceClassName);
        
        // The chat extras are added only when the target is ActivityFormClient and a service
        // passenger has been set. curDriver must be non-null here.
        if(className.equals(ActivityFormClient.class.getName())){
        	//到客服聊天界面
        	Passenger sysPassenger = getServicePassenger();
        	if(sysPassenger != null){
        		intent.putExtra("THE_OTHER_USER_NICKNAME", "客服");
            	// The user id is the driver's phone number with "d" appended; for example, tel
            	// "123" gives "123d".
            	intent.putExtra("USERID", curDriver.getTel()+"d");
            	intent.putExtra("THE_OTHER_USER_USERNAME", sysPassenger.getPhoneNum());
            	intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
            	// Integer.parseInt throws NumberFormatException if the passenger id is null or not
            	// numeric.
            	intent.putExtra("THE_OTHER_USER_USERID", Integer.parseInt(sysPassenger.getId()));
        	}
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both notification methods use request code R.string.app_name with FLAG_UPDATE_CURRENT.
        // Extras are not part of PendingIntent matching, so a later notification for the same
        // class replaces the extras of an earlier one still in the status bar.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),
        		R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n = Notification.Builder.recoverBuilder(getBaseContext(), n).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
        nm.notify(id, n);        
	}
    /**
     * show notification in status bar
     * @param contentTitle
     * @param contentText
     * @param className
     * @param sourceClassName
     * @param id
     * @param order
     */
    public void sendNotificationNewOrder(String contentTitle, String contentText, String className, String sourceClassName, int id, OrderInfo order) {
        System.out.println("sendNotification(" + contentTitle + ", " + contentText + ", " + className + ")");
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.ic_launcher, contentTitle, System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_ALL;
        Intent intent = new Intent();
        intent.setClassName(getBaseContext(), className);
        // The order travels to the opened activity under the key "newOrder".
        intent.putExtra("newOrder", order);
        if (sourceClassName != null) intent.putExtra("sourceClass", sourceClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),
                R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n = Notification.Builder.recoverBuilder(getBaseContext(), n).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
        nm.notify(id, n);        
    }
	/**
	 * Posts an empty notification that only triggers the default sound, vibration and lights. Each
	 * call reuses id R.string.app_name and replaces the previous one.
	 */
	public void NotificationAlert() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification n = new Notification();
        n.defaults = Notification.DEFAULT_ALL;
        nm.notify(R.string.app_name, n);
	}
	public String getLastNewsId() {
		// Returns "0" when no news id has been saved yet.
		String id = prefs.getString("newsId", "0");
		return id;
	}
	public void setLastNewsId(String newsId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("newsId", newsId);
		// commit writes synchronously and returns only after the value is saved.
		editor.commit();
	}
}
