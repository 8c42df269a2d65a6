/*
 * Driver wallet screen that shows the balance and total income fetched from the server, and routes
 * to income statistics, withdrawal details and three withdrawal flows. onCreateView wires the
 * click handlers and starts TaskGetData. That task shows a cancellable progress dialog, requests
 * the account info over HTTPS and writes the formatted amounts into the text views. The withdraw
 * button swaps layoutWallet1 for layoutWallet2. Each withdrawal option checks a stored account
 * value in activity.prefs, then either opens the matching management fragment so one can be bound,
 * or opens a withdraw fragment seeded with the balance text as shown. mTaskGetData and
 * mProgressDialog are shared between the task and onDestroy, which cancels both.
 */
package com.elratia.android.taxi.driver.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.user_center.AlipayManagement;
import com.elratia.android.taxi.driver.user_center.CardManagement;
import com.elratia.android.taxi.driver.user_center.WeixinManagement;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet extends Fragment{

    private ActivityMain activity;
    /**
     * Two panels swapped by the withdraw button: the first is hidden and the second is shown.
     */
    public LinearLayout layoutWallet1;
    public LinearLayout layoutWallet2;
    private TaskGetData mTaskGetData;
    private TextView tvBalance;
    private TextView tvTotalIncome;
    private TextView tvTotalWithdrawal;
    private TextView tv_withdraw_to_weixin;
    private TextView tv_withdraw_to_bank;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityMain)getActivity();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet, container,false);

        // Returning true consumes every touch that reaches the root view, so the event is not
        // handled any further.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        tvBalance = (TextView)layout.findViewById(R.id.tv_balance);
        tvTotalIncome = (TextView) layout.findViewById(R.id.tv_total_income);
        tvTotalWithdrawal = (TextView) layout.findViewById(R.id.tv_total_withdrawal);
        tv_withdraw_to_weixin = (TextView)layout.findViewById(R.id.tv_withdraw_to_weixin);
        tv_withdraw_to_bank = (TextView)layout.findViewById(R.id.tv_withdraw_to_bank);

        layout.findViewById(R.id.tv_income_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new IncomeStatics());
            }
        });
        layout.findViewById(R.id.tv_withdrawal_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new WithdrawalDetails());
            }
        });
        layoutWallet1 = ((LinearLayout)layout.findViewById(R.id.layout_wallet1));
        layoutWallet2 = ((LinearLayout)layout.findViewById(R.id.layout_wallet2));
        layout.findViewById(R.id.tv_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides swapping panels, this hides the bank and weixin options; it leaves the
                // alipay option's visibility unchanged.
                layoutWallet1.setVisibility(View.GONE);
                layoutWallet2.setVisibility(View.VISIBLE);
                tv_withdraw_to_weixin.setVisibility(View.GONE);
                tv_withdraw_to_bank.setVisibility(View.GONE);
            }
        });
        layout.findViewById(R.id.tv_withdraw_to_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored value, including the empty default when the key is absent,
                // counts as no bound account: a toast is shown and the binding screen opens
                // instead.
                String bank = activity.prefs.getString("wallet_bank_number", "");
                if(TextUtils.isEmpty(bank)){
                    Utils.toast(activity, "请绑定银行账号",Toast.LENGTH_SHORT);
                    activity.addFragment(new CardManagement());
                }else{
                    // Hands over the balance exactly as displayed: after a successful load that is
                    // the formatMoney output, otherwise it is whatever text the layout started
                    // with.
                    String balance = tvBalance.getText().toString();
                    WithdrawToBank withdrawToBank = new WithdrawToBank();
                    withdrawToBank.setTotalPrice(balance);
                    activity.addFragment(withdrawToBank);
                }
            }
        });
        layout.findViewById(R.id.tv_withdraw_to_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the bank option: an empty stored value sends the user to bind an
                // account before any withdrawal.
                String alipay = activity.prefs.getString("wallet_alipay", "");
                if(TextUtils.isEmpty(alipay)){
                    Utils.toast(activity, "请绑定支付宝账号",Toast.LENGTH_SHORT);
                    activity.addFragment(new AlipayManagement());
                }else{
                    String balance = tvBalance.getText().toString();
                    WithdrawToAlipay withdrawToAlipay = new WithdrawToAlipay();
                    withdrawToAlipay.setTotalPrice(balance);
                    activity.addFragment(withdrawToAlipay);
                }
            }
        });
        layout.findViewById(R.id.tv_withdraw_to_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the other two options, using the "wallet_weixin" preference and the
                // weixin management screen.
                String weixin = activity.prefs.getString("wallet_weixin", "");
                if(TextUtils.isEmpty(weixin)){
                    Utils.toast(activity, "请绑定微信账号",Toast.LENGTH_SHORT);
                    activity.addFragment(new WeixinManagement());
                }else{
                    String balance = tvBalance.getText().toString();
                    WithdrawToWeixin withdrawToWeixin = new WithdrawToWeixin();
                    withdrawToWeixin.setTotalPrice(balance);
                    activity.addFragment(withdrawToWeixin);
                }
            }
        });

        //获取账户信息
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();

        return layout;
    }


    /**
     * Static, so it is callable from the inner task; it logs at error level under a fixed tag.
     */
    private static void log(String string) {
        Log.e("Utils", string);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the dialog also fires its cancel listener, which cancels the task; the
        // explicit cancel below covers the case where no dialog is showing.
        if (mProgressDialog!=null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Hands off to the UI thread so the progress dialog appears before the network call
            // blocks this thread.
            publishProgress(1);

            // An empty string is used as the driver id when no code is stored.
            String driverId = activity.prefs.getString("driver_unique_code", "");

            String url = Constants.SERVER_URL_HTTPS + "/taxi_driver/GetDriverAcountInfo.faces?driverId=" + driverId;
            JSONObject result = Utils.doHttpsGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog can be cancelled (for example with the back button); the listener then
            // cancels the task, so onPostExecute does not run for that request.
            mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskGetData != null) {
                                mTaskGetData.cancel(true);
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The dialog is dismissed first so it closes whatever the outcome of parsing.
            if (mProgressDialog!=null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                resultCode = result.getString("Result");
                log("resultCode=="+resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing or empty status is reported the same way as an explicit "server_error".
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            }else if(TextUtils.equals(resultCode, "network_error")){
                Utils.toastNetworkError(activity);
            }else if(TextUtils.equals(resultCode, "OK")){
                try {
                    // A missing "account" object throws here and is caught below, where it is
                    // shown as a server error.
                    JSONObject account = result.getJSONObject("account");
                    String balance = null;
                    String income = null;
                    // Each amount is optional: when its key is absent or its value is empty, the
                    // view keeps its earlier text.
                    if(account.has("money")){
                        balance = account.getString("money");
                    }
                    if(!TextUtils.isEmpty(balance)) {
                        tvBalance.setText(Utils.formatMoney(balance));
                    }
                    if(account.has("tatalIncome")){
                        income = account.getString("tatalIncome");
                    }
                    if(!TextUtils.isEmpty(income)) {
                        tvTotalIncome.setText(Utils.formatMoney(income));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading or formatting the amounts is shown as a server
                    // error, and any amounts already written stay on screen.
                    Utils.toastServerError(activity);
                }
            } else {
                // Any other status code is shown to the user verbatim as a long toast.
                Utils.toast(activity,resultCode,Toast.LENGTH_LONG);
            }
        }
    }
}
