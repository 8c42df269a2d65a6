// Stand-in for the SlidingMenu library's SlidingMenu: a menu layout held behind the activity's content, which slides aside to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	/** 菜单在下层，内容在上层 */
	private final FrameLayout behind, above;
	private final int marginWidth, touchSlop;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private boolean menuShowing;
	private OnOpenListener onOpenListener;
	private OnClosedListener onClosedListener;
	private float downX;
	private boolean fromMargin, tapOnContent;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(INVISIBLE);
		// 左边缘 48dp 内向右滑动可拉出菜单
		marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The mode is only stored, and the menu always opens from the left, unlike the library, which
	 * also supports right and both sides.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	/** 菜单打开后内容仍露出的宽度 */
	public void setBehindOffsetRes(int dimenResId) {
		behindOffset = getResources().getDimensionPixelSize(dimenResId);
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.rightMargin = behindOffset;
		behind.setLayoutParams(lp);
	}

	/** 把活动的内容视图移入本控件的上层，再把本控件放到活动的内容区 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and only the content slides, whereas the library can also slide
		// the whole window.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behind.setVisibility(VISIBLE);
		// The content jumps into place without animation, whereas the library scrolls it smoothly.
		above.setTranslationX(Math.max(0, getWidth() - behindOffset));
		if (onOpenListener != null) {
			onOpenListener.onOpen();
		}
	}

	public void showContent() {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		above.setTranslationX(0);
		behind.setVisibility(INVISIBLE);
		if (onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			above.setTranslationX(Math.max(0, w - behindOffset));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && tapOnContent) {
			tapOnContent = false;
			showContent();
		}
		return true;
	}

	/** 菜单关闭时从左边缘向右滑动则打开菜单；菜单打开时点在露出的内容上则收起菜单 */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			fromMargin = !menuShowing && touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth;
			tapOnContent = menuShowing && downX >= above.getTranslationX();
			return tapOnContent;
		case MotionEvent.ACTION_MOVE:
			// The menu opens at once past the touch slop instead of following the finger as the
			// library's drag does.
			if (fromMargin && ev.getX() - downX > touchSlop) {
				fromMargin = false;
				showMenu();
				return true;
			}
			break;
		}
		return false;
	}

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}
}
