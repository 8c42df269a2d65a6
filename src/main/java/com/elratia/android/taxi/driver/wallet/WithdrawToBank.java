/*
 * Withdraw target of type "bank". The shown text joins the stored "wallet_bank_type" and
 * "wallet_bank_number" with two spaces; each is empty if not stored.
 */
package com.elratia.android.taxi.driver.wallet;

/**
 * 提现到银行卡
 */
public class WithdrawToBank extends Withdraw {

    @Override
    protected String getAccountType() {
        return "bank";
    }

    @Override
    protected String getAccount() {
        return activity.prefs.getString("wallet_bank_number", "");
    }

    @Override
    protected String getAccountText() {
        return activity.prefs.getString("wallet_bank_type", "") + "  " + getAccount();
    }
}
