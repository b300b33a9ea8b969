package com.quavenia.phone.pocketdrone.activity;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.*;

/** The home screen as the launcher starts it: its tabs, start button, learn page and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void changeLanguageTakesChineseForZhAndEnglishOtherwise() {
		QuaveniaApplication app = (QuaveniaApplication) RuntimeEnvironment.getApplication();
		RuntimeEnvironment.setQualifiers("zh-rTW");
		app.changeLanguage();
		assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().getLocales().get(0));
		assertEquals("无人机", app.getString(R.string.drone));
		RuntimeEnvironment.setQualifiers("fr-rFR");
		app.changeLanguage();
		assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().getLocales().get(0));
		assertEquals("Drone", app.getString(R.string.drone));
	}
}
