/*
 * Plain holder for an update check result: an integer result code, an update URL, a description, a
 * version code and name, and an images string. Setters fill it and getters read it, with no
 * checks, and unset fields keep Java's zero or null.
 */
package com.dorrerel.model;

public class UpdateCheckEntity {
	private int mResult;
	private String mUpdateUrl;
	private String mDesc;
	private int mVersionCode;
	private String mVersionName;
	private String mImages;

	public void setResult(int result) {
		this.mResult = result;
	}

	public void setUpdateUrl(String url) {
		this.mUpdateUrl = url;
	}

	public void setDesc(String desc) {
		this.mDesc = desc;
	}

	public void setVersionCode(int versionCode) {
		this.mVersionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.mVersionName = versionName;
	}

	public void setImages(String images) {
		this.mImages = images;
	}

	public int getResult() {
		return mResult;
	}

	public String getUpdateUrl() {
		return mUpdateUrl;
	}

	public String getDesc() {
		return mDesc;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public String getImages() {
		return mImages;
	}
}
