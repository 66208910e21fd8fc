/*
 * Tests that drive WebActivity under Robolectric. start builds the activity from an intent that
 * may carry a URL extra and runs it through setup; each test then works the SafeWebView, its
 * clients, the toolbar buttons, the dialogs or the app's static helpers, and checks the shadows'
 * recorded state. setUp clears the static holders first, because their values would otherwise
 * carry from one test into the next. goOffline removes the active network, which the tests use to
 * reach the paths that show the network_error toast instead of loading.
 */
package com.caldetia.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.activity.ActivityHolder;
import app.activity.MessageHandler;
import app.dialog.BottomAlertDialog;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.ToastHelper;
import app.webview.JsBridge;
import app.webview.PageLoadTimeoutTask;
import app.webview.SafeWebView;
import app.webview.WebConstants;

import com.caldetia.m.app.WebApplication;

import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * START is a local page that tests pass as the extra; DEFAULT is the address the activity is
	 * expected to load when the extra is absent or empty.
	 */
	static final String START = "http://localhost:8000/start";
	static final String DEFAULT = "http://m.storyapp.example?downloadapp=0";
	Application app;

	@Before
	public void setUp() {
		// Each test gets a fresh Application, but the static fields below keep their values, so
		// they are cleared here to stop one test's activity, context, toast or device id from
		// leaking into the next.
		app = RuntimeEnvironment.getApplication();
		ActivityHolder.activity = null;
		ActivityHolder.context = null;
		ToastHelper.ToastState.toast = null;
		ToastHelper.ToastState.lastText = null;
		DeviceInfo.deviceId = "";
	}

	/**
	 * A null url leaves the extra out altogether; setup runs create, start and resume, so the web
	 * view has already been given its first URL when this returns.
	 */
	ActivityController<WebActivity> start(String url) {
		Intent intent = new Intent(app, WebActivity.class);
		if (url != null) {
			intent.putExtra("web_activity_url", url);
		}
		return Robolectric.buildActivity(WebActivity.class, intent).setup();
	}

	/**
	 * With no active network info the toolbar buttons and links below show the network_error toast
	 * instead of loading.
	 */
	void goOffline() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	void assertNetworkErrorToast() {
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * debugging stays null until the activity calls the static setter, so the assertFalse below
	 * would fail on unboxing null if no call were made.
	 */
	@Implements(WebView.class)
	public static class DebuggingShadow extends ShadowWebView {
		static Boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	@Test
	@Config(shadows = DebuggingShadow.class)
	public void startLoadsTheExtraOrTheDefaultAddress() {
		SafeWebView webView = start(START).get().webView;
		assertEquals(START, shadowOf(webView).getLastLoadedUrl());
		assertEquals(DEFAULT, shadowOf(start(null).get().webView).getLastLoadedUrl());
		assertEquals(DEFAULT, shadowOf(start("").get().webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" M-Android/1.0.0"));
		assertTrue(shadowOf(webView).getJavascriptInterface("WebJavascript") instanceof JsBridge);
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
		assertFalse(DebuggingShadow.debugging);
		// The flag is set on the shared ApplicationInfo before a second start, so the flipped
		// value shows the activity reads it on each creation.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		start(START);
		assertTrue(DebuggingShadow.debugging);
	}

	@Test
	public void receivedTitleIsShown() {
		WebActivity activity = start(START).get();
		activity.webView.chromeClient.onReceivedTitle(activity.webView, "首页");
		assertEquals("首页", activity.titleView.getText().toString());
	}

	@Test
	public void toolbarLoadsReloadsAndGoesForward() {
		WebActivity activity = start(START).get();
		ShadowWebView web = shadowOf(activity.webView);
		// Home loads START again after navigating elsewhere; refresh and a tap on the error layout
		// each reload once, giving the count of 2.
		activity.webView.loadUrl("http://localhost:8000/other");
		activity.findViewById(R.id.bottom_home).performClick();
		assertEquals(START, web.getLastLoadedUrl());
		activity.findViewById(R.id.bottom_refresh).performClick();
		activity.errorLayout.performClick();
		assertEquals(2, web.getReloadInvocations());

		// With entries 1 and 2 in history, goBack leaves the page on 1 and the forward button
		// returns to 2.
		web.pushEntryToHistory("http://localhost:8000/1");
		web.pushEntryToHistory("http://localhost:8000/2");
		activity.webView.goBack();
		activity.findViewById(R.id.bottom_goforward).performClick();
		assertEquals("http://localhost:8000/2", activity.webView.getUrl());

		goOffline();
		activity.findViewById(R.id.bottom_home).performClick();
		assertNetworkErrorToast();
		// Clearing the held toast makes ToastHelper build a new one, so shownToastCount reaches 2;
		// the reload count stays 2, so refresh does not reload while offline.
		ToastHelper.ToastState.toast = null;
		activity.findViewById(R.id.bottom_refresh).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertNetworkErrorToast();
		assertEquals(2, web.getReloadInvocations());
	}

	@Test
	public void backGoesBackThenAsksToExit() {
		WebActivity activity = start(START).get();
		shadowOf(activity.webView).pushEntryToHistory("http://localhost:8000/1");
		shadowOf(activity.webView).pushEntryToHistory("http://localhost:8000/2");
		// With back history, back just goes back without a dialog; the next back, with no history
		// left, asks whether to exit.
		activity.onBackPressed();
		assertEquals("http://localhost:8000/1", activity.webView.getUrl());
		assertNull(ShadowDialog.getLatestDialog());

		activity.onBackPressed();
		BottomAlertDialog dialog = (BottomAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.tip), dialog.titleView.getText().toString());
		assertEquals(app.getString(R.string.wether_exit_app), dialog.tipView.getText().toString());
		// Cancel only dismisses the dialog; the close button shows the same dialog, and its
		// confirm kills this process's own pid.
		dialog.cancelView.performClick();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.findViewById(R.id.bottom_close).performClick();
		((BottomAlertDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pageLoadBlocksImagesAndTimesOutAfterTwentySeconds() {
		SafeWebView webView = start(START).get().webView;
		PageLoadTimeoutTask task = new PageLoadTimeoutTask(webView);
		// Each run adds 1000 ms: the run starting at 19000 leaves 20000 with no toast, and the
		// next run, starting at 20000, shows the network error.
		webView.loadElapsedMs = 19000;
		task.run();
		assertEquals(20000, webView.loadElapsedMs);
		assertNull(ShadowToast.getLatestToast());
		task.run();
		assertNetworkErrorToast();

		// Page start blocks network images and creates loadTimer; page finish lifts the block and
		// cancels the timer, which the catch block below detects because a cancelled
		// java.util.Timer throws IllegalStateException on schedule.
		webView.webClient.onPageStarted(webView, START, null);
		assertTrue(webView.getSettings().getBlockNetworkImage());
		assertNotNull(webView.loadTimer);
		webView.webClient.onPageFinished(webView, START);
		assertFalse(webView.getSettings().getBlockNetworkImage());
		try {
			webView.loadTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the load timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void linksAndRequests() {
		SafeWebView webView = start(START).get().webView;
		SafeWebView.WebClient client = webView.webClient;
		// An http link is consumed and loaded into the web view; tel and sms links are consumed
		// without loading, including an sms with & instead of ? and one with an empty number, so
		// the last loaded URL stays the http link.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8000/link"));
		client.shouldOverrideUrlLoading(webView, "tel:10086");
		client.shouldOverrideUrlLoading(webView, "sms:10086?body=hi");
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:10086&body=hi"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:?body=hi"));
		assertEquals("http://localhost:8000/link", shadowOf(webView).getLastLoadedUrl());
		// Offline, a link is neither loaded nor passed on, and the error toast appears instead.
		goOffline();
		client.shouldOverrideUrlLoading(webView, "http://localhost:8000/offline");
		assertEquals("http://localhost:8000/link", shadowOf(webView).getLastLoadedUrl());
		assertNetworkErrorToast();

		// A request to the ad host gets a non-null replacement response, while the local script
		// returns null so the WebView loads it as usual.
		assertNotNull(client.shouldInterceptRequest(webView, "http://s.adpro.cn/ad.js"));
		assertNull(client.shouldInterceptRequest(webView, "http://localhost:8000/app.js"));
		// The SSL error handler is cancelled, so loading stops on a certificate error; a null
		// error argument is accepted.
		boolean[] cancelled = { false };
		client.onReceivedSslError(webView, new SslErrorHandler() {
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void hiddenWindowChecksTheForeground() {
		SafeWebView webView = start(START).get().webView;
		// Hiding the window starts foregroundTimer, and showing it again sets the timer back to
		// null.
		webView.onWindowVisibilityChanged(View.GONE);
		assertNotNull(webView.foregroundTimer);
		// isAppOnForeground matches its own process by package name and needs foreground
		// importance there; another process in the foreground does not count.
		RunningAppProcessInfo self = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		RunningAppProcessInfo other = new RunningAppProcessInfo("other", 2, null);
		self.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(self, other));
		assertTrue(SafeWebView.isAppOnForeground(webView));
		self.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		assertFalse(SafeWebView.isAppOnForeground(webView));
		webView.onWindowVisibilityChanged(View.VISIBLE);
		assertNull(webView.foregroundTimer);
	}

	@Test
	public void downloadFromThePageGoesToTheDownloadManager() {
		SafeWebView webView = start(START).get().webView;
		JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("WebJavascript");
		// The bridge queues one DownloadManager request carrying the URL, the cookie string as a
		// Cookie header, and a destination of storageDir plus the URL's last path segment.
		bridge.downloadFile("http://localhost:8000/files/book.pdf", "sid=7");
		ShadowDownloadManager.ShadowRequest request =
				shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
		assertEquals(Uri.parse("http://localhost:8000/files/book.pdf"), request.getUri());
		assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=7")));
		assertEquals(WebConstants.storageDir + "/book.pdf", request.getDestination().getPath());
	}

	@Test
	public void toastIsReusedWithNewText() {
		ToastHelper.showToast(R.string.tip);
		Toast toast = ShadowToast.getLatestToast();
		// The second call reuses the same Toast object and only swaps its text.
		ToastHelper.showToast(R.string.network_error);
		assertSame(toast, ShadowToast.getLatestToast());
		assertNetworkErrorToast();
	}

	@Test
	public void loggerWritesInPiecesAndFollowsItsSwitches() {
		// The 2500-character message is split into three entries, the first two holding 2048
		// characters together and the third the remaining 452; the empty message adds no entry.
		char[] message = new char[2500];
		Arrays.fill(message, 'x');
		Logger.debug(Logger.noTagProvider, new String(message));
		Logger.debug(Logger.noTagProvider, "");
		assertEquals(3, ShadowLog.getLogsForTag("NO_TAG_PRESENT").size());
		assertEquals(452, ShadowLog.getLogsForTag("NO_TAG_PRESENT").get(2).msg.length());

		// With their switches off, info and warn add nothing; switched back on, each adds one
		// entry, taking the count from 3 to 5.
		Logger.infoEnabled = false;
		Logger.warnEnabled = false;
		Logger.info(Logger.noTagProvider, "info");
		Logger.warn(Logger.noTagProvider, "warn");
		assertEquals(3, ShadowLog.getLogsForTag("NO_TAG_PRESENT").size());
		Logger.infoEnabled = true;
		Logger.warnEnabled = true;
		Logger.info(Logger.noTagProvider, "info");
		Logger.warn(Logger.noTagProvider, "warn");
		assertEquals(5, ShadowLog.getLogsForTag("NO_TAG_PRESENT").size());
	}

	@Test
	public void messageReachesItsCallback() {
		int[] what = { 0 };
		MessageHandler.MessageCallback callback = msg -> what[0] = msg.what;
		// The message is posted to the main looper, and idling that looper delivers it, so the
		// callback sees what equal to 7.
		new MessageHandler(callback).sendEmptyMessage(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, what[0]);
	}

	@Test
	public void deviceIdAndCurrentActivity() {
		// Before any activity exists, getContext falls back to the application.
		assertTrue(ActivityHolder.getContext() instanceof WebApplication);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// With the permission granted, the device id is URL-encoded at activity start: the space
		// becomes + and the slash %2F.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("86 01/2");
		ActivityController<WebActivity> first = start(START);
		assertEquals("86+01%2F2", DeviceInfo.deviceId);
		assertSame(first.get(), ActivityHolder.activity);

		DeviceInfo.deviceId = "";
		// An empty id from TelephonyManager leaves deviceId null after the next start.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("");
		ActivityController<WebActivity> second = start(START);
		assertNull(DeviceInfo.deviceId);
		// Destroying the first activity keeps the second as the current one; destroying the second
		// clears it.
		first.destroy();
		assertSame(second.get(), ActivityHolder.activity);
		second.destroy();
		assertNull(ActivityHolder.activity);
	}
}
