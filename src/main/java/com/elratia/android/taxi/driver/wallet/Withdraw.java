/*
 * Withdrawal page shared by the three account kinds. It shows the balance handed in through
 * setTotalPrice and the subclass's account text. On submit it sends driver id, account type,
 * account and amount to the withdraw endpoint. TaskWithdraw publishes one progress step so the
 * dialog is created on the UI thread, then acts on the "Result" code. On "OK" the page removes
 * itself and rebuilds the wallet page's view. The dialog and task live in fields that onDestroy
 * also cancels.
 */
package com.elratia.android.taxi.driver.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现页面：显示可提现余额和绑定的账户，输入金额后提现。
 * 子类（支付宝、银行卡、微信）只给出账户。
 */
public abstract class Withdraw extends Fragment {

    /**
     * Set in onCreate. Subclasses read activity.prefs through it, so getAccount and getAccountText
     * only work after onCreate has run.
     */
    protected ActivityMain activity;
    private String totalPrice;
    private EditText etAmount;
    private TaskWithdraw mTaskWithdraw;
    private ProgressDialog mProgressDialog;

    /** 账户类型：alipay、bank、weixin */
    protected abstract String getAccountType();

    /** 绑定的账号 */
    protected abstract String getAccount();

    /** 页面上显示的账户 */
    protected abstract String getAccountText();

    /**
     * 可提现余额（钱包页面上显示的余额）
     */
    public void setTotalPrice(String totalPrice) {
        // Read only in onCreateView, so call this before the view is created; a later call does
        // not change a balance already on screen.
        this.totalPrice = totalPrice;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet_withdraw, container, false);

        ((TextView) layout.findViewById(R.id.tv_withdraw_balance)).setText(totalPrice);
        ((TextView) layout.findViewById(R.id.tv_withdraw_account)).setText(getAccountText());
        etAmount = (EditText) layout.findViewById(R.id.et_withdraw_amount);
        layout.findViewById(R.id.btn_withdraw_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = etAmount.getText().toString().trim();
                // Only an empty or all-space field is refused here. The trimmed text is sent as
                // typed, so any other judgement of the amount comes back in the server's reply.
                if (TextUtils.isEmpty(amount)) {
                    Utils.toast(activity, "请输入提现金额", Toast.LENGTH_SHORT);
                    return;
                }
                // A new task is needed per tap because an AsyncTask executes only once. The field
                // lets onDestroy and the dialog's cancel listener stop it.
                mTaskWithdraw = new TaskWithdraw();
                mTaskWithdraw.execute(amount);
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late reply cannot
        // touch this destroyed fragment.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        if (mTaskWithdraw != null) {
            mTaskWithdraw.cancel(true);
            mTaskWithdraw = null;
        }
    }

    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    private class TaskWithdraw extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // doInBackground runs off the UI thread, so the dialog is shown by publishing a
            // progress step, which onProgressUpdate receives on the UI thread.
            publishProgress(1);
            // For a bank withdrawal of "100" the query ends in &accountType=bank&account=<encoded
            // number>&amount=100. getAccount is read here, on the background thread.
            String url = Constants.SERVER_URL + "/taxi_driver/withdraw.faces?driverId=" + activity.getCurDriver().getId()
                    + "&accountType=" + getAccountType() + "&account=" + Uri.encode(getAccount()) + "&amount=" + params[0];
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable. Cancelling it, for example with the back key, cancels the
            // task, so onPostExecute is skipped and the page stays open.
            mProgressDialog = ProgressDialog.show(activity, null, "正在提现，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskWithdraw != null) {
                        mTaskWithdraw.cancel(true);
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
                log("resultCode==" + resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The order matters: an empty or missing "Result" counts as a server error, and only
            // the three known codes are handled before the fallback.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                Utils.toast(activity, "提现成功", Toast.LENGTH_SHORT);
                activity.removeFragment(Withdraw.this);
                // 钱包页面只在建立视图时获取余额，重建它的视图以显示新的余额
                FragmentManager fm = activity.getSupportFragmentManager();
                // Only a Wallet added with its class name as the tag is found; otherwise nothing
                // is refreshed.
                Fragment wallet = fm.findFragmentByTag(Wallet.class.getName());
                if (wallet != null) {
                    // Detach then attach in one transaction recreates the wallet's view.
                    // commitAllowingStateLoss lets this commit run even if the activity has
                    // already saved its state, which this asynchronous callback can outlast.
                    fm.beginTransaction().detach(wallet).attach(wallet).commitAllowingStateLoss();
                }
            } else {
                // 服务器拒绝的原因，如“余额不足”
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
}
