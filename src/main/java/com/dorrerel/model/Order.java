/*
 * Gson model of an order. @SerializedName maps each server key to its field. The shared Gson in
 * MyApplication does not enable @Expose filtering, so every field is mapped. id, orderNo,
 * productName and createTime have getters but no setters.
 */
package com.dorrerel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * 订单: 字段名与服务器(flow.php)一致
 */
public class Order {
	/**
	 * OrderDetailActivity sends this id back in its state-change request.
	 */
	@SerializedName("order_id")
	@Expose
	private int id;
	@SerializedName("order_sn")
	@Expose
	private String orderNo;// 订单号
	@SerializedName("inquiry_id")
	@Expose
	private int inquiryId;// 询价id
	@SerializedName("buyers_id")
	@Expose
	private int buyers_id;// 买家uid
	/**
	 * Indexes Config.OrderStatus.descSell and descBuy, so values 0 to 9 have labels. changeState
	 * overwrites it locally.
	 */
	@SerializedName("status")
	@Expose
	private int status;// 订单状态, 见Config.OrderStatus
	/**
	 * Shown with two decimals.
	 */
	@SerializedName("total_price")
	@Expose
	private double totalPrice;// 总金额
	@SerializedName("name")
	@Expose
	private String receiverName;// 收货人
	@SerializedName("buyer_mobile")
	@Expose
	private String receiverMobile;// 收货人联系方式
	@SerializedName("address")
	@Expose
	private String receiverAddress;// 收货地址
	@SerializedName("receive_time")
	@Expose
	private String receiveTime;// 收货时间(用户填写的文字)
	@SerializedName("description")
	@Expose
	private String remark;// 备注
	@SerializedName("goods_type")
	@Expose
	private String productName;// 商品型号
	/**
	 * Parsed by the shared Gson's Date adapter. When it is null the detail screen skips the line.
	 */
	@SerializedName("create_time")
	@Expose
	private Date createTime;// 下单时间
	/**
	 * Null when "goods" is absent, which showOrder checks for.
	 */
	@SerializedName("goods")
	@Expose
	private List<Product> products;// 商品列表

	public int getId() {
		return id;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public int getInquiryId() {
		return inquiryId;
	}

	public void setInquiryId(int inquiryId) {
		this.inquiryId = inquiryId;
	}

	public int getBuyers_id() {
		return buyers_id;
	}

	public void setBuyers_id(int buyers_id) {
		this.buyers_id = buyers_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getReceiverMobile() {
		return receiverMobile;
	}

	public void setReceiverMobile(String receiverMobile) {
		this.receiverMobile = receiverMobile;
	}

	public String getReceiverAddress() {
		return receiverAddress;
	}

	public void setReceiverAddress(String receiverAddress) {
		this.receiverAddress = receiverAddress;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getProductName() {
		return productName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}
}
