/*
 * First step of password reset: the driver enters a phone number, requests an SMS code, and then
 * has the code checked by the server. TaskGetVercode sends the code request and moves the get-code
 * button through disabled, countdown and re-enabled states with a CountDownTimer. TaskChkVercode
 * validates the entered code behind a cancelable progress dialog and, on success, hands the phone
 * number to ResetPassword2 through its arguments. Tasks, timer and dialog live in fields so that
 * repeat clicks replace them and onDestroy stops them all.
 */
package com.elratia.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码重置第一步：验证手机号码
 */
public class ResetPassword1 extends Fragment {
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	private EditText etPhoneNum;
	private EditText etVercode;
	private Button btnGetVercode;
	private TaskGetVercode mTaskGetVercode;
	private TaskChkVercode mTaskChkVercode;
	private CountDownTimer mCountDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.reset_password_1, container, false);
		etPhoneNum = (EditText) layout.findViewById(R.id.et_reset_phone_num);
		// Prefilled with the last phone number saved under login_last_phone_num, which
		// ResetPassword2 also writes after a successful reset.
		etPhoneNum.setText(activity.prefs.getString("login_last_phone_num", ""));
		etVercode = (EditText) layout.findViewById(R.id.et_reset_vercode);
		btnGetVercode = (Button) layout.findViewById(R.id.btn_reset_get_vercode);
		btnGetVercode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the length is checked: a 10-digit entry is rejected, while any 11 or more
				// characters pass on to the server.
				if (etPhoneNum.getText().toString().length() < 11) {
					// A duration of 0 is Toast.LENGTH_SHORT.
					Utils.toast(activity, "请输入正确的手机号码！", 0);
					return;
				}
				if (mTaskGetVercode != null) {
					mTaskGetVercode.cancel(true);
				}
				mTaskGetVercode = new TaskGetVercode();
				mTaskGetVercode.execute();
			}
		});
		layout.findViewById(R.id.btn_reset_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", 0);
				} else if (etVercode.getText().toString().length() < 4) {
					Utils.toast(activity, "请输入正确的短信验证码！", 0);
				} else {
					if (mTaskChkVercode != null) {
						mTaskChkVercode.cancel(true);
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
		// The timer must be stopped here, otherwise its ticks keep writing to the button after the
		// page is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskGetVercode != null) {
			mTaskGetVercode.cancel(true);
			mTaskGetVercode = null;
		}
		if (mTaskChkVercode != null) {
			mTaskChkVercode.cancel(true);
			mTaskChkVercode = null;
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * 获取短信验证码（type=1：手机号码必须已注册）
	 */
	private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// Triggers onProgressUpdate on the UI thread, which disables the button so a second
			// request can't be started while this one runs.
			publishProgress(1);
			String url = Constants.SERVER_URL_HTTPS + "?module=Public&action=SendAuthCode&type=1&PhoneNo="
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
				// 验证码已发送，开始倒计时
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				// Counts down from 120100 ms in 1000 ms ticks; the first tick shows 120100 / 1000
				// = 120 秒, and later ones show 119, 118 and so on, because the integer division
				// drops the remainder.
				mCountDownTimer = new CountDownTimer(120100, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						btnGetVercode.setText((millisUntilFinished / 1000) + " 秒");
					}

					@Override
					public void onFinish() {
						btnGetVercode.setEnabled(true);
						btnGetVercode.setText("获取验证码");
					}
				};
				mCountDownTimer.start();
				// Returns early so the button stays disabled until the timer's onFinish re-enables
				// it; every other outcome falls through to the reset below.
				return;
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
			// Reached on any failure, so the driver can request a new code right away.
			btnGetVercode.setEnabled(true);
			btnGetVercode.setText("获取验证码");
		}
	}

	private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			String url = Constants.SERVER_URL + "/taxi_driver/chk_verification_code.faces?verificationCode="
					+ etVercode.getText().toString() + "&phoneNum="
					+ etPhoneNum.getText().toString();
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable; cancelling it cancels the task, so onPostExecute won't run
			// for that request.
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
				// 验证通过，进入第二步设置新密码
				ResetPassword2 resetPassword2 = new ResetPassword2();
				Bundle bundle = new Bundle();
				// ResetPassword2 reads this under the same phoneNum key in its onCreate, so the
				// two key names must match.
				bundle.putString("phoneNum", etPhoneNum.getText().toString());
				resetPassword2.setArguments(bundle);
				activity.addFragment(resetPassword2);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				// On a rejected code the field is cleared and focused for another try, while the
				// phone number is left as it is.
				etVercode.setText("");
				etVercode.requestFocus();
			}
		}
	}
}
