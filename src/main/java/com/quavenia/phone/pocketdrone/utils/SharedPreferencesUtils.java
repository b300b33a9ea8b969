package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences in one file. The value type follows the default's type: String, Integer
 * or Boolean.
 */
public class SharedPreferencesUtils {

	private static final String FILE_NAME = "quavenia_prefs";

	public static final String FIRST_RUN = "first_run";
	public static final String UPDATE = "update";
	public static final String FLI_VERSION = "fli_version";
	public static final String FLI_VERSION_INT = "fli_version_int";
	public static final String CAMERA_VERSION = "camera_version";
	public static final String CAMERA_VERSION_INT = "camera_version_int";
	public static final String CAMERA_ONLINE_VERSION = "camera_online_version";
	public static final String FLI_ONLINE_VERSION = "fli_online_version";
	public static final String PHOTO_DELAY = "photo_delay";

	/** Last firmware versions seen from the drone, as strings. */
	public static String cur_fli_version = "";
	public static String cur_cam_version = "";
	/** Height and speed limits sent in every control frame. */
	public static int height_limit = 30;
	public static int speed_limit = 1;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void setParam(Context context, String key, Object object) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else {
			editor.putString(key, (String) object);
		}
		// commit, not apply: the firmware upgrade kills the process right after setting UPDATE.
		editor.commit();
	}

	public static Object getParam(Context context, String key, Object defaultObject) {
		SharedPreferences sp = prefs(context);
		if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		}
		return sp.getString(key, (String) defaultObject);
	}
}
