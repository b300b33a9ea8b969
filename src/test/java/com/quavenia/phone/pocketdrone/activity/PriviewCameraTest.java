package com.quavenia.phone.pocketdrone.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.evsalor.control.customer.type.ICatchCamProperty;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.SdkApi.CameraProperties;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PriviewActivity's camera jobs against the stand-in camera: connect, photo with auto-download, record, panorama, settings. */
@RunWith(RobolectricTestRunner.class)
public class PriviewCameraTest {
	/**
	 * Each test gets its own card folder, removed by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn camera;
	private File card;
	/**
	 * The activity uses the same singleton, so tests read and set curMode on it directly.
	 */
	private final CameraFunctionUtils cfu = CameraFunctionUtils.getInstance();
	/**
	 * Set by open(); opensWithTheCameraOrSaysItCannot builds its own local screen instead.
	 */
	private ActivityController<PriviewActivity> screen;

	@Before
	public void setUp() throws Exception {
		System.setProperty("pocketoa.drone.host", "127.0.0.1");
		System.setProperty("pocketoa.camera.host", "127.0.0.1");
		card = tmp.newFolder("card");
		// Port 0 lets the server take a free port, read back through getPort().
		camera = new CameraStandIn(card, 0);
		System.setProperty("pocketoa.camera.port", String.valueOf(camera.getPort()));
		// Every media source reports a 150 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		// The singleton outlives each test, so the mode an earlier test left is reset here.
		cfu.curMode = 0;
	}

	@After
	public void tearDown() throws Exception {
		cfu.disConnectCamera();
		GlobalInfo.getInstance().setCurrentCamera(null);
		camera.close();
	}

