/*
 * Configures AccountManagement with the weixin layout, "weixin" and "wallet_weixin", the
 * preference key WithdrawToWeixin reads.
 */
package com.elratia.android.taxi.driver.user_center;

import com.elratia.android.taxi.driver.R;

/**
 * 绑定微信账号
 */
public class WeixinManagement extends AccountManagement {

	public WeixinManagement() {
		super(R.layout.weixin_management, "weixin", "wallet_weixin");
	}
}
