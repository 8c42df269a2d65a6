/*
 * Loads the driver's withdrawal history from the withdrawalList endpoint and lists it. listData
 * lives as long as the fragment. Each onCreateView binds a new SimpleAdapter to it and starts a
 * fresh TaskGetData, cancelling any earlier one. On "OK" the task refills listData from the "list"
 * array and notifies the adapter; otherwise it writes the error into the hint TextView.
 */
package com.elratia.android.taxi.driver.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现明细：司机的提现记录（金额、账户、时间）
 */
public class WithdrawalDetails extends Fragment {

    private ActivityMain activity;
    private ListView listView;
    private TextView tv;
    private TaskGetData mTaskGetData;
    /**
     * Kept across view rebuilds, so a recreated view first shows the previous rows until the new
     * load replaces them.
     */
    private ArrayList<Map<String, String>> listData = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet_withdrawal_details, container, false);
        tv = (TextView) layout.findViewById(R.id.tv_withdrawals_hint);
        listView = (ListView) layout.findViewById(R.id.lv_withdrawals);
        // The from and to arrays pair up by position: "amount", "account" and "time" fill
        // tv_withdrawal_amount, tv_withdrawal_account and tv_withdrawal_time.
        listView.setAdapter(new SimpleAdapter(activity, listData, R.layout.item_withdrawal_details,
                new String[]{"amount", "account", "time"},
                new int[]{R.id.tv_withdrawal_amount, R.id.tv_withdrawal_account, R.id.tv_withdrawal_time}));

        // Cancelling first means only the newest load can deliver onPostExecute, so an older reply
        // does not overwrite a newer one.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending load so onPostExecute cannot write into views of a destroyed fragment.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String url = Constants.SERVER_URL + "/taxi_driver/withdrawalList.faces?driverId=" + activity.getCurDriver().getId();
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The hint stays visible for every outcome except a non-empty list. The later branches
            // only change its text.
            tv.setText("正在加载…");
            tv.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String resultCode = null;
            try {
                // A JSONException here leaves resultCode null, which the next check reports as a
                // server error.
                resultCode = result.getString("Result");
                log("resultCode==" + resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                tv.setText("服务器出错");
            } else if (TextUtils.equals(resultCode, "network_error")) {
                tv.setText("网络出错");
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    JSONArray arr = result.getJSONArray("list");
                    // Cleared before refilling so a reload replaces the rows instead of appending.
                    listData.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Example: {"accountType":"bank","account":"123","amount":50,"time":"t"}
                        // becomes amount formatMoney(50.0)+"元", account "银行卡  123" and time "t".
                        // An unknown type such as "x" is shown as "x".
                        String type = obj.getString("accountType");
                        // 账户类型显示为中文
                        String typeName = TextUtils.equals(type, "alipay") ? "支付宝"
                                : TextUtils.equals(type, "bank") ? "银行卡"
                                : TextUtils.equals(type, "weixin") ? "微信" : type;
                        Map<String, String> item = new HashMap<>();
                        item.put("amount", Utils.formatMoney(obj.getDouble("amount")) + "元");
                        item.put("account", typeName + "  " + obj.getString("account"));
                        item.put("time", obj.getString("time"));
                        listData.add(item);
                    }
                    ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // The adapter was built on listData, so notifyDataSetChanged alone redraws the
                    // rows.
                    if (listData.size() > 0) {
                        tv.setVisibility(View.GONE);
                    } else {
                        tv.setText("没有提现记录");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tv.setText("服务器出错");
                }
            } else {
                // Any other code is shown inside the hint; for example, "x" gives 获取失败（x）.
                tv.setText("获取失败（" + resultCode + "）");
            }
        }
    }
}
