/*
 * Hosts a ViewPager of at most two NewOrder pages for incoming orders. onCreate seeds the first
 * page from this fragment's own arguments. addOrder appends later orders until two pages exist,
 * then refreshes the pager and shows the second page. The adapter serves pages straight from
 * listFragment, and listCountDown gains a "7" entry for each page added.
 */
package com.elratia.android.taxi.driver.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;

import java.util.ArrayList;

/**
 * 用ViewPager显示新订单页面的容器
 */
public class OrderContainer extends Fragment {
	private ActivityMain activity;

	protected ViewPager mPager;
	protected MyViewPagerAdapter adapter;
	/**
	 * This is the adapter's only data source; the list index equals the pager position.
	 */
	protected ArrayList<NewOrder> listFragment = new ArrayList<NewOrder>();
	/**
	 * Grows in step with listFragment, one entry per page.
	 */
	protected ArrayList<String> listCountDown = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		activity = (ActivityMain) getActivity();

		// 第一个单子
		if (getArguments() != null) {
			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(getArguments());
			listFragment.add(newOrder);
			System.out.println("========加入orderContainer=======");
			listCountDown.add("7");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log("onCreateView()");

		View layout = inflater.inflate(R.layout.order_container, container,
				false);

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mPager = (ViewPager) layout.findViewById(R.id.viewpager);

		// Uses the child manager because the pages are nested inside this fragment.
		adapter = new MyViewPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return layout;
	}

	/**
	 * 添加一个订单页面。
	 *
	 * @param order
	 *            : 订单
	 * @return 是否已添加
	 */
	public boolean addOrder(OrderInfo order) {
		boolean added = false;
		// 订单最多2个
		if (listFragment.size() < 2) {
			added = true;
		} else {
			return added;
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);// 订单对象

		NewOrder newOrder = new NewOrder();
		newOrder.setArguments(bundle);
		listFragment.add(newOrder);

		listCountDown.add("7");

		// adapter and mPager are assigned in onCreateView, so addOrder must be called after it.
		adapter.notifyDataSetChanged();
		mPager.setCurrentItem(1);

		return added;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public MyOnPageChangeListener() {
		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	public class MyViewPagerAdapter extends FragmentStatePagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {// 它可能多次调用
			log("getItem(" + pos + ")");
			// Returns the stored instance each time instead of creating a new page.
			return listFragment.get(pos);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

		// 这一个方法是在调用notifyDataSetChanged()更新页面后开始执行。
		@Override
		public int getItemPosition(Object object) {
			log("getItemPosition(" + object + ")");
			// POSITION_NONE marks every page as changed, so after notifyDataSetChanged the pager
			// rebuilds all pages through getItem.
			return POSITION_NONE;
		}

	}

	private void log(String msg) {
		Log.e(OrderContainer.class.getSimpleName(), msg);
	}

}
