/*
 * Chat screen with one other user, whose nickname, username and type arrive as intent extras. It
 * never talks to the server itself: Send broadcasts the new Msg, and OpenFireManager's receiver
 * delivers it. The list is rebuilt from the shared myApp.listMsg once on every resume and again on
 * each ACTION_MSG_CHANGED broadcast received while resumed. While resumed, the screen also records
 * itself and the other username in the app object, which OpenFireManager checks to mark incoming
 * messages as read and to skip the notification.
 */
package com.elratia.android.taxi.driver.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 与客服聊天的界面
 */
public class ActivityFormClient extends Activity {
	private DriverApp myApp;
	private String otherUserName;
	private String otherUserType;
	private String otherNickName;
	private EditText etInput;
	private ListView lvMsg;
	/** 与当前对方的消息 */
	private List<Msg> listMsg = new ArrayList<Msg>();
	private MsgAdapter adapter = new MsgAdapter();
	/**
	 * Formats the millisecond timestamp in msg.time as month-day hour:minute for each row.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_client);
		myApp = (DriverApp) getApplication();
		otherNickName = getIntent().getStringExtra("THE_OTHER_USER_NICKNAME");
		otherUserName = getIntent().getStringExtra("THE_OTHER_USER_USERNAME");
		otherUserType = getIntent().getStringExtra("THE_OTHER_USER_USERTYPE");

		((TextView) findViewById(R.id.tv_form_client_title)).setText(otherNickName);
		etInput = (EditText) findViewById(R.id.et_form_client_input);
		lvMsg = (ListView) findViewById(R.id.lv_form_client_msg);
		lvMsg.setAdapter(adapter);
		final Button btnSend = (Button) findViewById(R.id.btn_form_client_send);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text that is empty after trimming sends nothing and leaves the input as it is.
				String content = etInput.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					return;
				}
				// Marked as sent and read ("0"), timed now in milliseconds; the myUserId of 0 is
				// replaced by OpenFireManager.sendMessage before the message is saved.
				Msg msg = new Msg(Msg.SOURCE_SEND, otherUserType, otherUserName, Msg.MSG_TYPE_TEXT,
						content, "0", System.currentTimeMillis() + "", 0);
				Intent intent = new Intent(OpenFireManager.ACTION_SEND_MSG);
				intent.putExtra("msg", msg);
				sendBroadcast(intent);
				// The input is cleared right after broadcasting; the message reaches the list only
				// once sendMessage stores it and broadcasts ACTION_MSG_CHANGED.
				etInput.setText("");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 正在聊天：收到该用户的消息不再发通知
		myApp.currentActivity = getClass().getName();
		myApp.userNameCurrentTalkingTo = otherUserName;
		// Registered only between onResume and onPause, so changes made while paused are picked up
		// by the refresh call below.
		registerReceiver(receiver, new IntentFilter(OpenFireManager.ACTION_MSG_CHANGED));
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing these on pause means new messages from this user are stored as unread and raise
		// a notification again.
		myApp.currentActivity = "";
		myApp.userNameCurrentTalkingTo = null;
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/** 从全部消息中挑出与对方的消息 */
	private void refresh() {
		// Matching userId against otherUserName picks messages in both directions, since sent
		// messages carry the recipient in userId.
		listMsg.clear();
		for (Msg msg : myApp.listMsg) {
			if (TextUtils.equals(msg.userId, otherUserName)) {
				listMsg.add(msg);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return listMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain TextViews, so a recycled convertView is reused as it is; padding and
			// text size are set only when the row is first created.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(ActivityFormClient.this);
				tv.setPadding(20, 12, 20, 12);
				tv.setTextSize(16);
			}
			Msg msg = listMsg.get(position);
			boolean isSend = Msg.SOURCE_SEND.equals(msg.sourceType);
			String name = isSend ? getString(R.string.im_me) : otherNickName;
			// msg.time holds milliseconds as a string and is parsed back into a Date here.
			String time = format.format(new Date(Long.parseLong(msg.time)));
			tv.setText(name + "  " + time + "\n" + msg.msgContent);
			// 自己发的靠右绿底，对方发的靠左灰底
			tv.setGravity(isSend ? Gravity.RIGHT : Gravity.LEFT);
			tv.setBackgroundColor(isSend ? Color.parseColor("#C8E6C9") : Color.parseColor("#EEEEEE"));
			tv.setTextColor(Color.parseColor("#212121"));
			return tv;
		}
	}
}
