/*
 * Loads yearly income from the yearIncome endpoint and draws it as a ViewGraphical chart in the
 * page's LinearLayout. Each onCreateView inflates a new layout and starts a fresh TaskGetData,
 * cancelling any earlier one. The task shows a loading hint and parses the "list" array into
 * StatisticsMessage entries of year and whole income. It then either adds the chart and hides the
 * hint, or leaves a message in it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.StatisticsMessage;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewGraphical;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按年统计收入，以图表显示每年的收入
 */
public class YearlyStatics extends Fragment {

    private ActivityMain activity;
    private LinearLayout layout;
    private TextView tv;
    private TaskGetData mTaskGetData;

    /**
     * Package-private and kept for the fragment's life. It is cleared before each refill, so one
     * reply's years are not mixed with another's.
     */
    LinkedList<StatisticsMessage> listData = new LinkedList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.wallet_yearly_statics, container, false);
        layout = (LinearLayout) parent.findViewById(R.id.layout_yearly_statics);
        tv = (TextView) parent.findViewById(R.id.tv_yearly_statics);

        // Only one load runs at a time; an older task is cancelled so its onPostExecute does not
        // run.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late reply from touching this destroyed fragment's views.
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
            // Shows the loading hint from the UI thread while the request runs here.
            publishProgress(1);
            String url = Constants.SERVER_URL + "/taxi_driver/yearIncome.faces?driverId=" + activity.getCurDriver().getId();
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            tv.setText("正在加载…");
            tv.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String resultCode = null;
            try {
                // On JSONException resultCode stays null and is reported as a server error below.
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
                    listData.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // The cast drops the fraction: an income of 1234.9 becomes 1234, and -0.5
                        // becomes 0.
                        listData.add(new StatisticsMessage(obj.getString("year"), (int) obj.getDouble("income")));
                    }
                    // An empty list keeps the hint visible with the no-income text, and no chart
                    // is added.
                    if (listData.isEmpty()) {
                        tv.setText("暂无收入记录");
                    } else {
                        // Added to the layout inflated in onCreateView, so each rebuilt view gets
                        // its own chart per successful load.
                        layout.addView(new ViewGraphical(activity, null, "（年）", listData));
                        tv.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tv.setText("服务器出错");
                }
            } else {
                tv.setText("获取失败（" + resultCode + "）");
            }
        }
    }
}
