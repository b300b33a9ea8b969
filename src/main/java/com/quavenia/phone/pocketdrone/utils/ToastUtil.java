package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.lannotix.droneapp.Common.GlobalInfo;

/**
 * Shows a string resource in one shared Toast, from any thread, with the current activity's
 * application context.
 */
public class ToastUtil {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static Toast sToast;
	private static int sDefaultYOffset;

	/** Shows the text at the bottom; isShort picks the short duration. */
	public static void showInfo(int resId, boolean isShort) {
		show(resId, isShort, false);
	}

	/** Shows the text in the middle of the (landscape) screen. */
	public static void showInfoland(int resId, boolean isShort) {
		show(resId, isShort, true);
	}

	private static void show(final int resId, final boolean isShort, final boolean center) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				Context context = GlobalInfo.getInstance().getCurrentApp().getApplicationContext();
				int duration = isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
				if (sToast == null) {
					sToast = Toast.makeText(context, resId, duration);
					sDefaultYOffset = sToast.getYOffset();
				} else {
					sToast.setText(resId);
					sToast.setDuration(duration);
				}
				if (center) {
					sToast.setGravity(Gravity.CENTER, 0, 0);
				} else {
					sToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, sDefaultYOffset);
				}
				sToast.show();
			}
		});
	}
}
