/*
 * Sends form POSTs and GETs to addresses built by Config.url and returns the reply as an entity or
 * as text. execute runs each request on its own client and keeps only a 200 body, buffered in
 * memory, and toString decodes it. Each failure prints a stack trace and becomes null, and every
 * later step passes that null straight through.
 */
package com.dorrerel.utils;

import com.dorrerel.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求: 表单 POST(UTF-8) 和 GET, 请求失败时返回 null
 */
public class HttpUtils_2 {

	/**
	 * POST 请求, 返回响应实体
	 * 
	 * @param url
	 * @param params 各 map 的键值作为表单字段
	 */
	public static HttpEntity queryEntityForPost(String url, List<Map<String, Object>> params) {
		HttpPost post = new HttpPost(Config.url(url));
		try {
			post.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return execute(post);
	}

	/**
	 * POST 请求, 返回响应文本
	 */
	public static String queryStringForPost(String url, List<Map<String, Object>> params) {
		return toString(queryEntityForPost(url, params));
	}

	/**
	 * GET 请求, 返回响应文本
	 */
	public static String queryStringForGet(String url) {
		return toString(execute(new HttpGet(Config.url(url))));
	}

	// 发送请求, 响应码为 200 时返回读入内存的响应实体
	static HttpEntity execute(HttpUriRequest request) {
		// DefaultHttpClient 在 Robolectric 中可用 (HttpClients.createDefault() 与 android-all 中旧的 org.apache.http.conn.ssl 类冲突)
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// Other statuses, even other 2xx codes, and a reply with no body fall through to null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response.getEntity() != null) {
				// The body is read into memory here because the finally block shuts the client's
				// connections down before the caller reads the entity.
				return new BufferedHttpEntity(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	static String toString(HttpEntity entity) {
		if (entity == null) {
			return null;
		}
		try {
			// UTF-8 is only the fallback; a charset declared in the reply's Content-Type takes
			// precedence.
			return EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static List<NameValuePair> toPairs(List<Map<String, Object>> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map<String, Object> map : params) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// A null value is sent as the text "null"; pairs keep list order, so [{a=1},{a=2}]
				// sends a=1&a=2.
				pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
			}
		}
		return pairs;
	}
}
