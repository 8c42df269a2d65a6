/*
 * Receives JPush SDK broadcasts and branches on the intent action. Most actions are only logged. A
 * notification that carries an extras JSON wakes the screen and brings ActivityMain forward while
 * DriverApp.isBackgroundStatic is set. It then checks that JSON for one of four top-level keys, in
 * a fixed order, and rebroadcasts the parsed order inside the app's own package. getOrderInfo
 * builds an OrderInfo from a nested order object, while DriverOrder objects are built straight
 * from JSON for the other events.
 */
package com.elratia.android.taxi.driver.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	/**
	 * Tag used by every Log call in this receiver.
	 */
	private static final String TAG = "JPush";

	/**
	 * Top-level keys looked up in the notification extras JSON; they are non-final statics, so
	 * reassigning one changes which key onReceive matches.
	 */
	public static String ACTION_NEW_ORDER = "newOrder";// 收到新订单
	public static String ACTION_PASSENGER_PAY_FINISH_ORDER = "passenger_pay_finish_orderorder";// 收到乘客支付结束订单
	public static String ACTION_PASSENGER_CANCEL_ORDER = "passenger_cancel_order";// 收到乘客取消订单

	@Override
	public void onReceive(Context context, Intent intent) {
		// printBundle iterates this bundle's keys and most branches read from it, so the handler
		// expects the intent to carry extras.
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		// Actions are compared in sequence and only the first match is handled.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			System.out.println("收到：extras" + extras);
			// Only notifications with an extras payload reach the screen wake, activity launch and
			// order dispatch below; others are only logged.
			if (extras != null) {
				// 点亮屏幕
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment the lock is acquired;
				// the release right after means the lock itself does not keep it on.
				PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"bright");
				mWakelock.acquire();
				mWakelock.release();
				System.out.println("----DriverApp.isBackgroundStatic:" + DriverApp.isBackgroundStatic);
				if (DriverApp.isBackgroundStatic) {
					Intent dialogIntent = new Intent(context, ActivityMain.class);
					// A BroadcastReceiver context is not an Activity, so starting an activity from
					// it requires FLAG_ACTIVITY_NEW_TASK.
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(dialogIntent);
				}
				try {
					JSONObject jsonObject = new JSONObject(extras);
					// Keys are tested as an else-if chain, so a payload holding both newOrder and
					// passenger_cancel_order is handled only as a new order.
					if (jsonObject.has(ACTION_NEW_ORDER)) {
						// =================收到新订单消息===========================
						String newOrderValue = jsonObject.getString(ACTION_NEW_ORDER);
						OrderInfo order;
						if (newOrderValue != null) {
							System.out.println("收到新订单：" + newOrderValue);
							// org.json getString returns a value's string form, so the outer value
							// may be a nested object or a string of JSON; getOrderInfo then reads
							// the inner "newOrder" object from it.
							JSONObject jsonObj = new JSONObject(newOrderValue);
							order = getOrderInfo(jsonObj, "newOrder");
							// getOrderInfo returns null when the inner key is missing or a field
							// fails to parse, and then nothing is broadcast.
							if (order != null) {
								// 广播新订单
								System.out.println("======order：" + order);
								Intent i = new Intent("elratia_socket_broadcast_new_order");
								// setPackage limits delivery to receivers inside this app.
								i.setPackage(context.getPackageName());
								Bundle b = new Bundle();
								b.putSerializable("newOrder", order);
								i.putExtras(b);
								context.sendBroadcast(i);
							}
						}
					} else if (jsonObject.has(ACTION_PASSENGER_PAY_FINISH_ORDER)) {
						// ===================收到乘客支付 结束订单===================================================
						String orderStr = jsonObject.getString(ACTION_PASSENGER_PAY_FINISH_ORDER);
						JSONObject jsonObj = new JSONObject(orderStr);
						if (jsonObj.has("payOrder")) {
							JSONObject json = jsonObj.getJSONObject("payOrder");
							if (json != null) {
								// 发送通知 订单状态 已改变
								context.sendBroadcast(new Intent("action_order_data_changed"));
								DriverOrder driverOrder = new DriverOrder(json);
								if (driverOrder != null) {
									Intent i = new Intent("elratia_socket_broadcast_passenger_pay_order");
									i.setPackage(context.getPackageName());
									Bundle b = new Bundle();
									b.putSerializable("payOrder", driverOrder);
									i.putExtras(b);
									context.sendBroadcast(i);
								}
							}
						}
					} else if (jsonObject.has("passenger_confirm_get_on")) {
						// 乘客确定上车
						String passengerConfirmGetOnValue = jsonObject.getString("passenger_confirm_get_on");
						// This inner try keeps a JSON failure in this branch from reaching the
						// outer catch.
						try {
							JSONObject jsonObj = new JSONObject(passengerConfirmGetOnValue);
							// getOrderInfo catches its own parse errors, so this call never
							// interrupts the branch.
							getOrderInfo(jsonObj, "passgneConfirmGetonOrder");
							// 发送通知 订单状态 已改变
							context.sendBroadcast(new Intent("action_order_data_changed"));
							context.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
							Intent i = new Intent("elratia_socket_broadcast_passenger_get_on_order");
							i.setPackage(context.getPackageName());
							Bundle b = new Bundle();
							JSONObject json = jsonObj.getJSONObject("passgneConfirmGetonOrder");
							DriverOrder driverOrder = new DriverOrder(json);
							b.putSerializable("getOnOrder", driverOrder);
							i.putExtras(b);
							context.sendBroadcast(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (jsonObject.has(ACTION_PASSENGER_CANCEL_ORDER)) {
						// ===================收到乘客取消订单===================================================

						String value = jsonObject.getString(ACTION_PASSENGER_CANCEL_ORDER);
						if (value != null) {
							// The change broadcast is sent before the value is parsed, so it goes
							// out even when parsing then fails.
							context.sendBroadcast(new Intent("elratia_socket_broadcast_order_msg_change"));
							JSONObject jsonObj = new JSONObject(value);
							getOrderInfo(jsonObj, "cancelOrder");
							Intent i = new Intent("elratia_socket_broadcast_passenger_cancel_order_notice");
							i.setPackage(context.getPackageName());
							Bundle b = new Bundle();
							// 乘客取消的订单
							JSONObject json = jsonObj.getJSONObject("cancelOrder");
							DriverOrder driverOrder = new DriverOrder(json);
							b.putSerializable("cancelOrder", driverOrder);
							i.putExtras(b);
							context.sendBroadcast(i);
						}
					}
				} catch (JSONException e) {
					// By the time a malformed payload lands here, the screen wake and activity
					// launch have already happened.
					e.printStackTrace();
				}
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// 用户点击打开通知时不做处理

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to "
					+ connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 将所有的 intent extra 数据拼成字符串
	private static String printBundle(Bundle bundle) {
		// Each entry is written on its own line as "\nkey:k, value:v", for example "\nkey:a,
		// value:b" for a single key a mapped to b.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				// The notification id and connection flag are read with their real types, because
				// Bundle.getString returns null for non-String values and those would log as
				// "null".
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void processCustomMessage(Context context, Bundle bundle) {
	}

	/**
	 * 根据jsonObject 封装成OrderInfo对象
	 * 
	 * @param jsonObj
	 *            包含订单的json
	 * @param name
	 *            订单的key 新订单的key 是newOrder 乘客确认上车的key 是 passgneConfirmGetonOrder
	 *            乘客 取消订单 OK了之后 的key 是 cancelOrder
	 * @return 订单对象，没有该key或解析失败时为null
	 */
	public OrderInfo getOrderInfo(JSONObject jsonObj, String name) {
		OrderInfo order = null;
		try {
			// A missing key returns null without throwing.
			if (jsonObj.has(name)) {
				JSONObject json = jsonObj.getJSONObject(name);
				// The order exists before "addr" and "id" are read. If either key is missing, the
				// exception is caught below and null is returned.
				order = new OrderInfo();
				// getString throws when "addr" or "id" is absent, so both are required for a
				// non-null result.
				String fromStr = json.getString("addr");
				String orderId = json.getString("id");
				if (json.has("destination")) {
					String toStr = json.getString("destination");
					order.setToStr(toStr);
				}

				if (json.has("createTimeStr")) {
					// "useTimeStr" is read later and, when both are present, overwrites this value
					// in setUseCarTime.
					String useCarTime = json.getString("createTimeStr");
					order.setUseCarTime(useCarTime);
				}
				if (json.has("type")) {
					String type = json.getString("type");
					order.setType(type);
				}
				if (json.has("distanceKm")) {
					// getInt truncates a decimal, so 12.7 becomes 12 and the text "行程12公里".
					int distanceInt = json.getInt("distanceKm");
					String distanceStr = "行程" + distanceInt + "公里";
					order.setDistanceStr(distanceStr);
				}
				if (json.has("clientMsg")) {
					String descriptionCn = json.getString("clientMsg");
					order.setDescription(descriptionCn);
				}
				if (json.has("lati")) {
					String lati = json.getString("lati");
					// A non-numeric "lati", "longti", "endLati", "endLongti" or "status" string
					// throws NumberFormatException, caught below like a JSONException.
					order.setPassengerlatitudeDouble(Double.parseDouble(lati));
				}
				if (json.has("longti")) {
					String longti = json.getString("longti");
					order.setPassengerLongitudeDouble(Double.parseDouble(longti));
				}
				if (json.has("endLati")) {
					String endLati = json.getString("endLati");
					order.setGoalLatitudeDouble(Double.parseDouble(endLati));
				}

				if (json.has("endLongti")) {
					String endLongti = json.getString("endLongti");
					order.setGoalLongitudeDouble(Double.parseDouble(endLongti));
				}
				if (json.has("useTimeStr")) {
					String useTimeStr = json.getString("useTimeStr");
					order.setUseCarTime(useTimeStr);
				}
				if (json.has("status")) {
					String status = json.getString("status");
					// The status is parsed from its string form, so 3 or "3" both give 3, while
					// "x" throws NumberFormatException.
					order.setStatus(Integer.parseInt(status));
				}
				if (json.has("peopleCount")) {
					order.setPeopleCount(json.getInt("peopleCount"));
				}
				if (json.has("price")) {
					order.setPrice(json.getDouble("price"));
				}
				if (json.has("tips")) {
					// The integer tip is stored as text, so 5 becomes "5".
					order.setTipPrice(String.valueOf(json.getInt("tips")));
				}
				if (json.has("passenger")) {
					JSONObject passengerJson = json.getJSONObject("passenger");
					// Only "sex" is read from the passenger object; without "passenger" the sex
					// stays unset.
					if (passengerJson.has("sex")) {
						order.setPassengerSex(passengerJson.getInt("sex"));
					}
				}
				if (json.has("passengerPhoneNum")) {
					order.setPasengerMobile(json.getString("passengerPhoneNum"));
				}
				if (json.has("subsidies")) {
					// org.json getBoolean also accepts the strings "true" and "false".
					order.setSubsidies(json.getBoolean("subsidies"));
				}
				// The from address and id are set last. An exception in any earlier optional field
				// returns null, not an order without them.
				order.setFromStr(fromStr);
				order.setOrderId(orderId);
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			// Any failure, including one in an optional field, discards the partly filled order.
			order = null;
		}
		return order;
	}
}
