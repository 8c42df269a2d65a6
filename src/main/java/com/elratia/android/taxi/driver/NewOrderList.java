/*
 * Shows the driver's paged list of new orders (orderStatus=0) with pull-to-refresh and auto
 * load-more, and lets the driver accept one. Each page is fetched on its own background thread,
 * and the parsed orders come back to mHandler as a message tagged with loadGeneration, so the
 * handler drops pages from loads started before the last jump back to page one. gotoFirstPage is
 * the one reset path: pull-to-refresh, the "action_order_data_changed" broadcast and a failed
 * accept of a cancelled order all use it. Accepting runs TaskAcceptOrder, which on success opens
 * OrderDetail and sends that same broadcast, so this list reloads. isRefreshing and isLoadingMore
 * keep a refresh and a load-more from overlapping.
 */
package com.elratia.android.taxi.driver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.PageList;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.PullDownListView;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewLoading;
import com.elratia.android.taxi.driver.order.OrderDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderList extends Fragment implements PullDownListView.OnRefreshListioner {
    private ActivityMain activity;

    private PullDownListView listView;
    private ViewLoading viewLoading;

    private MyAdapter adapter;

    private String driverPhoneNum;

    /**
     * Backing list read directly by MyAdapter; it is only cleared in gotoFirstPage and appended in
     * mHandler, both on the main thread, so notifyDataSetChanged always follows a change the
     * adapter can see.
     */
    private ArrayList<DriverOrder> listNewOrder = new ArrayList<>();
    private ArrayList<DayTotal> listDayTotal = new ArrayList<>();

		MediaPlayer mMediaPlayer = null;

    String sortOrder = "time DESC";
    private ListView mListView;//listView.mListView
    /**
     * Created in onCreateView, and its current page is read by the loader thread to build the URL,
     * so a load can only start after onCreateView has run.
     */
    private PageList pageList;
    /** 每回到第一页加一 */
    private int loadGeneration = 0;

    private ProgressDialog mProgressDialog;
    private TaskAcceptOrder taskAcceptOrder;
    /**
     * The order the accept task works on; each tap on an accept button overwrites it just before a
     * new task starts.
     */
    DriverOrder dealOrder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();

        driverPhoneNum = activity.prefs.getString("register_phone_num", "");
        // Registered here and unregistered in onDestroy; these two calls must stay paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        activity.registerReceiver(receiver, new IntentFilter("action_order_data_changed"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        log("History onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        log("History onPause");
    }

    private void loadOrderData() {
        // Captured before the thread starts, so the reply can be matched against loadGeneration;
        // if gotoFirstPage runs while this request is in flight, the numbers differ and the
        // handler discards the result.
        final int generation = loadGeneration;
        new Thread() {
            @Override
            public void run() {
                ArrayList<DriverOrder> loaded = new ArrayList<DriverOrder>();
                // The loading view is shown only for page one, posted to the UI thread because
                // views cannot be touched from this thread.
                if (pageList.getCurPage() == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewLoading.showLoading();
                        }
                    });
                }

                try {
                    Driver curDriver = activity.getCurDriver();

                    // Only the page number is sent; the server decides which orders are new and
                    // how many fit a page.
                    String url = Constants.SERVER_URL + "/taxi_driver/driverOrderList.faces?orderStatus=0&curPage="
                            + pageList.getCurPage();
                    JSONObject result = Utils.doHttpGet(activity, url);

                    String resultCode = null;
                    try {
                        // A JSONException here leaves resultCode null, which the check below
                        // treats as a server error.
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log("resultCode:==" +resultCode);

                    // Result handling: missing, empty or "server_error" gives the server-error
                    // toast, "network_error" the network toast, "OK" parses orderList, and any
                    // other value adds nothing.
                    if(!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")){
                        if (TextUtils.equals(resultCode, "network_error")) {
                            Utils.toastNetworkError(activity);
                        } else if (TextUtils.equals(resultCode, "OK")) {
                            // An "OK" reply without orderList yields an empty page, which the
                            // handler treats like the end of the list.
                            if (result.has("orderList")){
                                JSONArray orderArray = result.getJSONArray("orderList");
                                for (int i = 0; i < orderArray.length(); i++) {
                                    JSONObject json = orderArray.getJSONObject(i);
                                    DriverOrder driverOrder = new DriverOrder(json);
                                    loaded.add(driverOrder);
                                }
                            }
                        }
                    } else {//服务器错误
                       Utils.toastServerError(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Sent from finally so every load reaches the handler, which is the only place
                    // isRefreshing and isLoadingMore are cleared; arg1 carries the generation and
                    // obj the orders of this page.
                    mHandler.obtainMessage(WHAT_LOAD_DATA, generation, 0, loaded).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Bumping the generation first makes every in-flight load stale; the list is emptied and the
     * adapter notified at once, so the old orders disappear before page one arrives.
     */
    private void gotoFirstPage(){
        loadGeneration++;
        listNewOrder.clear();
        if (null != adapter){
            adapter.notifyDataSetChanged();
        }
        pageList.setCurPage(1);
        // Set even when called from the broadcast or after an accept, so a load-more started
        // during this reload is refused.
        isRefreshing = true;
        loadOrderData();
    }

    @Override
    public void onRefresh() {
        // A refresh during a load-more only closes the refresh header; the pending load-more
        // continues.
        if (isLoadingMore) {
            listView.onRefreshComplete();
        } else {
            gotoFirstPage();
        }
    }

    @Override
    public void onLoadMore() {
        if (isRefreshing) {
            listView.onLoadMoreComplete();
        } else {
            // Advances the page only when no refresh is running, e.g. after pages 1 and 2 have
            // loaded this requests page 3 and its orders are appended.
            pageList.setCurPage(pageList.getCurPage() + 1);
            isLoadingMore = true;
            loadOrderData();
        }
    }

    /**
     * Time.yearDay is the zero-based day of the year in the Time's default local time zone, so 1
     * January gives 0.
     */
    private int getYearDay(long timeLong){
        Time time = new Time();
        time.set(timeLong);
        return time.yearDay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.history, container, false);

        viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
        listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
        listView.setRefreshListioner(this);
        mListView = listView.mListView;
        listView.setAutoLoadMore(true);

        adapter = new MyAdapter(activity);
        mListView.setAdapter(adapter);

        // The page size comes from a string resource; a non-numeric value makes parseInt throw
        // here.
        String rowPerPageStr = getResources().getString(R.string.row_per_page);
        pageList = new PageList(Integer.parseInt(rowPerPageStr));
        // The first load runs without gotoFirstPage, so generation 0 is kept and isRefreshing
        // stays false.
        loadOrderData();

        return layout;
    }

    private void playOrder(final Order order){
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music-stream focus is requested with a listener that ignores focus changes; playback is
        // only set up when focus is granted.
        int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC ,AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            initMediaPlayer(order);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    log("onPrepared(" + mp + ")");
                    mp.start();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log("onError(" + mp + "," + what + "," + extra + ")");
                    mp.reset();
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

            // Playback starts in onPrepared once async preparation ends; errors reset the player
            // and completion releases it.
            mMediaPlayer.prepareAsync();
        }
    }

    private void initMediaPlayer(Order order){
            mMediaPlayer = new MediaPlayer();

            try {
                // The file name is the text after the last '/' in voiceUrl, e.g. "a/b/c.amr" gives
                // "c.amr"; with no '/' lastIndexOf returns -1 and the whole string is used.
                int lastsign = order.voiceUrl.lastIndexOf("/");
                String filename = order.voiceUrl.substring(lastsign + 1);

                mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Linear scan returning the first DayTotal whose yearDay matches, or null when none does.
     */
    private DayTotal getDayTotal(int yearDay){
        DayTotal result = null;

        Iterator<DayTotal> iterator = listDayTotal.iterator();
        while (iterator.hasNext()){
            DayTotal dayTotal = iterator.next();
            if (dayTotal.yearDay == yearDay){
                result = dayTotal;
                break;
            }
        }

        return result;
    }

    /**
     * Rows are built straight from listNewOrder, so getCount and getView always reflect its
     * current contents.
     */
    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listNewOrder.size();
        }

        public Object getItem(int position) {
            return listNewOrder.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {



            final DriverOrder order = listNewOrder.get(position);

            // A fresh row is inflated for every position, so values set only in some cases (the
            // red sex text, the people count) never carry over from another order.
            View view = mInflater.inflate(R.layout.item_new_order, null);
            ViewHolder holder = new ViewHolder();
            holder.tvTipPrice = (TextView) view.findViewById(R.id.tipPrice);
            holder.tvStartAddr = (TextView) view.findViewById(R.id.tv_addr_start);
            holder.tvEndAddr = (TextView) view.findViewById(R.id.tv_addr_end);

            holder.pinLayout = (LinearLayout) view.findViewById(R.id.pin_layout);
            holder.tvPeopleNum = (TextView) view.findViewById(R.id.people_num);
            holder.tvSex = (TextView) view.findViewById(R.id.sex);
            holder.tvBondId = (TextView) view.findViewById(R.id.bondId);
            holder.acceptBtn = (Button) view.findViewById(R.id.btn_accept_order);
            // Subsidised orders get the red accept-button background, all others the default one.
            if(order.getSubsidies() == true){
                Log.d("listNewOrder",listNewOrder.get(position).getSubsidies()+"red");
                holder.acceptBtn.setBackgroundResource(R.drawable.lt_red);
            }else{
                Log.d("listNewOrder",order.getSubsidies()+"blue");
                holder.acceptBtn.setBackgroundResource(R.drawable.lt);
            }

            view.setTag(holder);
            // A missing tip is shown as zero yuan rather than left blank.
            if (order.getTips() != null) {
                holder.tvTipPrice.setText(order.getTips() + "元");
            } else {
                holder.tvTipPrice.setText("0元");
            }
            holder.tvStartAddr.setText(order.getStartAddr());
            holder.tvEndAddr.setText(order.getEndAddr());

            String s ;
            // Only orders of type "p" show a people count, with null shown as 0; other types keep
            // the layout's text.
            if(order.getOrderType().equals("p")){
                if (order.getPeopleCount() == null){
                   s = 0+"";
                }else{
                    s = order.getPeopleCount()+"";
                }
                System.out.println("peopleCount=="+s);

                holder.tvPeopleNum.setText(s+"人");

            }
            if(order.getPassengerSex() != null){
                // Sex 1 shows the male title; any other non-null value shows the female title in
                // red; null leaves the field untouched.
                if(order.getPassengerSex() == 1){
                    holder.tvSex.setText("先生");
                }else{
                    holder.tvSex.setText("女士");
                    holder.tvSex.setTextColor(holder.tvSex.getResources().getColor(R.color.red));
                }
            }
            // The bond marker is shown only for a non-null, non-zero bond id.
            if(order.getBondId() != null && order.getBondId() != 0){
                holder.tvBondId.setVisibility(View.VISIBLE);
            }else{
                holder.tvBondId.setVisibility(View.GONE);
            }
            holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Driver curDriver = activity.getCurDriver();
                   // An off-duty driver only gets a toast; otherwise the order is remembered and a
                   // new task started, replacing the field so the dialog's cancel targets the
                   // latest task.
                   if (!curDriver.isOnDuty()){
                      Utils.toast(activity, "您还没上班，请先上班。", Toast.LENGTH_SHORT);
                   }else{
                       dealOrder = order;
                       taskAcceptOrder = new TaskAcceptOrder();
                       taskAcceptOrder.execute();
                   }

                }
            });


            return view;
        }

    }
    static class ViewHolder {
         public TextView tvStartTime;
         public TextView tvTipPrice;

         public TextView tvOrderType;

         public TextView tvStartAddr;

         public LinearLayout pinLayout;
         public TextView tvPeopleNum;
         public TextView tvSex;
         public TextView tvEndAddr;
         public TextView tvReserveTime;
         public TextView tvBondId;
         public Button acceptBtn;
    }
    /**
     * Order count and fee total for one day of the year, matched by getDayTotal on yearDay.
     */
    class DayTotal {
        public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
            this.yearDay = yearDay;
            this.totalOrderCount = totalOrderCount;
            this.totalOrderFee = totalOrderFee;
        }

        public int yearDay;
        public int totalOrderCount;
        public double totalOrderFee;
    }

    private final int WHAT_LOAD_DATA = 101;
    private final int WHAT_ARG1_ERROR = 201;
    private final int WHAT_ARG1_OK = 202;


    /**
     * Set by gotoFirstPage and onLoadMore, and cleared only when a load of the current generation
     * is handled.
     */
    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;

    private BroadcastReceiver receiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any data-changed broadcast, including the one this fragment sends after a successful
            // accept, reloads from page one.
            gotoFirstPage();
        }
    };

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and handleMessage
     * runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOAD_DATA:
                    // 回到第一页之前发出的加载，结果不要（刷新和加载交错时不重复）
                    if (msg.arg1 != loadGeneration) {
                        break;
                    }
                    // 在主线程里加进列表，列表和适配器的数据保持一致
                    listNewOrder.addAll((ArrayList<DriverOrder>) msg.obj);
                    log("----loagding---");
                    if (null != adapter){
                        adapter.notifyDataSetChanged();
                    }

                    if (((ArrayList<DriverOrder>) msg.obj).size() > 0){ // 这次取到了订单
                        viewLoading.hide();
                    } else  {
                        // An empty page only hides the loading view on a refresh; during a
                        // load-more it also reports that there is nothing more.
                        viewLoading.hide();
                        if (isLoadingMore){
                          Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
                        }
                    }

                    // Closes whichever indicator this load opened, then both flags are reset so
                    // the next refresh or load-more is allowed.
                    if (isRefreshing) {
                        listView.onRefreshComplete();
                    }

                    if (isLoadingMore) {
                        listView.onLoadMoreComplete();
                    }

                    isRefreshing = false;
                    isLoadingMore = false;
                    break;
            }
        }
    };

    private void log(String msg) {
        // Logged at error level under the class's simple name.
        Log.e(getClass().getSimpleName(), msg);
    }


    private class TaskAcceptOrder extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Publishing progress runs onProgressUpdate on the main thread, which is where the
            // dialog can be shown.
            publishProgress(1);

            Driver curDriver = activity.getCurDriver();
            String orderType = dealOrder.getOrderType();
            // Built from dealOrder as it is when the background work runs, with the driver id,
            // order id and order type.
            String url = Constants.SERVER_URL + "/taxi_driver/driverAcceptOrder.faces?driverId=" + curDriver.getId()
                    + "&orderId=" + dealOrder.getId() + "&orderType=" + orderType;
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable; cancelling it cancels the current task, and a cancelled
            // AsyncTask gets onCancelled instead of onPostExecute, so its result is ignored.
            mProgressDialog = ProgressDialog.show(activity, null, "正在接单，请稍候…", false,
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface paramDialogInterface) {
                            if (taskAcceptOrder != null) {
                                taskAcceptOrder.cancel(true);
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Dismissed and cleared before the result is examined, whatever the outcome.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                log("result json===" +result);
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same classification as the list load, plus the passenger-cancelled message, which is
            // shown and followed by a reload so the cancelled order leaves the list.
            if(!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")){
                if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                    gotoFirstPage();//重新加载数据
                } else if (TextUtils.equals(resultCode, "OK")) {
                    //返回订单信息，打开订单详情
                    if (result.has("driverOrder")) {
                        activity.removeTopFragment();
                        DriverOrder driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
                        // The per-duty accepted-order count in preferences is incremented; commit
                        // writes it synchronously.
                        int orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
                        activity.prefs.edit().putInt("on_duty_order_coumt", orderCount+1).commit();

                        OrderDetail orderDetail = new OrderDetail();
                        orderDetail.setDriverOrder(driverOrder);
                        activity.addFragment(orderDetail);

                        // Tells every registered receiver, this fragment included, that the order
                        // data changed.
                        activity.sendBroadcast(new Intent("action_order_data_changed"));
                    }

                } else {
                    // Any other Result string is shown to the driver as the toast text.
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                }
            } else {//服务器错误
                Utils.toastServerError(activity);
            }
        }
    }

}
