/*
 * Stand-in for the Android support library's SwipeRefreshLayout, which no registry reachable here
 * serves: a plain FrameLayout holding the web view, with only the members the app calls. It keeps
 * the refreshing state in the public field c, which WebActivity reads, and draws no spinner.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	public boolean c = false;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshing(boolean refreshing) {
		c = refreshing;
	}

	public void setColorSchemeResources(int... colorResIds) {
	}
}
