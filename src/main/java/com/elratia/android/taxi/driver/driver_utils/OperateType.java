/*
 * Names the pushed operations handled while the app is in the background. The string each constant
 * carries, read with getEName, equals the constant's own name.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 程序在后台时收到的推送操作（DriverApp.setOperateType 存的就是 getEName()）
 */
public enum OperateType {
	new_order("new_order"), // 新订单
	cancel_order("cancel_order"), // 乘客取消订单
	passegner_pay_price("passegner_pay_price");// 乘客已付款

	private final String eName;

	private OperateType(String eName) {
		this.eName = eName;
	}

	public String getEName() {
		return eName;
	}
}
