/*
 * One shared list of activities. Screens add themselves, and exit finishes each listed one that is
 * not already finishing, then empties the list.
 */
package com.talmelia.mobileoa.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的页面，退出程序时统一关闭
 */
public class ExitManager {

	private static ExitManager instance = new ExitManager();
	private List<Activity> activities = new ArrayList<Activity>();

	public static ExitManager getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
