/*
 * Second step of password reset: takes the phone number verified in step one from the fragment
 * arguments, checks the new password locally, and sends it to the server. TaskResetPassword shows
 * a cancelable progress dialog and passes the password through MD5.makeMD5Str before the request.
 * On OK it stores the phone number for the next login and returns the user to Login. The task and
 * dialog fields let a repeat submit, the dialog's cancel or onDestroy stop the request.
 */
package com.elratia.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.MD5;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码重置第二步：设置新密码（参数phoneNum为第一步验证过的手机号码）
 */
public class ResetPassword2 extends Fragment {
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	private EditText etPwd;
	private EditText etPwdAgain;
	private String phoneNum;
	private TaskResetPassword mTaskResetPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// getArguments must be non-null, so this page only works when it is created with a
		// phoneNum bundle, as ResetPassword1 does.
		phoneNum = getArguments().getString("phoneNum");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.reset_password_2, container, false);
		etPwd = (EditText) layout.findViewById(R.id.et_reset_pwd);
		etPwdAgain = (EditText) layout.findViewById(R.id.et_reset_pwd_again);
		layout.findViewById(R.id.btn_reset_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passwords shorter than 6 characters are refused; six characters, for example
				// abc123, pass.
				if (etPwd.getText().toString().length() < 6) {
					Utils.toast(activity, "请输入长度大于6位的密码！", Toast.LENGTH_SHORT);
				} else if (!TextUtils.equals(etPwd.getText().toString(), etPwdAgain.getText().toString())) {
					Utils.toast(activity, "两次输入的密码不一致！", Toast.LENGTH_SHORT);
				} else {
					// A new submit cancels the earlier task so only one response is handled.
					if (mTaskResetPassword != null) {
						mTaskResetPassword.cancel(true);
					}
					mTaskResetPassword = new TaskResetPassword();
					mTaskResetPassword.execute();
				}
			}
		});
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskResetPassword != null) {
			mTaskResetPassword.cancel(true);
			mTaskResetPassword = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	private class TaskResetPassword extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			// The password is passed through MD5.makeMD5Str, and only that result is put into the
			// URL.
			String pwd = MD5.makeMD5Str(etPwd.getText().toString());
			String url = Constants.SERVER_URL + "/taxi_driver/resetPassword.faces?phoneNum=" + phoneNum + "&password=" + pwd;
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskResetPassword != null) {
						mTaskResetPassword.cancel(true);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed before the result is inspected, so every branch, errors
			// included, leaves no dialog behind.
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
			log("resultCode==" + resultCode);
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "密码重置成功，请重新登录！", Toast.LENGTH_LONG);
				// Saving the phone number means ResetPassword1's phone field is prefilled with it
				// next time; commit writes synchronously before the navigation below.
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("login_last_phone_num", phoneNum);
				edit.commit();
				// 回到登录页面
				activity.clearMenuFragments();
				activity.replaceFragment(new Login());
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
