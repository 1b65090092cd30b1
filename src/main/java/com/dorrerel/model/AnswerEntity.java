/*
 * Holds a parsed reply carrying a list of AnswerItem rows, a result code mRet that stays "-1"
 * until set, an error message and a total page count, each read and written through a getter and
 * setter.
 */
package com.dorrerel.model;

import java.util.ArrayList;

public class AnswerEntity {
	public ArrayList<AnswerItem> answerList;
	private String mRet = "-1";
	private String errorMsg;
	private int totalPage;
	private Boolean noMore = false;

	public ArrayList<AnswerItem> getAnswerList() {
		return answerList;
	}

	public void setAnswerList(ArrayList<AnswerItem> answerList) {
		this.answerList = answerList;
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
