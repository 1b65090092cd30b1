/*
 * Collects a new password and posts it to one of two server scripts, depending on whether the
 * screen was opened for a forgotten password or for changing one. The "from" intent extra, read
 * once in initView, sets the title, the request fields and the endpoint. onClick checks the input
 * before commitUserInfo runs the post on a background task. The outcome is shown with a toast, and
 * the screen closes only on success.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.utils.JsonUtils;
import com.dorrerel.views.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResetPwdActivity extends Activity implements View.OnClickListener {

	private Context context;
	private Button btnConfirm;
	private ClearEditText password;
	private Intent intent;
	private TextView title;
	private String from;
	private SharedPreferences sp;
	/**
	 * Holds the most recent submission; each confirm tap that passes validation replaces it with a
	 * new task.
	 */
	private AsyncTask<String, Void, Map<String, Object>> commitTask;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		setContentView(R.layout.modify_pwd);
		context = this;
		initView();
	}

	private void initView() {
		password = (ClearEditText) findViewById(R.id.edt_password);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		intent = getIntent();
		// Any value other than "modifypwd" gets the reset title, so "forgetpwd" and anything else
		// share it.
		from = intent.getStringExtra("from");		
		if(from.equals("modifypwd")){
			title.setText("修改密码");
		}else{
			title.setText("重置密码");
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			// An empty entry gets its own message first. A five-character entry such as "abcde"
			// then fails the length check, and six or more characters go on to the post.
			if (password.getText().toString().equals("")) {
					Toast.makeText(context, "密码不能为空，请输入密码！",
							Toast.LENGTH_SHORT).show();
			} else if (password.getText().toString().length() < 6) {
					Toast.makeText(context, "请输入6位或6位以上密码",
							Toast.LENGTH_SHORT).show();
				
			}else{
				commitUserInfo();
			}
			break;

		};
	}

	private void commitUserInfo() {
		commitTask = new AsyncTask<String, Void, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> orderMap = new HashMap<String, Object>();
				String mobile = intent.getStringExtra("phone");
				// The forgot path sends only the key passed in the intent. The change path sends
				// type "3", the stored key and, when one is stored, the session token. A "from"
				// value matching neither adds only mobile and psw.
				if (from.equals("forgetpwd")) {
					orderMap.put("key", intent.getStringExtra("key"));
				} else if (from.equals("modifypwd")) {					
					if (!(sp.getString("token", "").equals(""))) {
						orderMap.put("token", sp.getString("token", ""));
					}					
					orderMap.put("type", "3");
					orderMap.put("key", sp.getString("key", ""));
				}				
				orderMap.put("mobile",mobile );
				orderMap.put("psw", password.getText().toString());			
				Log.e("log", "forget orderMap keys:" + orderMap.keySet());
				// The fields go into a one-element list, which is the form getMapForPost is called
				// with.
				list.add(orderMap);
				Map<String, Object> result;
				// Only "forgetpwd" uses the forgot-password script; every other "from" value posts
				// to the reset script.
				if (from.equals("forgetpwd")) {
					result = JsonUtils
							.getMapForPost(
									"http://203.0.113.10/jsTools/quickMobileLogin/php/forgetpwd.php",
									list);
				} else {
					result = JsonUtils
							.getMapForPost(
									"http://203.0.113.10/jsTools/percenter/resetpwd.php",
									list);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				Log.e("log", "modifypwd result " + result);
				// A null result is reported as a server error. Otherwise only a "success" value
				// equal to "password success" counts as success and finishes the screen; any other
				// value shows a failure toast and leaves the user here to retry.
				if (result != null) {
					if (result.get("success").equals("password success")) {
						String tip = from.equals("modifypwd") ? "密码修改成功！" : "密码设置成功！";
							Toast.makeText(context, tip,
									Toast.LENGTH_SHORT).show();	
							finish();
					} else {
						String tip = from.equals("modifypwd") ? "密码修改失败！" : "密码设置失败！";
							Toast.makeText(context, tip,
									Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "服务器异常，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}				
			}

		};
		// The argument is never read; doInBackground takes its inputs from the activity's fields.
		commitTask.execute("");
	}

}
