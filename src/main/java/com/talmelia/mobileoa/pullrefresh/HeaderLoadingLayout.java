/*
 * Header view that PullToRefreshBase drives by state. setState picks the hint, turns the arrow,
 * and swaps the arrow for the progress bar while loading. setLastUpdatedLabel writes a time line
 * supplied by the owner. getContentSize is the content height a pull must pass for a release to
 * refresh.
 */
package com.talmelia.mobileoa.pullrefresh;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talmelia.mobileoa.R;

/** The pull-down header: arrow and hint while pulling, progress while refreshing, last update time. */
class HeaderLoadingLayout extends FrameLayout implements ILoadingLayout {

	private final View mContent, mArrow, mProgress;
	private final TextView mHint, mTime;
	/**
	 * Last state set; the constructor starts it at RESET.
	 */
	private State mState;

	HeaderLoadingLayout(Context context) {
		super(context);
		inflate(context, R.layout.pull_to_refresh_header, this);
		mContent = findViewById(R.id.pull_to_refresh_header_content);
		mArrow = findViewById(R.id.pull_to_refresh_header_arrow);
		mProgress = findViewById(R.id.pull_to_refresh_header_progressbar);
		mHint = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mTime = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		setState(State.RESET);
	}

	void setLastUpdatedLabel(CharSequence label) {
		mTime.setText(label);
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setState(State state) {
		mState = state;
		int hint;
		switch (state) {
		case RELEASE_TO_REFRESH:
			hint = R.string.pull_to_refresh_header_hint_ready;
			break;
		case REFRESHING:
		case LOADING:
			hint = R.string.pull_to_refresh_header_hint_loading;
			break;
		case NO_MORE_DATA:
			hint = R.string.pull_to_refresh_no_more_data;
			break;
		// Unlike the footer, the header never hides its content; rest and plain pulling share the
		// normal hint.
		default: // NONE, RESET, PULL_TO_REFRESH
			hint = R.string.pull_to_refresh_header_hint_normal;
		}
		mHint.setText(hint);
		boolean loading = hint == R.string.pull_to_refresh_header_hint_loading;
		// INVISIBLE rather than GONE keeps the header's layout unchanged as arrow and progress bar
		// swap.
		mArrow.setVisibility(loading || state == State.NO_MORE_DATA ? INVISIBLE : VISIBLE);
		// The arrow flips once a release would refresh and points back in every other state.
		mArrow.setRotation(state == State.RELEASE_TO_REFRESH ? 180 : 0);
		mProgress.setVisibility(loading ? VISIBLE : INVISIBLE);
	}

	@Override
	public int getContentSize() {
		return mContent.getHeight();
	}

	@Override
	public void onPull(float scaleOfLayout) {
		// The arrow turns by state in setState.
	}
}
