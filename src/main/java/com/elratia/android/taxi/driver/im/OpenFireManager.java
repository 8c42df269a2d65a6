/*
 * Keeps one Smack XMPP connection for customer-service chat and feeds both the shared
 * myApp.listMsg and the local database. connection, reConnection and disConnection each start a
 * new thread that locks this object, so only one close or login runs at a time; they run in the
 * order the threads take the lock, not the order of the calls. Received chat stanzas and
 * successful sends are stored, added to listMsg and announced with ACTION_MSG_CHANGED. Received
 * messages reach listMsg through mHandler on the main thread, while sendMessage runs on its
 * caller's thread, which is the main thread when it comes through sendReceiver.
 */
package com.elratia.android.taxi.driver.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.List;

/**
 * 客服聊天：登录Openfire，收发聊天消息。
 * 网络操作都在后台线程进行，界面和数据的改动通过Handler回到主线程。
 */
public class OpenFireManager {
	/** 登录Openfire成功后发出的广播，ActivityMain收到后打开客服聊天 */
	public static final String ACTION_LOGIN_SUCCESS = "elratia_login_openfire_success";
	/** 聊天界面发送消息的广播，附带 "msg"(Msg) */
	public static final String ACTION_SEND_MSG = "elratia_openfire_send_msg";
	/** 消息列表有变化的广播，聊天界面收到后刷新 */
	public static final String ACTION_MSG_CHANGED = "elratia_openfire_msg_changed";
	private static final int NOTIFICATION_ID_MSG = 1001;

	/**
	 * volatile because login threads and Smack's listener thread write it while other threads read
	 * it; sendMessage checks conn.isAuthenticated itself instead of this flag.
	 */
	public volatile boolean isLoginOpenfire = false;

	private Context context;
	private DriverApp myApp;
	private DatabaseHelper dbHelper;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private XMPPTCPConnection connection;

	public OpenFireManager(Context context) {
		this.context = context;
		myApp = (DriverApp) context.getApplicationContext();
		dbHelper = new DatabaseHelper(context);
		// Send requests broadcast by the chat screen arrive through this receiver from
		// construction on.
		context.registerReceiver(sendReceiver, new IntentFilter(ACTION_SEND_MSG));
	}

	/**
	 * 未登录时连接并登录
	 */
	public void connection() {
		new Thread() {
			@Override
			public void run() {
				synchronized (OpenFireManager.this) {
					// When already logged in, this only reloads the messages and broadcasts login
					// success again, without reconnecting.
					if (connection != null && connection.isAuthenticated()) {
						loginSuccess();
						return;
					}
					// Any half-open or failed connection is torn down before a fresh login.
					close();
					login();
				}
			}
		}.start();
	}

	/**
	 * 断开旧连接后重新登录（司机登录、上班时调用）
	 */
	public void reConnection() {
		new Thread() {
			@Override
			public void run() {
				synchronized (OpenFireManager.this) {
					close();
					login();
				}
			}
		}.start();
	}

	/**
	 * 断开连接（退出时调用）
	 */
	public void disConnection() {
		new Thread() {
			@Override
			public void run() {
				synchronized (OpenFireManager.this) {
					close();
				}
			}
		}.start();
	}

