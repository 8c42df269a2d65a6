/*
 * Lets the driver pick one of three cancellation reasons, optionally type a complaint, and post
 * the cancellation to the server. Tapping a reason row overwrites the shared reason field and
 * shows only that row's marker button. The cancel button checks the input and starts
 * TaskCancelOrder, which posts the order id, reason and complaint text, then reacts to the
 * "Result" code in the reply. On "OK" the fragment removes itself and broadcasts three actions so
 * other screens close and refresh. setDriverOrder must be called before the cancel button is
 * pressed, and onDestroy dismisses both dialogs and cancels a running task.
 */
package com.elratia.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.DriverOrder;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCancel extends Fragment implements View.OnTouchListener{
	/**
	 * Starts as the first reason, so cancelling works without tapping any row; the row listeners
	 * overwrite it with their fixed text, and both the cancel handler and the task use this exact
	 * string.
	 */
	private String reason = "与乘客达成一致，取消订单";// 默认1种
	private Button reason1Btn, reason2Btn, reason3Btn;
	private EditText complaintEdit;
	private DriverOrder driverOrder;
	private AlertDialog dialog;
	private TaskCancelOrder taskCancelOrder;
	private ProgressDialog mProgressDialog;
	private DriverApp myApp;
	private ActivityMain activity;

	public OrderCancel() {

	}

	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be ActivityMain, because removeFragment and mDisplayMetrics are used from
		// it later.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_cancel, container, false);

		reason1Btn = (Button) layout.findViewById(R.id.reason1Btn);
		reason2Btn = (Button) layout.findViewById(R.id.reason2Btn);
		reason3Btn = (Button) layout.findViewById(R.id.reason3Btn);
		complaintEdit = (EditText) layout.findViewById(R.id.complaintEdit);

		layout.findViewById(R.id.reason1Layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reason = "与乘客达成一致，取消订单";
						// Only the chosen row's button is visible, acting as a check mark;
						// INVISIBLE rather than GONE keeps the rows from shifting.
						reason1Btn.setVisibility(View.VISIBLE);
						reason2Btn.setVisibility(View.INVISIBLE);
						reason3Btn.setVisibility(View.INVISIBLE);
					}
				});
		layout.findViewById(R.id.reason2Layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reason = "投诉乘客已离开或联系不上";
						reason1Btn.setVisibility(View.INVISIBLE);
						reason2Btn.setVisibility(View.VISIBLE);
						reason3Btn.setVisibility(View.INVISIBLE);
					}
				});
		layout.findViewById(R.id.reason3Layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reason = "抢错单";
						reason1Btn.setVisibility(View.INVISIBLE);
						reason2Btn.setVisibility(View.INVISIBLE);
						reason3Btn.setVisibility(View.VISIBLE);
					}
				});
		layout.findViewById(R.id.btnCancelOrder).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the second (complaint) reason requires text. For the other reasons
						// the field is cleared, because the task sends a complaint whenever the
						// field is non-empty.
						if (reason.equals("投诉乘客已离开或联系不上")) {
							// 判断是否输入投诉文字
							if (TextUtils.isEmpty(complaintEdit.getText())) {
								Utils.toast(activity, "请输入投诉内容！",
										Toast.LENGTH_LONG);
								return;
							}
						} else {
							complaintEdit.setText("");
						}
						// A new task is built on each press, since an AsyncTask can execute only
						// once. The field holds the latest one so onDestroy and the progress
						// dialog can cancel it.
						taskCancelOrder = new TaskCancelOrder();
						taskCancelOrder.execute();
					}
				});

		// Consumes every touch on the root, so touches do not fall through to views underneath.
		layout.setOnTouchListener(this);

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialogs are tied to the activity and are dismissed here. cancel(true) on the task
		// means AsyncTask runs onCancelled instead of onPostExecute, so no toast or removal
		// happens after destroy.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (taskCancelOrder != null) {
			taskCancelOrder.cancel(true);
			taskCancelOrder = null;
		}
	}

	/**
	 * 对话框
	 */
	@SuppressLint("NewApi")
	private void showDialogOrderCanceled() {
		// The dark device-default theme needs API 14 or later; older builds use the plain builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);

		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("乘客取消打车了…");
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The close icon and the enter button only dismiss the dialog. This listener is the single
		// place the fragment is removed, so closing the dialog any way also removes the fragment.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null) {
					activity.removeFragment(OrderCancel.this);
				}
			}
		});
		dialog.setView(layout);

		// The width is applied after show() as 80% of the screen width, for example 1080 px
		// becomes 864 px; the height wraps the content.
		dialog.show();
		// 设置对话框显示宽度
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void log(String msg) {
		Log.e(OrderCancel.class.getSimpleName(), msg);
	}

	private class TaskCancelOrder extends AsyncTask<Void, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Its only effect is to trigger onProgressUpdate on the UI thread, which shows the
			// progress dialog; the value 1 is ignored.
			publishProgress(1);
			String url = Constants.SERVER_URL + "/taxi_driver/cancel_order.faces";
			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			// Requires setDriverOrder to have been called; the id is turned into text by
			// concatenation.
			paramsArray.add(
					new BasicNameValuePair("orderId", "" + driverOrder.getId()));
			paramsArray.add(new BasicNameValuePair("reason", reason));
			// The complaint parameter is omitted entirely when the field is empty.
			if (!TextUtils.isEmpty(complaintEdit.getText())) {
				paramsArray.add(new BasicNameValuePair("complaint",
						complaintEdit.getText().toString()));
			}
			JSONObject result = Utils.doHttpPost(activity, url, paramsArray);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, so pressing back runs the listener and cancels the request
			// with interruption.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在取消，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskCancelOrder != null) {
								taskCancelOrder.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// If "Result" is missing, the JSONException leaves this null, and the empty check
			// below treats it as a server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The mapping is: empty or "server_error" shows the server-error toast,
			// "network_error" shows the network toast, "OK" means success, and any other code is
			// shown as the message.
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// After removing itself, the fragment sends the broadcasts through the application
				// so receivers anywhere in the app get them. They close the container, refresh the
				// order page and refresh the list, in that order.
				Utils.toast(activity, "取消成功！", Toast.LENGTH_LONG);
				// 关闭自己
				activity.removeFragment(OrderCancel.this);
				// 关闭容器
				myApp.sendBroadcast(new Intent("action_close_fragment"));
				// 更新订单页面
				myApp.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
				//更新列表
				myApp.sendBroadcast(new Intent("action_order_data_changed"));
			} else {
				// An unrecognised code is displayed verbatim to the driver.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always consumes the touch.
		return true;
	}
}
