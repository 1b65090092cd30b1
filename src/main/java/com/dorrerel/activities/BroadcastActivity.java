/*
 * Base activity with two helpers: an AlertDialog builder where each button appears only when its
 * text is non-null, and a toast helper that can reuse an existing Toast.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 提供对话框和提示的 Activity 基类
 */
public class BroadcastActivity extends Activity {

	/**
	 * 显示对话框, 按钮文字为 null 时不显示该按钮
	 * 
	 * @param listener 三个按钮共用的点击监听
	 * @param cancelListener 取消(返回键)监听
	 */
	public void messageBox(String title, String message, int icon,
			String positive, String negative, String neutral,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(icon);
		if (positive != null) {
			// All three buttons share one listener, so it must check its which argument
			// (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
			builder.setPositiveButton(positive, listener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, listener);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, listener);
		}
		// The cancel listener runs on back press or a cancel, not when a button is clicked.
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * 显示提示, toast 不为 null 时复用它
	 */
	public void showToastMsg(Toast toast, Context context, String msg, int duration) {
		if (toast == null) {
			// A Toast created here is not handed back to the caller, so the caller's variable
			// stays null.
			toast = Toast.makeText(context, msg, duration);
		} else {
			toast.setText(msg);
			toast.setDuration(duration);
		}
		toast.show();
	}
}
