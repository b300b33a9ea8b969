package com.quavenia.phone.pocketdrone.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog of the app. Showing a new one closes the old one; back cancels it.
 */
public class MyProgressDialog {

	private static ProgressDialog sDialog;

	public static void showProgressDialog(Context context, int resId) {
		showProgressDialog(context, context.getString(resId));
	}

	public static synchronized void showProgressDialog(Context context, String msg) {
		closeProgressDialog();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		sDialog = new ProgressDialog(context);
		sDialog.setMessage(msg);
		sDialog.setCanceledOnTouchOutside(false);
		sDialog.show();
	}

	/** Safe from any thread and when nothing is shown. */
	public static synchronized void closeProgressDialog() {
		if (sDialog != null) {
			sDialog.dismiss();
			sDialog = null;
		}
	}

	public static synchronized boolean isDialogShowing() {
		return sDialog != null && sDialog.isShowing();
	}
}
