/*
 * Withdraw target of type "alipay". The account is the "wallet_alipay" preference, empty if unset,
 * shown after a fixed label.
 */
package com.elratia.android.taxi.driver.wallet;

/**
 * 提现到支付宝
 */
public class WithdrawToAlipay extends Withdraw {

    @Override
    protected String getAccountType() {
        return "alipay";
    }

    @Override
    protected String getAccount() {
        return activity.prefs.getString("wallet_alipay", "");
    }

    @Override
    protected String getAccountText() {
        return "支付宝  " + getAccount();
    }
}
