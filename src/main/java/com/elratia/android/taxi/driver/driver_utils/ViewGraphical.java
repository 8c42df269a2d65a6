/*
 * Custom-drawn bar chart built once from a unit label and a copied list of StatisticsMessage
 * values. onMeasure takes the full width it is allowed and a default height of 240dp. onDraw lays
 * out one equal-width slot per item along a gray axis and scales every bar against the largest
 * value. Each bar shows its value above and the last dash-separated part of its time below, the
 * unit is written past the right end of the axis, and an empty list draws only the axis, the unit
 * and a no-data message.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 收入统计柱状图：每项一根柱子，柱顶是数值，柱下是时间，横轴末端是单位
 */
public class ViewGraphical extends View {

	private String unit;
	private ArrayList<StatisticsMessage> listData;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float density;

	public ViewGraphical(Context context, AttributeSet attrs, String unit, List<StatisticsMessage> data) {
		super(context, attrs);
		this.unit = unit;
		// 复制一份，调用方会清空并重用原列表
		this.listData = new ArrayList<StatisticsMessage>(data);
		density = getResources().getDisplayMetrics().density;
		paint.setTextSize(12 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// resolveSize uses 240dp unless the parent's spec forces a height or caps it lower.
		int height = resolveSize((int) (240 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = 10 * density;
		float right = getWidth() - 40 * density; // 右边留出单位的位置
		float top = 24 * density;
		float bottom = getHeight() - 24 * density;
		float textHeight = paint.getTextSize();

		// 横轴和单位
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(density);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(unit, right, bottom + textHeight, paint);

		paint.setTextAlign(Paint.Align.CENTER);
		if (listData.isEmpty()) {
			canvas.drawText("暂无数据", (left + right) / 2, (top + bottom) / 2, paint);
			return;
		}

		// Starting at 1 keeps the divisor positive when every value is zero or negative.
		int max = 1;
		for (StatisticsMessage msg : listData) {
			max = Math.max(max, msg.value);
		}
		// E.g. a 300px-wide plot area with 5 items gives 60px slots; each bar spans 0.3 of the
		// slot on each side of its center, so 36px.
		float slot = (right - left) / listData.size();
		for (int i = 0; i < listData.size(); i++) {
			StatisticsMessage msg = listData.get(i);
			float center = left + slot * i + slot / 2;
			// Negative values clamp to a zero-height bar; e.g. value 50 with max 200 and a 160px
			// plot height puts the bar top 40px above the axis.
			float barTop = bottom - (bottom - top) * Math.max(0, msg.value) / max;

			paint.setColor(Color.rgb(46, 139, 87));
			canvas.drawRect(center - slot * 0.3f, barTop, center + slot * 0.3f, bottom, paint);

			paint.setColor(Color.DKGRAY);
			canvas.drawText(String.valueOf(msg.value), center, barTop - 4 * density, paint);
			// 时间如“2016-03”只显示最后一段
			String time = msg.time == null ? "" : msg.time.substring(msg.time.lastIndexOf('-') + 1);
			canvas.drawText(time, center, bottom + textHeight, paint);
		}
	}
}
