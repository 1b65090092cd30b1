/*
 * Holds a parsed reply with a list of AskPriceItem rows, a result code mRet defaulting to "-1", an
 * error message and a total page count, with a getter and setter for each.
 */
package com.dorrerel.model;

import java.util.ArrayList;

public class OfferpriceEntity {
	public ArrayList<AskPriceItem> list;
	private String mRet = "-1";
	private String errorMsg;
	private int totalPage;
	private Boolean noMore = false;

	public ArrayList<AskPriceItem> getList() {
		return list;
	}

	public void setList(ArrayList<AskPriceItem> list) {
		this.list = list;
	}

	public String getmRet() {
		return mRet;
	}

	public void setmRet(String mRet) {
		this.mRet = mRet;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

}
