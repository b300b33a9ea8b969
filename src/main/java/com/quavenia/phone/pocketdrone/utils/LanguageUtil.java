package com.quavenia.phone.pocketdrone.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the app's resources to a language.
 */
public class LanguageUtil {

	private static final String KEY_LANGUAGE = "app_language";

	/** Sets the locale of the resources; persist also saves the choice in the preferences. */
	public static void changeAppLanguage(Context context, Locale locale, boolean persist) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		if (persist) {
			SharedPreferencesUtils.setParam(context, KEY_LANGUAGE, locale.toString());
		}
	}
}
