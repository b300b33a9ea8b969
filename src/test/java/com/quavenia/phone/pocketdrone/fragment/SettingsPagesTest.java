/*
 * Robolectric tests that mount single settings pages into a bare FragmentActivity and check their
 * views, the values they write to SharedPreferencesUtils, and the control frame built from them.
 * host and bar are static helpers, and host and text are also used by SettingsScreenTest. Several
 * tests open a page twice, so that values written by the first instance have to be read back by
 * the second. The limits test writes the static fields height_limit and speed_limit before
 * reopening its page and sets them to 30 and 1 again at its end.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norveto.quavenia.pocketoa.R;
import com.peltarix.CVGoPlusDrone.wifi.SendData;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.bean.FlyControlData;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The settings pages that keep their values in preferences, and the setting rows they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	/**
	 * commitNow attaches the page at once, so its views can be found as soon as this returns.
	 */
	static FragmentActivity host(Fragment page) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		return activity;
	}

	/**
	 * Every setting row holds a SeekBar with the same id sb_drone_setting, so the search starts
	 * from the row's own id.
	 */
	static SeekBar bar(FragmentActivity a, int row) {
		return (SeekBar) a.findViewById(row).findViewById(R.id.sb_drone_setting);
	}

	@Test
	public void photoSelfTimerIsOneChoiceAndPersists() {
		FragmentActivity a = host(new CameraPhotoSettingsFragment());
		assertTrue(((CheckBox) a.findViewById(R.id.cb_delay_0)).isChecked());
		((CheckBox) a.findViewById(R.id.cb_delay_5)).setChecked(true);
		assertFalse(((CheckBox) a.findViewById(R.id.cb_delay_0)).isChecked());
		assertEquals(5, SharedPreferencesUtils.getParam(a, SharedPreferencesUtils.PHOTO_DELAY, 0));
		// A second page instance must show the stored 5 rather than the default 0.
		FragmentActivity again = host(new CameraPhotoSettingsFragment());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_delay_5)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_delay_0)).isChecked());
	}

	@Test
	public void droneLimitsPersistAndGoIntoTheNextControlFrame() {
		FragmentActivity a = host(new Droneoa09SettingsFragment());
		// A maximum of 255 fits one unsigned byte of the control frame.
		assertEquals(255, bar(a, R.id.dsi_height_limit).getMax());
		assertEquals(SharedPreferencesUtils.height_limit, bar(a, R.id.dsi_height_limit).getProgress());
		bar(a, R.id.dsi_height_limit).setProgress(80);
		bar(a, R.id.dsi_speed_limit).setProgress(200);
		byte[] frame = SendData.getInstance().getTxData();
		// Frame bytes are signed; & 0xFF turns the stored 200 back into 200, where a plain read
		// would give -56.
		assertEquals(80, frame[8] & 0xFF);
		assertEquals(200, frame[9] & 0xFF);
		// a later run starts from the stored limits
		SharedPreferencesUtils.height_limit = 30;
		SharedPreferencesUtils.speed_limit = 1;
		FragmentActivity again = host(new Droneoa09SettingsFragment());
		assertEquals(80, bar(again, R.id.dsi_height_limit).getProgress());
		assertEquals(200, SharedPreferencesUtils.speed_limit);
		// Set back so later tests in the same process do not start from 80 and 200.
		SharedPreferencesUtils.height_limit = 30;
		SharedPreferencesUtils.speed_limit = 1;
	}

	@Test
	public void legacyDronePageOpensWithItsStoredValues() {
		FragmentActivity a = host(new DroneSettingsFragment());
		// 64 here and 128 for speed below are what the page shows when nothing has been stored for
		// them.
		assertEquals(64, bar(a, R.id.dsi_altitude).getProgress());
		SharedPreferencesUtils.setParam(a, "currentRotationAngle", 200);
		FragmentActivity again = host(new DroneSettingsFragment());
		assertEquals(200, bar(again, R.id.dsi_rotation).getProgress());
		assertEquals(128, bar(again, R.id.dsi_speed).getProgress());
	}

	@Test
	public void legacyDroneLowerVoltageTakesNumbersAndKeepsItOnOtherText() {
		FragmentActivity a = host(new DroneSettingsFragment());
		EditText voltage = (EditText) a.findViewById(R.id.et_lower_voltage);
		// "3.5" is confirmed first; "." is not a number, so the second confirm leaves the value
		// alone and frame byte 10 stays 35, which is 3.5 × 10.
		voltage.setText("3.5");
		a.findViewById(R.id.bt_confirm).performClick();
		voltage.setText(".");
		a.findViewById(R.id.bt_confirm).performClick();
		assertEquals(35, FlyControlData.getInstance().getControlFrame()[10] & 0xFF);
	}

	@Test
	public void cameraSizeListsShowEverySizeOnceACardIsIn() {
		CameraSettingsFragment page = new CameraSettingsFragment();
		FragmentActivity a = host(page);
		int[][] panels = {{R.id.sil_photo_resolution, R.id.sil_photo_resolution_zero, R.id.sil_photo_resolution_one, R.id.sil_photo_resolution_two},
				{R.id.sil_video_resolution, R.id.sil_video_resolution_zero, R.id.sil_video_resolution_one, R.id.sil_video_resolution_two}};
		// ids[0] is the panel header and ids[1..3] its three choices; without a card the first
		// choice stays GONE, and with one all three show.
		for (int[] ids : panels) {
			QuaveniaApplication.getInstance().isSDCardExists = false;
			a.findViewById(ids[0]).performClick();
			assertEquals(View.GONE, a.findViewById(ids[1]).getVisibility());
			QuaveniaApplication.getInstance().isSDCardExists = true; // the card goes in
			a.findViewById(ids[0]).performClick();
			for (int i = 1; i < ids.length; i++) assertEquals(View.VISIBLE, a.findViewById(ids[i]).getVisibility());
		}
		// The page is removed so it stops working with the activity after the test.
		a.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
	}

	@Test
	public void settingRowsReadTheirAttributesByIndex() {
		FragmentActivity a = host(new DroneSettingsFragment());
		View row = a.findViewById(R.id.dsi_altitude);
		assertEquals(a.getString(R.string.drone_setting_altitude), text(row, R.id.tv_item_content));
		assertEquals(a.getString(R.string.drone_setting_low), text(row, R.id.tv_left_flag));
		assertEquals(a.getString(R.string.drone_setting_high), text(row, R.id.tv_right_flag));
		// Inflated without a host: the format row shows its arrow and the version row hides it.
		View general = View.inflate(a, R.layout.general_setting_layout, null);
		View format = general.findViewById(R.id.sil_sdcard_format);
		assertEquals(a.getString(R.string.sd_format), text(format, R.id.tv_item_content));
		assertEquals(View.VISIBLE, format.findViewById(R.id.iv_arrow).getVisibility());
		assertEquals(View.GONE, general.findViewById(R.id.sil_version).findViewById(R.id.iv_arrow).getVisibility());
	}

	static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
