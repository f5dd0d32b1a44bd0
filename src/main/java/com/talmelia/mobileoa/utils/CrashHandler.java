/*
 * Crash logger for the whole process. init installs the single shared instance as the default
 * uncaught-exception handler and remembers the previous one. Each uncaught exception is written as
 * a stack trace to its own file under SD_PATH and then passed to that previous handler.
 */
package com.talmelia.mobileoa.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 未捕获异常时把堆栈写入 SD_PATH 下的文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// This check keeps a second init from recording this handler as its own predecessor, which
		// would make it call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(FileUtils.SD_PATH);
			dir.mkdirs();
			// The millisecond time in the name gives each crash its own file.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")));
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			Log.e("hw", "crash log", e);
		}
		// Without a previous handler, the exception goes no further than this method.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
