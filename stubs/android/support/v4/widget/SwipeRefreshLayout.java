/*
 * Stand-in for the Android support library's SwipeRefreshLayout, which no registry reachable here
 * serves: a plain FrameLayout holding the web view, with only the members the app calls. It keeps
 * the refreshing state that WebActivity reads, and draws no spinner.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	private boolean refreshing = false;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Drops the colors, which the library's spinner uses.
	 */
	public void setColorSchemeResources(int... colorResIds) {
	}
}
