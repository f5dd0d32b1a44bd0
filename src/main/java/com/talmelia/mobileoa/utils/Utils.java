/*
 * Static helpers that read app state: the network type through HttpAPI, the server's folder name
 * from the saved "user.url", the start-page image paths for that server, and manifest meta-data
 * values.
 */
package com.talmelia.mobileoa.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelia.mobileoa.activity.TabHostActivity;

import java.io.File;

public class Utils {

	public static int getNetworkType(Context context) {
		return HttpAPI.getInstance(context).getNetworkType(context);
	}

	/**
	 * 已保存的服务器地址对应的目录名 "host.port"，没有地址时为 ""
	 */
	public static String getUrl(Context context) {
		return TabHostActivity.getImageSPKey(context.getSharedPreferences("softinfo", Context.MODE_PRIVATE)
				.getString("user.url", ""));
	}

	/**
	 * [0] 该服务器的启动图文件，[1] 下载时的临时文件；没有服务器地址时都为 ""
	 */
	public static String[] getSaveImgDir(Context context) {
		String hostport = getUrl(context);
		if (TextUtils.isEmpty(hostport)) {
			return new String[] { "", "" };
		}
		File dir = new File(FileUtils.SD_PATH + hostport);
		// Creates the server's folder under SD_PATH so the returned files can be written there.
		dir.mkdirs();
		// Example: folder name 127.0.0.1.8080 gives .../winfreeinfo/127.0.0.1.8080/startpage.png
		// and .../startpage.tmp.
		return new String[] { dir + "/startpage.png", dir + "/startpage.tmp" };
	}

	public static String getMetaValue(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// A missing meta-data block and a missing key both give null.
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
