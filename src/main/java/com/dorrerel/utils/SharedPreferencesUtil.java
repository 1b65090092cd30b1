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
		editor.putBoolean("isFirst", isFirst);
		editor.commit();
	}
	
	/**
	 * 获取是否是第一次
	 */
	public boolean getisFirst()
	{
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
		return sp.getBoolean("isAuto", false);
	}
	
	
	/************************************** 闪屏检测和闪屏广告  **************************************/
	/**
	 * 获取检测个数
	 * @param senNum
	 */
	public Integer getSplashCheckNum(String senNum)
	{
		if(senNum.equals("h20")){
		return sp.getInt("SplashCheckNum10", (int)0);}else{
		return sp.getInt("SplashCheckNum11", (int)0);}
	}
	
	/**
	 * 存储检测个数
	 * @param senNum
	 */
	public void setSplashCheckNum(Integer Num,String senNum)
	{
		if(senNum.equals("h20")){
		editor.putInt("SplashCheckNum10", Num);}else{
		editor.putInt("SplashCheckNum11", Num);}
		editor.commit();
	}
	
	
	/**
	 * 获取检测日期
	 * @param senNum
	 */
	public String getSplashCheckD(String senNum)
	{
		if(senNum.equals("h20")){
		return sp.getString("SplashCheckD10", "20140901");}else{
		return sp.getString("SplashCheckD11", "20140901");}
	}
	
	/**
	 * 存储检测日期
	 * @param senNum
	 */
	public void setSplashCheckD(String Num,String senNum)
	{
		if(senNum.equals("h20")){
		editor.putString("SplashCheckD10", Num);}else{
		editor.putString("SplashCheckD11", Num);}
		editor.commit();
	}
	
	/**
	 * 获取请求结果
	 * @param senNum
	 */
	public boolean getSplashCheckSuc(String senNum)
	{
		if(senNum.equals("h20")){
		return sp.getBoolean("SplashCheckSu10", true);}else{
		return sp.getBoolean("SplashCheckSu11", true);}
	}
	
	/**
	 * 存储请求结果
	 * @param senNum
	 */
	public void setSplashCheckSuc(boolean Num,String senNum)
	{
		if(senNum.equals("h20")){
		editor.putBoolean("SplashCheckSu10", Num);}else{
		editor.putBoolean("SplashCheckSu11", Num);}
		editor.commit();
	}
	
	
}
