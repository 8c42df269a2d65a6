/*
 * Withdraw target of type "weixin". The account is the "wallet_weixin" preference, empty if unset,
 * shown after a fixed label.
 */
package com.elratia.android.taxi.driver.wallet;

/**
 * 提现到微信
 */
public class WithdrawToWeixin extends Withdraw {

    @Override
    protected String getAccountType() {
        return "weixin";
    }

    @Override
    protected String getAccount() {
        return activity.prefs.getString("wallet_weixin", "");
    }

    @Override
    protected String getAccountText() {
        return "微信  " + getAccount();
    }
}
