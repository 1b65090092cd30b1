/*
 * Manages the bound withdrawal account. On creation it posts a "binding" request with only the
 * login token and mobile, then fills the account and name fields from the reply. On commit, after
 * non-empty checks, it posts the same action with the card and countname added, and shows the
 * result. Both paths share bindAccount and differ only by the flag, which decides the extra
 * parameters, the dialog handling and whether the user sees a toast.
 */
package com.dorrerel.activities.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.MyApplication.Data2;
import com.dorrerel.utils.MaskDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAccountActivity extends Activity implements OnClickListener {
	private Context context;
	private EditText account, name;
	private TextView btnBack;
	private Button btnCommit;
	private String card, countName;
	/**
	 * Set only just before a "bind" request, and touched only by callbacks whose flag is "bind",
	 * so the "init" query never uses it.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = BindAccountActivity.this;
		setContentView(R.layout.bind_account);
		initView();
		// Loads the currently bound account as soon as the screen opens.
		bindAccount("init");
	}

	private void initView() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		account = (EditText) findViewById(R.id.account);
		name = (EditText) findViewById(R.id.name);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_commit:
			if (TextUtils.isEmpty(account.getText()) ) {
				Toast.makeText(context, "支付宝帐号不能为空", Toast.LENGTH_LONG).show();
			} else if(TextUtils.isEmpty(name.getText())){
				Toast.makeText(context, "开户名不能为空", Toast.LENGTH_LONG).show();
			} else {
				// Kept in fields because bindAccount reads them when building the "bind" request.
				card = account.getText() + "";
				countName=name.getText()+"";
				dialog = MaskDialog.show(context);
				bindAccount("bind");
			}
			break;
		}
	}

	// "init" only queries the bound account; "bind" also sends card and name
	private void bindAccount(final String flag) {
		Map<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		map.put("token", sp.getString("token", ""));
		map.put("mobile", sp.getString("mobile", ""));
		map.put("act", "binding");
		if (flag.equals("bind")) {
			map.put("card", card);
			map.put("countname", countName);
		}
		MyApplication.getApp().postData(
				"http://203.0.113.10/sfuncs/askprice_mob/flow.php", map,
				new Data2() {

					@Override
					public void onData(JSONObject data) {
						// Only a bind confirms with a toast and closes the dialog; the initial
						// query fills fields silently.
						if (flag.equals("bind")) {
							dialog.dismiss();
							Toast.makeText(context, "账户已绑定", Toast.LENGTH_SHORT)
									.show();
						}
						// Both paths copy "card" and "countname" from the reply. If "card" is
						// present but "countname" is missing, the account is filled, the name is
						// not, and the exception is only printed.
						try {
							Log.e("log", "bind msg："+data.getString("card"));
							account.setText(data.getString("card"));
							name.setText(data.getString("countname"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error(int code, String msg) {
						Log.e("log", "bind msg error："+msg);
						// Errors from the initial query are only logged, so the form simply stays
						// empty.
						if (flag.equals("bind")) {
							dialog.dismiss();
							Toast.makeText(context, msg, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}
}
