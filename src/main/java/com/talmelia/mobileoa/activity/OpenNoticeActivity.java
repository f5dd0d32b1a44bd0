/*
 * Shows one notice whose URL arrives in the "urlstr" extra, adding "&OpenMode=app" once. Leaving
 * through backtodo sets result 1, and refreshSelf reloads the same URL.
 */
package com.talmelia.mobileoa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talmelia.mobileoa.baseactivity.BaseWebActivity;

public class OpenNoticeActivity extends BaseWebActivity
{
	private String logurl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		logurl = intent.getStringExtra("urlstr");

		// "...?OpenDocument" becomes "...?OpenDocument&OpenMode=app". A URL that already has the
		// suffix, or an empty or null one, is left as it is.
		if(!TextUtils.isEmpty(logurl)&&!logurl.contains("&OpenMode=app")){
			logurl=logurl+"&OpenMode=app";
		}
		Log.e("hw",logurl);
		//WebView加载web资源
		mWebView.loadUrl(logurl);
		super.initPullRefresh(logurl);

	}

	@Override
	protected void backtodo()
	{

		// Result code 1 is what the opener receives when this screen is left through backtodo.
		setResult(1);

	}

	@Override
	protected void initWebViewClient(Activity activity, Class<?> cls)
	{
		// Ignores its arguments and always passes TestBaseActivity.
		super.initWebViewClient(this, TestBaseActivity.class);
	}

	@Override
	protected void refreshSelf(){
		mWebView.loadUrl(logurl);	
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
