/*
 * Maps request URLs to a replacement server and holds the order-status labels shown to sellers and
 * buyers. The app folder path is built once, when the class loads. When the system property
 * askprice.server is set, url() swaps a matching host prefix for that server. With the property
 * unset, every URL is returned unchanged.
 */
package com.dorrerel;

import android.os.Environment;

public class Config {
	// 应用在外部存储中的文件夹
	public static final String DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/askprice/";

	// 服务器地址设置: 系统属性 askprice.server (如 http://127.0.0.1:8080) 设置时, 发往应用后台与www.vendor.example的请求改发到该地址
	private static final String[] HOSTS = { "http://203.0.113.10", "http://203.0.113.1", "https://www.vendor.example", "http://www.vendor.example" };

	/**
	 * Returns the input itself when there is no server property or the URL is null. Otherwise it
	 * returns server plus the rest of the URL after the first listed host that matches. For
	 * example, a listed host followed by "/a.php?x=1" becomes the server followed by "/a.php?x=1".
	 */
	public static String url(String url) {
		String server = System.getProperty("askprice.server");
		if (server == null || url == null) {
			return url;
		}
		for (String host : HOSTS) {
			// A URL matches only if the host ends exactly there or is followed by '/' or '?'. This
			// keeps a listed host from matching a longer host that merely starts with the same
			// characters.
			if (url.startsWith(host) && (url.length() == host.length() || "/?".indexOf(url.charAt(host.length())) >= 0)) {
				return server + url.substring(host.length());
			}
		}
		return url;
	}

	// 订单状态: 1 未支付, 2 已付款待发货, 3 已发货, 4 已收货, 5 申请退款, 6 退款中, 7 已退款, 9 待买家确认的意向订单
	public static class OrderStatus {
		/**
		 * Both arrays are indexed directly by the status number, so they have ten entries (0 to
		 * 9). Index 8 is an empty string because status 8 has no label.
		 */
		public static final String[] descSell = { "已取消", "待付款", "发货", "已发货", "已完成", "同意退款", "退款中", "已退款", "", "待买家确认" };
		public static final String[] descBuy = { "已取消", "付款", "待发货", "确认收货", "已完成", "退款审核中", "退款中", "已退款", "", "确认订单" };
	}
}