	private void until(Callable<Boolean> done) throws Exception {
		// At most 400 rounds, each moving the looper 50 ms and sleeping 20 ms of real time, which
		// is about 20 s of looper time; the final assertion fails the test if the condition never
		// held.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/** Connects the camera, opens the screen and its surface. */
	private PriviewActivity open() throws Exception {
		// The handler sits on the main looper, so its messages are handled while until() idles it.
		cfu.connectCamera("127.0.0.1", new Handler(Looper.getMainLooper()));
		until(() -> GlobalInfo.getInstance().getCurrentCamera() != null);
		screen = Robolectric.buildActivity(PriviewActivity.class).setup();
		PriviewActivity activity = screen.get();
		SurfaceView surface = activity.findViewById(R.id.m_preview);
		// Robolectric's fake holder only records callbacks, so surfaceCreated is called on each
		// one by hand to start the preview.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		assertTrue(GlobalInfo.getInstance().getCurrentCamera().isStreamReady);
		return activity;
	}

	/** The settings button's screen on one tab: SettingsFragment in ControlActivityTwo, hosted from PriviewActivity. */
	static ActivityController<ControlActivityTwo> settings(PriviewActivity activity, int tab) {
		activity.findViewById(R.id.iv_settings).performClick();
		// The click only records the intent; the settings screen is built from it and set up here.
		ActivityController<ControlActivityTwo> two = Robolectric.buildActivity(ControlActivityTwo.class, shadowOf(activity).getNextStartedActivity()).setup();
		click(two, tab);
		return two;
	}

	private static void click(ActivityController<ControlActivityTwo> two, int id) {
		two.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks photo mode in the mode popup until the switch's 1800 ms debounce lets it through. */
	private void toPhotoMode(PriviewActivity activity) throws Exception {
		// Each round opens the mode popup, taps the photo icon and sleeps 100 ms, and the loop
		// repeats until curMode becomes 1, because a tap inside the debounce window does not
		// switch.
		until(() -> {
			activity.findViewById(R.id.iv_camera_mode).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_icon_photo_mode).performClick();
			Thread.sleep(100);
			return cfu.curMode == 1;
		});
	}

	private File[] phonePhotos() {
		// listFiles returns null while the folder does not exist yet, which becomes an empty
		// array.
		File[] files = new File(Environment.getExternalStorageDirectory() + AppInfo.DOWNLOAD_PATH_PHOTO).listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void opensWithTheCameraOrSaysItCannot() throws Exception {
		ActivityController<PriviewActivity> screen = Robolectric.buildActivity(PriviewActivity.class).setup();
		// Without open() the screen connects the camera itself, and the wait ends once a camera is
		// set and the mode is 3.
		until(() -> GlobalInfo.getInstance().getCurrentCamera() != null && cfu.curMode == 3);
		screen.pause().stop().destroy();
		// Running tearDown early closes the server, so the second screen's connect fails and shows
		// the failure toast.
		tearDown();
		Robolectric.buildActivity(PriviewActivity.class).setup();
		until(() -> RuntimeEnvironment.getApplication().getString(R.string.connect_quavenia_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void autoDownloadSwitchPutsTheNextPhotoIntoThePhotoFolder() throws Exception {
		// Auto-download starts off, so the switch tap below turns it on.
		GlobalInfo.getInstance().isPhotoAutoDownload = false;
		PriviewActivity activity = open();
		ActivityController<ControlActivityTwo> two = settings(activity, R.id.rl_camera);
		assertFalse(((Switch) two.get().findViewById(R.id.photo_download_switch)).isChecked());
		click(two, R.id.photo_download_switch);
		two.pause().stop().destroy();
		// Pausing and resuming makes the flight screen start its preview again.
		screen.pause().resume(); // back on the flight screen, its preview starts again
		toPhotoMode(activity);
		int before = phonePhotos().length;
		// In photo mode this button takes a photo; in the screen's starting mode it starts
		// recording, as recordingRunsTheTimerAndLeavesAVideo shows.
		activity.findViewById(R.id.rl_camera_mode).performClick();
		// Waits for one more phone photo whose size matches IMG_0001.JPG on the card; the bytes
		// are compared on the next line.
		until(() -> phonePhotos().length == before + 1 && phonePhotos()[before].length() == new File(card, "IMG_0001.JPG").length());
		assertArrayEquals(Files.readAllBytes(new File(card, "IMG_0001.JPG").toPath()), Files.readAllBytes(phonePhotos()[before].toPath()));
		until(() -> cfu.curMode == 1 && GlobalInfo.getInstance().getCurrentCamera().isStreamReady);
	}

	@Test
	public void cameraTabSetsThePhotoAndVideoSizeAndResetFormatsTheCard() throws Exception {
		ActivityController<ControlActivityTwo> two = settings(open(), R.id.rl_camera);
		CameraProperties properties = CameraProperties.getInstance();
		click(two, R.id.sil_photo_resolution);
		click(two, R.id.sil_photo_resolution_one);
		// Row one selects 13M 4160x3120 and row two 5M 2592x1944, read back from the camera's
		// current property.
		assertEquals("13M 4160x3120", properties.getCurrentStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_IMAGE_SIZE));
		click(two, R.id.sil_photo_resolution_two);
		assertEquals("5M 2592x1944", properties.getCurrentStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_IMAGE_SIZE));
		two.get().onBackPressed(); // back to the camera page's list, not out of the screen
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(two.get().isFinishing());
		click(two, R.id.sil_video_resolution);
		click(two, R.id.sil_video_resolution_zero);
		assertEquals("1920x1080 60fps", properties.getCurrentStringPropertyValue(ICatchCamProperty.ICH_CAM_CAP_VIDEO_SIZE));
		// A one-byte file gives the reset something to delete from the card.
		Files.write(new File(card, "IMG_0009.JPG").toPath(), new byte[]{1});
		click(two, R.id.sil_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_format_ok).performClick();
		// The reset is done when the card folder is empty and the progress dialog has closed.
		until(() -> card.list().length == 0 && !MyProgressDialog.isDialogShowing());
		two.pause().stop().destroy();
	}

	@Test
	public void generalTabShowsTheVersionsAndFormatsTheCard() throws Exception {
		// The drone version row shows this value with a V in front.
		GlobalInfo.getInstance().flyVersion = "1.2.3";
		ActivityController<ControlActivityTwo> two = settings(open(), R.id.rl_general);
		assertEquals("Camera version: 1.0.0", row(two, R.id.sil_version));
		assertEquals("App version: V1.0.2", row(two, R.id.sil_app_version));
		assertEquals("Drone version: V1.2.3", row(two, R.id.sil_drone_version));
		Files.write(new File(card, "IMG_0009.JPG").toPath(), new byte[]{1});
		click(two, R.id.sil_sdcard_format);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_format_ok).performClick();
		until(() -> card.list().length == 0);
		two.pause().stop().destroy();
	}

	private static String row(ActivityController<ControlActivityTwo> two, int id) {
		// Each row's text is read from its tv_item_content child.
		return ((TextView) two.get().findViewById(id).findViewById(R.id.tv_item_content)).getText().toString();
	}

	@Test
	public void recordingRunsTheTimerAndLeavesAVideo() throws Exception {
		PriviewActivity activity = open();
		TextView time = activity.findViewById(R.id.tv_recording_time);
		activity.findViewById(R.id.rl_camera_mode).performClick();
		// The text is zero-padded HH:MM:SS, so the string comparison passes once at least one
		// second is shown.
		until(() -> time.getText().toString().compareTo("00:00:01") >= 0); // the clock counts seconds from 0
		activity.findViewById(R.id.rl_camera_mode).performClick();
		// The second tap stops recording, and the camera then writes VID_0001.AVI to the card.
		until(() -> new File(card, "VID_0001.AVI").exists());
		// After recording, the timer text is cleared and the mode returns to 3.
		until(() -> time.getText().length() == 0 && cfu.curMode == 3);
	}

	@Test
	public void panoramaTakesAndDownloadsTwoShots() throws Exception {
		// Auto-download is on, so both panorama shots are copied to the phone.
		GlobalInfo.getInstance().isPhotoAutoDownload = true;
		PriviewActivity activity = open();
		Thread.sleep(1900); // the mode switch it starts with waits out an earlier switch's debounce
		int before = phonePhotos().length;
		activity.findViewById(R.id.iv_pano).performClick();
		// Two new phone photos, and IMG_0002.JPG on the card, show that the panorama took two
		// shots.
		until(() -> phonePhotos().length == before + 2);
		assertTrue(new File(card, "IMG_0002.JPG").exists());
		View pano = activity.findViewById(R.id.iv_pano);
		// While the panorama runs the button's background changes; the wait ends when it is
		// color_bg again.
		until(() -> ((ColorDrawable) pano.getBackground()).getColor() == activity.getColor(R.color.color_bg)); // it stops cycling
	}
}
