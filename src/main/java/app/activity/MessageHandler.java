/*
 * Delivers messages to a callback held only through a weak reference. A pending message therefore
 * does not keep the callback alive, and messages that arrive after the callback has been collected
 * are dropped.
 */
package app.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageHandler extends Handler {
	public WeakReference<MessageCallback> activityRef;

	public MessageHandler(MessageCallback activity) {
		this.activityRef = new WeakReference<MessageCallback>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		// The result is null once the callback has been garbage collected.
		MessageCallback activity = this.activityRef.get();
		
		if (activity != null) {
			activity.onMessage(msg);
		}
	}
	
	public interface MessageCallback {
		public abstract void onMessage(Message msg);

	}
}
