/*
 * Gathers server endpoints and fixed names. The HTTP, HTTPS and Openfire port settings are read
 * once from Java system properties when the class loads, each with a built-in fallback; the
 * Openfire domain has no fallback. The Openfire host is looked up on every call and falls back to
 * the openfire_url string resource. The class also holds the local_msg column names, plus the
 * order-status and socket-operation codes with their numeric values.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;

import com.elratia.android.taxi.driver.R;

/**
 * 常量与服务器地址设置。地址从系统属性读取，默认值为原来写死的地址。
 */
public class Constants {
	/** http 服务器地址 */
	public static final String SERVER_URL = System.getProperty("server.url", "http://203.0.113.10:8233");
	/** https 服务器地址（含协议，可以指向 http 服务器） */
	public static final String SERVER_URL_HTTPS = System.getProperty("server.url.https", "https://203.0.113.10:8233");
	/** openfire 端口 */
	public static final int OPENFIRE_PORT = Integer.getInteger("openfire.port", 5222);
	/** openfire 域名，为空时用主机名 */
	public static final String OPENFIRE_DOMAIN = System.getProperty("openfire.domain");

	/**
	 * openfire 服务器主机（不带协议和端口）
	 */
	public static String getOpenfireUrl(Context context) {
		// The system property wins; the resource string is read only when the property is absent,
		// so a Context is needed on every call.
		String url = System.getProperty("openfire.url");
		if (url == null) {
			url = context.getString(R.string.openfire_url);
		}
		return url;
	}

	/**
	 * 聊天消息表 local_msg 的列名
	 */
	public static final class TABLE_COL {
		public static final String ID = "id";
		public static final String SOURCE_TYPE = "source_type";
		public static final String USER_TYPE = "user_type";
		public static final String USER_ID = "user_id";
		public static final String MSG_TYPE = "msg_type";
		public static final String MSG_CONTENT = "msg_content";
		public static final String UNREAD = "unread";
		public static final String TIME = "time";
		public static final String MY_USER_ID = "my_user_id";
	}

	/**
	 * 订单状态（服务器的 orderStatus）
	 */
	public enum OrderStatus {
		/**
		 * Codes 0 to 6 follow an order from waiting to paid; getCnName gives the Chinese label for
		 * display.
		 */
		WAITING(0, "等待接单"),
		UNFINISHED(1, "已接单"),
		CANCEL(2, "已取消"),
		GOING(3, "去接乘客"),
		ON_BOARD(4, "乘客已上车"),
		FINISHED(5, "已完成"),
		PAID(6, "已支付");

		private final int value;
		private final String cnName;

		private OrderStatus(int value, String cnName) {
			this.value = value;
			this.cnName = cnName;
		}

		public int getVauleInt() {
			return value;
		}

		public String getCnName() {
			return cnName;
		}

		/**
		 * 按数值取状态，未知的值当作等待接单
		 */
		public static OrderStatus convertEnum(Integer value) {
			// Linear search over the values. A null and an unknown code such as 9 both return
			// WAITING.
			if (value != null) {
				for (OrderStatus status : values()) {
					// Comparing with == unboxes the Integer, which the null check above allows.
					if (status.value == value) {
						return status;
					}
				}
			}
			return WAITING;
		}
	}

	/**
	 * socket 操作类型（elratia_socket_broadcast_common_reply 广播的 socketOperate）
	 */
	public enum SocketOperate {
		GET_ORDER(1), // 抢单
		CANCEL_ORDER(2), // 取消订单
		FINISH_ORDER(3);// 完成订单

		private final int value;

		private SocketOperate(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
