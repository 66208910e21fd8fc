/*
 * Full-screen browser activity. A single web view sits inside a swipe-refresh layout, with a
 * bottom bar for close, home, back, forward and refresh. It loads the intent's URL or a default
 * one. The back action stops a load in progress, steps back through history, or offers to exit.
 * Refresh and home actions check connectivity first and show a toast otherwise. Most UI helpers
 * return early once the activity is finishing, and they ignore any Throwable.
 */
package com.caldetia.m;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.webview.SafeWebView;
import app.activity.BaseActivity;
import app.dialog.BottomAlertDialog;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.ToastHelper;

public class WebActivity extends BaseActivity implements SafeWebView.WebViewHost, View.OnClickListener {
	/**
	 * Level -1 sets every bit, so this tag's debug lines are gated only by Logger.debugEnabled.
	 */
	public final static Logger.TagProvider logTag = new Logger.TagProvider() {
		
		@Override
		public int getLevel() {
			return -1;
		}
		
		@Override
		public String getTag() {
			return WebActivity.class.getSimpleName();
		}
	};
	public SafeWebView webView;
	public SwipeRefreshLayout refreshLayout;
	public TextView titleView;
	public String url = "";
	public LinearLayout errorLayout = null;
	public boolean errorShown = false;
	public boolean showLoading = true;	//是否显示加载转圈的动画

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);

		findViewById(R.id.bottom_close).setOnClickListener(this);
		findViewById(R.id.bottom_home).setOnClickListener(this);
		findViewById(R.id.bottom_goback).setOnClickListener(this);
		findViewById(R.id.bottom_goforward).setOnClickListener(this);
		findViewById(R.id.bottom_refresh).setOnClickListener(this);
		LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
		LinearLayout hintLayout = (LinearLayout) findViewById(R.id.hint_layout);
		TextView hintText = (TextView) findViewById(R.id.hint_text);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setRefreshing(false);
		// Swipe-to-refresh is turned off; the spinner is only driven through setRefreshing.
		refreshLayout.setEnabled(false);
		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		// The web view is created in code and placed inside refreshLayout filling it, with this
		// activity as its host.
		webView = new SafeWebView(this);
		webView.setWebViewHost(this);
		refreshLayout.removeView(webView);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		webView.setLayoutParams(params);
		refreshLayout.addView(webView);
		titleView = (TextView) findViewById(R.id.title);
		errorLayout = (LinearLayout) findViewById(R.id.online_error_layout);
		errorLayout.setOnClickListener(this);

		this.url = getIntent().getStringExtra("web_activity_url");
		// A missing or empty extra selects the default address.
		if (this.url == null || this.url.length() == 0) {
			this.url = "http://m.storyapp.example?downloadapp=0";
		}
		loadUrl(this.url);
	}

	/**
	 * Hides the error layout and shows the web view again, but only when errorShown says the error
	 * is on screen.
	 */
	public final void showWebView() {
		try {
			if(!isActive()) {
				return;
			}

			if(errorShown) {
				webView.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				errorShown = false;
			}

		} catch (Throwable e) {
		}
	}

	public final void setPageTitle(String title) {
		try {
			if(!isActive()) {
				return;
			}
			titleView.setText(title);
		} catch (Throwable e) {
		}
	}

	/**
	 * True until the activity starts finishing.
	 */
	public final boolean isActive() {
		if(!this.isFinishing()) {
			return true;
		}

		return false;
	}

	/**
	 * Each load first drops the web view's cache, form data and history, so this runs for the home
	 * button too.
	 */
	public final void loadUrl(String url) {
		try {
			if(webView == null) { //fail
				return;
			}
			webView.clearCache(true);
			webView.clearFormData();
			webView.clearHistory();
			webView.loadUrl(url);
		} catch (Throwable e) {

		}
	}

	/**
	 * If the web view has no URL yet, reload would have no page to repeat, so the start URL is
	 * loaded again instead.
	 */
	public void reload() {
		try {
			if (webView == null) {
				return;
			} else if (webView.getUrl() == null) {
				loadUrl(this.url);
			} else {
				webView.reload();
			}
		} catch (Throwable e) {
		}
	}


	public final void showNetworkError() {
		try {
			if(!isActive()) {
				return;
			}
			ToastHelper.showToast(R.string.network_error);
		} catch (Throwable e) {
		}
	}

	/**
	 * The dialog's constructor shows it, and the first show runs onCreate, which finds the
	 * buttons. If the dialog was not shown, for example because the activity is finishing, the
	 * buttons stay null and no listeners are attached. Both buttons share one listener.
	 */
	public void showExitDialog() {
		BottomAlertDialog dialog = new BottomAlertDialog(this, R.string.wether_exit_app, R.string.tip);
		DialogClickListener listener = new DialogClickListener(dialog);
		dialog.clickListener = listener;
		if(dialog.confirmView != null && dialog.cancelView != null) {
			dialog.confirmView.setOnClickListener(listener);
			dialog.cancelView.setOnClickListener(dialog.clickListener);
		}
	}

	@Override
	public void onBackPressed() {
		Logger.debug(logTag, "onBackPressed");
		// The cases are tried in this order: a load in progress is stopped together with its
		// timer, then history goes back one step, and only when neither applies does the exit
		// dialog appear.
		if(webView != null && isRefreshing()) {

			setRefreshing(false);
			webView.stopLoading();

			if(webView.loadTimer != null) {
				webView.loadTimer.cancel();

				webView.loadTimer.purge();
			}
		} else if(webView != null && webView.canGoBack()) {
			// After moving back, showWebView clears the error screen if it was showing.
			Logger.debug(logTag, "url:" + webView.getUrl());
			webView.goBack();
			showWebView();
		} else {
			showExitDialog();
		}
	}

	public final void setRefreshing(boolean refreshing) {
		try {
			if(!isActive()) {
				return;
			}
			if(refreshLayout == null) {
				return;
			}
			// The layout is only touched when the requested state differs from the current one.
			if((refreshing && !refreshLayout.isRefreshing())
					|| (!refreshing && refreshLayout.isRefreshing())) {
				refreshLayout.setRefreshing(refreshing);
			}
		} catch (Throwable e) {
		}
	}

	private boolean isRefreshing() {
		try {
			if(refreshLayout != null) {
				return refreshLayout.isRefreshing();
			}
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bottom_close:
				showExitDialog();
				break;

			case R.id.bottom_home:
				// Home reloads the start URL from the intent or default. A null web view ends the
				// case silently, without the network toast.
				if(NetworkUtil.isNetworkAvailable()) {
					if(webView == null) {
						break;
					}
					loadUrl(url);
					return;
				}
				showNetworkError();
				break;

			case R.id.bottom_goback:
				onBackPressed();
				break;

			case R.id.bottom_goforward:
				Logger.debug(logTag, "goforward");
				// Mirrors the back action, going forward instead: a load in progress is stopped
				// first. With no forward history, nothing happens.
				if(webView != null && isRefreshing()) {

					setRefreshing(false);
					webView.stopLoading();

					if(webView.loadTimer != null) {
						webView.loadTimer.cancel();

						webView.loadTimer.purge();
					}
				} else if(webView != null && webView.canGoForward()) {
					Logger.debug(logTag, "url:" + webView.getUrl());
					webView.goForward();
					showWebView();
				}
				break;

			case R.id.bottom_refresh:
				if(NetworkUtil.isNetworkAvailable()) {
					if(webView == null) {
						break;
					}
					reload();
					return;
				}
				showNetworkError();
				break;

			case R.id.online_error_layout:
				// Tapping the error screen hides it and reloads, but only when a network is
				// available.
				if(NetworkUtil.isNetworkAvailable()) {
					showWebView();
					reload();
					return;
				}
				showNetworkError();
				break;
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug(logTag, "onDestory");
		// The web view is destroyed before super.onDestroy clears this activity from
		// ActivityHolder.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Logger.debug(logTag, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(logTag, "onResume");
	}

	/**
	 * Handles both exit-dialog buttons. Cancel just closes the dialog.
	 */
	private class DialogClickListener implements View.OnClickListener {
		private BottomAlertDialog dialog;
		public DialogClickListener(BottomAlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.bottom_alert_dialog_cancel) {
				dialog.cancel();
			} else if (id == R.id.bottom_alert_dialog_confirm) {
				// Confirm closes the dialog and then kills the app's own process, which ends it
				// without the usual lifecycle callbacks.
				dialog.cancel();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
}
