/*
 * Shows the driver's on-duty screen: a running on-duty clock, the count of grabbed orders, a
 * toggle for which orders to accept, a go-off-duty button and a list of the driver's reserved
 * orders. The order list is fetched on a worker thread and handed to mHandler, which swaps it in
 * on the main thread. A Timer posts a tick to the same handler every second to advance the clock.
 * A broadcast of "action_order_data_changed" reloads both the count and the list. Going off duty
 * runs TaskOnDuty, whose success path ends in offDutyHandler calling the activity's goOffDuty().
 */
package com.elratia.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.order.NewOrder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上下班
 *
 */
public class MyOnDuty extends Fragment implements View.OnClickListener{

	private View view;
	private ListView list;
	private MyAdapter adapter;
	private TextView tvOnDutyTime;
	private TextView bill;
	private NewOrder neworder;
	private Button bt_shishi;
	private Button bt_xiaban;
	private ActivityMain activity;
    private ProgressDialog mProgressDialog;
    private TaskOnDuty taskOnDuty;
    private TextView tvOndutyOrderCount;
	/**
	 * Read by MyAdapter on every call, so replacing this reference in mHandler and then notifying
	 * the adapter is enough to redraw the list; it is only reassigned on the main thread.
	 */
	private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();
    private int orderCount = 0;
    
    private final int WHAT_ON_TIME_DUTY = 101;
    private final int WHAT_GO_OFF_DUTY = 102;
    private final int WHAT_LOAD_RESERVE_ORDER_DATA = 103;
    
    private Timer mTimer;
    private TimerTask taskOnDutyTime;
    private Order order;
	String income;
	
	/**
	 * Seconds on duty counted by this fragment instance; it starts at 0 and grows by one per timer
	 * tick.
	 */
	int timelength=0; 

