/*
 * Gson model of one goods line in an order: name, unit price and amount, mapped from the server
 * keys.
 */
package com.dorrerel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 订单中的一种商品
 */
public class Product {
	@SerializedName("goods_name")
	@Expose
	private String name;// 型号
	@SerializedName("price")
	@Expose
	private double price;// 单价
	/**
	 * A double, so fractional amounts survive. The detail screen prints it without grouping.
	 */
	@SerializedName("amount")
	@Expose
	private double count;// 数量

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getCount() {
		return count;
	}

	public void setCount(double count) {
		this.count = count;
	}
}
