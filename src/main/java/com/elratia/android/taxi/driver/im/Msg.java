/*
 * Serializable value object for one chat message, so it can travel as an intent extra between the
 * chat screen and OpenFireManager. Its fields are public, all of them strings except id and
 * myUserId, and the constants below give the codes for source, user type and message type.
 */
package com.elratia.android.taxi.driver.im;

import java.io.Serializable;

/**
 * 一条聊天消息，对应本地表 local_msg 的一行
 */
public class Msg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 消息来源：收到的 */
	public static final String SOURCE_RECEIVE = "0";
	/** 消息来源：自己发出的 */
	public static final String SOURCE_SEND = "1";
	/** 对方用户类型：客服 */
	public static final String USER_TYPE_SERVICE = "1";
	/** 消息类型：文字 */
	public static final String MSG_TYPE_TEXT = "0";

	/**
	 * The constructor does not set this field, so it stays 0 unless it is assigned elsewhere.
	 */
	public int id;
	public String sourceType;
	public String userType;
	/** 对方的用户名（手机号） */
	public String userId;
	public String msgType;
	public String msgContent;
	/** "1" 未读，"0" 已读 */
	public String unread;
	/** 毫秒时间戳 */
	public String time;
	/** 当前司机的id */
	public int myUserId;

	public Msg(String sourceType, String userType, String userId, String msgType,
			String msgContent, String unread, String time, int myUserId) {
		this.sourceType = sourceType;
		this.userType = userType;
		this.userId = userId;
		this.msgType = msgType;
		this.msgContent = msgContent;
		this.unread = unread;
		this.time = time;
		this.myUserId = myUserId;
	}
}
