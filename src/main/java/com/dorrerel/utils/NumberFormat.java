package com.dorrerel.utils;

import java.util.Locale;

public class NumberFormat {

	/**
	 * 格式化数字为金额格式（去掉货币符号）
	 * 
	 * @param data
	 */
	public static String format(double data) {
		// Formats with the Chinese currency style, then removes any parentheses and the currency
		// symbol; a minus sign stays. Example: 1234.5 -> "¥1,234.50" -> "1,234.50", -1234.5 ->
		// "-¥1,234.50" -> "-1,234.50".
		java.text.NumberFormat money = java.text.NumberFormat.getCurrencyInstance(Locale.CHINA);
        return money.format(data).replaceAll("\\(", "").replaceAll("\\)", "").replace(java.text.DecimalFormatSymbols.getInstance(Locale.CHINA).getCurrencySymbol(), "");
	}

	private static double decode(String s) { 
		return Double.parseDouble(s.replaceAll(",", ""));
	}

	public static String format(String s) {    
		// Null or empty input counts as 0. Commas are removed before parsing, so "1,234.5" is
		// accepted.
		return format(decode((s == null || s.length() == 0) ? "0" : s));
	}
}
