/*
 * Shows the server's "more" menu page in the base WebView, under a header with the app version
 * name and a button that opens MorePopupWindow. The page URL is the "user.url" preference plus a
 * fixed menu-form path, and the same URL is given to initPullRefresh. Pausing stores tab index 4
 * under "currentTab" in "softinfo". The back key steps back through WebView history first. With no
 * history left, a second press within two seconds calls exit().
 */
package com.talmelia.mobileoa.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.baseactivity.BaseWebActivity;
import com.talmelia.mobileoa.view.MorePopupWindow;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class MoreActivity extends BaseWebActivity
{
	private TextView version;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	private ImageButton more_menu;
	private String logurl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		headlayout.setVisibility(View.VISIBLE);
		PackageInfo info = null;
		PackageManager manager = getPackageManager();
		try
		{
			// Flags 0 are enough here, since only versionName of the app's own package is used for
			// the header.
			info = manager.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		sp=getSharedPreferences("softinfo", MODE_PRIVATE);
		edit = sp.edit();

		version = (TextView) findViewById(R.id.versionname);
		version.setText(info.versionName);

		more_menu = (ImageButton) findViewById(R.id.more_menu);

		// Turns off the base layout's gesture handling on this screen.
		layout.setEnableGesture(false);
		more_menu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MorePopupWindow addPopWindow = new MorePopupWindow(MoreActivity.this);
				addPopWindow.showPopupWindow(v);
			}
		});

		// With user.url "B", this loads
		// "B/weboa/mobilewebpage.nsf/menuform?OpenForm&OpenMode=app"; an empty preference leaves
		// only the path.
		logurl=sp.getString("user.url", "")+"/weboa/mobilewebpage.nsf/menuform?OpenForm&OpenMode=app";
		mWebView.loadUrl(logurl);

		super.initPullRefresh(logurl);

		// Hands TestBaseActivity to the base class as the target class for its WebViewClient
		// setup.
		super.initWebViewClient(this, TestBaseActivity.class);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Written on every pause so the last shown tab can be read back later.
		edit.putInt("currentTab", 4);
		edit.commit();
	}

	@Override
	protected void initData()
	{

	}
	@Override  
	//设置回退html页面的时候跳转，点击返回按钮的时候  
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{  
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())   
		{  
			mWebView.goBack();// 返回前一个页面  
			return true;  
		}

		else if ((keyCode == KeyEvent.KEYCODE_BACK) && !mWebView.canGoBack())   
		{  
			exitBy2Click();
			return true;  
		}

		return false;  
	}  

	/**
	 * Static, so one flag is shared by all MoreActivity instances, separate from NoticeActivity's
	 * own flag.
	 */
	private static Boolean isExit = false;
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// A Timer thread clears the flag after 2000 ms. Only a second back press inside that
			// window reaches exit().
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			exit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void doCanRefreshEnable(boolean flag)
	{
		// Forwards the base class's request to the pull-to-refresh WebView.
		mPullWebView.setPullRefreshEnabled(flag);
	}

}
