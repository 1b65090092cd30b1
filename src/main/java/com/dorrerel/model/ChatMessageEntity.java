/*
 * Holder for a page of chat messages, with a string result code that starts as "-1" and the total
 * page count.
 */
package com.dorrerel.model;

import java.util.ArrayList;

public class ChatMessageEntity {
	/**
	 * Public, and also reachable through getList and setList. Null until set.
	 */
	public ArrayList<Message> list;
	private String mRet = "-1";
	private int totalPage;

	public ArrayList<Message> getList() {
		return list;
	}

	public void setList(ArrayList<Message> list) {
		this.list = list;
	}

	public String getmRet() {
		return mRet;
	}

	public void setmRet(String mRet) {
		this.mRet = mRet;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
