/*
 * Shows one news notice in a WebView, loading its page from the server by notice id with
 * JavaScript on and covering the load with a progress dialog. Opening the page also records the
 * current notice id as the last one read in the application object and refreshes the activity's
 * new-notice mark. The id travels in the fragment arguments, so a fragment rebuilt by the system
 * through the no-argument constructor still finds it in onCreate.
 */
package com.elratia.android.taxi.driver.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.DriverApp;
import com.elratia.android.taxi.driver.R;

public class WebPage extends Fragment {
	private ActivityMain activity;
	private WebView web;
    private ProgressDialog mProgressDialog;
    private int newsId;
    
    // 系统重建页面时用无参构造，公告编号从参数里取回
    public WebPage(){
    }

    public WebPage(int newsId){
    	Bundle args=new Bundle();
    	args.putInt("newsId", newsId);
    	setArguments(args);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
		// Both the id constructor and a system rebuild supply the id through arguments, so it is
		// read from there rather than from a field set in the constructor.
		this.newsId=getArguments().getInt("newsId");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View layout=inflater.inflate(R.layout.settings_web_page, container, false);
		web=(WebView) layout.findViewById(R.id.web);
		setWebView();
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 页面没加载完就离开或重建时，关掉加载对话框
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView() {
		web.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
			}
		});
		web.getSettings().setJavaScriptEnabled(true);
		//设置最后阅读公告编号
		DriverApp myApp=(DriverApp) activity.getApplication();
		String lastNewIds=myApp.getLastNewsId();
		// The last-read id is kept as a string, so it is parsed before comparing with the current
		// id.
		int lastNewsIdInt=Integer.parseInt(lastNewIds);
		int curNewsId=myApp.getNewIds();
		// Writes only when the ids differ; for example last read 3 and current 5 stores "5".
		if(lastNewsIdInt!=curNewsId){
			myApp.setLastNewsId(""+curNewsId);
		}
		// Called after the update, so the activity's notice mark sees the id just stored.
		activity.setNewNotice();	
		
		String urlPath=Constants.SERVER_URL + "/taxi_passenger/newsShow.faces?newsId="+newsId;
		System.out.println("urlPath:"+urlPath);
		loadUrl(urlPath);
	}
	
  /**
   * The dialog is shown only when the WebView exists; onPageFinished and onDestroyView dismiss it.
   */
  public void loadUrl(String url) {
	  if(this.web!=null){
		  this.web.loadUrl(url);
		  mProgressDialog=ProgressDialog.show(activity, null, "页面加载中，请稍后..");
	  }
   }
	
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
