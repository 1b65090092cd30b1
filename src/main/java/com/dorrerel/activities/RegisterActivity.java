/*
 * One screen serves three flows, chosen by the "from" extra: "register", "forgetpwd", and any
 * other value, which is handled as changing the password. The user enters an 11-digit mobile and
 * asks for a code, which starts a 60-second countdown on the button and calls
 * VerificationCodeUtils. The user then submits. userRegister posts the fields in an AsyncTask to
 * the endpoint for that flow. onPostExecute maps the reply's "success" value to the next screen or
 * to an error toast. A receiver for the login broadcast closes this screen; it is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.utils.CountDownButtonHelper;
import com.dorrerel.utils.JsonUtils;
import com.dorrerel.utils.VerificationCodeUtils;
import com.dorrerel.views.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private Context context;
	private TextView btnBack, title, getVerificationCode;
	private TextView policy;
	private ClearEditText mobile, verificationCode;
	private String from;
	private Button btnRegister;
	private AsyncTask<String, String, String> task;
	private AsyncTask<String, Void, Map<String, Object>> commitTask;
	private SharedPreferences sp;
	private BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		context = this;
		setContentView(R.layout.register);
		initView();
		// Closes this screen whenever the login action is broadcast, so it does not stay in the
		// back stack after login completes elsewhere.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RegisterActivity.this.finish();
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.xiaocai.askprice.action.login"));
	}

	@Override
	protected void onDestroy() {
		// Guards against unregistering a receiver that was never created.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	private void initView() {
		policy = (TextView) findViewById(R.id.policy);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		mobile = (ClearEditText) findViewById(R.id.edt_username);
		verificationCode = (ClearEditText) findViewById(R.id.edt_auth);
		getVerificationCode = (TextView) findViewById(R.id.getVerificationCode);
		getVerificationCode.setOnClickListener(this);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		// The launching Intent must supply "from"; any value other than "register" or "forgetpwd"
		// takes the change-password branch.
		from = getIntent().getStringExtra("from");
		if (from.equals("register")) {
			policy.setVisibility(View.VISIBLE);
			policy.setOnClickListener(this);
			title.setText("注册");
		} else if (from.equals("forgetpwd")) {
			title.setText("找回密码");
			btnRegister.setText("下一步");
		} else {
			title.setText("修改密码");
			// Only the change-password flow fills in the saved mobile.
			mobile.setText(""+sp.getString("mobile", ""));
			btnRegister.setText("下一步");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:// 返回
			finish();
			break;
		case R.id.getVerificationCode:// 获取验证码
			if (!mobile.getText().toString().equals("")
					&& mobile.getText().toString().length() == 11) {
				// The countdown starts before the code request is sent; when it ends, the label
				// switches to the resend text.
				CountDownButtonHelper helper = new CountDownButtonHelper(
						getVerificationCode, "", 60, 1);
				helper.setOnFinishListener(new CountDownButtonHelper.OnFinishListener() {
					@Override
					public void finish() {
						getVerificationCode.setText("重新发送");
					}
				});
				helper.start();
				// Only the change-password flow passes its name; register and forgetpwd pass an
				// empty string.
				if (from.equals("modifypwd")) {
					VerificationCodeUtils.getVerificationCode(context, mobile
							.getText().toString(), from);
				}else {
					VerificationCodeUtils.getVerificationCode(context, mobile
							.getText().toString(), "");
				}
				
			} else {
				Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.btn_register:
			if (!mobile.getText().toString().equals("")
					&& mobile.getText().toString().length() == 11) {
				// The code is only checked for being non-empty here; the server's reply decides
				// whether it matches.
				if (verificationCode.getText().toString().equals("")) {
					Toast.makeText(context, "验证码不能为空", Toast.LENGTH_LONG).show();
				} else {
					userRegister();
				}
			} else {
				Toast.makeText(context, "请输入11位手机号码", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.policy: // 用户协议
			Intent intent = new Intent(context, AboutUsActivity.class);
			intent.putExtra("from", "policy");
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	private void userRegister() {
		commitTask = new AsyncTask<String, Void, Map<String, Object>>() {
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				// The single field map is wrapped in a list because getMapForPost takes a list of
				// maps.
				List<Map<String, Object>> showlist = new ArrayList<Map<String, Object>>();
				Map<String, Object> orderMap = new HashMap<String, Object>();
				// The token is sent only when one is stored and non-empty.
				if (sp.getString("token", "") != null
						&& !(sp.getString("token", "").equals(""))) {
					orderMap.put("token", sp.getString("token", ""));
				}				
				// The change-password flow also sends type "2" and the stored "key" value.
				if (from.equals("modifypwd")) {
					orderMap.put("type", "2");
					orderMap.put("key", sp.getString("key", ""));
				}
				orderMap.put("mobile", mobile.getText().toString());
				orderMap.put("verify", "" + verificationCode.getText());
				showlist.add(orderMap);
				Log.e("log", "commit list keys:" + orderMap.keySet());
				Map<String, Object> map = null;
				// The endpoint follows "from": register, forgetpwd, or otherwise password reset.
				if (from.equals("register")) {
					map = JsonUtils
							.getMapForPost(
									"http://203.0.113.1/jsTools/quickMobileLogin/php/regist.php",
									showlist);
				} else if (from.equals("forgetpwd")) {
					map = JsonUtils
							.getMapForPost(
									"http://203.0.113.1/jsTools/quickMobileLogin/php/forgetpwd.php",
									showlist);
				} else {
					map = JsonUtils.getMapForPost(
							"http://203.0.113.1/jsTools/percenter/resetpwd.php", showlist);
				}
				return map;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				Log.e("log", "register: " + (result == null ? null : result.get("success")));
				// A null result from getMapForPost is reported as a server error.
				if (result == null) {
					Toast.makeText(context, "服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
				} else {
					if (from.equals("register")) {
						// On success the phone and the returned token go to UserInfoSetting, and
						// this screen closes.
						if (result.get("success").equals("regist success")) {
							Intent intent = new Intent(context,
									UserInfoSetting.class);
							intent.putExtra("phone", mobile.getText()
									.toString());
							intent.putExtra("token", ""+result.get("token"));
							startActivity(intent);
							finish();
						} else {
							// Each known failure string gets its own message; any other value gets
							// the general failure toast.
							if (result.get("success").equals("user exist")) {
								Toast.makeText(context, "该用户已存在！", Toast.LENGTH_SHORT).show();
							} else if (result.get("success").equals(
									"mobileInvalid")) {
								Toast.makeText(context, "手机号错误！", Toast.LENGTH_SHORT).show();
							} else if (result.get("success").equals("keyerror")) {
								Toast.makeText(context, "验证码错误！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "注册失败！", Toast.LENGTH_SHORT).show();
							}
						}
					} else if (from.equals("forgetpwd")) {
						Log.e("log", "forgetpwd error："+result.get("success"));
						// This flow's success value is "success", not "regist success".
						if (result.get("success").equals("success")) {
							Intent intent = new Intent(context,
									ResetPwdActivity.class);
							// The key returned by the server is passed to ResetPwdActivity along
							// with the flow name and phone.
							intent.putExtra("key", ""+result.get("key"));
							intent.putExtra("from", from);
							intent.putExtra("phone",mobile.getText().toString());
							startActivity(intent);
							finish();
						} else {
							if(result.get("success").equals("mobileInvalid")){
								Toast.makeText(context, "手机号错误！", Toast.LENGTH_SHORT).show();
							}else if(result.get("success").equals("keyerror")){
								Toast.makeText(context, "验证码错误！", Toast.LENGTH_SHORT).show();
							}else if(result.get("success").equals("user not null")){
								Toast.makeText(context, "该手机号未注册，请先注册！", Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(context, "找回密码失败！", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// The change-password flow passes only the phone and "modifypwd"; its
						// failure messages match the forgetpwd branch.
						if (result.get("success").equals("success")) {
							Intent intent = new Intent(context,
									ResetPwdActivity.class);
							intent.putExtra("phone",mobile.getText().toString());
							intent.putExtra("from", "modifypwd");
							startActivity(intent);
							finish();
						} else {
							if(result.get("success").equals("mobileInvalid")){
								Toast.makeText(context, "手机号错误！", Toast.LENGTH_SHORT).show();
							}else if(result.get("success").equals("keyerror")){
								Toast.makeText(context, "验证码错误！", Toast.LENGTH_SHORT).show();
							}else if(result.get("success").equals("user not null")){
								Toast.makeText(context, "该手机号未注册，请先注册！", Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(context, "找回密码失败！", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}

		};
		// execute runs doInBackground on a worker thread, then onPostExecute on the main thread.
		commitTask.execute("");
	}

}
