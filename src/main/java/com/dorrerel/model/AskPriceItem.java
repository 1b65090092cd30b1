/*
 * Plain data holder for one price question: its id, time text, question text and image, the
 * asker's id, nick and avatar, an answer count, and one nested AnswerItem.
 */
package com.dorrerel.model;

public class AskPriceItem {
	private int id;
	private String time;
	private String questionText;
	private String questionImg;
	private int userId;
	private String nick;
	private String head;
	private int answerNum;
	/**
	 * A single answer reference. Nothing here keeps it consistent with answerNum, and it is null
	 * until set.
	 */
	private AnswerItem answerItem;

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

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public String getQuestionImg() {
		return questionImg;
	}

	public void setQuestionImg(String questionImg) {
		this.questionImg = questionImg;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getAnswerNum() {
		return answerNum;
	}

	public void setAnswerNum(int answerNum) {
		this.answerNum = answerNum;
	}

	public AnswerItem getAnswerItem() {
		return answerItem;
	}

	public void setAnswerItem(AnswerItem answerItem) {
		this.answerItem = answerItem;
	}
}
