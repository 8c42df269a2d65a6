/*
 * Tracks paging state: a rows-per-page count fixed at construction, and a current page that starts
 * at 1 and changes only through setCurPage.
 */
package com.elratia.android.entity;

/**
 * 分页信息，页码从1开始。
 */
public class PageList {
	private int rowPerPage;// 每页行数
	private int curPage = 1;

	public PageList(int rowPerPage) {
		this.rowPerPage = rowPerPage;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
}
