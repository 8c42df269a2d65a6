/*
 * Plain holder for a passenger's ID and phone number, both kept as strings and set only through
 * setters.
 */
package com.elratia.android.entity;

/**
 * 乘客（客服账号也用它）：getSysInfo.faces 返回的 passengerId 和 phoneNum。
 */
public class Passenger {
	private String id;
	private String phoneNum;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
}
