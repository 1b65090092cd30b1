/*
 * Plain data holder for one answer: its id, time text, answer text and image, the author's id,
 * avatar and nickname, and whether it was adopted. Getters and setters only store and return
 * values.
 */
package com.dorrerel.model;

public class AnswerItem {
	private int id;
	private String time;
	private String answerText;
	private String answerImg;
	private int userId;
	private String headUrl;
	private String nickName;
	/**
	 * False until set.
	 */
	private boolean adopt;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAnswerText() {
		return answerText;
	}

	public void setAnswerText(String answerText) {
		this.answerText = answerText;
	}

	public String getAnswerImg() {
		return answerImg;
	}

	public void setAnswerImg(String answerImg) {
		this.answerImg = answerImg;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public boolean getAdopt() {
		return adopt;
	}

	public void setAdopt(boolean adopt) {
		this.adopt = adopt;
	}
}
