/*
 * Footer view that PullToRefreshBase and PullToRefreshListView drive through the ILoadingLayout
 * calls. setState picks a hint string for the state and decides from that string what shows.
 * getContentSize gives the pull distance a release must pass to start loading.
 */
package com.talmelia.mobileoa.pullrefresh;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talmelia.mobileoa.R;

/** The pull-up footer: hidden at rest, a hint while pulling, progress and hint while loading. */
class FooterLoadingLayout extends FrameLayout implements ILoadingLayout {

	private final View mContent, mProgress;
	private final TextView mHint;
	/**
	 * Last state set; the constructor starts it at RESET.
	 */
	private State mState;

	FooterLoadingLayout(Context context) {
		super(context);
		inflate(context, R.layout.pull_to_load_footer, this);
		mContent = findViewById(R.id.pull_to_load_footer_content);
		mProgress = findViewById(R.id.pull_to_load_footer_progressbar);
		mHint = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		setState(State.RESET);
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setState(State state) {
		mState = state;
		// 0 means no hint, and only that hides the whole content.
		int hint = 0;
		switch (state) {
		case PULL_TO_REFRESH:
			hint = R.string.pull_to_refresh_header_hint_normal2;
			break;
		case RELEASE_TO_REFRESH:
			hint = R.string.pull_to_refresh_footer_hint_ready;
			break;
		case REFRESHING:
		case LOADING:
			hint = R.string.pull_to_refresh_header_hint_loading;
			break;
		case NO_MORE_DATA:
			hint = R.string.pull_to_refresh_no_more_data;
			break;
		default: // NONE, RESET: hidden
		}
		// NONE and RESET hide the content; every other state shows it.
		mContent.setVisibility(hint == 0 ? GONE : VISIBLE);
		if (hint != 0) {
			mHint.setText(hint);
		}
		// REFRESHING and LOADING are the only states given the loading string, so only they show
		// the progress bar.
		mProgress.setVisibility(hint == R.string.pull_to_refresh_header_hint_loading ? VISIBLE : GONE);
	}

	@Override
	public int getContentSize() {
		return mContent.getHeight();
	}

	@Override
	public void onPull(float scaleOfLayout) {
		// Nothing follows the pull distance; the state sets the hint.
	}
}
