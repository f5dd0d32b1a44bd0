package com.talmelia.mobileoa.pullrefresh;

/**
 * Interface for the "loading" state Views that may be included in a
 * PullToRefresh View.
 * 
 */
public interface ILoadingLayout {

	/**
	 * setState can receive any of these constants, including RESET, LOADING and NO_MORE_DATA, so
	 * an implementation must handle each one.
	 */
	public enum State {

		/**
		 * When the UI is in a state which means that user is not interacting
		 * with the Pull-to-Refresh function.
		 */
		NONE,

		RESET,

		/**
		 * When the UI is currently pulling to refresh and the refresh distance
		 * has <b>not</b> yet been reached.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is currently pulling to refresh and the refresh distance
		 * <b>has</b> been reached.
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is currently refreshing, caused by a pull gesture.
		 */
		REFRESHING,

		/**
		 * Deprecated but still a valid value, so switches over State must still handle it.
		 */
		@Deprecated
		LOADING,

		NO_MORE_DATA
	}

	/**
	 * Get the current State that the Loading Layout is in
	 */
	public State getState();

	/**
	 * Set the State of the Loading Layout. This will cause the Loading Layout
	 * to reconfigure itself to match the new State.
	 */
	public void setState(State state);

	/**
	 * Get the size of the Content View.
	 * 
	 * @return - Size of the Content View
	 */
	public int getContentSize();

	public void onPull(float scaleOfLayout);
}
