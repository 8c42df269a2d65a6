/*
 * Changes the logged-in driver's password. The button checks that an old password is given and
 * that the new one has at least 6 characters and matches its repeat, then starts
 * TaskUpdatePassword. The task passes both passwords through MD5.makeMD5Str and sends them with
 * the driver id by HTTP GET behind a cancelable dialog. On OK it writes the new value to prefs and
 * to the current driver before closing the page. The task and dialog fields let a repeat click,
 * the dialog's cancel and onDestroy stop the request.
 */
package com.elratia.android.taxi.driver.user_center;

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
 * 修改密码
 */
public class UpdatePassword extends Fragment {
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	private EditText etOldPwd;
	private EditText etNewPwd;
	private EditText etNewPwdAgain;
	private TaskUpdatePassword mTaskUpdatePassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.update_password, container, false);
		etOldPwd = (EditText) layout.findViewById(R.id.et_update_old_pwd);
		etNewPwd = (EditText) layout.findViewById(R.id.et_update_new_pwd);
		etNewPwdAgain = (EditText) layout.findViewById(R.id.et_update_new_pwd_again);
		layout.findViewById(R.id.btn_update_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order old password, new length, then match, so only the first
				// problem found is reported.
				if (etOldPwd.getText().toString().length() == 0) {
					Utils.toast(activity, "请输入原密码！", Toast.LENGTH_SHORT);
				} else if (etNewPwd.getText().toString().length() < 6) {
					// Fewer than 6 characters is refused; for example, 12345 fails and 123456
					// passes.
					Utils.toast(activity, "请输入长度大于6位的密码！", Toast.LENGTH_SHORT);
				} else if (!TextUtils.equals(etNewPwd.getText().toString(), etNewPwdAgain.getText().toString())) {
					Utils.toast(activity, "两次输入的密码不一致！", Toast.LENGTH_SHORT);
				} else {
					if (mTaskUpdatePassword != null) {
						mTaskUpdatePassword.cancel(true);
					}
					mTaskUpdatePassword = new TaskUpdatePassword();
					mTaskUpdatePassword.execute();
				}
			}
		});
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onPostExecute from touching prefs or removing the fragment after the
		// page is gone.
		if (mTaskUpdatePassword != null) {
			mTaskUpdatePassword.cancel(true);
			mTaskUpdatePassword = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	private class TaskUpdatePassword extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Written in doInBackground and read in onPostExecute, so the value stored locally is
		 * exactly the one sent to the server.
		 */
		private String newPwd;

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String oldPwd = MD5.makeMD5Str(etOldPwd.getText().toString());
			newPwd = MD5.makeMD5Str(etNewPwd.getText().toString());
			String url = Constants.SERVER_URL + "/taxi_driver/updatePassword.faces?driverId=" + activity.getCurDriver().getId()
					+ "&oldPassword=" + oldPwd + "&newPassword=" + newPwd;
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskUpdatePassword != null) {
						mTaskUpdatePassword.cancel(true);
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
			log("resultCode==" + resultCode);
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "密码修改成功！", Toast.LENGTH_SHORT);
				// 本地保存的密码随之更新
				SharedPreferences.Editor edit = activity.prefs.edit();
				// register_pwd receives the MD5.makeMD5Str result rather than the typed text,
				// which matches what the server was sent.
				edit.putString("register_pwd", newPwd);
				edit.commit();
				// The in-memory driver is updated as well, so later code that reads getCurDriver
				// sees the new value without reloading.
				activity.getCurDriver().setPassword(newPwd);
				activity.removeFragment(UpdatePassword.this);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				// Any other code, such as a rejected old password, clears only the old password
				// field, and the new ones stay filled.
				etOldPwd.setText("");
			}
		}
	}
}