    public String status;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.my_on_duty, container, false);
		
		activity = (ActivityMain) getActivity();
		// The fetch starts before the views below are looked up; this works because its result is
		// only applied later through mHandler on the main thread, after onCreateView has returned.
		loadOrderData();
		tvOnDutyTime = (TextView) view.findViewById(R.id.workview);
		
		bill = (TextView) view.findViewById(R.id.bill);
		bt_shishi = (Button) view.findViewById(R.id.shishibutton);
		
		tvOndutyOrderCount = (TextView) view.findViewById(R.id.tv_count_order);
		// Overwritten a few lines below by refreshOnDutyCount, which adds the surrounding text.
		tvOndutyOrderCount.setText(orderCount + "");
		// The toggle label mirrors the stored preference, defaulting to "all" when nothing is
		// saved yet.
		if ("all".equals(activity.prefs.getString("acceptOrderType", "all"))) {
			bt_shishi.setText("全部");
		} else {
			bt_shishi.setText("实时");
		}
		bt_shishi.setOnClickListener(this);
		
		bt_xiaban = (Button) view.findViewById(R.id.xiabanbutton);
		bt_xiaban.setOnClickListener(this);
		
		list = (ListView) view.findViewById(R.id.listview);
		adapter=new MyAdapter(activity);		
		list.setAdapter(adapter);
		
		refreshOnDutyCount();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	log("onItemClick("+position+")");
            	
            	// Position indexes the same list the adapter shows, so the two stay aligned as
            	// long as the list is only swapped on the main thread.
            	DriverOrder order = listHistoryOrder.get(position);
            	
            	DatabaseHelper dbHelper = new DatabaseHelper(activity);
            	
            	Order orderDb = dbHelper.query(order.getId()+"");
            	log("orderDb=="+orderDb);
            	
            	// The detail screen opens only when the order is also in the local database;
            	// otherwise the tap does nothing.
            	if (orderDb != null) {
            		NewOrder newOrder = new NewOrder();
            		Bundle data = new Bundle();
            		data.putInt("appoint_order_id", order.getId());
            		data.putBoolean("from_history", true);
            		newOrder.setArguments(data);
                    activity.addFragment(newOrder);
            	}
            }
        });
		// Paired with the unregister in onDestroyView, so each created view registers exactly
		// once.
		activity.registerReceiver(receiver, new IntentFilter("action_order_data_changed"));
		return view;
	}

	/**
	 * Both checks allow calls from the broadcast receiver before or after the views exist; the
	 * count comes from the stored "on_duty_order_coumt" value, 0 if absent.
	 */
	private void refreshOnDutyCount() {
        if (activity != null && activity.prefs != null) {
        	orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
        	if (tvOndutyOrderCount != null) {
        		tvOndutyOrderCount.setText("已抢到"+orderCount+"单");
        	}
        }
	}
	
	@Override
	public void onClick(View view) {
		if (view == bt_shishi) {
			// Each tap flips both the label and the stored "acceptOrderType" value, so the label
			// and preference stay in step, e.g. "实时" becomes "全部" and "all" is saved.
			if ("实时".equals(bt_shishi.getText().toString())) {
				bt_shishi.setText("全部");
				activity.prefs.edit().putString("acceptOrderType", "all").commit();
			} else {
				bt_shishi.setText("实时");
				activity.prefs.edit().putString("acceptOrderType", "realTime").commit();
			}
		} else if (view == bt_xiaban) { // 下班
			// The task keeps running after the fragment is removed on the next line; its result
			// handling still uses the activity and button references held by this fragment.
			taskOnDuty = new TaskOnDuty();
			taskOnDuty.execute();
			activity.removeTopFragment();
		}
	}
    
	@Override
    public void onResume() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// Cancelling the previous task stops a second resume from adding another ticker, which
		// would make the clock advance twice per second.
		if (taskOnDutyTime != null) {
			taskOnDutyTime.cancel();
		}
		taskOnDutyTime = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(WHAT_ON_TIME_DUTY);
			}
		};
		// First tick runs at once, then once per second; ticks run on the Timer thread and only
		// post a message, so all view changes happen on the main thread.
		mTimer.schedule(taskOnDutyTime, 0, 1000);
        super.onResume();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			// A cancelled Timer cannot be reused, so it is cleared so onResume builds a new one.
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activity.unregisterReceiver(receiver);
	}
	
	
	private void loadOrderData() {
		new Thread() {
			public void run() {
				log("----------oooo");
				// Stays null on an error result or an exception; mHandler then keeps the current
				// list instead of clearing it.
				ArrayList<DriverOrder> orders = null;
				try {
					Driver curDriver = activity.getCurDriver();
					// Always asks for the first page of reserved ("r") orders with orderStatus 0.
					String url = Constants.SERVER_URL + "/taxi_driver/driverOrderList.faces?driverId="
							+ curDriver.getId() +"&curPage=" + 1 + "&orderStatus=" + 0 +"&orderType=" + "r";
					log("url:==" + url);
					JSONObject result = Utils.doHttpGet(activity,url);
                    String resultCode = null;
                    try {
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
					log("resultCode:==" + resultCode);
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						log("####");
						// A success result without "orderList" yields an empty list, which clears
						// the displayed orders.
						if(result.has("orderList")){
							log("#### orderList");
							JSONArray orderArray = result.getJSONArray("orderList");
							orders = new ArrayList<DriverOrder>();
							log("#### orderArray.length()==" + orderArray.length());
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								DriverOrder driverOrder = new DriverOrder(json);
								orders.add(driverOrder);
							}
							log("#### listHistoryOrder.length()=="+orders.size());
						}else{
							orders = new ArrayList<DriverOrder>();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					log("send notice list refresh");
					// Sent from finally so the handler runs, and the bill text is refreshed, on
					// every outcome, success or not.
					mHandler.obtainMessage(WHAT_LOAD_RESERVE_ORDER_DATA, orders).sendToTarget();
				}
			};
		}.start();
	}
	
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "action_order_data_changed")) {
                refreshOnDutyCount();
                loadOrderData();
            }
        }
    };

	/**
	 * Rows come straight from listHistoryOrder; getItemId always returns 0, so item ids cannot
	 * tell rows apart.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listHistoryOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return listHistoryOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled: the holder is built once per inflated row and stored as its
			// tag, so every branch below must set every view it touches.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_history, null);
				holder = new ViewHolder();
				holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tipPrice=(TextView) convertView.findViewById(R.id.tipPrice);
				holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
				holder.tvOrderType = (TextView) convertView.findViewById(R.id.tv_order_type);
				holder.tvStartAddr = (TextView) convertView.findViewById(R.id.tv_addr_start);
				holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);
				holder.pinLayout = (LinearLayout) convertView.findViewById(R.id.pin_layout);
				holder.totalPrice = (TextView) convertView.findViewById(R.id.tv_price_);
				holder.tvPassengerSex=(TextView)convertView.findViewById(R.id.passengerSex);
				holder.tvBondId=(TextView) convertView.findViewById(R.id.bondId);

				holder.dutytimelayout=(LinearLayout) convertView.findViewById(R.id.duty_time_layout);
				holder.tiplayout=(LinearLayout) convertView.findViewById(R.id.tip_layout);
                holder.tvtip = (TextView) convertView.findViewById(R.id.tv_tip);
				holder.tvdutytime = (TextView) convertView.findViewById(R.id.tv_duty_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DriverOrder order = (DriverOrder) getItem(position);
			// The carpool section shows only for order type "p"; INVISIBLE keeps its space in the
			// row.
			if (!order.getOrderType().equals("p")) {
				holder.pinLayout.setVisibility(View.INVISIBLE);
			} else {
				holder.pinLayout.setVisibility(View.VISIBLE);
			}

			holder.totalPrice.setText(order.getPrice()+"元");

			if (order.getTips() != null) {
				holder.tipPrice.setText(order.getTips() + "元");
			} else {
				holder.tipPrice.setText("0元");
			}
			// The bond label is hidden both for a missing bond id and for 0.
			if (order.getBondId() == null || order.getBondId()==0) {
                holder.tvBondId.setVisibility(View.GONE);
            } else {
                holder.tvBondId.setVisibility(View.VISIBLE);
            }
            
			log("order is null===:"+(order != null));

            // Cancelled orders get the gray badge; all other statuses use the normal one, both
            // with the status's Chinese name.
            if (order.getOrderStatus() == Constants.OrderStatus.CANCEL.getVauleInt()) {
                holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
                holder.tvOrderStatus.setBackgroundResource(R.drawable.lt_gray);
            } else {
                holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
                holder.tvOrderStatus.setBackgroundResource(R.drawable.lt);
            }
			holder.tvStartTime.setText(order.getStartTime());
			
			// Reserved orders show their use time and tip and remove the carpool section entirely
			// (GONE), overriding the earlier visibility choice.
			if(order.getOrderType().equals("r")) {
				holder.tvdutytime.setText(order.getUseTimeStr());
				holder.tvOrderType.setText("预约");

				holder.pinLayout.setVisibility(View.GONE);
				holder.dutytimelayout.setVisibility(View.VISIBLE);
				holder.tiplayout.setVisibility(View.VISIBLE);
				if (order.getTips() != null) {
					holder.tvtip.setText(order.getTips() + "元");
				} else {
					holder.tvtip.setText("0元");
				}
			} else {
				holder.tvOrderType.setText("拼车");
			}
			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView totalPrice;
        public TextView tvPeopleNum;

        public TextView tvOrderType;
        public TextView tvReserveTime;
		public TextView tvBondId;
        public TextView tvOrderStatus;
		public TextView tipPrice;
        public TextView tvStartTime;
        public TextView tvStartAddr;
        public TextView tvEndAddr;
        public TextView tvPassengerSex;
        public LinearLayout pinLayout;
        public LinearLayout dutytimelayout;
        public LinearLayout tiplayout;
        public TextView tvtip,tvdutytime;

	}

	/**
	 * Sends the on-duty flag for the current driver to the server, showing a cancelable wait
	 * dialog meanwhile.
	 */
	private class TaskOnDuty extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Progress is published only so onProgressUpdate can open the dialog on the main
			// thread.
			this.publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String onDutyValue = "false";
			// "true" only when "下班" appears after the first character of the label; a label that
			// is exactly "下班" gives index 0 and so sends "false".
			if (bt_xiaban.getText().toString().indexOf("下班") > 0) {
				onDutyValue = "true";
			}
			String url = Constants.SERVER_URL + "/taxi_driver/setOnDuty.faces?driverId=" + curDriver.getId() + "&onDuty=" + onDutyValue;
			JSONObject result = Utils.doHttpGet(activity, url);
			log("-----下班="+url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskOnDuty != null) {
								// Cancelling the dialog cancels the request task with
								// interruption; onPostExecute is then skipped.
								taskOnDuty.cancel(true);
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
			// Same result-code handling as loadOrderData; any code other than the known ones is
			// shown to the user as-is.
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// Only a label of exactly "下班" marks the driver off duty locally and triggers the
				// activity's off-duty flow.
				if(bt_xiaban.getText().toString().equals("下班")) {
					activity.getCurDriver().setOnDuty(false);
					offDutyHandler.sendEmptyMessage(WHAT_GO_OFF_DUTY);
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	
	private Handler offDutyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_GO_OFF_DUTY:
				activity.goOffDuty();
				break;
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Example: at timelength 3725, h is 3725 / 3600 = 1 and min is (3725 % 3600) / 60
				// = 2, shown as 1 hour 2 minutes; the seconds are saved to "on_duty_time" on every
				// tick.
				case WHAT_ON_TIME_DUTY:
					timelength++;
					int h = timelength / 3600;
					int min = (timelength % 3600) / 60;
					tvOnDutyTime.setText("已上班:"+h+"小时"+min+"分钟");
					activity.prefs.edit().putInt("on_duty_time", timelength).commit();
					break;
				case WHAT_LOAD_RESERVE_ORDER_DATA:
					log("UI refresh 更新 adapter=="+adapter);
					// A null payload means the fetch failed, so the previous list is kept.
					if (msg.obj != null) { // 后台取到的列表在主线程换上
						listHistoryOrder = (ArrayList<DriverOrder>) msg.obj;
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
			}
			// Runs after every message, so the reserved-order count also refreshes once per
			// second.
			bill.setText("已预约到（"+listHistoryOrder.size()+"）单");
			
		}
	};
	
	private void log(String msg) {
		// Logs at error level, tagged with the runtime class's simple name.
		Log.e(this.getClass().getSimpleName(), msg);
	}
}
