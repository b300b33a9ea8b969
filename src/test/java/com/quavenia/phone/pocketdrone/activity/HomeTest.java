package com.quavenia.phone.pocketdrone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.flycontrol.FlyControlService;
import com.quavenia.phone.pocketdrone.flycontrol.FlyLinkTest;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.utils.ButtonUtils;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import NordeTo.AlogInterface;
import standin.CameraStandIn;
import standin.Oa09Drone;
import standin.Os06aDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen as the launcher starts it: its tabs, start button, learn page and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Gives each test its own directory for the camera's card folder, deleted by JUnit when the
	 * test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by start(), so it stays null in tests that never launch the home screen; leave()
	 * checks for that.
	 */
	private ActivityController<LoginActivity> controller;
	private LoginActivity home;

	/** The drone link goes to the Wi-Fi's DHCP server: 127.0.0.1 here, on a port where nothing listens. */
	@Before
	public void droneOnThisMachine() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the address low byte first, so this int reads as 127.0.0.1.
		dhcp.serverAddress = 0x0100007F;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Binding port 0 lets the system pick a free port, and closing the socket right away
		// leaves nothing listening on it, so the link's connects are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			AlogInterface.getInstance().port = free.getLocalPort();
		}
		// Reset before the test as well as after, so this test's first tap is never measured
		// against a time stored under an earlier test's clock.
		lastTapForgotten();
		// Clears any camera a previous test connected, so the home screen starts without one and
		// takes the non-camera path.
		GlobalInfo.getInstance().setCurrentCamera(null);
	}

	@After
	public void leave() {
		// Takes the activity through pause, stop and destroy so the next test starts from a fresh
		// one; the null check covers tests that never called start().
		if (controller != null) controller.pause().stop().destroy();
		lastTapForgotten();
	}

	/** ButtonUtils keeps its last tap in a static field, while Robolectric's clock starts again with each test. */
	private static void lastTapForgotten() {
		// With -500 stored, any clock reading of zero or more is at least 500 ms after the
		// remembered tap.
		ReflectionHelpers.setStaticField(ButtonUtils.class, "lastClickTime", -500L);
	}

	private LoginActivity start() {
		Context c = RuntimeEnvironment.getApplication();
		// The package's launch intent carries the MAIN action and LAUNCHER category, as a launcher
		// start does.
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// setup() runs create, start, postCreate, resume and visible, so the layout is attached
		// and isShown() gives real answers.
		controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
		home = controller.get();
		// The activity asks for permissions with request code 111 as it is created; start() fails
		// at once if that request is missing or uses another code.
		assertEquals(111, shadowOf(home).getLastRequestedPermission().requestCode);
		// Empties the record of started activities, so next() later returns only what a click
		// started.
		shadowOf(home).clearNextStartedActivities(); // the permission request
		return home;
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs every task that falls due, so
		// delayed posts fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Polls for up to 15 s of real time, running the main looper and sleeping 20 ms between
	 * checks, because socket work finishes on other threads and posts its result back to the main
	 * thread.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private int page() {
		// The pages open at indexes 2 for settings, 3 for learn and 4 for register, as the tests
		// below assert.
		return ((ViewPager) home.findViewById(R.id.vp)).getCurrentItem();
	}

	private boolean overlay() {
		// True only while fl_layout and all of its ancestors are visible, that is, while a tab's
		// page is open.
		return home.findViewById(R.id.fl_layout).isShown();
	}

	/**
	 * Consumes one started activity per call and returns its class name, the whole intent as text
	 * when it names no component, or null when none is left.
	 */
	private String next() {
		Intent next = shadowOf(home).getNextStartedActivity();
		return next == null ? null : String.valueOf(next.getComponent() == null ? next : next.getComponent().getClassName());
	}

	private static void click(View view) {
		// performClick runs the listener at once; idling afterwards runs whatever that listener
		// posted.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		click(home.findViewById(id));
	}

	/**
	 * Searches only inside fl_layout, because ids such as iv_start also exist on the main screen.
	 */
	private void clickOnPage(int id) {
		click(home.findViewById(R.id.fl_layout).findViewById(id));
	}

	@Test
	public void startShowsTabsVersionAndTheWifiCheck() {
		start();
		for (int id : new int[]{R.id.bsl_update, R.id.bsl_gallery, R.id.bsl_settings, R.id.bsl_learn, R.id.bsl_rigester})
			assertTrue(home.findViewById(id).isShown());
		assertEquals("V1.0.2", ((TextView) home.findViewById(R.id.tv_app_version)).getText().toString());
		assertFalse(overlay());
		// The Wi-Fi check shows the progress dialog as soon as the screen starts.
		assertTrue(MyProgressDialog.isDialogShowing());
		idle(1300); // Wi-Fi on, phone not on the drone's network: the check ends
		assertFalse(MyProgressDialog.isDialogShowing());
	}

	@Test
	public void startButtonOpensTheFlightScreenOnlyWithTheDrone() throws Exception {
		start();
		View startButton = home.findViewById(R.id.iv_start);
		click(startButton);
		// Without a drone the tap's connect fails and the connect_quavenia_failed toast appears
		// once the attempt returns from its thread; no activity is started.
		waitFor(() -> home.getString(R.string.connect_quavenia_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(next());
		// The gray background marks START while there is no link.
		assertEquals(R.drawable.bg_set_one_gray, shadowOf(startButton.getBackground()).getCreatedFromResId());

		// Port 0 lets the drone take a free port, which port() then reports.
		Oa09Drone drone = Oa09Drone.start(0);
		try {
			AlogInterface.getInstance().port = drone.port();
			// Moves the looper clock a second between the two taps on START, so the second is not
			// measured as following right after the first.
			idle(1000);
			click(startButton);
			// waitFor calls next() each round, consuming started activities until
			// FlyControlActivityOS9 is the one returned.
			waitFor(() -> FlyControlActivityOS9.class.getName().equals(next()));
			assertEquals(home.getString(R.string.connect_quavenia_su), ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.bg_set_one, shadowOf(startButton.getBackground()).getCreatedFromResId());
		} finally {
			// Stops the drone even when an assertion fails, so its port does not stay open into
			// the next test.
			drone.stop();
		}
	}

	/** On the camera drone's Wi-Fi (phone 192.168.1.123) the home screen connects its camera; START opens PriviewActivity. */
	@Test
	public void onTheCameraWifiTheCameraConnectsAndStartFliesTheCameraDrone() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.123"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		System.setProperty("pocketoa.camera.host", "127.0.0.1");
		// The camera is pointed at a freshly closed port, so the first launch's camera connect is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("pocketoa.camera.port", String.valueOf(closed.getLocalPort()));
		}
		start();
		idle(1300);
		waitFor(() -> home.getString(R.string.connect_quavenia_failed).equals(ShadowToast.getTextOfLatestToast()));
		click(R.id.iv_start); // no camera: the OA09 link, which fails too
		// The second toast is the OA09 link's failure that follows the tap; the first was the
		// camera's.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertNull(next());
		// The first home screen is destroyed before the second launch, whose start() replaces
		// controller.
		controller.pause().stop().destroy();

		Os06aDrone drone = FlyLinkTest.startDrone();
		CameraStandIn camera = new CameraStandIn(tmp.newFolder("card"), 0);
		System.setProperty("pocketoa.camera.port", String.valueOf(camera.getPort()));
		ServiceController<FlyControlService> service = null;
		try {
			start();
			idle(1300);
			waitFor(() -> home.getString(R.string.connect_quavenia_su).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(R.drawable.bg_set_one, shadowOf(home.findViewById(R.id.iv_start).getBackground()).getCreatedFromResId());
			// After the camera connects the home screen starts FlyControlService; Robolectric only
			// records that intent, so the test creates the service from it.
			Intent fly = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(FlyControlService.class.getName(), fly.getComponent().getClassName());
			service = Robolectric.buildService(FlyControlService.class, fly).create();
			click(R.id.iv_start);
			Intent priview = shadowOf(home).getNextStartedActivity();
			assertEquals(PriviewActivity.class.getName(), priview.getComponent().getClassName());
			Robolectric.buildActivity(PriviewActivity.class, priview).setup();
			int frames = drone.controlFrames;
			// Reads the frame count first, then waits until more than three further control frames
			// have reached the drone.
			waitFor(() -> drone.controlFrames > frames + 3);
		} finally {
			// Cleanup runs in reverse of setup: service, camera connection, camera server and then
			// the drone.
			if (service != null) service.destroy();
			CameraFunctionUtils.getInstance().disConnectCamera();
			camera.close();
			drone.stop();
		}
	}

	@Test
	public void eachTabOpensItsPageAndBackClosesIt() throws Exception {
		start();
		click(R.id.bsl_learn);
		assertTrue(overlay());
		assertEquals(3, page());
		home.onBackPressed();
		// idle(0) runs the work the back press posted without moving the clock.
		idle(0);
		assertFalse(overlay());
		click(R.id.bsl_rigester);
		assertEquals(4, page());
		assertTrue(home.findViewById(R.id.tv_sign_in).isShown());
		home.onBackPressed();
		idle(0);
		assertFalse(overlay());
		click(R.id.bsl_update);
		assertFalse(overlay());
		assertEquals(0, page());
		click(R.id.bsl_gallery);
		assertEquals(LocalGalleryActivity.class.getName(), next());
		// next() has just consumed the gallery intent, so nothing from it remains for later
		// checks.
		click(R.id.bsl_settings); // no drone: settings opens after the failed connect
		waitFor(() -> overlay() && page() == 2);
		click(R.id.iv_settings_back);
		assertFalse(overlay());
	}

	@Test
	public void learnRowsOpenTheTextsVideosAndInstructions() {
		start();
		click(R.id.bsl_learn);
		clickOnPage(R.id.sil_power);
		// Robolectric does not start activities itself, so LearnActivity is built from the
		// recorded intent.
		LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The title is expected with two spaces between its words.
		assertEquals("Power  Tips", ((TextView) learn.findViewById(R.id.tv_content_title)).getText().toString());
		assertTrue(((TextView) learn.findViewById(R.id.tv_legal_content)).getText().toString().startsWith("Charge the battery"));
		clickOnPage(R.id.iv_start);
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The guide plays the raw user_guide resource through an android.resource URI built from
		// the package name and resource id.
		assertEquals("android.resource://com.norveto.quavenia.pocketoa/" + R.raw.user_guide,
				shadowOf((VideoView) guide.findViewById(R.id.video_view)).getVideoURIString());
		clickOnPage(R.id.play_video);
		assertEquals(UserVideoActivity.class.getName(), next());
		clickOnPage(R.id.instruction);
		assertEquals(UserInstructionActivity.class.getName(), next());
		clickOnPage(R.id.simulate_fly);
		// Ten milliseconds of looper time let the posted toast appear.
		idle(10);
		assertEquals(home.getString(R.string.simulate_close), ShadowToast.getTextOfLatestToast());
		clickOnPage(R.id.iv_learn_back);
		assertFalse(overlay());
	}

	@Test
	public void updateHintOffersTheSettingsPage() {
		start();
		EventBus.getDefault().post(666);
		// The dialog is read straight after the post, with no idling in between.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Camera settings: new firmware available. Update now?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button closes the dialog and opens the settings page at index 2.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(dialog.isShowing());
		assertTrue(overlay());
		assertEquals(2, page());
	}

	@Test
	public void calibrationDialogShowsOnceAfterAnUpdate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With UPDATE true, the next start shows the calibration dialog and stores false, so the
		// dialog appears only once.
		SharedPreferencesUtils.setParam(app, SharedPreferencesUtils.UPDATE, true);
		start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.iscalibration), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse((boolean) SharedPreferencesUtils.getParam(app, SharedPreferencesUtils.UPDATE, false));
		click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)); // no drone: settings after the failed connect
		waitFor(() -> overlay() && page() == 2);
		// Opening the settings page is expected to leave newVersion false.
		assertFalse("the settings page took the new-version flag", QuaveniaApplication.getInstance().newVersion);
	}

	@Test
	public void changeLanguageTakesChineseForZhAndEnglishOtherwise() {
		QuaveniaApplication app = (QuaveniaApplication) RuntimeEnvironment.getApplication();
		// zh-rTW picks simplified Chinese strings; fr-rFR, like any language other than zh here,
		// falls back to English.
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
