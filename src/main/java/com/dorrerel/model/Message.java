/*
 * Chat message model. type records which side the message belongs to. getMsgType derives the
 * display kind from the photo list and the order flag, and isOrder2 tests whether a text is an
 * order JSON.
 */
package com.dorrerel.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Message {
	private int id;
	private String content;
	// 0 对方(左侧), 1 自己(右侧)
	private int type;
	private String time;
	private boolean order;
	/**
	 * Starts empty and has no setter, so getMsgType never sees null.
	 */
	private List<String> photos = new ArrayList<String>();

	public Message() {
	}

	/**
	 * Leaves photos empty and order false, so getMsgType reports text (0).
	 */
	public Message(String content, int type) {
		this.content = content;
		this.type = type;
	}

	// 1 图片, 2 订单, 0 文字
	public int getMsgType() {
		// Photos are checked first, so a message with photos and the order flag still reports 1.
		if (!photos.isEmpty()) {
			return 1;
		}
		return order ? 2 : 0;
	}

	// 文字是否为订单消息的JSON(含goods_type与order_sn)
	public static boolean isOrder2(String text) {
		// The prefix check skips parsing for plain text. For example,
		// {"goods_type":"A","order_sn":"1"} gives true, while a missing order_sn, a JSON array or
		// invalid JSON gives false.
		if (text == null || !text.trim().startsWith("{")) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(text);
			return json.has("goods_type") && json.has("order_sn");
		} catch (JSONException e) {
			return false;
		}
	}

	public void addPhoto(String photo) {
		photos.add(photo);
	}

	/**
	 * Returns the list itself, so changes to it alter this message.
	 */
	public List<String> getPhotos() {
		return photos;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isOrder() {
		return order;
	}

	public void setOrder(boolean order) {
		this.order = order;
	}
}
