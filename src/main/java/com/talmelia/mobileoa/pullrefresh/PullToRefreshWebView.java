/*
 * WebView form of the pull layout, which creates a plain WebView and judges its edges from its
 * scroll position and content height.
 */
package com.talmelia.mobileoa.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A pull-to-refresh WebView: pull-down at the page's top, pull-up at its bottom. */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context) {
		this(context, null);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		return new WebView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected boolean isReadyForPullUp() {
		WebView webView = getRefreshableView();
		// Content height is unscaled, so it is multiplied by the scale first. Example: 1000 at
		// scale 1.5 is 1500, which counts as the bottom once scrollY plus height reaches 1500.
		return webView.getContentHeight() * webView.getScale() <= webView.getScrollY() + webView.getHeight();
	}
}
