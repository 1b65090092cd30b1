/*
 * Order detail screen. It loads one order by the "order_id" extra, shows its fields, and lets a
 * buyer confirm or reject an order in status 9. initData posts act=select and hands the decoded
 * Order to showOrder. showStatus picks the seller or buyer label, shows the action bar only for a
 * buyer at status 9, and sets the activity result to the status. changeState posts act=click with
 * the saved login token and mobile. On success it writes the sent state into the local order and
 * reruns showStatus, so the label, buttons and result update without reloading.
 */
package com.dorrerel.activities.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.Config;
import com.dorrerel.MyApplication;
import com.dorrerel.model.Order;
import com.dorrerel.model.Product;
import com.dorrerel.utils.DateFormat;
import com.dorrerel.utils.MaskDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 订单详情: 买家在此确认或拒绝卖家发来的意向订单(状态9)
 * 返回的resultCode为订单当前的状态
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {
	private TextView btnBack, orderNo, status, productName, totalAmount, time;
	private TextView receiverName, receiverMobile, receiverAddress, receiveTime, remark;
	private LinearLayout bottomBuy;
	private Button confirm, cancel;
	/**
	 * Null until initData's reply arrives. showOrder, showStatus and changeState all read it.
	 */
	private Order order;
	/**
	 * Falls back to 0 when the extra is missing.
	 */
	private int orderId;
	/**
	 * Chooses the seller or buyer label table, and hides the buyer actions for sellers.
	 */
	private boolean isSell;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_sheet_detail);
		orderId = getIntent().getIntExtra("order_id", 0);
		isSell = getIntent().getBooleanExtra("isSell", false);
		initView();
		initData();
	}

	private void initView() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		orderNo = (TextView) findViewById(R.id.order_no);
		status = (TextView) findViewById(R.id.status);
		time = (TextView) findViewById(R.id.time);
		productName = (TextView) findViewById(R.id.product_name);
		totalAmount = (TextView) findViewById(R.id.order_total_amount);
		receiverName = (TextView) findViewById(R.id.receiver_name);
		receiverMobile = (TextView) findViewById(R.id.receiver_mobile);
		receiverAddress = (TextView) findViewById(R.id.receiver_address);
		receiveTime = (TextView) findViewById(R.id.receive_time);
		remark = (TextView) findViewById(R.id.remark);
		bottomBuy = (LinearLayout) findViewById(R.id.bottom_buy);
		confirm = (Button) findViewById(R.id.confirm);
		cancel = (Button) findViewById(R.id.cancel);
		btnBack.setOnClickListener(this);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	private void initData() {
		// The mask dialog is dismissed in both callbacks.
		final Dialog dialog = MaskDialog.show(this);
		Map<String, String> map = new HashMap<String, String>();
		map.put("act", "select");
		map.put("order_id", orderId + "");
		// The select request sends only act and order_id.
		MyApplication.getApp().postData("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map, new MyApplication.Data<Order>() {

			@Override
			public void onData(Order data) {
				dialog.dismiss();
				order = data;
				showOrder();
			}

			@Override
			public void error(int code, String msg) {
				dialog.dismiss();
				Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
				// Finishes without calling setResult, so the caller receives RESULT_CANCELED.
				finish();
			}
		}, Order.class);
	}

	/**
	 * 显示订单内容
	 */
	private void showOrder() {
		orderNo.setText("订单号：" + order.getOrderNo());
		showStatus();
		if (order.getCreateTime() != null) {
			time.setText("下单时间：" + DateFormat.format(order.getCreateTime()));
		}
		NumberFormat nf = NumberFormat.getInstance();
		// With grouping off, 1200 prints as "1200", not "1,200". A count of 2.0 prints as "2" and
		// 1.5 as "1.5".
		nf.setGroupingUsed(false);
		StringBuffer sb = new StringBuffer();
		if (order.getProducts() != null) {
			for (Product p : order.getProducts()) {
				sb.append(p.getName());
				sb.append("    ￥");
				// Two decimals, so a price of 12.5 shows as 12.50.
				sb.append(String.format("%.02f", p.getPrice()));
				sb.append(" × ");
				sb.append(nf.format(p.getCount()));
				sb.append("\n");
			}
		}
		// trim drops the newline after the last product. With no products the text is empty.
		productName.setText(sb.toString().trim());
		totalAmount.setText(String.format("￥%.02f", order.getTotalPrice()));
		receiverName.setText(order.getReceiverName());
		receiverMobile.setText(order.getReceiverMobile());
		receiverAddress.setText(order.getReceiverAddress());
		receiveTime.setText(order.getReceiveTime());
		remark.setText(order.getRemark());
	}

	/**
	 * 显示订单状态; 只有买家面对意向订单(状态9)时可确认或拒绝
	 */
	private void showStatus() {
		int s = order.getStatus();
		// The status indexes the arrays directly, so valid values are 0 to 9. For example, status
		// 2 shows descSell[2] to a seller and descBuy[2] to a buyer.
		status.setText(isSell ? Config.OrderStatus.descSell[s] : Config.OrderStatus.descBuy[s]);
		bottomBuy.setVisibility(!isSell && s == 9 ? View.VISIBLE : View.GONE);
		// The result code is the current status. Because changeState calls showStatus again, the
		// result follows the latest change.
		setResult(s);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.confirm:// 确认订单
			// Confirming sends state 1 at once. Rejecting asks first and then sends state 0.
			changeState(1);
			break;
		case R.id.cancel:// 拒绝订单
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您确定拒绝该订单么？")
					.setCancelable(true)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							changeState(0);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
			break;
		}
	}

	/**
	 * 修改订单状态
	 */
	private void changeState(final int state) {
		Map<String, String> map = new HashMap<String, String>();
		// Token and mobile come from the "login" preferences, and are empty strings when absent.
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		map.put("token", sp.getString("token", ""));
		map.put("mobile", sp.getString("mobile", ""));
		map.put("act", "click");
		// Uses the id of the loaded order, not the orderId extra.
		map.put("order_id", order.getId() + "");
		map.put("state", state + "");
		final Dialog dialog = MaskDialog.show(this);
		MyApplication.getApp().postData("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map, new MyApplication.Success() {

			@Override
			public void success(String string) {
				dialog.dismiss();
				// Updates only the local copy. Confirming sets the status to 1, which hides the
				// buttons (the status is no longer 9) and sets the result to 1.
				order.setStatus(state);
				showStatus();
				Toast.makeText(OrderDetailActivity.this, state == 1 ? "已确认订单" : "已拒绝订单", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void error(int code, String msg) {
				dialog.dismiss();
				// On failure the status and buttons stay as they were, so the user can try again.
				Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
