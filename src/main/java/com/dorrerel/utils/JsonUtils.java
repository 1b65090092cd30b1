/*
 * Converts org.json trees into plain Java maps and lists, and wraps HttpUtils_2 GET and POST calls
 * whose JSON text is parsed into them. jsonToMap and jsonToArray recurse into each other for
 * nested values. getMap, getArray, getDataMap and getMapForPost return null on any failure;
 * getList returns an empty list instead.
 */
package com.dorrerel.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static HashMap<String, Map<String, Object>> cacheMap = new HashMap<String, Map<String, Object>>();
	
	
	/**
	 * Keeps only objects, arrays, strings and numbers; booleans and JSON null elements are
	 * dropped, so later indices shift, e.g. [1,true,"a"] becomes [1,"a"].
	 */
	public static List<Object> jsonToArray(JSONArray jaJson) throws Exception {
		List<Object> ret = new ArrayList<Object>(jaJson.length());
		for (int i = 0; i < jaJson.length(); i++) {
			Object elem = jaJson.get(i);
			if (elem instanceof JSONObject) {
				ret.add(JsonUtils.jsonToMap((JSONObject) elem));
			} else if (elem instanceof JSONArray) {
				ret.add(JsonUtils.jsonToArray((JSONArray) elem));
			} else if (elem instanceof String) {
				ret.add(elem);
			} else if (elem instanceof Number) {
				ret.add(elem);
			} 
		}
		return ret;
	}

	public static Map<String, Object> jsonToMap(JSONObject joJson)
			throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();

		Iterator<String> iKeys = joJson.keys();

		while (iKeys.hasNext()) {
			String key = iKeys.next();
			Object value = joJson.get(key);
			if (value instanceof JSONObject) {
				ret.put(key, JsonUtils.jsonToMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				ret.put(key, JsonUtils.jsonToArray((JSONArray) value));
			} else if (value instanceof String) {
				ret.put(key, value);
			} else if (value instanceof Number) {
				ret.put(key, value);
			} else if (value == JSONObject.NULL) {
				ret.put(key, null);
			}
		}
		return ret;
	}

	/**
	 * 获取result为Map的，不会读写磁盘
	 * 
	 * @param url
	 */
	public static Map<String, Object> getMap(String url) {
		try {
			// GET request; null is returned when there is no response, when the text is not a JSON
			// object, or on any other error.
			String oriStr = HttpUtils_2.queryStringForGet(url);
			if (oriStr != null) {
				JSONObject jsonObj = new JSONObject(oriStr);
				Map<String, Object> retMap = jsonToMap(jsonObj);
				
				if (retMap!=null) {
					return retMap;
				}
			}
		
		} catch (Exception e) {
			Log.e("", "" + e);
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 获取result为数组的，不会读写磁盘
	 * @param url
	 */
	public static List<Object> getArray(String url){
		
		try {
			String oriStr = HttpUtils_2.queryStringForGet(url);
			if (oriStr != null) {
				// The response must be a JSON array; an object response throws and the method
				// returns null.
				JSONArray jsonArray = new JSONArray(oriStr);
				List<Object> alist = jsonToArray(jsonArray);
				if (alist!=null) {
					return alist;
				}
				
			}
		
		} catch (Exception e) {
			Log.e("", "" + e);
			e.printStackTrace();
		} 
		return null;
	}
	/**
	 * 获取DataMap,不读写磁盘
	 * 
	 * @param oriStr
	 * @return 没有data时返回 null
	 */
	public static Map<String, Object> getDataMap(String oriStr) {
		// Parses the given text with no network call; malformed text returns null rather than
		// throwing.
		if (oriStr != null) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(oriStr);
				Map<String, Object> retMap = jsonToMap(jsonObj);
				if (retMap!=null) {
					return retMap;
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 获取result为数组的，不会读写磁盘
	 * 
	 * @param url
	 * @param params
	 */
	public static List<Object> getList(String url, List<Map<String, Object>> params) {
		List<Object> alist;
		// Never returns null: a null URL, a null response or a parse error all give an empty list,
		// so callers see failure the same way as an empty result.
		if (url == null) {
			return new ArrayList<Object>();
		}
		
		String oriStr = HttpUtils_2.queryStringForPost(url,params);
		if (oriStr==null) {
			return new ArrayList<Object>();
		}
		
		alist = null;
		
		try {
			JSONArray jsonArray = new JSONArray(oriStr);
			alist = jsonToArray(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (alist ==null) {
			alist =  new ArrayList<Object>();
		}
		return alist;
	}
	
	/**
	 * 获取result为Map的，不会读写磁盘  POST方式
	 * @param url
	 * @param params
	 */
	public static Map<String, Object> getMapForPost(String url, List<Map<String, Object>> params){
		try {
			String oriStr = HttpUtils_2.queryStringForPost(url, params);
			// Logs the whole response body.
			Log.e("log","getMapForPost result:"+ oriStr);
			if(oriStr == null) return null;
			// A leading byte order mark is stripped first, because JSONObject rejects text that
			// begins with U+FEFF.
			JSONObject jsonObj = new JSONObject(JSONTokener(oriStr));
			Map<String, Object> retMap = jsonToMap(jsonObj);
			
			if (retMap!=null) {
				return retMap;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A plain String helper, not the org.json class: it returns the input without a leading U+FEFF
	 * and passes null through.
	 */
	public static String JSONTokener(String in) {  
        // consume an optional byte order mark (BOM) if it exists  
		if (in != null && in.startsWith("\ufeff")) {
			in = in.substring(1);
		}
        return in;  
    }  
}
