/*
 * Shows a splash screen, counts app starts in shared preferences, and after a short delay opens
 * ActivityMain. If a non-empty demo_date resource parses to a day before now, the demo layout is
 * shown instead and no navigation happens. JPush is resumed and paused along with the activity's
 * lifecycle.
 */
package com.elratia.android.taxi.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivitySplashScreen extends Activity {

	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		// Uses the same preferences file name (app_name) as DriverApp.prefs, so both read and
		// write the same keys.
		preference = getSharedPreferences(getResources().getString(R.string.app_name), 0);
		
		// The count starts at 0 when the key is missing and is incremented and committed on every
		// creation.
		int starCount = preference.getInt("start_count", 0);
		preference.edit().putInt("start_count", starCount+1).commit();
		
		try {
			
			Date nowdate = new Date();
			String demoDate = getResources().getString(R.string.demo_date);
			// An empty demo_date skips the check. A ParseException is only printed and falls
			// through to normal navigation.
			if(demoDate.length() > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(demoDate);
				boolean flag = date.before(nowdate);
				if(flag) { // 在指定日期之后
					findViewById(R.id.demolayout).setVisibility(View.VISIBLE);
					// Returning here skips the delayed start below, which leaves the splash screen
					// showing with the demo layout.
					return;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		new Thread() {
			public void run() {
				// Waits 1.5 s on a background thread, then starts ActivityMain and finishes the
				// splash screen.
				SystemClock.sleep(1500);
				Intent intent = new Intent(ActivitySplashScreen.this, ActivityMain.class);
				startActivity(intent);
				finish();
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.resumePush(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	

}
