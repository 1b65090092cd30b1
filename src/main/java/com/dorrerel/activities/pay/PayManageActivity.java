/*
 * Shows the signed-in user's account balance, fetched from the server, and opens the
 * balance-detail and withdrawal screens only after that fetch has succeeded. onCreate binds the
 * views, starts the fetch and registers a receiver for the apply_cash action, so each such
 * broadcast triggers a fresh fetch; onDestroy unregisters it. The fetch callback and the click
 * handler share two fields: amount, and the noAccount flag that says whether amount holds a usable
 * value.
 */
package com.dorrerel.activities.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.utils.NumberFormat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManageActivity extends Activity implements View.OnClickListener {

	private TextView btnBack,withDraw,balance;;
	private RelativeLayout accountBalance;
	/**
	 * True until a response with a readable totalmoney arrives; every fetch sets it back to true
	 * first, so clicks made during a refetch are refused.
	 */
	private boolean noAccount;
	private Context mContext;
	/**
	 * Raw balance text from the server; read only when noAccount is false.
	 */
	private String amount;
	private BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_manage);
		mContext = this;
		// initView must run before initData, because the fetch callback writes into the balance
		// view.
		initView();
		initData();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				initData();
			}
		};
		registerReceiver(broadcastReceiver,new IntentFilter("com.dorrerel.action.apply_cash"));
	}

	private void initData() {
		HashMap<String, String> map = new HashMap<String, String>();
		SharedPreferences spLogin = getSharedPreferences("login", MODE_PRIVATE);
		map.put("mobile", spLogin.getString("mobile", ""));
		map.put("token", spLogin.getString("token", ""));
		map.put("act", "accmoney");
		// Set before posting, so a failed request or a response without totalmoney leaves the
		// screen treating the account as absent.
		noAccount = true;
		MyApplication.getApp().postData("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map, new MyApplication.Data2() {
			@Override
			public void onData(JSONObject data) {
				try {
					// If totalmoney is missing, the JSONException skips both the text update and
					// the flag clear, and the previously shown balance stays.
					amount = data.getString("totalmoney");
					balance.setText(NumberFormat.format(amount));
					noAccount = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void error(int code, String msg) {
				// Only shows the message; noAccount stays true.
				Toast.makeText(PayManageActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void initView() {
		accountBalance = (RelativeLayout) findViewById(R.id.account_balance);
		accountBalance.setOnClickListener(this);
		balance = (TextView) findViewById(R.id.balance);
		
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		withDraw = (TextView) findViewById(R.id.with_draw);
		withDraw.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.account_balance:
			if(noAccount) {
				Toast.makeText(mContext, "没有账户信息", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(mContext,PaymentDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.with_draw:
			if(noAccount) {
				Toast.makeText(mContext, "没有账户信息", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent it = new Intent(mContext,ApplyCashActivity.class);
			// The extra is a double, so "12.50" becomes 12.5; non-numeric text makes parseDouble
			// throw NumberFormatException.
			it.putExtra("balance", Double.parseDouble(amount));
			startActivity(it);
			break;
		}

	}
	@Override
	protected void onDestroy() {
		if(broadcastReceiver!=null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}
}
