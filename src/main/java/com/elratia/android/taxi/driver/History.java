/*
 * Shows the driver's order history as a pull-to-refresh, auto-load-more list, fetched one page at
 * a time from the server. loadOrderData runs the HTTP request on a worker thread and always posts
 * its parsed orders to mHandler, which appends them on the main thread and clears the refresh or
 * load-more state. gotoFirstPage, run by pull-to-refresh and by the order-changed broadcast, bumps
 * loadGeneration so replies from older requests are dropped. Tapping a row looks the order up in
 * the local database and opens a follow-up screen chosen by its stored status.
 */
package com.elratia.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.Driver;
import com.elratia.android.entity.DriverOrder;
import com.elratia.android.entity.PageList;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.DatabaseHelper;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.PullDownListView;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewLoading;
import com.elratia.android.taxi.driver.order.NewOrder;
import com.elratia.android.taxi.driver.order.OrderFee;
import com.elratia.android.taxi.driver.order.PayFinish;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends Fragment implements PullDownListView.OnRefreshListioner{

	/**
	 * Host activity, cached in onCreate and used for preferences, the current driver, toasts and
	 * adding fragments.
	 */
	private ActivityMain activity;
	
	private PullDownListView listView;
	private ListView mListView;
	private MyAdapter adapter;
	
	/**
	 * Backing list for both the adapter and the click handler; it is changed only on the main
	 * thread, by the handler and gotoFirstPage.
	 */
	private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();;
    private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();
    MediaPlayer mMediaPlayer = null;
	
    private String driverPhoneNum;
	String sortOrder = "time DESC";
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;
	/**
	 * Holds the page number sent to the server; created in onCreateView from the row_per_page
	 * resource, so no load may start before that.
	 */
	private PageList pageList;
	/** 每回到第一页加一 */
	private int loadGeneration = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast means this fragment can only be attached to ActivityMain.
		activity = (ActivityMain) getActivity();
		driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or unregistering throws.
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

	/**
	 * Any broadcast of the order-changed action throws away the shown pages and reloads from page
	 * 1.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			gotoFirstPage();
		}
	};
	
    private ViewLoading viewLoading;
	
	/**
	 * Runs on the thread that created the fragment, so list changes and view updates here are safe
	 * to do without locks.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_LOAD_DATA:
				// 回到第一页之前发出的加载，结果不要（刷新和加载交错时不重复）
				if (msg.arg1 != loadGeneration) {
					break;
				}
				// 在主线程里加进列表，列表和适配器的数据保持一致
				listHistoryOrder.addAll((ArrayList<DriverOrder>) msg.obj);
				log("----loagding---");

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// An empty reply means either no more pages (a toast when loading more) or, on
				// page 1 with nothing shown, the empty-result view.
				if (((ArrayList<DriverOrder>) msg.obj).size() > 0) { // 这次取到了订单
					viewLoading.hide();
				}else{
					if(isLoadingMore){
						Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
					}
					if(pageList.getCurPage()==1&&listHistoryOrder.size()==0){
						viewLoading.showNoResult("没有订单");
					}
				}
				
				// Tells the pull-down list its refresh or load-more spinner is finished; both
				// flags are then cleared whatever the outcome.
				if(isRefreshing){
					listView.onRefreshComplete();
				}
				if(isLoadingMore){
					listView.onLoadMoreComplete();
				}
				
				isRefreshing = false;
				isLoadingMore = false;
			}
		};
	};
	
	/**
	 * Captures the current generation before the thread starts, so the reply is tagged with the
	 * generation that asked for it.
	 */
	private void loadOrderData(){
		final int generation = loadGeneration;
		new Thread(){
			@Override
			public void run() {
				ArrayList<DriverOrder> loaded = new ArrayList<DriverOrder>();
				// The full-screen loading view is shown only for page 1; later pages rely on the
				// list's own load-more footer.
				if(pageList.getCurPage()==1){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewLoading.showLoading();
						}
					});
				}
				//加载数据
				try {
					Driver curDriver = activity.getCurDriver();
					
					
					// The page number is read from pageList on the worker thread at request time,
					// so callers set the page before calling this method.
					String server = Constants.SERVER_URL + "/taxi_driver/driverOrderList.faces?driverId="+curDriver.getId()+"&curPage="+pageList.getCurPage();
					
					JSONObject result = Utils.doHttpGet(activity,server);
					
					String  resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:=="+resultCode);
					
					// A missing Result, "server_error" and "network_error" each give a toast and
					// an empty list; only "OK" with an orderList array adds orders.
					if(TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode,"server_error")){
						//服务器错误
						Utils.toastServerError(activity);
						
					}else if(TextUtils.equals(resultCode,"network_error")){
						Utils.toastNetworkError(activity);
						
					}else if(TextUtils.equals(resultCode,"OK")){
						
						if(result.has("orderList")){
							JSONArray orderArray = result.getJSONArray("orderList");
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json =  orderArray.getJSONObject(i);	
								DriverOrder driverOrder = new DriverOrder(json);
								
								loaded.add(driverOrder);
							}
						}
					} 
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Posted in finally so that a failed or thrown request still reaches the
					// handler, which resets the refresh and load-more flags.
					mHandler.obtainMessage(WHAT_LOAD_DATA, generation, 0, loaded).sendToTarget();
				}
			}
		}.start();
	}
	
	/**
	 * Example: page 2 is loading under generation 0 when the user pulls down; the generation
	 * becomes 1 and the list is cleared, so the page-2 reply tagged 0 is dropped.
	 */
	private void gotoFirstPage(){
		loadGeneration++;
		listHistoryOrder.clear();
		// The adapter is told at once, so the view never shows rows for a list that has just been
		// emptied.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}


	/**
	 * While a load-more is running the refresh is closed at once instead of starting, so the two
	 * loads never interleave.
	 */
	@Override
	public void onRefresh() {
		if(isLoadingMore){
			listView. onRefreshComplete();
		}else{
			gotoFirstPage();
		}
		
	}
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	/**
	 * The mirror of onRefresh: a load-more during a refresh is closed without changing the page
	 * number.
	 */
	@Override
	public void onLoadMore() {
		if(isRefreshing){
			listView. onLoadMoreComplete();
		}else{
			// Moves to the next page before loading; with page 3 shown, the request asks for
			// curPage=4.
			pageList.setCurPage(pageList.getCurPage()+1);
			isLoadingMore = true;
			loadOrderData();
		}

	}
	
	
	/**
	 * Returns the day of the year for a millisecond timestamp, in the device's default time zone,
	 * as used to key DayTotal.
	 */
	private int getYearDay(long timeLong){
		Time time = new Time();
		time.set(timeLong);
		return time.yearDay;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.history, container, false);
		
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 不透传 touch 事件
				return true;
			}
		});
		
		
		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		mListView = listView.mListView;
		
		listView.setAutoLoadMore(true);
    
		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		
		// The resource string must parse as an integer, or parseInt throws and the view is never
		// built.
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		
		//加载数据
		loadOrderData();	
		
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
	            log("onItemClick("+position+")");
	          
	           DatabaseHelper dbHelper = new DatabaseHelper(activity);
	           // The clicked row index is one greater than the list index, so row 1 maps to
	           // listHistoryOrder element 0.
	           DriverOrder order = listHistoryOrder.get(position-1);
	          
	           Order orderDb = dbHelper.query(order.getId()+"");
	           log("orderDb=="+orderDb);
	           
	          
	           log("order.getStatus=="+order.getStatus());
	           
	           // Cancelled orders, and orders missing from the local database, open nothing; only
	           // the locally stored status chooses the screen.
	           if(Integer.parseInt(order.getStatus())!=Constants.OrderStatus.CANCEL.getVauleInt() && orderDb!=null ){
	        	    log("orderDb.status=="+orderDb.status);
	        	    
	        	    
		            // Statuses 9, 10 and 2 each open NewOrder for the order id, with from_history
		            // set; status 3 opens OrderFee, and 7 or 13 open PayFinish, each given the
		            // local record.
		            if(orderDb.status == 9|| orderDb.status == 10 ){
		        	   
		        	   NewOrder newOrder = new NewOrder(); 
		        	   Bundle data = new Bundle();
		        	   data.putInt("appoint_order_id", order.getId());
		        	   data.putBoolean("from_history", true);
		        	   newOrder.setArguments(data);
		        	   activity.addFragment(newOrder);
		        	   
		          
		           }
		           
		           
		           
		           if(orderDb.status == 2 ){
			        	
			        	NewOrder newOrder = new NewOrder(); 
			  	        Bundle data = new Bundle();
			  	        data.putInt("appoint_order_id", order.getId());
			  	        data.putBoolean("from_history", true);
			  	        newOrder.setArguments(data);
			  	        activity.addFragment(newOrder);
			   	          
		        	
		        	
		           } 
		           
		           if(orderDb.status == 3){
		        	   OrderFee orderFee = new OrderFee();
		                orderFee.setOrder(orderDb);
		                activity.addFragment(orderFee);
		           }		           
		            if(orderDb.status == 7 || orderDb.status == 13){
		        	 PayFinish payFinish = new PayFinish();
		            payFinish.setOrder(orderDb);		         
		            activity.addFragment(payFinish);
		           }
	          }
			}
		});
		
		
		return layout;
	}
	
	/**
	 * Plays the order's voice file only if music-stream audio focus is granted; the empty listener
	 * ignores later focus changes.
	 */
	private void playOrder(Order order) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    	int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener(){
			@Override
			public void onAudioFocusChange(int focusChange) {
			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    	if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	    	initMediaPlayer(order);
			// Playback starts in onPrepared, since prepareAsync returns before the player is
			// ready.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					log("onPrepared("+mp+")");
					mp.start();
				}
			});
			
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					log("onError("+mp+","+what+","+extra+")");
					// Returning true marks the error as handled, so the completion listener is not
					// called for it.
					mp.reset();
					return true;
				}
			});
			
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is released after one playback, so each playOrder builds a new
					// one through initMediaPlayer.
					mp.release();
				}
			});
			
			
			mMediaPlayer.prepareAsync(); // prepare async to not block main thread  
    	}
	}

	/**
	 * Plays the local copy of the voice file: for a voiceUrl of "a/b/c.amr" the name is "c.amr",
	 * joined to the external path prefix; a URL with no slash uses the whole string.
	 */
	private void initMediaPlayer(Order order){  
        mMediaPlayer = new MediaPlayer();  
        try {  
        	int lastsign = order.voiceUrl.lastIndexOf("/");
        	String filename = order.voiceUrl.substring(lastsign+1);
            mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
      
    }  
	
	/**
	 * Linear search of the day totals; returns null when no entry has that day of the year.
	 */
	private DayTotal getDayTotal(int yearDay){
		Iterator<DayTotal> iterator = listDayTotal.iterator();
		while(iterator.hasNext()){
			DayTotal dayTotal = iterator.next();
			if(dayTotal.yearDay == yearDay){
				return dayTotal;
			}
		}
		return null;
	}
	
	/**
	 * Per-day totals: order count and fee sum, keyed by day of the year.
	 */
	class DayTotal{
		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
		
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;
	}
	
	/**
	 * Adapter over listHistoryOrder; row views are recycled through ViewHolder tags so
	 * findViewById runs only when a row is first inflated.
	 */
	class MyAdapter extends BaseAdapter {
		 LayoutInflater mInflater ;
		
		public MyAdapter (Context context){
			super();
			mInflater = LayoutInflater.from(context);
		}
    	
        @Override
        public int getCount() {
            return listHistoryOrder.size();
        }
        
		@Override
		public Object getItem(final int position) {
	        return listHistoryOrder.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Always 0, so row ids cannot tell orders apart; clicks use the position instead.
			return 0;
		}
		
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			 ViewHolder holder ;
			
			if (convertView == null) {
				 
				
				 convertView = mInflater.inflate(R.layout.item_history, null);
				 holder = new ViewHolder();
				 holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tv_order_status);
				 holder.tipPrice = (TextView) convertView.findViewById(R.id.tipPrice);
				 holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
				 holder.tvOrderType = (TextView) convertView.findViewById(R.id.tv_order_type);
				 holder.tvStartAddr = (TextView) convertView.findViewById(R.id.tv_addr_start);
				 holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);
				 holder.pinLayout = (LinearLayout)convertView.findViewById(R.id.pin_layout);
				 holder.jiagelayout = (LinearLayout)convertView.findViewById(R.id.jiage_layout);
				 holder.tvPassengerSex = (TextView)convertView.findViewById(R.id.passengerSex);
				 holder.tvBondId = (TextView)convertView.findViewById(R.id.bondId);
				 convertView.setTag(holder);
			} else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			
			DriverOrder order = listHistoryOrder.get(position);
			   
			// Type "p" shows both the pin and price layouts; any other type hides only the price
			// layout and leaves the pin layout as it was.
			if(!order.getOrderType().equals("p")){
				 holder.jiagelayout.setVisibility(View.INVISIBLE);
			       
			}else{
				 holder.pinLayout.setVisibility(View.VISIBLE);
				 holder.jiagelayout.setVisibility(View.VISIBLE);
			}
			
			// A null tip shows as zero yuan rather than the text "null".
			if(order.getTips()!=null){
				holder.tipPrice.setText(order.getTips()+"元");
			}else{
				holder.tipPrice.setText("0元");
			}
			// A null or zero bond id hides the bond label; any other value shows it.
			if(order.getBondId()==null||order.getBondId()==0){
				holder.tvBondId.setVisibility(View.GONE);
			}else{
				holder.tvBondId.setVisibility(View.VISIBLE);
			}
			log("order is null==="+":"+(order != null));
			
			// Both branches show the status name; only the background differs, gray for cancelled
			// orders.
			if(order.getOrderStatus()==Constants.OrderStatus.CANCEL.getVauleInt()){
				holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
				holder.tvOrderStatus.setBackgroundResource(R.drawable.lt_gray);
				
				
			}else{
				holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
				holder.tvOrderStatus.setBackgroundResource(R.drawable.lt);
			}
			
			holder.tvStartTime.setText(order.getStartTime());
			
			//p:拼车 r:预订单
			if(order.getOrderType().equals("r")){
				holder.tvOrderType.setText("预约车");
			}else{
				holder.tvOrderType.setText("即时单");
			}
			
			
			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());
			
			
            return convertView;
		}
	}
	
	static class ViewHolder {
		public TextView tvOrderStatus;
		public TextView tipPrice;
		public TextView tvStartTime ;
		public TextView tvOrderType ;
		public TextView tvStartAddr ;
		public TextView tvEndAddr;
		public TextView tvPassengerSex;
		public TextView tvPeopleNum;
		public TextView tvReserveTime;
		public TextView tvBondId;
		public LinearLayout pinLayout;
		public LinearLayout jiagelayout;
	}
	
	/**
	 * Logs at error level under the fragment's simple class name, so these messages appear even
	 * when lower log levels are filtered.
	 */
	private void log(String msg){
		Log.e(getClass().getSimpleName(), msg);
	}
}
