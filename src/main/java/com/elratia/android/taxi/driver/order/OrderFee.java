/*
 * Shows the fare screen at the end of a trip. The order passed in through setOrder or
 * setCarFareAndMileage fills in the addresses, distance, time used and a suggested total, and the
 * driver can edit the amount. Either pay button saves the fee and a new status to the local
 * database, then starts TaskSubmitOrderPrice, which posts the fare to the server on a background
 * thread. onPostExecute reads the reply's Result field and, unless it is a network error, closes
 * the screen through finish. The order must be set before the view is created, because the click
 * handlers use it without a null check.
 */
package com.elratia.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.CarFareAndMileage;
import com.elratia.android.entity.Driver;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结束行程之后,填入乘车总价格的界面
 *
 */
public class OrderFee extends Fragment {
	private ActivityMain activity;
	private Button bt_cash;
	private Button bt_submit;
	private EditText payPriceEdit;
	private String distanceC;
	private TextView distanceTxt;
	private TextView tipview;
	private ImageView imageview;
	protected static final int CASH_PAY = 11;
	protected static final int SUBMIT_PRICE = 11;
	private ProgressDialog mProgressDialog;
	TaskSubmitOrderPrice taskSubmitOrderPrice;
	/**
	 * Set to "cash" or "online" by the button handlers just before the task starts, and read on
	 * the background thread.
	 */
	String payType;
	private CarFareAndMileage mCarFareAndMileage;
	private final int WHAT_SUBMIT_PRICE = 11;
	private TextView starttextview;
	private TextView endtextview;
	private Order order;
	private View view;
	private String operateId;
	private TextView useTimeView;
	/**
	 * Handles only message code 11: it dismisses any progress dialog, shows a success toast and
	 * closes the screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SUBMIT_PRICE:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Utils.toast(activity, "提交成功", Toast.LENGTH_SHORT);
				finish();
				break;
			}
		};
	};
	private String orderId;
	/**
	 * Holds the same formatted text as minuteTotal. It stays null when the order has no
	 * millisecond time, and String.valueOf then sends it as "null".
	 */
	private String longTime;
	private String minuteTotal;
	
	public Order getOrder() {
		return order;
	}
	
