/*
 * Subclasses SlidingDrawer without adding behaviour. Its two constructors pass the context,
 * attributes and style straight through, so inflating it from XML works as it does for
 * SlidingDrawer.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * 抽屉控件（订单/费用详情），把手和内容由布局的 android:handle、android:content 指定，
 * 打开/关闭的监听接口 OnDrawerOpenListener、OnDrawerCloseListener 继承自 SlidingDrawer
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
