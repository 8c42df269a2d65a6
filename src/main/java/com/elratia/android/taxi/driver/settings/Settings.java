/*
 * Settings page whose row opens ReturnOrder and which sends the driver's return-order setting to
 * the server. runTaskSetDriverRarelyDuty starts a TaskSetDriverRarelyDuty that reads the saved
 * return address and radius from activity.prefs, issues an HTTP GET, shows a cancelable progress
 * dialog while waiting, and maps the Result code to a toast. On success it closes the ReturnOrder
 * page. The task and dialog are held in fields so that a new request, the dialog's cancel and
 * onDestroy can all stop them.
 */
package com.elratia.android.taxi.driver.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置：返程接单设置（子页面ReturnOrder）
 */
public class Settings extends Fragment {
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	private TaskSetDriverRarelyDuty mTaskSetDriverRarelyDuty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings, container, false);
		layout.findViewById(R.id.layout_settings_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new ReturnOrder());
			}
		});
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the pending task keeps its onPostExecute from running, so no toast or
		// fragment removal reaches a destroyed page.
		if (mTaskSetDriverRarelyDuty != null) {
			mTaskSetDriverRarelyDuty.cancel(true);
			mTaskSetDriverRarelyDuty = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 设置司机返程接单（1：开启），返程地址和半径取自ReturnOrder保存的设置
	 */
	public void runTaskSetDriverRarelyDuty(int rarelyDuty) {
		// Cancels any earlier request so only the latest value's response is handled; two quick
		// calls leave just the second task to report.
		if (mTaskSetDriverRarelyDuty != null) {
			mTaskSetDriverRarelyDuty.cancel(true);
		}
		mTaskSetDriverRarelyDuty = new TaskSetDriverRarelyDuty(rarelyDuty);
		mTaskSetDriverRarelyDuty.execute();
	}

	private class TaskSetDriverRarelyDuty extends AsyncTask<Void, Integer, JSONObject> {
		private int rarelyDuty;

		TaskSetDriverRarelyDuty(int rarelyDuty) {
			this.rarelyDuty = rarelyDuty;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate run on the UI thread, which is where the
			// progress dialog is shown, since it can't be created from this background thread.
			publishProgress(1);
			String returnAddr = activity.prefs.getString("settings_return_addr", "");
			// Defaults are an empty address and a radius of 0 when nothing has been saved under
			// these keys yet.
			int radius = activity.prefs.getInt("settings_return_radius", 0);
			try {
				// The address may hold Chinese text, spaces or &, so it is encoded as UTF-8 before
				// going into the query string.
				returnAddr = URLEncoder.encode(returnAddr, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = Constants.SERVER_URL + "/taxi_driver/setDriverRarelyDuty.faces?driverId=" + activity.getCurDriver().getId()
					+ "&rarelyDuty=" + rarelyDuty + "&returnAddr=" + returnAddr + "&radius=" + radius;
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在保存，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskSetDriverRarelyDuty != null) {
						mTaskSetDriverRarelyDuty.cancel(true);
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
			// Stays null when the response has no Result string, which then falls into the
			// server-error branch below.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			log("resultCode==" + resultCode);
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "设置成功！", Toast.LENGTH_SHORT);
				// 关闭返程设置页面，回到设置
				activity.removeFragment(getFragmentManager().findFragmentByTag(ReturnOrder.class.getName()));
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
