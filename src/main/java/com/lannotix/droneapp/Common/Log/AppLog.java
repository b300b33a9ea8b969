package com.lannotix.droneapp.Common.Log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log: every line goes to logcat; after enableAppLog it is also saved to a file under
 * droneappResoure/AppLog/ on external storage.
 */
public class AppLog {
	private static PrintWriter writer;

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		save("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		save("I", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		save("E", tag, msg);
	}

	/** Starts saving to a new file; later calls keep the open file. */
	public static synchronized void enableAppLog() {
		if (writer != null) {
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "droneappResoure/AppLog");
		dir.mkdirs();
		try {
			writer = new PrintWriter(new FileWriter(new File(dir, "app_" + System.currentTimeMillis() + ".log"), true), true);
		} catch (IOException e) {
			Log.e("AppLog", "enableAppLog: " + e.getMessage());
		}
	}

	private static synchronized void save(String level, String tag, String msg) {
		if (writer != null) {
			String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.println(time + " " + level + "/" + tag + ": " + msg);
		}
	}
}
