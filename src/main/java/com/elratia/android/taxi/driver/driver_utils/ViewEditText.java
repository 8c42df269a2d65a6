/*
 * Plain EditText subclass with only the two-argument constructor, so it can be inflated from
 * layout XML but not built in code.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框（手机号、密码、验证码、金额等），在布局文件中使用
 */
public class ViewEditText extends EditText {

	public ViewEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
