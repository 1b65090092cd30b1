/*
 * Builds multipart POST bodies of UTF-8 text fields plus JPEG parts, all named "picture", and
 * sends them through HttpUtils_2.execute. It reads the reply three ways: XML parsed into
 * PostSendFileEntity, raw text, or a JSON map. Depending on the method, a failure ends in null, an
 * empty string or an empty map, because execute and toString already yield null on any error.
 */
package com.dorrerel.utils;

import android.graphics.Bitmap;
import android.util.Xml;

import com.dorrerel.Config;
import com.dorrerel.model.PostSendFileEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 上传: multipart POST 表单字段和图片(字段名 picture)
 */
public class UpData {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Text parts carry UTF-8 in their Content-Type so non-ASCII values are read back correctly.
	 */
	private static final ContentType TEXT = ContentType.create("text/plain", UTF_8);
	/**
	 * Every file part is labeled image/jpeg, whatever the file actually holds.
	 */
	private static final ContentType JPEG = ContentType.create("image/jpeg");

	/**
	 * 上传文字和图片, 返回的 XML 解析为 PostSendFileEntity, 失败返回 null
	 */
	public static PostSendFileEntity upPicAndTextForPostFile(String url, Map<String, Object> map, List<String> paths) {
		String result = HttpUtils_2.toString(post(url, builder(map, paths)));
		if (result == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(result));
			return XMLParser.parseXml(parser, PostSendFileEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 上传文字和图片, 返回响应文本, 失败返回空串
	 */
	public static String upPicAndTextForPostFile2(String url, Map<String, Object> map, List<String> paths) {
		String result = HttpUtils_2.toString(post(url, builder(map, paths)));
		return result == null ? "" : result;
	}

	/**
	 * 上传头像(JPEG), 返回的 JSON 转为 map, 失败返回空 map
	 */
	public static Map<String, Object> uploadHead(String url, Map<String, Object> map, Bitmap bitmap) {
		MultipartEntityBuilder builder = builder(map, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail; the whole JPEG is held in memory before sending.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		builder.addBinaryBody("picture", baos.toByteArray(), JPEG, "head.jpg");
		String result = HttpUtils_2.toString(post(url, builder));
		Map<String, Object> resultMap = JsonUtils.getDataMap(JsonUtils.JSONTokener(result));
		// A null map from JsonUtils becomes a new empty map, so callers never get null.
		return resultMap == null ? new HashMap<String, Object>() : resultMap;
	}

	// 表单字段和图片文件
	private static MultipartEntityBuilder builder(Map<String, Object> map, List<String> paths) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(UTF_8);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// A null value is sent as the text "null".
			builder.addTextBody(entry.getKey(), String.valueOf(entry.getValue()), TEXT);
		}
		if (paths != null) {
			for (String path : paths) {
				File file = new File(path);
				// Each path adds its own "picture" part named after the file. A missing file fails
				// only when execute writes the body, which then yields null.
				builder.addBinaryBody("picture", file, JPEG, file.getName());
			}
		}
		return builder;
	}

	private static HttpEntity post(String url, MultipartEntityBuilder builder) {
		HttpPost post = new HttpPost(Config.url(url));
		post.setEntity(builder.build());
		return HttpUtils_2.execute(post);
	}
}
