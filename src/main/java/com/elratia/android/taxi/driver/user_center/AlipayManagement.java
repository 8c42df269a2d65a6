/*
 * Binds an Alipay account using alipay_management, type alipay and key wallet_alipay.
 */
package com.elratia.android.taxi.driver.user_center;

import com.elratia.android.taxi.driver.R;

/**
 * 绑定支付宝账号
 */
public class AlipayManagement extends AccountManagement {

	public AlipayManagement() {
		super(R.layout.alipay_management, "alipay", "wallet_alipay");
	}
}
