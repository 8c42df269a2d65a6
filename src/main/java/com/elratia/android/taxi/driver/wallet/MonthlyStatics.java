/*
 * Shows one year's income as a chart of per-period totals, with previous and next arrows that step
 * the year. onCreate reads the current year once. onCreateView builds the header and starts a
 * TaskGetData for that year, and each arrow press changes thisYear, cancels any running task and
 * starts a new one. The task fetches the year's data over HTTPS and disables the arrows while it
 * loads. It then swaps the chart view inside layout for a new ViewGraphical built from listData,
 * or shows an error text in tv. Only the task held in mTaskGetData is tracked, and onDestroy
 * cancels it.
 */
package com.elratia.android.taxi.driver.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class MonthlyStatics extends Fragment{


    private ActivityMain activity;
    /**
     * Year that is both shown and requested; the arrows change it by one per press with no lower
     * or upper bound.
     */
    private int thisYear;
    private TextView tvYear;
    private ImageView ivYearPre;
    private ImageView ivYearNext;
    private LinearLayout layout;
    private TextView tv;
    private TaskGetData mTaskGetData;

    /**
     * Refilled on each successful load and handed to the new chart view.
     */
    LinkedList<StatisticsMessage> listData = new LinkedList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();

        Time time = new Time();
        time.setToNow();
        thisYear = time.year;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.wallet_income_statics2, null);

        layout = (LinearLayout)parent.findViewById(R.id.layout);
        tvYear = (TextView)parent.findViewById(R.id.tv_year);
        tvYear.setText(""+thisYear);
        ivYearPre = (ImageView)parent.findViewById(R.id.iv_year_pre);
        ivYearPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pre-decrement updates the field before the label and the request use it, so
                // a shown year Y becomes Y-1 in both.
                tvYear.setText(""+(--thisYear));
                if (mTaskGetData != null) {
                    // A cancelled task gets onCancelled instead of onPostExecute, so a slower
                    // response for the old year cannot overwrite the chart.
                    mTaskGetData.cancel(true);
                    mTaskGetData = null;
                }
                mTaskGetData = new TaskGetData();
                mTaskGetData.execute(thisYear);
            }
        });
        ivYearNext = (ImageView)parent.findViewById(R.id.iv_year_next);
        ivYearNext.findViewById(R.id.iv_year_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvYear.setText(""+(++thisYear));
                if (mTaskGetData != null) {
                    mTaskGetData.cancel(true);
                    mTaskGetData = null;
                }
                mTaskGetData = new TaskGetData();
                mTaskGetData.execute(thisYear);
            }
        });
        tv = (TextView)layout.findViewById(R.id.tv);

        // The fragment can outlive its view, so a task started for an earlier view is cancelled
        // before a new one starts.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute(thisYear);


        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending result from reaching views that belong to a destroyed
        // fragment.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    private class TaskGetData extends AsyncTask<Integer, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Integer... params) {
            // Publishing progress makes onProgressUpdate run on the UI thread, which shows the
            // loading text and disables the arrows before the network call.
            publishProgress(1);

            String driverId = activity.prefs.getString("driver_unique_code", "");

            // The year comes from the thisYear field at the moment the background work runs, not
            // from params.
            String url = Constants.SERVER_URL_HTTPS + "?module=Driver&action=GetYearIncome&driverID="+driverId+"&yearTime="+thisYear;
            JSONObject result = Utils.doHttpsGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            tv.setText("正在加载…");
            tv.setVisibility(View.VISIBLE);
            ivYearPre.setEnabled(false);
            ivYearNext.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            ivYearPre.setEnabled(true);
            ivYearNext.setEnabled(true);

            // resultCode stays null when "Result" is missing; null or empty is then treated the
            // same as "server_error".
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                tv.setText("服务器出错");
            }else if(TextUtils.equals(resultCode, "network_error")){
                tv.setText("网络出错");
            }else if(TextUtils.equals(resultCode, "OK")){
                try {
                    JSONArray arr =
                            result.getJSONObject("Msg")
                            .optJSONArray("TimeOrderList");
                    // 没有月份表（该年无收入）时按空表画图
                    if (arr == null) {
                        arr = new JSONArray();
                    }

                    listData.clear();
                    String time;
                    double value;
                    // The array is walked from the last element to the first, so listData holds
                    // the entries in reverse server order; elements 0, 1, 2 are added as 2, 1, 0.
                    for (int i=arr.length()-1; i >= 0; i--) {
                        JSONObject obj = arr.getJSONObject(i);
                        time  = obj.getString("StaticTime");
                        value = obj.getDouble("PayTotal");
                        // The cast truncates toward zero, so a PayTotal of 12.9 is charted as 12.
                        listData.add(new StatisticsMessage(time,(int)value));
                    }

                    // replace the chart drawn for the previous year, if any
                    try {
                        // Looks for the previous chart at child index 1 and removes it only if it
                        // is a ViewGraphical. On the first load nothing there matches, so nothing
                        // is removed.
                        View viewGraphical = layout.getChildAt(1);
                        if (viewGraphical instanceof ViewGraphical) {
                            layout.removeView(viewGraphical);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    ViewGraphical view = new ViewGraphical(activity, null, "（月）", listData);
                    layout.addView(view);
                    // Hiding the status text once the chart is added leaves the chart as the only
                    // visible content under the header.
                    tv.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing "Msg" or a malformed entry lands here and shows the server error
                    // text; the previous chart stays in place.
                    tv.setText("服务器出错");
                }
            } else {
                // Any other status code is shown verbatim inside the failure message.
                tv.setText("获取失败（"+resultCode+"）");
            }
        }
    }

}
