/*
 * Loads a page from a relative "url" extra, with a base address picked by the "shwoType" extra,
 * and always appends "&OpenMode=app". The final URL is kept for refreshSelf and pull-to-refresh,
 * and backtodo sets result 1.
 */
package com.talmelia.mobileoa.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talmelia.mobileoa.baseactivity.BaseWebActivity;

/**
 * 用户点击列表等弹出加载WEB资源时的Activity
 * 
 */

public class OpenWindowActivity extends BaseWebActivity
{
	private String logurl;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle myBundelForGetName = getIntent().getExtras();
		String url = myBundelForGetName.getString("url");
		String shwoType = myBundelForGetName.getString("shwoType");
		String urlHead = "";
		if (!TextUtils.isEmpty(shwoType))
		{
			if ("email".equals(shwoType))
			{
				urlHead = mPreferences.getString("emai_url", null);
			}
			else if ("todo".equals(shwoType))
			{
				urlHead = mPreferences.getString("user.url", "");
			}
		}
		else
		{
			urlHead = mPreferences.getString("user.url", "");
		}
		// Covers "email" with no stored address and unknown types; both fall back to "user.url".
		if (TextUtils.isEmpty(urlHead))
		{
			urlHead = mPreferences.getString("user.url", "");
		}
		// With urlHead "B" and url "/a.nsf/doc?OpenDocument", this gives
		// "B/a.nsf/doc?OpenDocument&OpenMode=app". Unlike OpenNoticeActivity, the suffix is added
		// even if already present.
		logurl = urlHead + url + "&OpenMode=app";

		Log.i("hw", "地址：" + logurl);

		mWebView.loadUrl(logurl);

		super.initPullRefresh(logurl);

		super.initWebViewClient(this, TestBaseActivity.class);
	}

	@Override
	protected void refreshSelf()
	{
		mWebView.loadUrl(logurl);
	}

	@Override
	public void backtodo()
	{
		setResult(1);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void doCanRefreshEnable(boolean flag)
	{
		mPullWebView.setPullRefreshEnabled(flag);
	}


}
