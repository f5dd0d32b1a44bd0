/*
 * Shows the page named by the "urlstr" extra in the inherited WebView, reloading that address on
 * pull-to-refresh.
 */
package com.talmelia.mobileoa.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talmelia.mobileoa.baseactivity.BaseWebActivity;

public class TestBaseActivity extends BaseWebActivity{

	private String myUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myUrl = getIntent().getStringExtra("urlstr");
		mWebView.loadUrl(myUrl);
		// The URL is passed to initPullRefresh after it is loaded.
		super.initPullRefresh(myUrl);
	}
	
	protected void initWebViewClient(Activity activity, Class<?> activityClass){
		// Ignores its arguments and always passes this activity and OpenNoticeActivity.
		super.initWebViewClient(this , OpenNoticeActivity.class);
	}

	@Override
	protected void refreshSelf() {
		mWebView.loadUrl(myUrl);
	}

	@Override
	protected void backtodo() {
		// Sets result code 1 for the calling activity.
		this.setResult(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void doCanRefreshEnable(boolean flag) {
		mPullWebView.setPullRefreshEnabled(flag);
	}

}
