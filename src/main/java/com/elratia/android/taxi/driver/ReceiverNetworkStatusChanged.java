/*
 * Counts connectivity broadcasts that arrive without a network, keeping the count on DriverApp.
 * The first broadcast with the network back after one or more such losses sends
 * "action_reconnect_openfire", then the count is reset to zero.
 */
package com.elratia.android.taxi.driver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ReceiverNetworkStatusChanged extends BroadcastReceiver {
	DriverApp myApp;

	@Override
	public void onReceive(Context context, Intent intent) {
		myApp = (DriverApp) context.getApplicationContext();
		if (myApp.isNetworkAvailable()){
			// A count above zero means the network was lost since the last available state; e.g.
			// lost, lost, back sends one reconnect broadcast.
			if (myApp.getReceivedNetworkNotAvailableCount()>0){
				System.out.println("======网络异常，重新上班");
				myApp.sendBroadcast(new Intent("action_reconnect_openfire"));
			}
			
			myApp.setReceivedNetworkNotAvailableCount(0);

		}else{
			myApp.setReceivedNetworkNotAvailableCount(myApp.getReceivedNetworkNotAvailableCount()+1);
			 ActivityManager activityManager = (ActivityManager) myApp.getSystemService(Context.ACTIVITY_SERVICE);  
			 // Asks for at most one task, the one at the top.
			 List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);  
			 // 没有任务时（只有后台组件在跑）列表是空的
			 ComponentName cn = runningTaskInfos.isEmpty() ? null : runningTaskInfos.get(0).topActivity;  
			 if(cn != null && cn.getPackageName().equals(myApp.getPackageName())){  
				myApp.getReceivedNetworkNotAvailableCount();
			 }  
		}

	}
	
}
