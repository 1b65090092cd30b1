/*
 * Displays an order that arrives as JSON in the "data" intent extra and submits it with a "send"
 * request. The order's product names (one per line), order number and total price are shown. The
 * request carries the login token and mobile from the "login" preferences plus several order ids.
 * On success, the activity removes the order's cached entry from the default preferences, returns
 * RESULT_OK and finishes; on error it shows the server message. onCreate must run initView before
 * initData, and the submit handler relies on the order that initData parses.
 */
package com.dorrerel.activities.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.MyApplication.Data2;
import com.dorrerel.model.Order;
import com.dorrerel.model.Product;
import com.dorrerel.utils.MaskDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendOrderActitity extends Activity {
	private TextView orderNo, productNames, orderTotalPrice, back, submit;
	private Button modify;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_sheet_send);
		// initView runs first because initData writes into the text views that initView looks up.
		initView();
		initData();
		registEvents();
	}

	private void initData() {
		// The whole order comes as one JSON string; with no extra the process exits instead of
		// showing an empty sheet.
		String orderStr = getIntent().getStringExtra("data");
		if (orderStr != null) {
			order = MyApplication.getApp().defaulGson()
					.fromJson(orderStr, Order.class);
			// Each name is followed by a newline and trim drops the last one, so products A and B
			// give "A\nB".
			StringBuffer sb = new StringBuffer();
			for (Product p : order.getProducts()) {
				sb.append(p.getName());
				sb.append("\n");
			}
			productNames.setText(sb.toString().trim());
			orderNo.setText(order.getOrderNo());
			// Two decimals after a yuan sign, so a total of 12.5 shows as "￥12.50".
			orderTotalPrice
					.setText(String.format("￥%.02f", order.getTotalPrice()));
		} else {
			System.exit(0);
		}
	}

	private void initView() {
		back = (TextView) findViewById(R.id.btn_back);
		modify = (Button) findViewById(R.id.modify);
		submit = (TextView) findViewById(R.id.submit);
		productNames = (TextView) findViewById(R.id.product_name);
		orderNo = (TextView) findViewById(R.id.order_no);
		orderTotalPrice = (TextView) findViewById(R.id.order_total_amount);
	}

	private void registEvents() {
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Modify does the same as back: it returns to the previous screen.
		modify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mask dialog stays up until one of the two callbacks dismisses it.
				final Dialog dialog = MaskDialog.show(SendOrderActitity.this);
				Map<String, String> map = new HashMap<String, String>();
				SharedPreferences spLogin = getSharedPreferences("login", MODE_PRIVATE);
				// Missing login values are sent as empty strings rather than left out.
				map.put("token", spLogin.getString("token", ""));
				map.put("mobile", spLogin.getString("mobile", ""));
				map.put("act", "send");
				map.put("inquiry_id", "" + order.getInquiryId());
				map.put("goods_type", order.getProductName());
				map.put("order_sn", order.getOrderNo());
				map.put("order_id", "" + order.getId());
				map.put("buyers_id", "" + order.getBuyers_id());
				MyApplication
						.getApp()
						.postData(
								"http://203.0.113.10/sfuncs/askprice_mob/flow.php",
								map, new Data2() {

									@SuppressLint("CommitPrefEdits")
									@Override
									public void onData(JSONObject data) {
										dialog.dismiss();
										SharedPreferences sp = PreferenceManager
												.getDefaultSharedPreferences(SendOrderActitity.this);
										// The key is built from the inquiry id, so inquiry 42
										// removes "order_42"; commit writes synchronously before
										// the activity finishes.
										sp.edit().remove("order_" + order.getInquiryId()).commit();
										// RESULT_OK tells the launching activity that the order
										// was sent.
										setResult(RESULT_OK);
										finish();
									}

									@Override
									public void error(int code, String msg) {
										dialog.dismiss();
										Toast.makeText(SendOrderActitity.this,
												msg, Toast.LENGTH_SHORT).show();
									}
								});
			}
		});
	}

}
