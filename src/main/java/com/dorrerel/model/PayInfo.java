/*
 * Maps one payment record from JSON with Gson: each field is bound to a server key by
 * @SerializedName and marked @Expose so it is kept when Gson handles only exposed fields, and
 * getters and setters give plain access.
 */
package com.dorrerel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PayInfo {
	public static final int TYPE_SHOURU = 1;
	public static final int TYPE_ZHICHU = 2;
	/**
	 * The JSON key pay_type fills type, while the key type fills draw_type; keep the two apart
	 * when changing the mapping.
	 */
	@SerializedName("pay_type")
	@Expose
	private int type;
	@SerializedName("total")
	@Expose
	private float balance;
	/**
	 * Gson parses time into a Date with its configured date format, so the server's format must
	 * match that setting.
	 */
	@SerializedName("time")
	@Expose
	private Date date;
	@SerializedName("money")
	@Expose
	private float money;
	@SerializedName("type")
	@Expose
	private int draw_type;
	@SerializedName("totalpage")
	@Expose
	private float totalpage;
	public int getType() {
		return type;
	}
	public float getTotalpage() {
		return totalpage;
	}
	public void setTotalpage(float totalpage) {
		this.totalpage = totalpage;
	}
	public int getDraw_type() {
		return draw_type;
	}
	public void setDraw_type(int draw_type) {
		this.draw_type = draw_type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public float getBalance() {
		return balance;
	}
	public float getMoney() {
		return money;
	}
	public void setMoney(float money) {
		this.money = money;
	}
	public void setBalance(float balance) {
		this.balance = balance;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}
