/*
 * Reports whether an active network exists and is available, using the context from
 * ActivityHolder.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.activity.ActivityHolder;

public class NetworkUtil {

	public static boolean isNetworkAvailable() {
		Context context = ActivityHolder.getContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo nw = null;
		// An exception from the connectivity service counts as no network, and so does a null
		// result when there is no default network.
		try {
			nw = cm.getActiveNetworkInfo();
		} catch (Exception ex) {
			
		}
		if (nw != null) {
			return nw.isAvailable();
		}
		return false;
	}

}
