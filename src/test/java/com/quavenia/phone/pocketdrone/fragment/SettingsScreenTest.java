/*
 * Robolectric tests of SettingsFragment and its pages: switching pages, backing out, calibration,
 * firmware upgrades against an Oa09Drone on a free local port, and a firmware download from an
 * UpdateServer serving a temporary folder. settings() hosts the fragment and idles the main
 * looper, page() returns whatever fragment sits in fl_settings, and until polls a condition while
 * idling the looper. Hosts and ports reach the code under test through system properties,
 * AlogInterface's port field and shadowed WifiManager data. Exits records ExitMsgOne events so
 * that a back press can be checked.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannotix.droneapp.Common.GlobalInfo;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.activity.ControlActivityTwo;
import com.quavenia.phone.pocketdrone.utils.BackHandlerHelper;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import NordeTo.AlogInterface;
import generalplus.com.GPCamLib.CamWrapper;
import standin.Oa09Drone;
import standin.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as its hosts show it, against the stand-in drone on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Oa09Drone drone;

	public static class Exits {
		public final List<Object> got = new ArrayList<>();

		@Subscribe
		public void one(ExitMsgOne m) {
			// An ExitMsgOne with value 0 is recorded as "one0".
			got.add("one" + m.value);
		}

	}

	@After
	public void stopDrone() throws Exception {
		if (drone != null) drone.stop();
	}

	static FragmentActivity settings() {
		FragmentActivity a = SettingsPagesTest.host(new SettingsFragment());
		// Idling runs whatever the fragment posted to the main looper, so its first page is
		// attached before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static Fragment page(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fl_settings);
	}

	/**
	 * Up to 200 checks about 25 ms apart, roughly 5 s; the assertion message names what did not
	 * happen.
	 */
	static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, done.call());
	}

	@Test
	public void pagesOpenSwitchAndBackOut() {
		FragmentActivity a = settings();
		assertTrue(page(a) instanceof CameraPhotoSettingsFragment);
		a.findViewById(R.id.rl_drone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(a) instanceof Droneoa09SettingsFragment);
		a.findViewById(R.id.rl_general).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(a) instanceof CameraOA09SettingsFragment);
		Exits exits = new Exits();
		EventBus.getDefault().register(exits);
		// The back press must be handled, which returns true, and must post exactly one ExitMsgOne
		// with value 0.
		assertTrue(BackHandlerHelper.handleBackPress(a));
		EventBus.getDefault().unregister(exits);
		assertEquals(Arrays.asList("one0"), exits.got);
		// ControlActivityTwo's page 2: the back icon closes that screen
		ActivityController<ControlActivityTwo> controller = Robolectric.buildActivity(ControlActivityTwo.class).setup();
		ControlActivityTwo control = controller.get();
		control.findViewById(R.id.bsl_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(control) instanceof CameraSettingsFragment); // the camera drone's own page
		control.findViewById(R.id.iv_settings_back).performClick();
		assertTrue(control.isFinishing());
		controller.pause().stop().destroy();
		// after an update hint the screen opens once on the general page
		QuaveniaApplication.getInstance().newVersion = true;
		// The second opening goes back to the photo page, so the hint is acted on only once.
		assertTrue(page(settings()) instanceof CameraOA09SettingsFragment);
		assertTrue(page(settings()) instanceof CameraPhotoSettingsFragment);
	}

	@Test
	public void generalPageShowsVersionsAndCalibrates() throws Exception {
		// Port 0 lets the system pick a free port; port() passes it on to AlogInterface.
		drone = Oa09Drone.start(0);
		AlogInterface.getInstance().port = drone.port();
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the address in little-endian order, so the bytes 7F 00 00 01 read as
		// 127.0.0.1.
		dhcp.serverAddress = 0x0100007F; // the drone is the Wi-Fi's DHCP server: 127.0.0.1 here
		Context app = QuaveniaApplication.getInstance();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		SharedPreferencesUtils.setParam(app, SharedPreferencesUtils.CAMERA_VERSION, "V4.5");
		SharedPreferencesUtils.setParam(app, SharedPreferencesUtils.FLI_VERSION, "V1.2");
		AlogInterface.getInstance().connectFly(new Handler(Looper.getMainLooper()), app);
		until("connected", () -> QuaveniaApplication.getInstance().OA09isConnect);
		FragmentActivity a = SettingsPagesTest.host(new CameraOA09SettingsFragment());
		assertEquals("V4.5", SettingsPagesTest.text(a.findViewById(R.id.sil_cam_version), R.id.tv_item_value));
		assertEquals("V1.2", SettingsPagesTest.text(a.findViewById(R.id.sil_fly_version), R.id.tv_item_value));
		a.findViewById(R.id.sil_calibration).findViewById(R.id.tv_item_more).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_calibration).getVisibility());
		View button = a.findViewById(R.id.btn_calibration);
		// While the button is held, the calibration flag goes out in the control frames; releasing
		// it must clear control byte 4 to 0.
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		until("calibration flag sent", () -> drone.calibrateTicks > 0);
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		until("calibration flag cleared", () -> drone.lastControl[4] == 0);
		// Four seconds of looper time pass before the button shows the completion text.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertEquals(a.getString(R.string.completion_calibration), ((TextView) button).getText().toString());
		// The socket is closed so the connection does not carry over into later tests.
		AlogInterface.getInstance().CloseSocket();
	}

	@Test
	public void cameraAndFlightFirmwareGoWholeToTheCameraThenTheUpgrade() throws Exception {
		drone = Oa09Drone.start(0);
		System.setProperty("pocketoa.camera.host", "127.0.0.1:" + drone.port());
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.30.5"));
		Context app = QuaveniaApplication.getInstance();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Pass 0 writes the camera image CAMOA09 and pass 1 the flight image FLYOA09, each to
		// QUAVENIA1/<name>/<name>.bin on external storage.
		for (int area = 0; area < 2; area++) {
			String name = area == 0 ? "CAMOA09" : "FLYOA09";
			File bin = new File(Environment.getExternalStorageDirectory(), "QUAVENIA1/" + name + "/" + name + ".bin");
			bin.getParentFile().mkdirs();
			// Seeding Random with the pass number gives the same 2600 bytes on every run; the copy
			// length is 4 on pass 0 and 0 on pass 1, so only the camera image starts with "SPII".
			byte[] firmware = new byte[2600];
			new Random(area).nextBytes(firmware);
			System.arraycopy("SPII".getBytes(), 0, firmware, 0, area == 0 ? 4 : 0); // only the camera's is checked
			try (FileOutputStream out = new FileOutputStream(bin)) {
				out.write(firmware);
			}
			FragmentActivity a = SettingsPagesTest.host(new CameraOA09SettingsFragment());
			a.findViewById(area == 0 ? R.id.sil_cam_version : R.id.sil_fly_version).findViewById(R.id.tv_item_more).performClick();
			until("camera link up", () -> CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			final int expected = area;
			// The drone must receive the upgrade command for this pass's area, and the whole file
			// unchanged.
			until("upgrade command", () -> drone.upgradeArea == expected);
			assertArrayEquals(firmware, drone.firmware.toByteArray());
			String ok = a.getString(R.string.Upgrade_Firmware_successfully);
			until("success shown", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
					&& ok.equals(String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
			// Disconnecting lets the next pass connect again from the start.
			CamWrapper.getComWrapperInstance().GPCamDisconnect();
		}
	}

	@Test
	public void offTheDroneWifiTheNewestFirmwareDownloadsAndUnzips() throws Exception {
		File root = tmp.getRoot();
		byte[] firmware = "SPII firmware 46".getBytes();
		// The archive holds a directory entry "notes/" and a file "any.bin"; after the download
		// the file must be saved as CAMOA09.bin whatever its entry name, the directory must be
		// created, and the zip must be deleted.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.newFile("CAMOA09.zip")))) {
			zip.putNextEntry(new ZipEntry("notes/"));
			zip.putNextEntry(new ZipEntry("any.bin"));
			zip.write(firmware);
		}
		// Port 0 picks a free port; the server serves files from the temporary folder, including
		// the update XML written below.
		UpdateServer server = new UpdateServer(0, root);
		String host = "127.0.0.1:" + server.getPort();
		System.setProperty("pocketoa.update.host", host);
		new File(root, "update/oa09_camera").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(root, "update/oa09_camera/camOA09.xml"))) {
			out.write(("<update><version>46</version><name>CAMOA09.zip</name><size>1</size><url>http://" + host
					+ "/CAMOA09.zip</url></update>").getBytes());
		}
		FragmentActivity a = SettingsPagesTest.host(new CameraOA09SettingsFragment());
		GlobalInfo.getInstance().setCurrentApp(a); // as the hosts (BaseActivity) do; ToastUtil shows through it
		a.findViewById(R.id.sil_cam_version).findViewById(R.id.tv_item_more).performClick();
		// Version 46 from the XML must end up stored as the online camera version.
		until("online version stored", () -> "46".equals(SharedPreferencesUtils.getParam(a, SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "0")));
		File dir = new File(Environment.getExternalStorageDirectory(), "QUAVENIA1/CAMOA09");
		assertArrayEquals(firmware, java.nio.file.Files.readAllBytes(new File(dir, "CAMOA09.bin").toPath()));
		assertTrue(new File(dir, "notes").isDirectory());
		assertFalse(new File(dir, "CAMOA09.zip").exists());
		assertEquals(a.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
		// Stops the server and clears the property so later tests do not reach this server.
		server.stop();
		System.clearProperty("pocketoa.update.host");
	}
}
