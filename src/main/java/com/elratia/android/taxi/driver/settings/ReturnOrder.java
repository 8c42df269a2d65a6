/*
 * Lets the driver pick a return address and a radius, then saves both and asks the Settings
 * fragment to act on them. Typing in the address field posts the text to a handler, which starts a
 * map suggestion search in the service's current city; results come back through the suggestion
 * listener and fill the field's drop-down list. Saving happens only after the field reports valid
 * text, and it stores the field's tag rather than its visible text. The suggestion search is
 * created with the fragment and released in onDestroy.
 */
package com.elratia.android.taxi.driver.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Addr;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

public class ReturnOrder extends Fragment {

	private ActivityMain activity;
	private Settings settingsFragment=null;
	private ViewEditTextSuggestion etAddr;
	private Timer mTimer = new Timer();
	/**
	 * The search instance lives as long as the fragment; onDestroy destroys it, so no request may
	 * be sent after that.
	 */
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();

	private static final int WHAT_AUTO_SUGGEST = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
		// The Settings fragment is found by its class name used as tag; the save button calls into
		// it later.
		this.settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());
		// Registered before any request can be sent, so every suggestion result reaches
		// suggestionListener.
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View layout=inflater.inflate(R.layout.settings_return, container, false);
		final String returnAddr=this.activity.prefs.getString("settings_return_addr", "");
		etAddr=((ViewEditTextSuggestion)layout.findViewById(R.id.et_addr));
		etAddr.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				String keywords = s.toString();
				// Text changes go through the handler instead of searching here, so each keyword
				// is handled as a message on the handler's thread.
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
				msg.sendToTarget();
			}
		});
		// The stored string is the tag value written on save; Utils.formatString2Addr turns it
		// into the text shown.
		etAddr.setText(Utils.formatString2Addr(returnAddr));
		
		final SeekBar sbRadius=((SeekBar)layout.findViewById(R.id.seekBar1));
		// The radius is 0 until a value has been saved; the bar's listener does nothing, so the
		// progress is only read when saving.
		int seekBarProgress=this.activity.prefs.getInt("settings_return_radius", 0);
		sbRadius.setProgress(seekBarProgress);
		sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!etAddr.isTextValid()){
					Utils.toast(activity, "请输入有效的返程地址！", Toast.LENGTH_SHORT);
					return;
				}
				
				// The tag, not the visible text, is what gets stored and read back when the view
				// is next created.
				String addr=(String) etAddr.getTag();
				
				final SharedPreferences.Editor edit=activity.prefs.edit();
				edit.putString("settings_return_addr", addr);
				edit.putInt("settings_return_radius", sbRadius.getProgress());
				// commit writes synchronously, so the preferences already hold the new address and
				// radius when Settings is called next.
				edit.commit();
				settingsFragment.runTaskSetDriverRarelyDuty(1);
			}
		});
		return layout;
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		mSuggestionSearch.destroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
    
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			log("handleMessage(" + msg + ")");
			switch (msg.what) {
			case WHAT_AUTO_SUGGEST:
				String keyword = (String) msg.obj;
				// A search is sent only when the activity is bound to its service, the service
				// knows the current city and the keyword is not empty; for example, clearing the
				// field sends nothing and the field never enters its loading state.
				if (activity.mBound && activity.mService.getThisCity() != null && !TextUtils.isEmpty(keyword)) {
					mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(keyword).city(activity.mService.getThisCity()));
					etAddr.setLoading();
				}
				break;
			}
		}
	};
	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {

		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
			// A null result or a missing suggestion list clears the field's suggestions.
			if (res == null || res.getAllSuggestions() == null) {
				etAddr.setSuggestions(null);
			} else {
				if (etAddr != null) {
					// Each SuggestionInfo becomes an Addr of city, district and key, kept in the
					// order the search returned them.
					ArrayList<Addr> listAddr = new ArrayList<Addr>();
					for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
						log("-->" + info.city + ", " + info.district + ", " + info.key);
						listAddr.add(new Addr(info.city, info.district, info.key));
					}
					etAddr.setSuggestions(listAddr);
				}
			}
		}
	};
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
