/*
 * ListView form of the pull layout that adds loading on scroll. setScrollLoadEnabled adds a footer
 * row to the list once, and the scroll listener notices when the list reaches its end. loadMore
 * then marks that footer as refreshing and calls the same onPullUpToRefresh that the pull-up
 * gesture uses. onPullUpRefreshComplete resets both footers.
 */
package com.talmelia.mobileoa.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talmelia.mobileoa.pullrefresh.ILoadingLayout.State;

/**
 * A pull-to-refresh ListView. With scroll load on, the list's end coming into view shows the
 * loading footer at the end of the list and calls onPullUpToRefresh, once until
 * onPullUpRefreshComplete.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private FooterLoadingLayout mLoadFooter;
	/**
	 * mAtEnd records whether the previous onScroll saw the end, so arriving there fires once
	 * rather than on every scroll event.
	 */
	private boolean mScrollLoadEnabled, mAtEnd;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Example: first 10, visible 5, total 15 gives 15 >= 15, which counts as the end;
				// an empty list never does.
				boolean atEnd = total > 0 && first + visible >= total;
				if (atEnd && !mAtEnd && mScrollLoadEnabled) {
					// Posted, since onScroll also runs inside the list's layout pass.
					post(PullToRefreshListView.this::loadMore);
				}
				mAtEnd = atEnd;
			}
		});
		return listView;
	}

	private void loadMore() {
		// The REFRESHING check stops a second arrival from asking again before completion resets
		// the footer. If loading is switched off between the post and the run, nothing happens.
		if (mScrollLoadEnabled && mLoadFooter.getState() != State.REFRESHING) {
			mLoadFooter.setState(State.REFRESHING);
			// getCount includes the footer row, so the selection lands on the footer itself and
			// brings it into view.
			getRefreshableView().setSelection(getRefreshableView().getCount() - 1);
			if (mRefreshListener != null) {
				mRefreshListener.onPullUpToRefresh(this);
			}
		}
	}

	public void setScrollLoadEnabled(boolean enabled) {
		if (enabled && mLoadFooter == null) {
			mLoadFooter = new FooterLoadingLayout(getContext());
			// Only the first enable creates the footer, added as not selectable; disabling leaves
			// it in the list.
			getRefreshableView().addFooterView(mLoadFooter, null, false);
		}
		mScrollLoadEnabled = enabled;
		// Clearing mAtEnd lets a list that already sits at its end fire on its next scroll event.
		mAtEnd = false;
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		if (mLoadFooter != null) {
			mLoadFooter.setState(State.RESET);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		View first = list.getChildAt(0);
		// An empty list is ready. Otherwise item 0 must be the first visible item and its top must
		// not be above the list's top.
		return first == null || list.getFirstVisiblePosition() == 0 && first.getTop() >= 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		View last = list.getChildAt(list.getChildCount() - 1);
		// An empty list is ready. Otherwise the last item must be visible and its bottom must be
		// within the list's height.
		return last == null || list.getLastVisiblePosition() == list.getCount() - 1 && last.getBottom() <= list.getHeight();
	}
}