	public void setOrder(Order order) {
		this.order = order;
	}
	
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.trip_layout, container, false);
		activity = (ActivityMain) getActivity();
		
		// 拦截触摸事件，不传给下层视图
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		payPriceEdit = (EditText) view.findViewById(R.id.payPriceEdit);
		// Brings up a numeric keyboard with a decimal point, which matches the Double.valueOf
		// parsing in the pay handlers.
		payPriceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		imageview = (ImageView) view.findViewById(R.id.delete);
		
		log("order==" + order);
		if (order != null) {
			log("order.fee==" + order.fee);
			payPriceEdit.setText(order.fee + "");
			distanceTxt = (TextView) view.findViewById(R.id.distanceTxt);
			tipview = (TextView) view.findViewById(R.id.tipview);
			useTimeView = (TextView) view.findViewById(R.id.useTimeView);
			starttextview = (TextView) view.findViewById(R.id.startview);
			starttextview.setText(order.addrStart);
			endtextview = (TextView) view.findViewById(R.id.endview);
			endtextview.setText(order.addrEnd);

			String km = order.km;

			// A missing distance, or the literal text "null", is shown as zero.
			if (TextUtils.isEmpty(km) || TextUtils.equals(km, "null")) {
				distanceC = "0";
				distanceTxt.setText("里程  " + distanceC + "公里");
			} else {
				// 里程以百米为单位，最后一位作为小数位
				if (!km.equals("0")) {
					// Moves the last digit behind a decimal point, so "123" becomes "12.3" and "5"
					// becomes ".5".
					distanceC = km.substring(0, km.length() - 1) + "." + km.substring(km.length() - 1, km.length());
				}
				distanceTxt.setText("里程  " + distanceC + "公里");
				// Forces both "0" and "00" to zero, since "00" would otherwise have become "0.0".
				if (TextUtils.equals(order.km, "00") || TextUtils.equals(order.km, "0")) {
					distanceC = "0";
					distanceTxt.setText("里程  " + 0 + "公里");
				}
			}
			if (!TextUtils.isEmpty(order.useTimeHaoMiao)) {
				String orderTime = order.useTimeHaoMiao;
				log("返回来的用时多少的时间格式useTimeStr,order.useTimeHaoMiao" + order.useTimeHaoMiao);
				// Converts milliseconds to minutes with precision argument 3 (for example, 90000
				// ms gives 1.5). Both the minutes and the raw milliseconds go to getTimeFormatCn.
				double fenContinue = Utils
						.formatPoint(Long.parseLong(orderTime) / (double) (60 * 1000), 3);
				minuteTotal = Utils.getTimeFormatCn(Long.parseLong(orderTime), fenContinue);
				useTimeView.setText("用时  " + minuteTotal);
				longTime = minuteTotal;
			}
			tipview.setText("含小费 " + order.tipPrice + " 元");
			double totalFare = order.fee;
			log("totalFare" + totalFare + ",order.startFare" + order.startFare + ",order.tipPrice=" + order.tipPrice);
			log("totalFare" + totalFare + ",order.startFare" + order.startFare + ",order.tipPrice=" + order.tipPrice);
			log("order.startFare==" + order.startFare);
			log("Double.parseDouble(order.startFare)" + Double.parseDouble(order.startFare));
			// The suggested total is at least the start fare, and the tip is added either way.
			// With start 10 and tip 2, a fee of 8 gives 12 and a fee of 15 gives 17. startFare and
			// tipPrice are text, so parseDouble throws if they are not numeric.
			if (totalFare > Double.parseDouble(order.startFare)) {
				totalFare = totalFare + Double.parseDouble(order.tipPrice);
			} else {
				totalFare = Double.parseDouble(order.startFare) + Double.parseDouble(order.tipPrice);
			}
			payPriceEdit.setText(totalFare + "");
		}

		bt_cash = (Button) view.findViewById(R.id.bt_cash);
		bt_submit = (Button) view.findViewById(R.id.bt_submit);
		// 现金付款
		bt_cash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejects only an empty field or a lone decimal point; any other text goes
				// straight to Double.valueOf.
				if (payPriceEdit.getText().toString().matches("\\.?")) { // 空的或只有小数点
					Toast.makeText(activity, "请输入打车费用", Toast.LENGTH_SHORT).show();
				} else {
					order.fee = Double.valueOf(payPriceEdit.getText().toString());
					// Status 7 is written for cash. The local row is updated before the server
					// call, so it keeps the new fee whatever the reply is.
					order.status = 7;
					DatabaseHelper dbHelper = new DatabaseHelper(activity);
					dbHelper.update(order, order.id);
					payType = "cash";
					taskSubmitOrderPrice = new TaskSubmitOrderPrice();
					taskSubmitOrderPrice.execute();
				}				
			}

		});
		
		// 在线付款
		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payPriceEdit.getText().toString().matches("\\.?")) { // 空的或只有小数点
					Utils.toast(activity, "请输入打车费用", Toast.LENGTH_SHORT);
				} else {
					payType = "online";
					order.fee = Double.valueOf(payPriceEdit.getText().toString());
					// Status 13 is written for online payment, with the same local-first order as
					// the cash path.
					order.status = 13;
					DatabaseHelper dbHelper = new DatabaseHelper(activity);
					dbHelper.update(order, order.id);
					taskSubmitOrderPrice = new TaskSubmitOrderPrice();
					taskSubmitOrderPrice.execute();
				}
			}
		});
		// Clears the amount so the driver can type a new one.
		imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payPriceEdit.setText("");
			}
		});
		return view;
	}
	private void log(String msg) {
		// Logs at error level, tagged with the class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * Works in place of setOrder and must likewise be called before the view is created.
	 */
	public void setCarFareAndMileage(CarFareAndMileage mCarFareAndMileage, Order order) {
		this.mCarFareAndMileage = mCarFareAndMileage;
		this.order = order;

	}
	
	/**
	 * Removes this fragment through the activity, then broadcasts action_history_data_change to
	 * ask for a history refresh.
	 */
	private void finish() {
		//手动销毁fragment
		activity.removeFragment(this);
		Intent intent = new Intent("action_history_data_change");
		log("广播刷新历史订单");
		activity.sendBroadcast(intent);
	}
	
	private class TaskSubmitOrderPrice extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Publishing progress runs onProgressUpdate on the UI thread, where the progress
			// dialog can be shown.
			publishProgress(1);
			Driver d=activity.getCurDriver();
			String url = Constants.SERVER_URL_HTTPS + "/taxi_driver/submitOrderPrice.faces";
			List<NameValuePair> paramsArray = new ArrayList<>();
			paramsArray.add(new BasicNameValuePair("driverId",String.valueOf(d.getId())));
			// The server's orderId is the order's operateId, not the local id used for the
			// database update.
			paramsArray.add(new BasicNameValuePair("orderId",String.valueOf(order.operateId)));
			paramsArray.add(new BasicNameValuePair("fee",String.valueOf(order.fee)));
			paramsArray.add(new BasicNameValuePair("payType",String.valueOf(payType)));
			paramsArray.add(new BasicNameValuePair("distance",String.valueOf(distanceC)));
			paramsArray.add(new BasicNameValuePair("longTime",String.valueOf(longTime)));
			
			JSONObject result = Utils.doHttpPost(activity,url, paramsArray);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling the dialog cancels the task, and AsyncTask then calls onCancelled instead
			// of onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskSubmitOrderPrice != null) {
						taskSubmitOrderPrice.cancel(true);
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
			// If the reply has no Result field, this stays null and takes the server-error branch
			// below.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
				log("--------resultCode=" + resultCode);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Only a network error leaves the screen open so the driver can press again. Every
			// other outcome, including an unrecognised message, shows a toast and closes the
			// screen.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				finish();
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode, "乘客已取消订单")) {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					finish();
				} else {
					if(TextUtils.equals(resultCode, "OK")){
						Utils.toast(activity, "提交成功", Toast.LENGTH_SHORT);
						finish();
					}else{
						Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					    finish();
					}
				}

			}
		}

	}
}
