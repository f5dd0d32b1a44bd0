package com.talmelia.mobileoa.baseactivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talmelia.mobileoa.activity.EmailActivity;
import com.talmelia.mobileoa.activity.MoreActivity;
import com.talmelia.mobileoa.activity.NoticeActivity;
import com.talmelia.mobileoa.activity.ToDoActivity;
import com.talmelia.mobileoa.activity.UserActivity;
import com.talmelia.mobileoa.utils.ExitManager;

public abstract class BaseActivity extends FragmentActivity{

	protected static String SP_NAME = "softinfo";
	protected SharedPreferences.Editor mEditor;
	protected SharedPreferences mPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mPreferences = getSharedPreferences(SP_NAME,MODE_PRIVATE);
		mEditor = mPreferences.edit();				
		// The comparison is on exact class names, so a subclass of one of the excluded activities
		// still registers.
		String eliminateActivity = this.getClass().getName();
		if (!eliminateActivity.equals(UserActivity.class.getName())&&!eliminateActivity.equals(EmailActivity.class.getName())
				&&!eliminateActivity.equals(ToDoActivity.class.getName())&&!eliminateActivity.equals(MoreActivity.class.getName())) {
			if (!eliminateActivity.equals(NoticeActivity.class.getName())) {
				ExitManager.getInstance().addActivity(this);
			}		
		}			
	}
	
	/**
	 * This closes only this activity and does not remove it from ExitManager.
	 */
	protected void exit(){
		finish();		
	}
}
