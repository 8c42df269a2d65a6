/*
 * Shared base for pages that bind a withdrawal account: a subclass only supplies the layout, the
 * server account type and the preference key. onCreateView prefills the account from prefs and,
 * when the layout has an et_bank_type field, the bank type too; the bind button then validates the
 * input and starts TaskBindAccount. The task snapshots the trimmed inputs, sends them URL-encoded
 * by HTTP GET behind a cancelable dialog, and on OK saves the same values locally and removes this
 * page. Whether etBankType is null decides the validation, the bankType parameter and what gets
 * saved.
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
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定提现账号（支付宝、银行卡、微信共用）。布局中的et_account为账号，
 * 银行卡布局另有et_bank_type（开户银行）。绑定成功后保存到本地，钱包页面据此提现。
 */
public abstract class AccountManagement extends Fragment {
	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	private EditText etAccount;
	private EditText etBankType;
	private TaskBindAccount mTaskBindAccount;

	private final int layoutId;
	/** 服务器的账号类型：alipay、bank、weixin */
	private final String accountType;
	/** 本地保存账号的key */
	private final String prefKey;

	/**
	 * Protected, so it is built through subclasses such as AlipayManagement and CardManagement,
	 * each of which passes fixed values from a no-arg constructor.
	 */
	protected AccountManagement(int layoutId, String accountType, String prefKey) {
		this.layoutId = layoutId;
		this.accountType = accountType;
		this.prefKey = prefKey;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(layoutId, container, false);
		etAccount = (EditText) layout.findViewById(R.id.et_account);
		etAccount.setText(activity.prefs.getString(prefKey, ""));
		// findViewById returns null when the inflated layout lacks this id, which marks a page
		// without a bank-type field.
		etBankType = (EditText) layout.findViewById(R.id.et_bank_type);
		if (etBankType != null) {
			etBankType.setText(activity.prefs.getString("wallet_bank_type", ""));
		}
		layout.findViewById(R.id.btn_bind_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bank type is checked before the account, so a bank page with both fields empty
				// asks for the bank first; input made only of whitespace counts as empty.
				if (etBankType != null && TextUtils.isEmpty(etBankType.getText().toString().trim())) {
					Utils.toast(activity, "请输入开户银行！", Toast.LENGTH_SHORT);
				} else if (TextUtils.isEmpty(etAccount.getText().toString().trim())) {
					Utils.toast(activity, "请输入账号！", Toast.LENGTH_SHORT);
				} else {
					if (mTaskBindAccount != null) {
						mTaskBindAccount.cancel(true);
					}
					mTaskBindAccount = new TaskBindAccount();
					mTaskBindAccount.execute();
				}
			}
		});
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskBindAccount != null) {
			mTaskBindAccount.cancel(true);
			mTaskBindAccount = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	private class TaskBindAccount extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * These initializers run when the task is constructed in the click handler on the UI
		 * thread, so the values are those at click time, and the same strings are later saved.
		 */
		private String account = etAccount.getText().toString().trim();
		/**
		 * Null rather than empty for layouts without a bank field, so both the URL parameter and
		 * the saved bank type are skipped.
		 */
		private String bankType = etBankType == null ? null : etBankType.getText().toString().trim();

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String url = Constants.SERVER_URL + "/taxi_driver/bindAccount.faces?driverId=" + activity.getCurDriver().getId()
					+ "&accountType=" + accountType;
			try {
				// Account and bank type are URL-encoded as UTF-8 so that spaces or Chinese bank
				// names survive the query string.
				url += "&account=" + URLEncoder.encode(account, "utf-8");
				if (bankType != null) {
					url += "&bankType=" + URLEncoder.encode(bankType, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskBindAccount != null) {
						mTaskBindAccount.cancel(true);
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
				Utils.toast(activity, "绑定成功！", Toast.LENGTH_SHORT);
				SharedPreferences.Editor edit = activity.prefs.edit();
				// Saved under the subclass's key, for example wallet_alipay for AlipayManagement,
				// so the field is prefilled with it next time.
				edit.putString(prefKey, account);
				if (bankType != null) {
					edit.putString("wallet_bank_type", bankType);
				}
				edit.commit();
				// Removes this exact instance instead of looking it up by tag, which works for
				// every subclass.
				activity.removeFragment(AccountManagement.this);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
