/*
 * Base for the app's activities. Each top-level activity registers itself in ActivityHolder when
 * created and again on every resume, and clears the holder on destroy only if it is still the
 * registered one. It also owns a weakly bound MessageHandler and reads the device id into
 * DeviceInfo once per process or after a state restore.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.DeviceInfo;

import java.net.URLEncoder;

public class BaseActivity extends Activity  implements MessageHandler.MessageCallback {
	public MessageHandler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An activity with a parent is embedded in another, so only top-level activities become
		// the holder's current activity.
		if (getParent() == null) {
			ActivityHolder.setActivity(this);
		}
		this.handler = new MessageHandler(this);
		// The id is read when none is stored yet or when the activity is being recreated from
		// saved state.
		if (savedInstanceState != null || TextUtils.isEmpty(DeviceInfo.deviceId)) {
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			
			try {
				DeviceInfo.deviceId = telephonyManager.getDeviceId();
				// The id is URL-encoded as UTF-8. An empty or null result is stored as null, and
				// TextUtils.isEmpty treats null as empty, so the next activity creation tries
				// again.
				if (!TextUtils.isEmpty(DeviceInfo.deviceId)) {
					DeviceInfo.deviceId = URLEncoder.encode(DeviceInfo.deviceId, "UTF-8");
				} else {
					DeviceInfo.deviceId = null;
				}
			} catch(Exception ex) {
				// Any exception, including one thrown by the encoding step, is only printed.
				// DeviceInfo.deviceId then keeps whatever value was assigned before the exception.
				ex.printStackTrace();
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The check and the clear happen under one lock, so a newer activity that registered in
		// its onResume is not wiped by an older one being destroyed.
		synchronized(ActivityHolder.class) {
			if(ActivityHolder.activity == this) {
				ActivityHolder.setActivity(null);
			}
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers on every resume so the holder follows whichever top-level activity returns
		// to the front.
		if (getParent() == null) {
			ActivityHolder.setActivity(this);
		}
	}

	/**
	 * Empty default; subclasses override it to receive messages posted to handler.
	 */
	@Override
	public void onMessage(Message msg) {
		
	}

}
