/*
 * Deletion helpers that report whether the path is gone afterwards, not whether anything was
 * deleted just now.
 */
package com.talmelia.mobileoa.utils;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件，路径上已没有文件时返回 true
	 */
	public static Boolean deleteFile(String path) {
		File file = new File(path);
		return !file.isFile() || file.delete();
	}

	/**
	 * 删除目录及其中的全部内容，路径上已没有东西时返回 true
	 */
	public static Boolean deleteDirectory(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders are emptied first because a folder can only be deleted when
					// empty. The inner results go unchecked; the final delete decides the answer.
					deleteDirectory(file.getPath());
				} else {
					file.delete();
				}
			}
		}
		return !dir.exists() || dir.delete();
	}
}
