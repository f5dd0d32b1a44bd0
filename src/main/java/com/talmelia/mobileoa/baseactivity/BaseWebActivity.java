/*
 * Base screen that shows pages in a pull-to-refresh WebView with JavaScript on. onCreate wires the
 * views and settings, calls the subclass hook initData, then installs a WebViewClient that opens
 * each clicked link in a new activity rather than in place. Page start and finish drive the
 * progress bar and, through the subclass's doCanRefreshEnable, whether a pull may start. A pull
 * down reloads the URL given to initPullRefresh.
 */
package com.talmelia.mobileoa.baseactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.activity.ImageShowActivity;
import com.talmelia.mobileoa.activity.TestBaseActivity;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshBase;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshWebView;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 显示 OA 网页的页面基类：可下拉刷新的 WebView，链接在新页面中打开
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class BaseWebActivity extends SwipeBackActivity {

	protected WebView mWebView;
	protected WebSettings webSettings;
	protected PullToRefreshWebView mPullWebView;
	protected SwipeBackLayout layout;
	protected View headlayout;
	protected SharedPreferences mPreferences;
	private View progressBar;
	private String refreshUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonggao);
		// This is the same "softinfo" store that Utils reads the saved server address from.
		mPreferences = getSharedPreferences("softinfo", MODE_PRIVATE);
		layout = getSwipeBackLayout();
		headlayout = findViewById(R.id.headlayout);
		progressBar = findViewById(R.id.progreessBar_gong);
		mPullWebView = (PullToRefreshWebView) findViewById(R.id.pull_webview);
		mWebView = mPullWebView.getRefreshableView();
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// initData runs after mWebView and webSettings are set, so a subclass may use them there.
		initData();
		// TestBaseActivity is the default target for links. A subclass calling initWebViewClient
		// again with another class replaces this client.
		initWebViewClient(this, TestBaseActivity.class);
	}

	protected void initData() {
	}

	/**
	 * 页面链接用 activityClass 打开（extra "urlstr"），图片链接用 ImageShowActivity 打开
	 */
	protected void initWebViewClient(final Activity activity, final Class<?> activityClass) {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				// Refreshing is switched off while a page loads and switched back on in
				// onPageFinished.
				doCanRefreshEnable(false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// Ends a pull-down refresh that started this load. After any other load it just
				// resets the header and scrolls it back out of view.
				mPullWebView.onPullDownRefreshComplete();
				doCanRefreshEnable(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the URL's end is tested, without regard to case. photo.JPG goes to the
				// image viewer, while photo.jpg?x=1 opens as a page.
				String lower = url.toLowerCase();
				if (lower.endsWith(".jpg") || lower.endsWith(".png") || lower.endsWith(".gif")) {
					Intent intent = new Intent(activity, ImageShowActivity.class);
					intent.putExtra("extra_url", url);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent(activity, activityClass);
					intent.putExtra("urlstr", url);
					activity.startActivityForResult(intent, 1);
				}
				// Returning true keeps this WebView from navigating itself, so the current page
				// stays as it is.
				return true;
			}
		});
	}

	protected void initPullRefresh(String url) {
		// refreshSelf loads this URL, so it stays null until initPullRefresh has run.
		refreshUrl = url;
		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				refreshSelf();
			}

			// Pull-up has no action here; the layout has pull-load off unless someone enables it.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
			}
		});
	}

	protected void refreshSelf() {
		mWebView.loadUrl(refreshUrl);
	}

	protected abstract void doCanRefreshEnable(boolean flag);

	protected void backtodo() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView's history. Only when no earlier page is left does the
			// activity run backtodo and close.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				backtodo();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void exit() {
		finish();
	}
}
