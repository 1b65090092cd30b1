/*
 * Holds a reply with a result code mRet that starts as "-1" and an error text.
 */
package com.dorrerel.model;

public class PostSendFileEntity {
	private String mRet = "-1";
	private String error;

	public String getmRet() {
		return mRet;
	}

	public void setmRet(String mRet) {
		this.mRet = mRet;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

}
