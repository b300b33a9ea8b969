package com.quavenia.phone.pocketdrone.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A dialog with only a spinning progress wheel, shown while the camera is busy.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Activity activity) {
		super(activity);
		setContentView(new ProgressBar(activity));
	}
}
