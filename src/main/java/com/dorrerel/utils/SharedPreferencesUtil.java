/*
 * Wraps one private preferences file, named by the caller, with getter and setter pairs. The pairs
 * cover boolean flags plus a splash check count, date and success value for each report key. Every
 * setter writes through the shared editor and commits at once. Report keys map to two stored
 * slots: "h20" uses the keys ending in 10, and any other key uses those ending in 11.
 */
package com.dorrerel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences类
 *
 */
public class SharedPreferencesUtil
{
	
	private SharedPreferences sp;
	/**
	 * Created once and shared by all setters. Each setter commits immediately, so no edit stays
	 * pending between calls.
	 */
	private SharedPreferences.Editor editor;
	
	
	/**
	 * 获取sp
	 * @param fileName
	 * @param context
	 */
	public SharedPreferencesUtil(String fileName,Context context)
	{
		//私有模式
		sp=context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
		editor=sp.edit();
	}
	
	
	/************************************** 第一次  **************************************/
	/**
	 * 设置是否是第一次
	 * @param isFirst
	 */
	public void setIsFirst(Boolean isFirst)
	{
		// The Boolean is unboxed for putBoolean, so passing null throws NullPointerException
		// before anything is written.
		editor.putBoolean("isFirst", isFirst);
		editor.commit();
	}
	
	/**
	 * 获取是否是第一次
	 */
	public boolean getisFirst()
	{
		// Defaults to true when never stored, so a fresh file reads as a first run.
		return sp.getBoolean("isFirst", true);
	}
	
	/*******************************创建桌面快捷方式*******************************/
	
	/**
	 * 存储是否添加快捷方式
	 * @param isCreate
	 */
	public void setIsCreate(Boolean isCreate)
	{
		editor.putBoolean("isCreate", isCreate);
		editor.commit();
	}
	
	/**
	 * 获取是否存在桌面快捷方式
	 */
	public boolean getisCreate()
	{
		// Also defaults to true until a value is saved.
		return sp.getBoolean("isCreate", true);
	}
	/************************************** 推送 **************************************/
	
	/**
	 * 设置是否提示
	 * @param isPush
	 */
	public void setIsPush(Boolean isPush)
	{
		editor.putBoolean("isPush", isPush);
		editor.commit();
	}
	
	/**
	 * 获取是否提示
	 */
	public boolean getisPush()
	{
		return sp.getBoolean("isPush", true);
	}
	
	/**
	 * 设置是否自动检测更新
	 * @param isAuto
	 */
	public void setIsAuto(Boolean isAuto)
	{
		editor.putBoolean("isAuto", isAuto);
		editor.commit();
	}
	
	/**
	 * 获取是否自动更新
	 */
	public boolean getisAuto()
	{
		// Unlike the other flags, this one defaults to false when unset.
		return sp.getBoolean("isAuto", false);
	}
	
	
	/************************************** 闪屏检测和闪屏广告  **************************************/
	/**
	 * 获取检测个数
	 * @param reportKey
	 */
	public Integer getSplashCheckNum(String reportKey)
	{
		// Any key other than "h20" reads the 11 slot, so "h21" and "abc" share one counter. A null
		// reportKey throws NullPointerException.
		if(reportKey.equals("h20")){
		return sp.getInt("SplashCheckNum10", 0);}else{
		return sp.getInt("SplashCheckNum11", 0);}
	}
	
	/**
	 * 存储检测个数
	 * @param reportKey
	 */
	public void setSplashCheckNum(Integer count,String reportKey)
	{
		if(reportKey.equals("h20")){
		// A null count is unboxed for putInt and throws.
		editor.putInt("SplashCheckNum10", count);}else{
		editor.putInt("SplashCheckNum11", count);}
		editor.commit();
	}
	
	
	/**
	 * 获取检测日期
	 * @param reportKey
	 */
	public String getSplashCheckD(String reportKey)
	{
		if(reportKey.equals("h20")){
		// Falls back to a fixed default date string when no date has been stored for that slot.
		return sp.getString("SplashCheckD10", "20140901");}else{
		return sp.getString("SplashCheckD11", "20140901");}
	}
	
	/**
	 * 存储检测日期
	 * @param reportKey
	 */
	public void setSplashCheckD(String date,String reportKey)
	{
		if(reportKey.equals("h20")){
		editor.putString("SplashCheckD10", date);}else{
		editor.putString("SplashCheckD11", date);}
		editor.commit();
	}
	
	/**
	 * 获取请求结果
	 * @param reportKey
	 */
	public boolean getSplashCheckSuc(String reportKey)
	{
		if(reportKey.equals("h20")){
		// An unset slot reads as true, so a slot that has never been checked counts as succeeded.
		return sp.getBoolean("SplashCheckSu10", true);}else{
		return sp.getBoolean("SplashCheckSu11", true);}
	}
	
	/**
	 * 存储请求结果
	 * @param reportKey
	 */
	public void setSplashCheckSuc(boolean succeeded,String reportKey)
	{
		if(reportKey.equals("h20")){
		editor.putBoolean("SplashCheckSu10", succeeded);}else{
		editor.putBoolean("SplashCheckSu11", succeeded);}
		editor.commit();
	}
	
	
}
