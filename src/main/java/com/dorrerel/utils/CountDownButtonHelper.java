/*
 * Drives a TextView through a countdown. start() disables the view and starts a CountDownTimer.
 * Each tick writes the remaining whole seconds followed by the given text. onFinish re-enables the
 * view, leaves its text as it is, and calls the optional listener.
 */
package com.dorrerel.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 倒计时按钮: 倒计时中按钮不可点, 显示剩余秒数, 结束后恢复并回调
 */
public class CountDownButtonHelper {
	private TextView view;
	private String text;
	private CountDownTimer timer;
	private OnFinishListener listener;

	/**
	 * @param view 按钮
	 * @param text 倒计时中秒数后显示的文字
	 * @param max 总秒数
	 * @param interval 间隔秒数
	 */
	public CountDownButtonHelper(TextView view, String text, int max, int interval) {
		this.view = view;
		this.text = text;
		// Seconds become milliseconds as longs. With max 60 and interval 1, the timer runs 60000
		// ms and ticks every 1000 ms.
		timer = new CountDownTimer(max * 1000L, interval * 1000L) {

			// Rounds up, so 59990 ms remaining gives (59990+999)/1000 = 60.
			@Override
			public void onTick(long millisUntilFinished) {
				// 向上取整, 开始时显示 max 秒
				CountDownButtonHelper.this.view.setText((millisUntilFinished + 999) / 1000 + "秒"
						+ CountDownButtonHelper.this.text);
			}

			@Override
			public void onFinish() {
				CountDownButtonHelper.this.view.setEnabled(true);
				// The listener is optional, and may be set any time before the countdown ends.
				if (listener != null) {
					listener.finish();
				}
			}
		};
	}

	/**
	 * 开始倒计时
	 */
	public void start() {
		// Disabling the view before starting stops taps while the countdown runs.
		view.setEnabled(false);
		timer.start();
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	public interface OnFinishListener {
		void finish();
	}
}
