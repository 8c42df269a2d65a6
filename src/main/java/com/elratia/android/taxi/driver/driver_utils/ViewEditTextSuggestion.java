/*
 * Address input built from a single-line EditText, a status TextView and a suggestion ListView
 * stacked vertically in code. Typing clears any earlier selection from the view's tag and forwards
 * the text to every registered listener. setLoading shows the searching line, and setSuggestions
 * replaces it with either the result rows or a not-found message. Picking a row goes through
 * setText, which stores addr.toString() in the tag, so isTextValid tells a chosen suggestion apart
 * from free typing.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址输入框：输入关键字后显示地址建议列表，选中的地址（Addr.toString()）保存在 tag 中
 */
public class ViewEditTextSuggestion extends LinearLayout {

	public interface OnTextChangedListener {
		void onTextChanged(Editable s);
	}

	private EditText etText;
	private TextView tvLoading;
	private ListView lvSuggestion;
	private ArrayAdapter<String> adapter;
	/**
	 * Kept parallel to the adapter rows: index i in both lists refers to the same address, and the
	 * item click relies on this.
	 */
	private ArrayList<Addr> listAddr = new ArrayList<Addr>();
	private ArrayList<OnTextChangedListener> listListener = new ArrayList<OnTextChangedListener>();
	/**
	 * True only while setText(Addr) writes into etText, so the watcher skips the tag reset and the
	 * listener calls for text set in code; otherwise listeners would be told of the chosen address
	 * text as if it had been typed.
	 */
	private boolean isSettingText = false; // 代码设置文字时不通知监听

	public ViewEditTextSuggestion(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		etText = new EditText(context);
		etText.setSingleLine(true);
		etText.setHint("请输入地址");
		etText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isSettingText) {
					return;
				}
				// 手动修改后，之前选中的地址无效
				setTag(null);
				// Clearing the field hides both the status line and the list at once; non-empty
				// text leaves their visibility to setLoading and setSuggestions.
				if (s.length() == 0) {
					tvLoading.setVisibility(GONE);
					lvSuggestion.setVisibility(GONE);
				}
				for (OnTextChangedListener listener : listListener) {
					listener.onTextChanged(s);
				}
			}
		});
		addView(etText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tvLoading = new TextView(context);
		tvLoading.setText("正在搜索…");
		tvLoading.setVisibility(GONE);
		addView(tvLoading);

		lvSuggestion = new ListView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		lvSuggestion.setAdapter(adapter);
		lvSuggestion.setVisibility(GONE);
		lvSuggestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes listAddr directly, which is valid because setSuggestions fills
				// listAddr and the adapter in the same loop.
				setText(listAddr.get(position));
			}
		});
		addView(lvSuggestion, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void addOnTextChangedListener(OnTextChangedListener listener) {
		listListener.add(listener);
	}

	/** 显示选中的地址，addr 为 null 时清空 */
	public void setText(Addr addr) {
		isSettingText = true;
		// A null addr clears the text; a null key shows as empty instead of the text "null".
		etText.setText(addr == null ? "" : textOf(addr.key));
		// The caret goes to the end so further typing appends to the chosen address.
		etText.setSelection(etText.length());
		isSettingText = false;
		// The tag is set after the flag is cleared, so it holds the chosen address and isTextValid
		// becomes true; a null addr makes it false.
		setTag(addr == null ? null : addr.toString());
		tvLoading.setVisibility(GONE);
		lvSuggestion.setVisibility(GONE);
	}

	/** 是否已从建议列表中选中地址 */
	public boolean isTextValid() {
		return getTag() != null;
	}

	/** 正在查询建议地址 */
	public void setLoading() {
		tvLoading.setText("正在搜索…");
		tvLoading.setVisibility(VISIBLE);
	}

	public void setSuggestions(List<Addr> list) {
		// Both lists are cleared first, so a null or empty result never leaves stale rows that a
		// click could map to the wrong address.
		listAddr.clear();
		adapter.clear();
		if (list == null || list.isEmpty()) {
			tvLoading.setText("没有找到相关地址");
			tvLoading.setVisibility(VISIBLE);
			lvSuggestion.setVisibility(GONE);
			return;
		}
		for (Addr addr : list) {
			listAddr.add(addr);
			// Row text is the key, two spaces, then city and district joined with no separator;
			// e.g. key "Station", city "CityA", district "East" gives "Station  CityAEast".
			adapter.add(textOf(addr.key) + "  " + textOf(addr.city) + textOf(addr.district));
		}
		tvLoading.setVisibility(GONE);
		lvSuggestion.setVisibility(VISIBLE);
	}

	private static String textOf(String s) {
		return s == null ? "" : s;
	}
}
