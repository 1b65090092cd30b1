/*
 * Checks strings against an 11-digit mobile pattern and an email pattern; null gives false.
 */
package com.dorrerel.utils;

import java.util.regex.Pattern;

public class RegexUtil {
	// 大陆手机号: 11位, 1开头, 第二位3-9
	private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");
	// 邮箱
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 是否为手机号
	 */
	public static boolean checkCellphone(String cellphone) {
		return cellphone != null && CELLPHONE.matcher(cellphone).matches();
	}

	/**
	 * 是否为邮箱地址
	 */
	public static boolean checkEmail(String email) {
		// The whole string must match, and the last domain label needs two or more letters.
		return email != null && EMAIL.matcher(email).matches();
	}
}
