/*
 * Shows a phone-number and password login form, prefilled from the private "login" preferences,
 * and posts the credentials with Volley by handing the request to the application object's add
 * method. Clicks are routed by view id in onClick, and the login button validates the fields
 * before userLogin sends anything. On a success reply the token, credentials and profile fields
 * are written to the same preferences, result code 4 is set and a login broadcast is sent, which
 * this activity's own receiver answers by finishing. The other failure paths either show a toast
 * or clear the stored token and show one.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrerel.MyApplication;
import com.dorrerel.utils.NetWorkUtils;
import com.dorrerel.utils.RegexUtil;
import com.dorrerel.views.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView btnBack, btnRegister, forgetPwd;
	private ClearEditText mobile, password;
	private Button btnLogin;
	private Context context;
	private SharedPreferences sp;
	private ProgressDialog pd;
	private BroadcastReceiver broadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		context = this;
		sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		initView();
		
		// 退出当前activity
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// The receiver listens for the same action that the success path sends, so a successful
		// login closes this screen; it stays registered until onDestroy, so any other sender of
		// that action closes it too.
		registerReceiver(broadcastReceiver, new IntentFilter("com.xiaocai.askprice.action.login"));
	}

	@Override
	protected void onDestroy() {
		// Registration happens in onCreate, so the receiver is set whenever onCreate completed;
		// the null check covers the case where it did not.
		if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void initView() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		mobile = (ClearEditText) findViewById(R.id.edt_username);
		password = (ClearEditText) findViewById(R.id.edt_password);
		// Each field is prefilled only when an earlier successful login stored a non-empty value
		// for it.
		if(!sp.getString("mobile", "").equals("")){
			mobile.setText(sp.getString("mobile", ""));
		}
		if(!sp.getString("password", "").equals("")){
			password.setText(sp.getString("password", ""));
		}
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);

		forgetPwd = (TextView) findViewById(R.id.forgetPwd);
		forgetPwd.setOnClickListener(this);

		btnRegister = (TextView) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btnLogin:
			// Checks run in order and stop at the first failure: empty phone, empty password,
			// phone rejected by RegexUtil.checkCellphone, then a password shorter than 6
			// characters. For example, a valid number with password "12345" (length 5) only shows
			// the password toast.
			if (mobile.getText().toString().equals("")) {
				Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
			} else if (password.getText().toString().equals("")) {
				Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (!RegexUtil.checkCellphone(mobile.getText().toString())) {
				Toast.makeText(context, "手机号不对，请重输", Toast.LENGTH_SHORT).show();
			} else if (password.getText().length() < 6) {
				Toast.makeText(context, "密码错误，请重输", Toast.LENGTH_SHORT).show();
			}else{
				userLogin();
			}
			break;
		case R.id.forgetPwd:
			// Both the forgot-password and register links open RegisterActivity; only the "from"
			// extra ("forgetpwd" or "register") tells it which flow to run.
			Intent it = new Intent(context,RegisterActivity.class);
			it.putExtra("from", "forgetpwd");
			startActivity(it);
			break;
		case R.id.btnRegister:
			Intent intent = new Intent(context,RegisterActivity.class);
			intent.putExtra("from", "register");
			startActivity(intent);
			break;
		}
	}


	private void userLogin(){
		// With no network the stored token is removed, so the user counts as logged out, and no
		// request is made.
		if (!NetWorkUtils.isNetworkAvailable(this)) {
			sp.edit().remove("token").commit();
			pd.dismiss();
			Toast.makeText(context, "网络不可用，请检查网络是否已连接",
					Toast.LENGTH_SHORT).show();
		} else {
			pd.show();
			
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					"http://203.0.113.1/jsTools/quickMobileLogin/php/mobquicklogin.php", new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							pd.dismiss();
							JSONObject jsonObject ;
							try {
								jsonObject = new JSONObject(response);
								// The reply must be a JSON object whose "success" field equals the
								// string "success"; any other value, such as "user not exist",
								// goes to the failure toasts.
								if ("success".equals(jsonObject.get("success"))) {
									SharedPreferences.Editor editor = sp.edit();
									// getString throws JSONException if token, nick, uid, photo or
									// info is missing. That exception jumps to the catch before
									// commit, so none of these values are saved.
									editor.putString("token", jsonObject.getString("token"));
									editor.putString("mobile", mobile.getText().toString());
									editor.putString("password", password.getText().toString());
									editor.putString("nick", jsonObject.getString("nick"));
									editor.putString("uid", jsonObject.getString("uid"));
									editor.putString("head", jsonObject.getString("photo"));
									editor.putString("intro", jsonObject.getString("info"));
									editor.commit();
									// MainActivity checks for this result code 4 on request 100
									// and then switches to the profile tab.
									setResult(resultCode);
									Toast.makeText(context, "登录成功！", Toast.LENGTH_SHORT)
											.show();
									// This broadcast triggers the receiver registered in onCreate,
									// which finishes this activity after the result has been set.
									Intent loginIntent = new Intent("com.xiaocai.askprice.action.login");
									sendBroadcast(loginIntent);
								} else {
									if (jsonObject.get("success").equals(
											"user not exist")) {
										Toast.makeText(context, "您还未注册，请先注册!",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(context,
												"用户名或密码错误!", Toast.LENGTH_SHORT)
												.show();
									}
								}
							} catch (JSONException e) {
								// A reply that is not valid JSON or that lacks a required field is
								// logged raw, and the token is cleared.
								e.printStackTrace();
								Log.v("main", response);
								sp.edit().remove("token").commit();
								Toast.makeText(context, "服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.v("main", error.toString());
							Toast.makeText(LoginActivity.this, "服务器忙", Toast.LENGTH_SHORT)
									.show();
							sp.edit().remove("token").commit();
							pd.dismiss();
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("mobile", mobile.getText().toString());
					map.put("psw", password.getText().toString());
					return map;
				}
			};
			
			// The request is passed to the application object, whose listener only shows the
			// message given to error as a toast.
			MyApplication app = (MyApplication) getApplication();
			app.add(stringRequest, new MyApplication.Listener() {
				@Override
				public void error(String msg) {
					Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * This result code is passed to setResult on success and compared in
	 * MainActivity.onActivityResult.
	 */
	public static final int resultCode = 4;
}
