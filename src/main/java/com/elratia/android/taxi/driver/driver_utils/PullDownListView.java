/*
 * Wraps a ListView in a FrameLayout to add pull-to-refresh and load-more. A zero-height header row
 * grows as the finger drags down from the top of the list. Releasing it past about 50dp calls
 * onRefresh. The footer row calls onLoadMore when tapped or, with autoLoadMore on, when scrolling
 * stops on the last row. The isRefreshing and isLoadingMore flags block overlapping requests until
 * the owner calls onRefreshComplete or onLoadMoreComplete.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表。
 * mListView 的第一行是下拉时出现的表头（position 0），最后一行是“加载更多”。
 */
public class PullDownListView extends FrameLayout {

	public interface OnRefreshListioner {
		/** 下拉松开后刷新 */
		void onRefresh();

		/** 加载下一页 */
		void onLoadMore();
	}

	public ListView mListView;
	private TextView header;
	private TextView footer;
	private OnRefreshListioner refreshListioner;

	/**
	 * 50dp converted to pixels, for example 100px at density 2.0; it is also the footer's fixed
	 * height.
	 */
	private int headerHeight; // 松开即刷新的高度
	private boolean autoLoadMore = false;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private boolean isPulling = false;
	private float startY;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);

		mListView = new ListView(context);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// The header starts at height 0, so it stays invisible until pulled.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		// Header and footer are added as non-selectable rows, so the first data row sits at list
		// position 1.
		mListView.addHeaderView(header, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
		footer.setText("加载更多");
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		mListView.addFooterView(footer, null, false);

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onListTouch(event);
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑到底部时自动加载下一页
				if (autoLoadMore && scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setRefreshListioner(OnRefreshListioner listioner) {
		this.refreshListioner = listioner;
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
	}

	/** 刷新完成，收起表头 */
	public void onRefreshComplete() {
		isRefreshing = false;
		setHeaderHeight(0);
	}

	/** 加载更多完成 */
	public void onLoadMoreComplete() {
		isLoadingMore = false;
		footer.setText("加载更多");
	}

	private void loadMore() {
		// Ignored while a load or refresh is running, or when no listener is set, so only one
		// request runs at a time.
		if (isLoadingMore || isRefreshing || refreshListioner == null) {
			return;
		}
		isLoadingMore = true;
		footer.setText("正在加载…");
		refreshListioner.onLoadMore();
	}

	private boolean isAtTop() {
		// The list is at the top when the header row is first and not scrolled above the list's
		// edge; a list with no children also counts as the top.
		return mListView.getFirstVisiblePosition() == 0
				&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
	}

	private boolean onListTouch(MotionEvent event) {
		// During a refresh every touch passes straight to the list, so a second pull cannot start.
		if (isRefreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			isPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isPulling) {
				// Before a pull begins, moving up or not yet being at the top resets startY. The
				// pull distance is then measured from where the list reached the top.
				if (!isAtTop() || event.getY() <= startY) {
					// 还没到顶部，从这里重新计算下拉距离
					startY = event.getY();
					return false;
				}
				isPulling = true;
				// 列表本身不再处理这次触摸
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancel);
				cancel.recycle();
			}
			// The header grows at half the finger distance: a 240px drag gives 120px, past the
			// 100px threshold at density 2.0.
			int height = (int) Math.max(0, (event.getY() - startY) / 2);
			setHeaderHeight(height);
			header.setText(height >= headerHeight ? "松开刷新" : "下拉刷新");
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isPulling) {
				isPulling = false;
				// A refresh starts only on a real ACTION_UP past the threshold with a listener
				// set; a cancel or a short pull collapses the header.
				if (header.getLayoutParams().height >= headerHeight && refreshListioner != null
						&& event.getAction() == MotionEvent.ACTION_UP) {
					isRefreshing = true;
					// The header is held at the threshold height while refreshing, until
					// onRefreshComplete sets it back to 0.
					setHeaderHeight(headerHeight);
					header.setText("正在刷新…");
					refreshListioner.onRefresh();
				} else {
					setHeaderHeight(0);
				}
				// Consumes the release so the list does not also treat it as a tap.
				return true;
			}
			break;
		}
		return false;
	}

	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		// Reuses the header's own layout params; setting them again makes the list lay the header
		// out at the new height.
		params.height = height;
		header.setLayoutParams(params);
	}
}
