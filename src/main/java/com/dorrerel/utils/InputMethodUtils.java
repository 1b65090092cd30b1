/*
 * Holds a single helper that either toggles the soft keyboard or hides it from the given
 * EditText's window.
 */
package com.dorrerel.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 输入法工具类
 */
public class InputMethodUtils {
	
	/**
	 * 打开或关闭输入法
	 * @param context
	 * @param holdState
	 * @param etContent
	 */
	public static void openInputMethod (Context context, boolean holdState, EditText etContent){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
		if(holdState){//表示默认情况下是否显示键盘
			// This toggles the keyboard, so it also closes one that is already open, whatever
			// isOpen says.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}else if(isOpen){//已打开的情况下 关闭输入法
			// Hiding needs the window token of the EditText, so the view must be attached to a
			// window.
			imm.hideSoftInputFromWindow(etContent.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
