/*
 * Bottom-anchored alert with a title and a message taken from string resources. The constructor
 * resolves the strings, allows dismissal by touching outside, and shows itself at once. onCreate
 * then finds the title, tip, confirm and cancel views and fills in the texts. Callers attach their
 * click handlers after construction.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldetia.m.R;

public class BottomAlertDialog extends BaseDialog {
	public Context context = null;
	public TextView confirmView = null;
	public TextView cancelView = null;
	public String message;
	public TextView titleView = null;
	public TextView tipView = null;
	public String title = "提示";
	public View.OnClickListener clickListener = null;

	public BottomAlertDialog(Context context, int message, int title) {
		super(context);
		this.context = context;
		// An id of zero or less skips the lookup, which leaves message null or title at its
		// default.
		if(message > 0) {
			this.message = context.getResources().getString(message);
		}
		if(title > 0) {
			this.title = context.getResources().getString(title);
		}
		this.setCanceledOnTouchOutside(true);
		try {
			// context is assigned before show, because show runs onCreate and BaseDialog.onCreate
			// inflates with it. A context that is not an Activity fails the cast, and the catch
			// leaves the dialog unshown.
			if(this.context != null && !((Activity) this.context).isFinishing()) {
				this.show();
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView = (TextView) findViewById(R.id.bottom_alert_dialog_title);
		tipView = (TextView) findViewById(R.id.bottom_alert_dialog_tip);
		confirmView = (TextView) findViewById(R.id.bottom_alert_dialog_confirm);
		cancelView = (TextView) findViewById(R.id.bottom_alert_dialog_cancel);

		// A null or empty string leaves whatever text the layout already has.
		if(this.message != null && this.message.length() > 0) {
			tipView.setText(this.message);
		}
		
		if(this.title != null && this.title.length() > 0) {
			titleView.setText(this.title);
		}
		
	}
}
