/*
 * Binds a bank card using card_management, type bank and key wallet_bank_number.
 */
package com.elratia.android.taxi.driver.user_center;

import com.elratia.android.taxi.driver.R;

/**
 * 绑定银行卡账号
 */
public class CardManagement extends AccountManagement {

	public CardManagement() {
		super(R.layout.card_management, "bank", "wallet_bank_number");
	}
}
