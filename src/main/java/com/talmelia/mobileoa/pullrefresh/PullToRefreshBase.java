/*
 * Touch handling for pull-to-refresh. onInterceptTouchEvent and onTouchEvent share mLastY and
 * mDragging, and startDrag decides per gesture whether a move is a pull and in which direction.
 * pull scrolls this layout and updates the header's or footer's state. release either holds the
 * layout in the refreshing position and tells the listener, or scrolls back. Subclasses supply the
 * view and report when it sits at its top or bottom, and the owner calls onPullDownRefreshComplete
 * or onPullUpRefreshComplete to put things back.
 */
package com.talmelia.mobileoa.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.talmelia.mobileoa.pullrefresh.ILoadingLayout.State;

/**
 * A vertical layout of a header, the refreshable view and a footer. Negative padding keeps the
 * header above and the footer below the bounds. A drag down at the view's top (or up at its
 * bottom, with pull-load on) scrolls them in; a release past their height starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final HeaderLoadingLayout mHeader;
	private final FooterLoadingLayout mFooter;
	private final T mRefreshableView;
	/**
	 * Distance in pixels a finger must travel before a move can count as a drag.
	 */
	private final int mTouchSlop;
	/**
	 * Package-visible so PullToRefreshListView can call it when it loads on scroll.
	 */
	OnRefreshListener<T> mRefreshListener;
	/**
	 * Pull-down starts enabled and pull-up disabled. mPullingDown holds the direction chosen when
	 * the current drag began.
	 */
	private boolean mPullRefreshEnabled = true, mPullLoadEnabled, mDragging, mPullingDown;
	private float mLastY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new HeaderLoadingLayout(context);
		mFooter = new FooterLoadingLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Height 0 with weight 1 gives the refreshable view all the height the header and footer
		// leave.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		mPullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeader.setLastUpdatedLabel(label);
	}

	public void onPullDownRefreshComplete() {
		mHeader.setState(State.RESET);
		resetHeaderLayout();
	}

	public void onPullUpRefreshComplete() {
		mFooter.setState(State.RESET);
		// Positive scroll means the footer is showing and negative means the header, so each
		// completion only undoes its own side.
		if (getScrollY() > 0) {
			scrollTo(0, 0);
		}
	}

	/** Hides the header again; the enabled flags stay as they are. */
	public void resetHeaderLayout() {
		if (getScrollY() < 0) {
			scrollTo(0, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Negative padding equal to the header and footer heights pushes both outside the bounds.
		// Example: a 60 px header gives top padding -60, so at scroll 0 only the refreshable view
		// shows.
		int top = -mHeader.getMeasuredHeight(), bottom = -mFooter.getMeasuredHeight();
		// Measuring a second time only when the padding changed avoids a double pass on every
		// layout.
		if (top != getPaddingTop() || bottom != getPaddingBottom()) {
			setPadding(0, top, 0, bottom);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			startDrag(ev.getY());
		}
		// Returning true takes the gesture from the child view, so the following moves arrive in
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mDragging = false;
			// Claiming the down event only when some pull is enabled lets touches pass on
			// otherwise.
			return mPullRefreshEnabled || mPullLoadEnabled;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev.getY())) {
				pull((ev.getY() - mLastY) / 2);
				// mLastY advances only once a drag is under way. Before that, the travel keeps
				// adding up from the down point until it passes the slop.
				mLastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				release();
			}
			return true;
		}
		return false;
	}

	private boolean startDrag(float y) {
		float dy = y - mLastY;
		// The direction is taken from the first move beyond the slop. If the view is not at the
		// needed edge, mDragging stays false and a later move past the slop tries again with its
		// own direction.
		if (!mDragging && Math.abs(dy) > mTouchSlop) {
			mPullingDown = dy > 0;
			mDragging = mPullingDown ? mPullRefreshEnabled && isReadyForPullDown()
					: mPullLoadEnabled && isReadyForPullUp();
		}
		return mDragging;
	}

	/** Moves the header (or footer) by half the finger's travel. */
	private void pull(float delta) {
		// Scroll runs opposite to the finger. A downward delta of 30 from scroll 0 gives -30,
		// which brings the header into view.
		int y = (int) (getScrollY() - delta);
		// Clamping at 0 keeps a pull down from scrolling into the footer and a pull up from
		// scrolling into the header.
		y = mPullingDown ? Math.min(y, 0) : Math.max(y, 0);
		scrollTo(0, y);
		ILoadingLayout layout = mPullingDown ? mHeader : mFooter;
		// While a refresh runs, further pulls still move the view but leave the state alone.
		if (layout.getState() != State.REFRESHING) {
			// Example: with a content height of 60, a scroll of -70 gives RELEASE_TO_REFRESH and
			// -50 gives PULL_TO_REFRESH.
			layout.setState(Math.abs(y) > layout.getContentSize() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
		}
	}

	private void release() {
		View view = mPullingDown ? mHeader : mFooter;
		ILoadingLayout layout = (ILoadingLayout) view;
		// Only a release past the threshold starts a refresh and calls the listener. A release
		// during an ongoing refresh just holds the view in place again, without a second call.
		boolean start = layout.getState() == State.RELEASE_TO_REFRESH;
		if (start) {
			layout.setState(State.REFRESHING);
		}
		if (layout.getState() == State.REFRESHING) {
			// Scrolling by the full view height keeps the header or footer on screen for the
			// length of the refresh.
			scrollTo(0, mPullingDown ? -view.getHeight() : view.getHeight());
		} else {
			layout.setState(State.RESET);
			scrollTo(0, 0);
		}
		if (start && mRefreshListener != null) {
			if (mPullingDown) {
				mRefreshListener.onPullDownToRefresh(this);
			} else {
				mRefreshListener.onPullUpToRefresh(this);
			}
		}
	}
}
