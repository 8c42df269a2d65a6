/*
 * Holds two order slots, inflated from view_order_on_duty straight into this vertical layout. The
 * constructor looks up the eight text fields once, and each setter writes one field, adding a
 * fixed label in front of start and end addresses. hideNextOrder makes the lower slot invisible
 * rather than gone, so it keeps its space and the upper order does not move.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.driver.R;

/**
 * 上班页未完成订单的一页：上面一单（pre），下面一单（next）
 */
public class ViewOrderOnDuty extends LinearLayout {

	private TextView tvPreTime, tvPreAddrStart, tvPreAddrEnd, tvPrePosition;
	private TextView tvNextTime, tvNextAddrStart, tvNextAddrEnd, tvNextPosition;

	public ViewOrderOnDuty(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// With attachToRoot set to true, the inflated children are added directly to this
		// LinearLayout, so the findViewById calls below search them.
		LayoutInflater.from(context).inflate(R.layout.view_order_on_duty, this, true);

		tvPreTime = (TextView) findViewById(R.id.tv_pre_time);
		tvPreAddrStart = (TextView) findViewById(R.id.tv_pre_addr_start);
		tvPreAddrEnd = (TextView) findViewById(R.id.tv_pre_addr_end);
		tvPrePosition = (TextView) findViewById(R.id.tv_pre_position);
		tvNextTime = (TextView) findViewById(R.id.tv_next_time);
		tvNextAddrStart = (TextView) findViewById(R.id.tv_next_addr_start);
		tvNextAddrEnd = (TextView) findViewById(R.id.tv_next_addr_end);
		tvNextPosition = (TextView) findViewById(R.id.tv_next_position);
	}

	public void setPreOrderTime(String time) {
		tvPreTime.setText(time);
	}

	public void setPreOrderAddrStart(String addr) {
		// A null addr is joined as the text "null" after the label.
		tvPreAddrStart.setText("起：" + addr);
	}

	public void setPreOrderAddrEnd(String addr) {
		tvPreAddrEnd.setText("终：" + addr);
	}

	/** 第几单，如“1/3” */
	public void setPreOrderPosition(String position) {
		tvPrePosition.setText(position);
	}

	public void setNextOrderTime(String time) {
		tvNextTime.setText(time);
	}

	public void setNextOrderAddrStart(String addr) {
		tvNextAddrStart.setText("起：" + addr);
	}

	public void setNextOrderAddrEnd(String addr) {
		tvNextAddrEnd.setText("终：" + addr);
	}

	public void setNextOrderPosition(String position) {
		tvNextPosition.setText(position);
	}

	/** 订单数为单数时，最后一页只有上面一单 */
	public void hideNextOrder() {
		findViewById(R.id.layout_order_next).setVisibility(INVISIBLE);
	}
}
