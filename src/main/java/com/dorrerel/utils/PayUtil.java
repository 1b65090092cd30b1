/*
 * Turns an Order into a quoted key=value payment string and runs PayTask with it on a new thread.
 * It then pulls resultStatus and memo out of the reply text and hands them to the listener on the
 * UI thread.
 */
package com.dorrerel.utils;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.dorrerel.model.Order;

import java.util.Locale;

/**
 * 支付宝支付
 */
public class PayUtil {

	/**
	 * 在子线程调用支付宝支付, 在 UI 线程回调结果
	 * 
	 * @param listener status 为 resultStatus ("9000" 支付成功), result 为 memo
	 */
	public static void pay(final Activity activity, Order order, final PayListener listener) {
		final String orderInfo = getOrderInfo(order);
		new Thread(new Runnable() {

			@Override
			public void run() {
				PayTask payTask = new PayTask(activity);
				String payResult = payTask.pay(orderInfo, true);
				final String status = getValue(payResult, "resultStatus");
				final String memo = getValue(payResult, "memo");
				// Posting back through runOnUiThread lets the listener touch views.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.result(status, memo);
					}
				});
			}
		}).start();
	}

	// 订单信息
	private static String getOrderInfo(Order order) {
		StringBuilder sb = new StringBuilder();
		// 商户网站唯一订单号
		sb.append("out_trade_no=\"").append(order.getOrderNo()).append("\"");
		// 商品名称
		sb.append("&subject=\"").append(order.getProductName()).append("\"");
		// 商品详情
		sb.append("&body=\"").append(order.getProductName()).append("\"");
		// 商品金额
		sb.append("&total_fee=\"").append(String.format(Locale.US, "%.2f", order.getTotalPrice())).append("\"");
		// 服务接口名称, 固定值
		sb.append("&service=\"mobile.securitypay.pay\"");
		// 支付类型, 固定值
		sb.append("&payment_type=\"1\"");
		// 参数编码, 固定值
		sb.append("&_input_charset=\"utf-8\"");
		return sb.toString();
	}

	// 从 "resultStatus={...};memo={...};result={...}" 中取值
	private static String getValue(String payResult, String key) {
		if (payResult == null) {
			return null;
		}
		String prefix = key + "={";
		int start = payResult.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = payResult.indexOf("}", start);
		// The value runs from just after "key={" to the first "}". For
		// "resultStatus={9000};memo={}" the status is "9000" and the memo is empty; a missing key
		// or brace gives null.
		return end < 0 ? null : payResult.substring(start, end);
	}

	public interface PayListener {
		void result(String status, String result);
	}
}
