package com.quavenia.phone.pocketdrone.utils;

import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

/**
 * Facts about the phone: screen, free storage, time.
 */
public class SystemInfos {

	/**
	 * The most cells of a grid with square cells and the given number of columns that can be on
	 * screen at once, counting a part-shown row at top and bottom.
	 */
	public static int getWindowVisibleCountMax(int columns) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int cell = Math.max(1, dm.widthPixels / columns);
		return (dm.heightPixels / cell + 2) * columns;
	}

	/** Free bytes on external storage. */
	public static long getSDFreeSize() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}
}
