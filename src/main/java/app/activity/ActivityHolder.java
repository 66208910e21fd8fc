/*
 * Keeps the activity that is currently in front and a context for code that has none of its own.
 * The context falls back lazily to the application instance.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;

import com.caldetia.m.app.WebApplication;

public class ActivityHolder {
	public static Activity activity = null;
	public static Context context = null;
	
	/**
	 * Fills the cached context from WebApplication.instance on first use, then returns that same
	 * context on every later call.
	 */
	public static Context getContext() {
		if(context == null) {
			context = WebApplication.instance;
		}
		return context;
	}
	
	/**
	 * Locks on the class, the same monitor BaseActivity.onDestroy holds while it checks and clears
	 * the activity.
	 */
	public synchronized static void setActivity(Activity act) {
		activity = act;
	}
	

}
