/*
 * Shows an order passed as JSON in the "data" extra and pays for it through PayUtil. On creation
 * it broadcasts a state change with value 1. Submit stays disabled until a payment radio is
 * checked. A result with status "9000" opens TransactionDetailActivity with the order, marks the
 * order status 2, sends the pay-success and state-change broadcasts with 2, and finishes. Any
 * other status shows the result text in a toast.
 */
package com.dorrerel.activities.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.model.Order;
import com.dorrerel.utils.PayUtil;
import com.dorrerel.utils.PayUtil.PayListener;

public class PayActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {
	private RadioGroup group;
	private TextView btnCommit, btnBack;
	private Order order;
	private TextView amount, orderNo, orderType;
	private Context mContext;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		mContext = PayActivity.this;
		// mContext must be assigned first because sendStateChangeBroadcast sends through it.
		sendStateChangeBroadcast(1);
		initView();
		registEvents();
	}

	private void registEvents() {
		// submit stays disabled until a payment method is chosen
		btnCommit.setEnabled(false);
		// This listener replaces the activity-level one set in initView, so the activity's own
		// onCheckedChanged is no longer called.
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				btnCommit.setEnabled(true);
			}
		});
	}

	private void initView() {
		group = (RadioGroup) findViewById(R.id.rg_pay);
		btnCommit = (TextView) findViewById(R.id.submit);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnCommit.setOnClickListener(this);
		group.setOnCheckedChangeListener(this);
		btnBack.setOnClickListener(this);
		String orderStr = getIntent().getStringExtra("data");
		// Without the extra, a toast is shown and the process exits.
		if (orderStr == null){
			Toast.makeText(this, "订单空", Toast.LENGTH_SHORT).show();
			System.exit(0);
		} else {
		 order= MyApplication.getApp().defaulGson().fromJson(
				orderStr, Order.class);	
		 amount = (TextView)findViewById(R.id.amount);
		 // Two decimals, so a total of 99.5 is shown as 99.50.
		 amount.setText(String.format("订单总价：%.02f", order.getTotalPrice()));
		 orderNo = (TextView)findViewById(R.id.order_no);
		 orderNo.setText("订单号："+order.getOrderNo());
		 orderType = (TextView)findViewById(R.id.order_type);
		 orderType.setText("订单型号："+order.getProductName());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.submit:
			pay();
			break;
		}
	}

	private void pay() {
		PayUtil.pay(this, order, new PayListener() {
			
			@Override
			public void result(String status, String result) {
				// Only the status "9000" is treated as success; every other status shows the
				// result text and keeps the screen open.
				if (TextUtils.equals("9000", status)) {
					// 交易详情页
					Intent intent = new Intent(mContext,
							TransactionDetailActivity.class);
					// The order is serialized before setStatus(2), so the detail screen receives
					// the status it had before payment.
					intent.putExtra(
							"data",
							MyApplication.getApp().defaulGson()
									.toJson(order));
					startActivity(intent);
					order.setStatus(2);
					sendPaySucceeBroadcast(2);
					sendStateChangeBroadcast(2);
					finish();

				} else
					Toast.makeText(PayActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		default:
			break;
		}
	}

	/**
	 * Carries the new state under the "state" extra with the pay-success action.
	 */
	private void sendPaySucceeBroadcast(int state) {
		Intent intent = new Intent();
		intent.putExtra("state", state);
		intent.setAction("com.dorrerel.action.pay.succeess");
		sendBroadcast(intent);
	}
	/**
	 * Same "state" extra on a separate state-change action, sent with 1 on open and 2 after
	 * payment.
	 */
	private void sendStateChangeBroadcast(int state){
		Intent intent = new Intent();
		intent.putExtra("state", state);
		intent.setAction("com.dorrerel.state.change");
		mContext.sendBroadcast(intent);	}
}
