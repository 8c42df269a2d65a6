/*
 * Horizontal, centered status row holding a small spinner and a padded message; it is already in
 * the loading state when constructed. showLoading and showNoResult both make the row visible again
 * after hide, and differ only in whether the spinner shows and which text appears.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表的加载状态：正在加载 / 没有结果 / 隐藏
 */
public class ViewLoading extends LinearLayout {

	private ProgressBar progressBar;
	private TextView tvMsg;

	public ViewLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		addView(progressBar);

		tvMsg = new TextView(context);
		// 8dp of padding converted to pixels with the screen density, e.g. 16px at density 2.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		tvMsg.setPadding(padding, padding, padding, padding);
		addView(tvMsg);

		showLoading();
	}

	/** 显示“正在加载” */
	public void showLoading() {
		progressBar.setVisibility(VISIBLE);
		tvMsg.setText("正在加载…");
		setVisibility(VISIBLE);
	}

	/** 没有数据时显示提示文字 */
	public void showNoResult(String msg) {
		progressBar.setVisibility(GONE);
		tvMsg.setText(msg);
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
