/*
 * 支付宝 SDK 的替身 (stand-in for the Alipay mobile payment SDK's com.alipay.sdk.app.PayTask,
 * which cannot be had here). It keeps the SDK's public calls the app makes:
 * new PayTask(Activity) and String pay(String orderInfo, boolean isShowPayLoading), which
 * answers "resultStatus={...};memo={...};result={...}".
 *
 * It never takes money and by default answers unpaid: resultStatus 6001 (用户中途取消).
 * Only a test may make the next call answer otherwise, through setNextResult (test-only).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	// 测试设定的下一次结果, null 时为默认的未支付
	private static volatile String nextResultStatus;

	public PayTask(Activity activity) {
	}

	/**
	 * 仅供测试: 让下一次 pay 返回给定的 resultStatus (如 "9000" 支付成功, "4000" 支付失败),
	 * 只作用一次, 之后恢复默认的 6001.
	 */
	public static void setNextResult(String resultStatus) {
		nextResultStatus = resultStatus;
	}

	/**
	 * 支付, 同步返回结果, 应在非 UI 线程调用
	 */
	public synchronized String pay(String orderInfo, boolean isShowPayLoading) {
		// This stub ignores isShowPayLoading; the real SDK shows a loading view when it is true.
		String status = nextResultStatus;
		nextResultStatus = null;
		if (status == null) {
			status = "6001";
		}
		String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
		return "resultStatus={" + status + "};memo={" + memo(status) + "};result={" + result + "}";
	}

	private static String memo(String status) {
		if ("9000".equals(status)) {
			return "订单支付成功";
		} else if ("8000".equals(status)) {
			return "正在处理中";
		} else if ("4000".equals(status)) {
			return "订单支付失败";
		} else if ("5000".equals(status)) {
			return "重复请求";
		} else if ("6001".equals(status)) {
			return "用户中途取消";
		} else if ("6002".equals(status)) {
			return "网络连接出错";
		}
		return "支付结果未知";
	}
}
