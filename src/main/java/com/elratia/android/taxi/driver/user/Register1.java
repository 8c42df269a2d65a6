/*
 * First step of driver registration: it collects a phone number, an SMS code and a password, and
 * checks them with the server before moving on. The code button runs TaskChkPhoneNum, whose "OK"
 * result starts TaskGetVercode and a 120-second CountDownTimer. The timer posts each tick to
 * mHandler, which relabels the button and re-enables it at zero. The next control runs
 * TaskChkVercode, whose "OK" result calls goNext to save the number and password in the activity's
 * prefs and open the next fragment. The tasks share mProgressDialog and the button state, and
 * onDestroy stops the timer, dialog and check tasks.
 */
package com.elratia.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class Register1 extends Fragment{
	private ProgressDialog mProgressDialog;

	private ActivityMain activity;
	private LinearLayout taxiBt;
	
	private ViewEditText etPhoneNum;
	private ViewEditText etVercode;
	private ViewEditText etPwd;
	private Button btnGetVercode;
	private Button btnNext;
	private CheckBox checkBox;
	private TaskChkPhoneNum mTaskChkPhoneNum;
	private TaskGetVercode mTaskGetVercode;
	private TaskChkVercode mTaskChkVercode;

	private CountDownTimer mCountDownTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be an ActivityMain, and registering as activity.register1
		// lets that activity reach this fragment.
		activity = (ActivityMain) getActivity();
		activity.register1 = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.register_1, container, false);
		etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
		// A number saved by an earlier goNext takes priority over the one Utils.getPhoneNum
		// supplies, so returning to this step shows what was last submitted.
		String phoneNum = activity.prefs.getString("register_phone_num", "");
		if(TextUtils.isEmpty(phoneNum)){
			phoneNum = Utils.getPhoneNum(activity);
		}
		etPhoneNum.setText(phoneNum);
		etVercode = (ViewEditText) layout.findViewById(R.id.et_vercode);
		etPwd = (ViewEditText) layout.findViewById(R.id.et_pwd);
		checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);

		btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);
		btnGetVercode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the length is checked: at least 11 characters passes and longer input is
				// accepted, so a 10-character entry such as "1380013800" is rejected here.
				if(etPhoneNum.getText().toString().length() < 11){
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
					return;
				}
				// Disabling before the check starts keeps repeated taps from starting parallel
				// checks; error branches or the countdown's zero message re-enable it.
				btnGetVercode.setEnabled(false);
				// Any check still in flight is cancelled so that only the newest task updates the
				// dialog and button.
				if (mTaskChkPhoneNum != null) {
					mTaskChkPhoneNum.cancel(true);
					mTaskChkPhoneNum = null;
				}
				mTaskChkPhoneNum = new TaskChkPhoneNum();
				mTaskChkPhoneNum.execute();
			}
		});
		taxiBt = (LinearLayout)layout.findViewById(R.id.bt_taxi_layout);
		taxiBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(etPhoneNum.getText().toString().length() < 11){
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
					return;
				}
				// A number saved by an earlier registration does not need a new SMS code
				phoneNumberChecked = TextUtils.equals(etPhoneNum.getText().toString(), activity.prefs.getString("register_phone_num", ""));
				// A password of exactly 6 characters passes, because only lengths below 6 are
				// rejected.
				if(etPwd.getText().toString().length() < 6){
					Utils.toast(activity, "请输入长度大于6位的密码！", Toast.LENGTH_SHORT);
				} else if(!phoneNumberChecked && etVercode.getText().toString().length() < 4){
					Utils.toast(activity, "请输入正确的短信验证码！", Toast.LENGTH_SHORT);
				} else if (!checkBox.isChecked()) {
					Utils.toast(activity, "阅读并同意 使用协议才能注册", Toast.LENGTH_LONG);
				} else {
					if (mTaskChkVercode != null) {
						mTaskChkVercode.cancel(true);
						mTaskChkVercode = null;
					}
					mTaskChkVercode = new TaskChkVercode();
					mTaskChkVercode.execute();
				}
			}
		});

		return layout;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops it from posting countdown messages to mHandler after the
		// fragment is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskChkPhoneNum != null) {
			mTaskChkPhoneNum.cancel(true);
			mTaskChkPhoneNum = null;
		}
		if (mTaskChkVercode != null) {
			mTaskChkVercode.cancel(true);
			mTaskChkVercode = null;
		}
	}
	private void log(String text) {
		Log.e("ActivityMain", text);
	}
	public void goNext() {
		log("goNext()");
		// These keys are read back by onCreateView and by the next-tap comparison, so a later
		// visit can skip the SMS code for the same number; commit writes synchronously.
		SharedPreferences.Editor editor = activity.prefs.edit();
		editor.putString("register_phone_num", etPhoneNum.getText().toString());
		editor.putString("register_pwd", etPwd.getText().toString());
		editor.commit();
		// Either registerType value opens RegisterShungFeng.
		if (activity.registerType == 0) {
			activity.addFragment(new RegisterShungFeng());
		} else {
			activity.addFragment(new RegisterShungFeng());
		}
	}
	/**
	 * Asks the server over HTTPS to send the SMS code, publishing one progress step so the UI
	 * thread shows the "fetching" label while the request runs.
	 */
	private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			String url = Constants.SERVER_URL_HTTPS + "?module=Public&action=SendAuthCode&type=0&PhoneNo="
					+ etPhoneNum.getText().toString();
			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			btnGetVercode.setText("正在获取…");
			btnGetVercode.setEnabled(false);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A reply without a "Result" key makes getString throw, leaving resultCode null, which
			// the first branch treats as a server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");

			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "OK")) {
				// Code sent: start the countdown
				btnGetVercode.setEnabled(false);
				btnGetVercode.setText("120 秒");
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				// The extra 100 ms makes the first tick read 120: 120100 / 1000 = 120. Integer
				// division truncates later values, for example 119950 ms gives 119.
				mCountDownTimer = new CountDownTimer(120100, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						// Both timer callbacks pass the seconds in arg1 through mHandler; onFinish
						// sends 0 so the handler restores the button.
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
		}
	}

	/**
	 * Asks the server over plain HTTP whether the number may register; only an "OK" result goes on
	 * to request the SMS code.
	 */
	private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			String url = Constants.SERVER_URL + "/taxi_driver/chk_phone_num.faces?phoneNum=" + etPhoneNum.getText().toString();
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it cancels the task, so AsyncTask skips
			// onPostExecute for it.
			mProgressDialog = ProgressDialog.show(activity, null, "正在发送，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskChkPhoneNum != null) {
								mTaskChkPhoneNum.cancel(true);
							}
						}
					});
			btnGetVercode.setEnabled(false);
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
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");

			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");

			} else if (TextUtils.equals(resultCode, "OK")) {
				// Phone number accepted: send the code and start the countdown
				if (mTaskGetVercode != null) {
					mTaskGetVercode.cancel(true);
					mTaskGetVercode = null;
				}
				mTaskGetVercode = new TaskGetVercode();
				mTaskGetVercode.execute();
				btnGetVercode.setEnabled(false);
				btnGetVercode.setText("120 秒");
				// A countdown starts here right away, and TaskGetVercode's own "OK" branch later
				// replaces it with a fresh 120-second timer.
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				mCountDownTimer = new CountDownTimer(120100, 1000) {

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
			} else {
				// Any other result code is shown to the user as the message itself, and the button
				// is restored for another try.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
		}
	}

	
	/**
	 * Identifies countdown messages in mHandler; the switch handles no other value.
	 */
	private static final int WHAT_COUNT_DOWN = 101;
	/**
	 * Set on every tap of the next control; it is true only when the typed number equals the saved
	 * one.
	 */
	private boolean phoneNumberChecked;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, which is
	 * the main thread here, so handleMessage can touch the button.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				// arg1 holds the whole seconds left; any positive value shows "N 秒" and 0 restores
				// the original label.
				int time = msg.arg1;
				if (time > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(time + " 秒");
				} else {
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			}
		};
	};

	/**
	 * Verifies the code and number together over HTTPS; even when phoneNumberChecked skipped the
	 * local length check, whatever is in etVercode is still sent.
	 */
	private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			String url = Constants.SERVER_URL_HTTPS + "/taxi_driver/chk_verification_code.faces?verificationCode="
					+ etVercode.getText().toString() + "&phoneNum="
					+ etPhoneNum.getText().toString();
			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在校验验证码，请稍候…", false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskChkVercode != null) {
								mTaskChkVercode.cancel(true);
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
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);

			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
						// Only an "OK" reply advances to the next registration step.
						goNext();
			} else {
				// Other codes are shown as text, and the code field is cleared and focused so the
				// user can type a new code without touching the phone number.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				etVercode.setText("");
				etVercode.requestFocus();
			}
		}
	}
	
}
