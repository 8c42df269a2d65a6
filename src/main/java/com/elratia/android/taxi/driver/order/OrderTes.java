/*
 * Lets the driver enter the fare for a finished order and send it to the server. There are two
 * ways to send it: as a request for the passenger to pay, or, after a confirmation dialog, as cash
 * already collected. A text watcher turns the entered amount into the actual amount shown beside
 * it, subtracting 5 when the order has a bond, and that derived amount is the one posted. Both
 * send routes set payType and then start a TaskPayOrder. The task shows a cancelable progress
 * dialog, posts the form, and on success removes the fragment and broadcasts order-change intents.
 * setDriverOrder must be called before the view is created.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.DriverOrder;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单付费Fragment
 *
 */
public class OrderTes extends Fragment implements  View.OnTouchListener {
	private ActivityMain activity;
	private DriverOrder driverOrder;
	private ProgressDialog mProgressDialog;
	private TaskPayOrder taskPayOrder;
	private Button submitPayBtn,cashBtn;
	
	private ViewEditText payPriceEdit;
	private TextView payPriceTxt;

	private DriverApp myApp;
	/**
	 * Null for the submit button and "C" for the cash confirmation; the background task reads it
	 * when it builds the form.
	 */
	private String payType;
	/**
	 * The cash confirmation dialog, kept in a field so that onDestroy can dismiss it.
	 */
	private AlertDialog dialog;
    private String reason = "与乘客达成一致取消订单，保证金回到乘客账户。";

	/**
	 * Must be called before onCreateView, because the view setup, the text watcher and the task
	 * all read this order, and the watcher reads it without a null check.
	 */
	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_fee, container, false);
		submitPayBtn = (Button)layout.findViewById(R.id.submitPayBtn);
		cashBtn  = (Button)layout.findViewById(R.id.cashBtn);

		payPriceEdit = (ViewEditText)layout.findViewById(R.id.payPriceEdit);
		payPriceTxt =  (TextView)layout.findViewById(R.id.payPriceTxt);

		// The bond hint and its layout stay hidden unless the order has a bond id above 0, which
		// is the same test the watcher uses to subtract 5.
		if (driverOrder!=null&&driverOrder.getBondId()!=null&&driverOrder.getBondId()> 0) {
			layout.findViewById(R.id.bondTxt).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.bondLayout).setVisibility(View.VISIBLE);
		}
		



		submitPayBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Only the entered text is checked for emptiness; the amount tested and sent is
				// the derived one in payPriceTxt. For example, entering 3 on a bonded order shows
				// -2.0, which is refused here because it is not above 0.
				if(TextUtils.isEmpty(payPriceEdit.getText())){
					Utils.toast(activity, "请输入金额！", Toast.LENGTH_LONG);
				}else{
					double d = Double.parseDouble(payPriceTxt.getText().toString());
					if(d<=0){
						Utils.toast(activity,"实际金额必须大于0！", Toast.LENGTH_LONG);
					}else{
						// Clearing payType makes the task leave out the payType field, so this is
						// sent as a plain payment request rather than as cash.
						payType = null;
						taskPayOrder = new TaskPayOrder();
						taskPayOrder.execute();
					}
				}
				
				
			}
		});
		cashBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDialogCash();
				
			}
		});
		payPriceEdit.addTextChangedListener(new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field leaves payPriceTxt at its previous value; the submit click
				// catches that case by testing payPriceEdit instead.
				if(s.toString().length()>0){
					double payPriceDouble;
					try {
						payPriceDouble = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {
						payPriceDouble = 0; // 只输了小数点
					}
					// Examples: 12.5 shows 12.5, or 7.5 when there is a bond; anything not above 0
					// shows "0".
					if(payPriceDouble>0){
						// 有保证金时实际金额减去5元
						if (driverOrder.getBondId()!=null&&driverOrder.getBondId()>0) {
							payPriceDouble -= 5;
						}
						payPriceTxt.setText(payPriceDouble+"");
					}else{
						payPriceTxt.setText("0");
					}
				}
			}
		});
		// 监听加上之后再填入已有金额，实际金额随之算出
		if(driverOrder!=null&&driverOrder.getPayPrice()!=null){
			payPriceEdit.setText(driverOrder.getPayPrice()+"");
		}
		
		// onTouch returns true, so every touch on the root view is consumed and does not reach the
		// views behind this fragment.
		layout.setOnTouchListener(this);
		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any open dialog so that it does not outlive the fragment; both fields are
		// nulled, and onPostExecute's null check then skips the progress dialog.
		if (dialog!=null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	private class TaskPayOrder extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Progress is published once at the start, so the progress dialog is shown on the UI
			// thread before the request runs.
			publishProgress(1);
			String url = Constants.SERVER_URL_HTTPS + "/taxi_driver"
					+ "/noticePassengerPay.faces";
			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			paramsArray.add(new BasicNameValuePair("orderId", driverOrder.getId() + ""));
			// The price sent is the derived amount from payPriceTxt, and it is sent only when
			// something was entered; the cash route can therefore post with no price.
			if (!TextUtils.isEmpty(payPriceEdit.getText())) {
				paramsArray.add(new BasicNameValuePair("price", payPriceTxt.getText().toString()));
			}
			if(payType!=null){
				paramsArray.add(new BasicNameValuePair("payType", payType));
			}
			JSONObject result = Utils.doHttpPost(activity, url, paramsArray);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable. Cancelling it cancels the task, and a cancelled AsyncTask
			// does not run onPostExecute, so the fragment stays open.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskPayOrder != null) {
								taskPayOrder.cancel(true);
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
				log("orderFee resultCode:" + resultCode);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An empty code (which includes a missing "Result" key) or server_error gives the
			// server-error toast, and network_error gives the network toast. OK closes the
			// fragment, and any other code is shown to the driver word for word.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "提交成功！", Toast.LENGTH_LONG);
					// After removal, three broadcasts go out on the application context; the first
					// two report the order change and the last is the close-fragment action.
					activity.removeFragment(OrderTes.this);
					myApp.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
					myApp.sendBroadcast(new Intent("action_order_data_changed"));
					myApp.sendBroadcast(new Intent("action_close_fragment"));
			}else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
		  
	@SuppressLint("NewApi")
	private void showDialogCash() {
		// Uses the device-default dark theme on API 14 and later; older devices get the default
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			dialog =  new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create(); 
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout
				.findViewById(R.id.tv_question);
		tvQuestion.setText("你确定已收取乘客现金？");
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		Button btnCancel =  (Button) layout.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming marks the payment as cash with payType "C" and submits at once. This
				// skips the amount checks that the submit button makes.
				payType = "C";
				taskPayOrder = new TaskPayOrder();
				taskPayOrder.execute();
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is set after show() to 80% of the display width, so 1080 px becomes 864, while
		// the height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	private void log(String msg) {
		Log.e("OrderFee", msg);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

}
