/*
 * Posts a mobile number to one of two remote endpoints in the background and saves a field of the
 * reply into the "login" preferences. When from is "modifypwd", it sends type 1 plus any stored
 * token to the reset endpoint and saves the reply's "key". Otherwise it posts to the verify
 * endpoint and saves the reply's "token". The outcome is shown as a toast.
 */
package com.dorrerel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取验证码
 *
 */
public class VerificationCodeUtils {
	private static AsyncTask<String, String, String> task;
	/**
	 * Each call overwrites this field with its new task.
	 */
	private static AsyncTask<String, String, Map<String, Object>> commitTask;
	/**
	 * Assigned in onPreExecute on the calling thread, before doInBackground reads it.
	 */
	private static SharedPreferences sp;

	public static void getVerificationCode(final Context context, final String mobile, final String from) {
		commitTask = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();

				// A null from throws here, inside the background thread.
				if (from.equals("modifypwd")) {// 如果是修改密码则传入旧token
					String token = sp.getString("token", "");

					map.put("type", 1);
					// An empty stored token is left out, so the request has no token field at all
					// rather than an empty one.
					if(token!=null&&!token.equals("")){
                        map.put("token", token);
                    }
				}
				map.put("mobile", mobile);// 手机号码
				// The request body is a one-element list holding the single parameter map.
				list.add(map);

				Map<String, Object> resultMap;
				if (from.equals("modifypwd")) {// 如果是修改密码接口则使用另外的接口，接口不同，返回结果中字段不同
					resultMap = JsonUtils.getMapForPost("http://203.0.113.1/jsTools/percenter/resetpwd.php", list);
				} else {
					resultMap = JsonUtils.getMapForPost("http://203.0.113.1/jsTools/quickMobileLogin/php/getverify.php", list);
				}

				return resultMap;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				Log.e("log", "getV result:" + (result != null ? result.get("success") : null));
				if (result != null) {
					// Success needs the string "1". A reply with no "success" field makes equals
					// throw, and a null result shows no toast.
					if (result.get("success").equals("1")) {// 如果返回结果1，表示获取成功，返回其他，表示出错
						SharedPreferences.Editor editor = sp.edit();
						if (from.equals("modifypwd")) {// 如果是修改密码接口则使用另外的接口，接口不同，返回结果中字段不同
							// If the reply lacks "key", the string concatenation stores the text
							// "null".
							editor.putString("key", "" + result.get("key"));// 接口返回登录信息
						} else {
							editor.putString("token", "" + result.get("token"));// 接口返回登录信息
						}
						editor.commit();
						Toast.makeText(context, "验证码发送成功", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "验证码发送失败", Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		// The empty-string argument is ignored by doInBackground.
		commitTask.execute("");
	}

}
