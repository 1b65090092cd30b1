/*
 * Process-wide application object that sets up image loading, a Volley queue and a shared Gson,
 * and offers POST helpers. Every helper goes through post(), which builds a form StringRequest and
 * queues it through add(). postJson() checks the {"code":…} envelope before a Reply decodes "data"
 * for one of the callback interfaces. Network errors, no network and unparsable replies all reach
 * Failure.error with code -1. Server-side errors carry the server's code and msg. getApp() returns
 * the instance only after onCreate has run.
 */
package com.dorrerel;

import android.app.Application;
import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorrerel.utils.DateSerizlier;
import com.dorrerel.utils.NetWorkUtils;
import com.dorrerel.utils.XMLParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MyApplication extends Application {
	/**
	 * Assigned in onCreate. Until then getApp() returns null.
	 */
	private static MyApplication app;
	private RequestQueue queue;
	private Gson gson;
	/**
	 * Only stored and returned here, with no synchronization.
	 */
	private boolean updateChecking;

	public static MyApplication getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 请求经服务器地址设置发出
		queue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				return Config.url(originalUrl);
			}
		}));
		// Date fields go through the registered DateSerizlier. The format string covers Gson's
		// built-in date handling.
		gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerizlier())
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	}

	public interface Listener {
		void error(String error_string);
	}

	/**
	 * Data, Data2, Success and Datas each extend Failure. This lets postJson report errors to any
	 * of them through the same error(code, msg) call.
	 */
	public interface Data<T> extends Failure {
		void onData(T data);

		void error(int code, String msg);
	}

	public interface Data2 extends Failure {
		void onData(JSONObject data);

		void error(int code, String msg);
	}

	public interface Success extends Failure {
		void success(String msg);

		void error(int code, String msg);
	}

	public interface Datas<T> extends Failure {
		void onDatas(List<T> datas, int totalPage);

		void error(int code, String msg);
	}

	// 请求加入队列, 无网络时直接报错
	public void add(Request<?> request, Listener listener) {
		// When offline the request is never queued. Only listener.error fires, so no Volley
		// callback follows.
		if (!NetWorkUtils.isNetworkAvailable(this)) {
			listener.error("网络不可用，请检查网络是否已连接");
			return;
		}
		queue.add(request);
	}

	public Gson defaulGson() {
		return gson;
	}

	public boolean isUpdateChecking() {
		return updateChecking;
	}

	public void setUpdateChecking(boolean updateChecking) {
		this.updateChecking = updateChecking;
	}

	/**
	 * Trims before parsing. A null, empty, non-numeric or out-of-range string returns defValue, so
	 * " 42 " gives 42 and "4.2" gives defValue.
	 */
	public static int String2Int(String str, int defValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	// 表单POST, 回复交给 reply, 失败交给 failure
	private void post(String url, final Map<String, String> params, Response.Listener<String> reply, final Failure failure) {
		// Volley failures are reported as code -1 with the error's message, which may be null.
		StringRequest request = new StringRequest(Request.Method.POST, url, reply, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				failure.error(-1, error.getMessage());
			}
		}) {
			// Volley form-encodes this map as the POST body.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		// Having no network is also reported as code -1, so callers cannot tell it apart from a
		// request failure by its code.
		add(request, new Listener() {
			@Override
			public void error(String error_string) {
				failure.error(-1, error_string);
			}
		});
	}

	/**
	 * Shared error callback. Code -1 marks local failures, and any other code is the server's
	 * "code" value.
	 */
	interface Failure {
		void error(int code, String msg);
	}

	// JSON回复: {"code":1,"data":…,"totalpage":N}, 否则 {"code":C,"msg":"…"}
	private void postJson(String url, Map<String, String> params, final Failure failure, final Reply reply) {
		post(url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Any code other than 1 counts as a failure, including a missing code, which
					// optInt reads as 0. For example, {"code":0,"msg":"x"} calls error(0, "x").
					if (json.optInt("code") != 1) {
						failure.error(json.optInt("code"), json.optString("msg"));
						return;
					}
					// Exceptions thrown inside reply are caught below and turned into error -1.
					// This includes exceptions from the caller's own onData.
					reply.onReply(json);
				} catch (Exception e) {
					e.printStackTrace();
					failure.error(-1, "服务器异常，请稍后重试");
				}
			}
		}, failure);
	}

	/**
	 * May throw, so a missing or malformed "data" falls into postJson's catch.
	 */
	private interface Reply {
		void onReply(JSONObject json) throws Exception;
	}

	public <T> void postData(String url, Map<String, String> params, final Data<T> data, final Class<T> clazz) {
		postJson(url, params, data, new Reply() {
			@Override
			public void onReply(JSONObject json) throws Exception {
				// json.get throws when "data" is absent, which ends in error -1. Otherwise the
				// value's JSON text is decoded into clazz.
				data.onData(gson.fromJson(json.get("data").toString(), clazz));
			}
		});
	}

	public void postData(String url, Map<String, String> params, final Data2 data) {
		postJson(url, params, data, new Reply() {
			@Override
			public void onReply(JSONObject json) throws Exception {
				JSONObject object = json.optJSONObject("data");
				// When "data" is missing or is not an object (an array or a string), the whole
				// envelope is passed on.
				data.onData(object != null ? object : json);
			}
		});
	}

	public void postData(String url, Map<String, String> params, final Success success) {
		postJson(url, params, success, new Reply() {
			@Override
			public void onReply(JSONObject json) throws Exception {
				// Passes the text of "data" when present, otherwise "msg".
				success.success(json.has("data") ? json.get("data").toString() : json.optString("msg"));
			}
		});
	}

	public <T> void postDatas(String url, Map<String, String> params, final Datas<T> datas, final Class<T> clazz) {
		postJson(url, params, datas, new Reply() {
			@Override
			public void onReply(JSONObject json) throws Exception {
				// TypeToken.getParameterized builds the type List<clazz>, so Gson creates clazz
				// elements rather than maps. A missing "totalpage" gives 0.
				List<T> list = gson.fromJson(json.get("data").toString(), TypeToken.getParameterized(List.class, clazz).getType());
				datas.onDatas(list, json.optInt("totalpage"));
			}
		});
	}

	// XML回复, 由 XMLParser 解析
	public <T> void postXmlData(String url, Map<String, String> params, final Data<T> data, final Class<T> clazz) {
		post(url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A parse failure leaves result null, and onData(null) is still called. Only
				// network errors reach data.error, so callers must handle a null result.
				T result = null;
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new StringReader(response));
					result = XMLParser.parseXml(parser, clazz);
				} catch (Exception e) {
					e.printStackTrace();
				}
				data.onData(result);
			}
		}, data);
	}
}
