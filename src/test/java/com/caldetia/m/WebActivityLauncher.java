package com.caldetia.m;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the app's host here, launches WebActivity with WebApplication from the
 * manifest. Run with mvn test -Dtest=WebActivityLauncher -Durl=address (no -Durl: the default).
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityLauncher {
	@Test
	public void launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		// Without -Durl no extra is set, and WebActivity loads its default address.
		if (System.getProperty("url") != null) {
			intent.putExtra("web_activity_url", System.getProperty("url"));
		}
		// setup() runs create, start and resume, so the web view has loaded its page before
		// anything is printed.
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
	}
}
