package com.quavenia.phone.pocketdrone.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.norveto.quavenia.pocketoa.R;
import com.peltarix.CVGoPlusDrone.wifi.SendData;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages that keep their values in preferences, and the setting rows they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static FragmentActivity host(Fragment page) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		return activity;
	}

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
		FragmentActivity again = host(new CameraPhotoSettingsFragment());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_delay_5)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_delay_0)).isChecked());
	}

	@Test
	public void droneLimitsPersistAndGoIntoTheNextControlFrame() {
		FragmentActivity a = host(new Droneoa09SettingsFragment());
		assertEquals(255, bar(a, R.id.dsi_height_limit).getMax());
		assertEquals(SharedPreferencesUtils.height_limit, bar(a, R.id.dsi_height_limit).getProgress());
		bar(a, R.id.dsi_height_limit).setProgress(80);
		bar(a, R.id.dsi_speed_limit).setProgress(200);
		byte[] frame = SendData.getInstance().getTxData();
		assertEquals(80, frame[8] & 0xFF);
		assertEquals(200, frame[9] & 0xFF);
		// a later run starts from the stored limits
		SharedPreferencesUtils.height_limit = 30;
		SharedPreferencesUtils.speed_limit = 1;
		FragmentActivity again = host(new Droneoa09SettingsFragment());
		assertEquals(80, bar(again, R.id.dsi_height_limit).getProgress());
		assertEquals(200, SharedPreferencesUtils.speed_limit);
		SharedPreferencesUtils.height_limit = 30;
		SharedPreferencesUtils.speed_limit = 1;
	}

	@Test
	public void legacyDronePageOpensWithItsStoredValues() {
		FragmentActivity a = host(new DroneSettingsFragment());
		assertEquals(64, bar(a, R.id.dsi_altitude).getProgress());
		SharedPreferencesUtils.setParam(a, "currentRotationAngle", 200);
		FragmentActivity again = host(new DroneSettingsFragment());
		assertEquals(200, bar(again, R.id.dsi_rotation).getProgress());
		assertEquals(128, bar(again, R.id.dsi_speed).getProgress());
	}

	@Test
	public void settingRowsReadTheirAttributesByIndex() {
		FragmentActivity a = host(new DroneSettingsFragment());
		View row = a.findViewById(R.id.dsi_altitude);
		assertEquals(a.getString(R.string.drone_setting_altitude), text(row, R.id.tv_item_content));
		assertEquals(a.getString(R.string.drone_setting_low), text(row, R.id.tv_left_flag));
		assertEquals(a.getString(R.string.drone_setting_high), text(row, R.id.tv_right_flag));
		View general = View.inflate(a, R.layout.general_setting_layout, null);
		View format = general.findViewById(R.id.sil_sdcard_format);
		assertEquals(a.getString(R.string.sd_format), text(format, R.id.tv_item_content));
		assertEquals(View.VISIBLE, format.findViewById(R.id.iv_arrow).getVisibility());
		assertEquals(View.GONE, general.findViewById(R.id.sil_version).findViewById(R.id.iv_arrow).getVisibility());
	}

	@Test
	public void generalPageOpensWithTheVersions() throws Exception {
		CameraStandIn camera = new CameraStandIn(tmp.newFolder(), 0);
		System.setProperty("pocketoa.camera.port", "" + camera.getPort());
		final int[] result = {0};
		CameraFunctionUtils.getInstance().connectCamera("127.0.0.1", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = msg.what;
			}
		});
		for (int i = 0; i < 100 && result[0] == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, result[0]);
		GlobalInfo.getInstance().flyVersion = "1.2.3";
		FragmentActivity a = host(new GeneralSettingsFragment());
		assertEquals("Camera version: 1.0.0", text(a.findViewById(R.id.sil_version), R.id.tv_item_content));
		assertEquals("App version: V1.0.2", text(a.findViewById(R.id.sil_app_version), R.id.tv_item_content));
		assertEquals("Drone version: V1.2.3", text(a.findViewById(R.id.sil_drone_version), R.id.tv_item_content));
		CameraFunctionUtils.getInstance().destroyCamera();
		camera.close();
	}

	static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
