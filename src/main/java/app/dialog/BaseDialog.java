/*
 * Base for dialogs drawn without a title bar or the default window background. onCreate sets the
 * base layout, inflates the bottom alert content into its container, and waits for the first
 * layout pass. It then gives the root layout the container's measured height, so the root is
 * exactly as tall as its content.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.caldetia.m.R;

public abstract class BaseDialog extends Dialog implements DialogInterface.OnCancelListener {
	public RelativeLayout contentContainer;
	public RelativeLayout rootLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, so this call comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_base);
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		contentContainer = (RelativeLayout) findViewById(R.id.dialog_content_container);
		// the content is inflated with the context kept by the alert dialog subclass
		View view = View.inflate(((BottomAlertDialog) this).context, R.layout.bottom_alert_dialog, null);
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		contentContainer.addView(view);

		// Heights are only known after a layout pass, so resizing the root waits for the next
		// global layout.
		ViewTreeObserver vto = contentContainer.getViewTreeObserver();
		// An observer that is no longer alive must not receive listeners, so registration happens
		// only when it is still valid.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so the root is resized once.
					// The method name changed at Jelly Bean, which is why there are two branches.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					// Width fills the parent and height copies the container. For example, a
					// container laid out at 480 pixels tall gives the root 480 pixels.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentContainer.getHeight());
					rootLayout.setLayoutParams(params);
				}
			});
		}
	}
	

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * Subclasses get their window background set here, before any of their own constructor code
	 * runs.
	 */
	public BaseDialog(Context context) {
		super(context);
		getWindow().setBackgroundDrawableResource(R.drawable.blank); //去掉默认的背景
	}

}