	/**
	 * 注销：断开连接并清空内存中的消息
	 */
	public void logoutOpenfire() {
		disConnection();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				myApp.listMsg.clear();
			}
		});
	}

	/** 在后台线程调用，调用方持有本对象的锁 */
	private void login() {
		// Without a stored phone number nothing connects, and isLoginOpenfire stays false from the
		// close() that ran just before.
		String tel = myApp.getPrefs().getString("logined_phone_num", "");
		String pwd = myApp.getPrefs().getString("register_pwd", "");
		if (TextUtils.isEmpty(tel)) {
			log("未登录，不连接客服");
			return;
		}
		String host = Constants.getOpenfireUrl(context);
		// Falls back to the host as the XMPP domain when no domain constant is set.
		String domain = Constants.OPENFIRE_DOMAIN != null ? Constants.OPENFIRE_DOMAIN : host;
		try {
			// The XMPP username is the stored phone number with "d" appended, and the password is
			// the stored register_pwd.
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setXmppDomain(domain)
					.setHostAddress(InetAddress.getByName(host))
					.setPort(Constants.OPENFIRE_PORT)
					.setUsernameAndPassword(tel + "d", pwd)
					.setSecurityMode(SecurityMode.disabled)
					.build();
			connection = new XMPPTCPConnection(config);
			connection.addConnectionListener(connectionListener);
			// Only chat-type messages that carry a body reach msgListener.
			connection.addSyncStanzaListener(msgListener,
					new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));
			// connect() and login() block this background thread; loginSuccess runs only if both
			// return without throwing.
			connection.connect().login();
			loginSuccess();
		} catch (Exception e) {
			// 密码错误(SASLErrorException)或连不上服务器
			log("登录Openfire失败:" + e);
			// A failed attempt drops the partial connection, so a later connection() call starts
			// fresh.
			close();
		}
	}

	private void loginSuccess() {
		isLoginOpenfire = true;
		log("登录Openfire成功:" + connection.getUser());
		// The id is read on the calling thread; the database query then runs on the main thread
		// with that id.
		final int myUserId = getMyUserId();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 从本地数据库载入该司机的聊天记录
				List<Msg> list = dbHelper.queryMsg(myUserId);
				myApp.listMsg.clear();
				myApp.listMsg.addAll(list);
				// Both broadcasts go out only after listMsg holds the reloaded history.
				context.sendBroadcast(new Intent(ACTION_MSG_CHANGED));
				context.sendBroadcast(new Intent(ACTION_LOGIN_SUCCESS));
			}
		});
	}

	private void close() {
		isLoginOpenfire = false;
		if (connection != null) {
			// The listener is removed before disconnecting, so this connection stops reporting to
			// it.
			connection.removeConnectionListener(connectionListener);
			connection.disconnect();
			connection = null;
		}
	}

	private ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
			log("Openfire连接断开:" + e);
			isLoginOpenfire = false;
		}
	};

	/**
	 * 收到聊天消息（在Smack的线程上）
	 */
	private StanzaListener msgListener = new StanzaListener() {
		@Override
		public void processStanza(Stanza stanza) {
			Message message = (Message) stanza;
			Jid from = message.getFrom();
			// Stanzas without a sender localpart are dropped; the localpart becomes userId, which
			// is what the chat screen filters on.
			if (from == null || from.getLocalpartOrNull() == null) {
				return;
			}
			// Built on Smack's thread as unread ("1") with the service user type and a millisecond
			// arrival timestamp.
			final Msg msg = new Msg(Msg.SOURCE_RECEIVE, Msg.USER_TYPE_SERVICE,
					from.getLocalpartOrNull().toString(), Msg.MSG_TYPE_TEXT, message.getBody(),
					"1", System.currentTimeMillis() + "", getMyUserId());
			log("收到消息 " + msg.userId + ":" + msg.msgContent);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked on the main thread, where the chat activity writes these fields in
					// onResume and onPause.
					boolean showing = TextUtils.equals(myApp.currentActivity, ActivityFormClient.class.getName())
							&& TextUtils.equals(myApp.userNameCurrentTalkingTo, msg.userId);
					if (showing) {
						// The message is already visible in the open chat, so it is stored as read
						// and no notification is sent.
						msg.unread = "0";
					}
					dbHelper.insertMsg(msg);
					myApp.listMsg.add(msg);
					context.sendBroadcast(new Intent(ACTION_MSG_CHANGED));
					if (!showing) {
						myApp.sendNotification("客服消息", msg.msgContent,
								ActivityFormClient.class.getName(), null, NOTIFICATION_ID_MSG);
					}
				}
			});
		}
	};

	/**
	 * 聊天界面要发送的消息（主线程）
	 */
	private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendMessage((Msg) intent.getSerializableExtra("msg"));
		}
	};

	/**
	 * 发送一条文字消息给 msg.userId，成功后保存
	 */
	public void sendMessage(Msg msg) {
		// A local copy, so a concurrent close() that sets the field to null cannot swap the
		// connection mid-send.
		XMPPTCPConnection conn = connection;
		try {
			if (conn == null || !conn.isAuthenticated()) {
				// Throwing sends the not-logged-in case through the same log and toast as network
				// failures.
				throw new IllegalStateException("未登录Openfire");
			}
			// The recipient JID is userId at the connection's service domain, e.g. "alice" on
			// domain "example" becomes alice@example.
			Message message = conn.getStanzaFactory().buildMessageStanza()
					.to(JidCreate.entityBareFrom(msg.userId + "@" + conn.getXMPPServiceDomain()))
					.ofType(Message.Type.chat)
					.setBody(msg.msgContent)
					.build();
			conn.sendStanza(message);
		} catch (Exception e) {
			log("发送消息失败:" + e);
			Utils.toast(context, "发送失败，请检查网络", Toast.LENGTH_SHORT);
			return;
		}
		// Saved and listed only after sendStanza returns; a failed send leaves no record.
		msg.myUserId = getMyUserId();
		dbHelper.insertMsg(msg);
		myApp.listMsg.add(msg);
		context.sendBroadcast(new Intent(ACTION_MSG_CHANGED));
	}

	/** 当前司机的id，未登录时为0 */
	private int getMyUserId() {
		String id = myApp.getPrefs().getString("driver_unique_code", "");
		// An empty id gives 0; a non-numeric id makes parseInt throw NumberFormatException.
		return TextUtils.isEmpty(id) ? 0 : Integer.parseInt(id);
	}

	private void log(String text) {
		Log.e("OpenFireManager", text);
	}
}
