package app.util;

import android.widget.Toast;

import app.activity.ActivityHolder;

/**
 * Reuses one shared toast, updating its text instead of stacking new toasts.
 */
public class ToastHelper {
	public static class ToastState {
		public static Toast toast = null;
		public static String lastText = null;
		public static long now = 0;
		public static long lastShownTime = 0;
	}
	
	public static void showToast(int resid) {
		String text = ActivityHolder.getContext().getString(resid);
		if (ToastState.toast == null) {
			ToastState.toast = 
				Toast.makeText(ActivityHolder.getContext(), text, Toast.LENGTH_SHORT);
			ToastState.toast.show();
			ToastState.lastText = text;
			//record show time
			ToastState.now = System.currentTimeMillis();
		} else {
			// handle length of toast
			ToastState.now = System.currentTimeMillis();
			if(text.equals(ToastState.lastText)) {
				// A repeat of the same text is shown again only once a short toast's length
				// (2 seconds) has passed since the last recorded time.
				if(ToastState.now - ToastState.lastShownTime > 2000) {
					ToastState.toast.show();
				}
			} else {
				ToastState.lastText = text;
				ToastState.toast.setText(text);
				ToastState.toast.show();
			}
		}
		ToastState.lastShownTime = ToastState.now;
	}
}
