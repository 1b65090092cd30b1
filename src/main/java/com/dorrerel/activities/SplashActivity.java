/*
 * Shows the launch screen for about two seconds, then opens MainActivity and closes itself. On
 * creation it drops any stored token. When a mobile number and password are stored, it logs in
 * again through Volley so a fresh token and profile can be saved. It also starts ServiceOdaCad and
 * queues the delayed switch. The login and the timer run independently, so MainActivity may open
 * before the login response arrives.
 */
package com.dorrerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrerel.MyApplication;
import com.dorrerel.service.ServiceOdaCad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//启动界面
public class SplashActivity extends BroadcastActivity {

	private SharedPreferences sp;
	private AsyncTask<String, Void, Map<String, Object>> commitTask;

	/**
	 * The background step does nothing. Its only effect is that onPostExecute, on the main thread,
	 * posts message 1 with a 2000 ms delay.
	 */
	private void doBackTask() {
		// 执行后台操作
		AsyncTask<Void, Void, Void> doInBackTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessageDelayed(msg, 2000);
			}
		};
		doInBackTask.execute();
	}

	/**
	 * Only message 1 is acted on. onDestroy removes pending ones, so a splash closed early does
	 * not launch MainActivity afterwards.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		// The token is removed at every launch, so any token seen later comes from this launch's
		// login.
		sp.edit().remove("token").commit();
		if(!(sp.getString("mobile", "")).equals("") && !(sp.getString("password", "")).equals("")){
			login();
		}
		doBackTask();

		Intent svrIntent = new Intent(getApplicationContext(),
				ServiceOdaCad.class);
		svrIntent.putExtra("com.dorrerel.SQ.START_SERVICE_TYPE", 1005);
		getApplicationContext().startService(svrIntent);
		
	}

	@Override
	protected void onDestroy() {
		handler.removeMessages(1);
		super.onDestroy();
	}
	
	//登录
		protected void login() {
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/jsTools/quickMobileLogin/php/mobquicklogin.php", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Only a "success" field equal to "success" stores the returned token,
						// nick, uid, photo (as "head") and info (as "intro"). getString throws if
						// any of these is missing, reaching the catch before commit, so none of
						// them is saved.
						if ("success".equals(jsonObject.get("success"))) {
							SharedPreferences.Editor edit = sp.edit();
							edit.putString("token", jsonObject.getString("token"));
							edit.putString("nick", jsonObject.getString("nick"));
							edit.putString("uid", jsonObject.getString("uid"));
							edit.putString("head", jsonObject.getString("photo"));
							edit.putString("intro", jsonObject.getString("info"));							
							edit.commit();
						}else{
							sp.edit().remove("token");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						sp.edit().remove("token");
					}
					
				}
			},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.v("main", error.toString());
							sp.edit().remove("token");
						}
					}){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// The stored mobile and password are sent as the form fields "mobile" and
					// "psw".
					Map<String,String> map = new HashMap<String, String>();
					map.put("mobile", sp.getString("mobile", ""));
					map.put("psw", sp.getString("password", ""));
					return map;
				}
			};
			MyApplication app = (MyApplication) getApplication();
			// The request is queued through the application object, and any error string its
			// listener reports is shown as a toast.
			app.add(stringRequest, new MyApplication.Listener() {
				
				@Override
				public void error(String error_string) {
					Toast.makeText(SplashActivity.this, error_string, Toast.LENGTH_SHORT).show();
					
				}
			});
		}
}
