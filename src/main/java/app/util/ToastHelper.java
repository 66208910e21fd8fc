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
		// The first toast leaves lastText null, so the next call for the same text takes the
		// text-change branch.
		if (ToastState.toast == null) {
			ToastState.toast = 
				Toast.makeText(ActivityHolder.getContext(), text, Toast.LENGTH_SHORT);
			ToastState.toast.show();
			//record show time
			ToastState.lastShownTime = System.currentTimeMillis();
		} else {
			// handle length of toast
			ToastState.now = System.currentTimeMillis();
			if(text.equals(ToastState.lastText)) {
				// A repeat of the same text is shown again only when the clock reads later than
				// the last recorded show time.
				if(ToastState.now - ToastState.lastShownTime > 0) {
					ToastState.toast.show();
				}
			} else {
				ToastState.lastText = text;
				ToastState.toast.setText(text);
				ToastState.toast.show();
			}
		}
		// The first call stores the still-zero value of now, overwriting the time recorded just
		// above.
		ToastState.lastShownTime = ToastState.now;
	}
}
