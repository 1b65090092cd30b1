/*
 * Collects a password and an optional nickname, checks that the password has at least 6
 * characters, and then posts them on a background task together with the phone and token taken
 * from the launching intent. The reply's "success" value decides the outcome. On "success" the
 * token, password, nickname and mobile are written to the private "login" preferences, a login
 * action is broadcast, RESULT_OK is set and the screen closes. Any other reply, or no reply at
 * all, only shows a toast. The preferences handle is opened in onCreate, before any button click
 * can reach onPostExecute.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.utils.JsonUtils;
import com.dorrerel.views.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoSetting extends Activity implements View.OnClickListener {

	private ClearEditText nickName, password;
	private Context context;
	private Button btnConfirm;
	/**
	 * Holds the most recent submit task; each click that passes validation replaces it with a new
	 * one.
	 */
	private AsyncTask<String, Void, Map<String, Object>> commitTask;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_set);
		// The same "login" file is read by OrderCreateActivity for the token and mobile it sends
		// with orders.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		context = this;
		initView();
	}

	private void initView() {
		nickName = (ClearEditText) findViewById(R.id.edt_username);
		password = (ClearEditText) findViewById(R.id.edt_password);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			// The empty check comes first so a blank field gets its own message; otherwise "abc12"
			// (5 chars) fails the length check and "abc123" goes on to submit.
			if (password.getText().toString().equals("")) {
				Toast.makeText(context, "密码不能为空，请输入密码！", Toast.LENGTH_SHORT)
						.show();
			}
			else if (password.getText().toString().length() < 6) {
				Toast.makeText(context, "请输入6位或6位以上密码", Toast.LENGTH_SHORT)
						.show();
			} else
				commitUserInfo();
			break;

		default:
			break;
		}

	}

	/**
	 * 提交昵称和密码
	 */
	private void commitUserInfo() {
		commitTask = new AsyncTask<String, Void, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				// The request body is a one-element list holding a single map of mobile, token,
				// psw and, when given, nick.
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> orderMap = new HashMap<String, Object>();
				Intent intent = getIntent();
				String mobile = intent.getStringExtra("phone");
				String token = intent.getStringExtra("token");
				orderMap.put("mobile", mobile);
				orderMap.put("token", token);
				orderMap.put("psw", password.getText().toString());
				// The nick key is left out entirely when the nickname field is blank.
				if (!nickName.getText().toString().equals("")) {
					orderMap.put("nick", nickName.getText().toString());
				}
				list.add(orderMap);
				return JsonUtils
						.getMapForPost(
								"http://203.0.113.1/jsTools/quickMobileLogin/php/setpwd.php",
								list);
			}

			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// A null result is reported as a server error and nothing is stored.
				if (result == null) {
					Toast.makeText(context, "服务器异常，请稍后再试", Toast.LENGTH_SHORT)
							.show();
				} else if (result.get("success").equals("success")) {
					SharedPreferences.Editor editor = sp.edit();
					// Concatenating with "" stores the string form of whatever the reply holds, so
					// a missing token is stored as "null".
					editor.putString("token", result.get("token") + "");
					editor.putString("password", password.getText().toString());
					editor.putString("nick", nickName.getText().toString());
					String mobile = getIntent().getStringExtra("phone");
					editor.putString("mobile", mobile);
					editor.commit();
					Toast.makeText(context, "注册成功！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setAction("com.xiaocai.askprice.action.login");
					sendBroadcast(intent);
					setResult(Activity.RESULT_OK);
					finish();
				} else if (result.get("success").equals("mobileInvalid")) {
					Toast.makeText(context, "手机号错误！", Toast.LENGTH_SHORT).show();
				} else if (result.get("success").equals("faile")) {
					Toast.makeText(context, "用户名密码设置失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, "用户名或密码错误!", Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		commitTask.execute("");

	}
}
