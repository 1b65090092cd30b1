/*
 * Shows the receiver, address, order number and total amount of an order that arrives as a JSON
 * string in the "data" extra and is parsed into an Order with the application's Gson; the back
 * button closes the screen.
 */
package com.dorrerel.activities.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.model.Order;

/**代付款中了的订单详情*/
public class TransactionDetailActivity extends Activity {
	private TextView address,receiver,amount,orderNo,btnBack;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);
		initView();
	}

	private void initView() {
		address = (TextView) findViewById(R.id.address);//address
		receiver = (TextView) findViewById(R.id.receiver);//收货人
		amount = (TextView) findViewById(R.id.amount);//总的付款金额
		orderNo = (TextView) findViewById(R.id.order_no);//订单号
		String data = getIntent().getStringExtra("data");
		// Requires the "data" extra: Gson returns null for null input, and the setText calls below
		// would then throw.
		order = MyApplication.getApp().defaulGson().fromJson(data, Order.class);
		receiver.setText("收货人："+order.getReceiverName());
		address.setText("收货地址："+order.getReceiverAddress());
		orderNo.setText("订单号："+order.getOrderNo());
		amount.setText("付款金额："+order.getTotalPrice());
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 finish();
			}
		});

	}
	
}
