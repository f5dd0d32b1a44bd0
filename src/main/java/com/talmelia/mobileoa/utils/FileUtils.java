/*
 * Holds the app's folder on external storage, computed once when the class loads.
 */
package com.talmelia.mobileoa.utils;

import android.os.Environment;

public class FileUtils {

	// 应用在外部存储上的目录
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getPath() + "/winfreeinfo/";
}
