/*
 * Two static helpers. One returns the SDK level and, as a side effect, relaxes the calling
 * thread's policy; the other shortens a server time to month and day.
 */
package com.talmelia.mobileoa.utils;

import android.os.Build;
import android.os.StrictMode;

import java.text.SimpleDateFormat;

public class CommonUtil {

	/**
	 * 返回系统版本；API 9 起放开主线程的 StrictMode 限制，因为多个页面在主线程访问网络
	 */
	public static int getversion() {
		if (Build.VERSION.SDK_INT >= 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 服务器时间 "yyyy-MM-dd HH:mm[:ss]" 转为列表显示的 "MM-dd"，无法解析时原样返回
	 */
	public static String getStringDateMonth(String time) {
		try {
			// parse stops after the minutes, so a trailing seconds part is accepted. A null or
			// malformed time lands in the catch and comes back unchanged.
			return new SimpleDateFormat("MM-dd").format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time));
		} catch (Exception e) {
			return time;
		}
	}
}
