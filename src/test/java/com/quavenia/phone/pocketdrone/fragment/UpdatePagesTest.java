/*
 * Drives the firmware update pages under Robolectric against local servers: Os06aDrone for the
 * drone link, CameraStandIn for the camera and UpdateServer for the descriptions. setUp passes
 * their addresses through system properties, connects the camera singleton, rebuilds the
 * drone-link singletons and opens an activity that each page is added to; tearDown undoes all of
 * it. cameraUpdate writes seeded random firmware to external storage, opens a page and confirms
 * its dialog, then waits until the drone has received exactly those bytes. The work runs on socket
 * threads, so await polls each condition while pumping the main looper instead of asserting it
 * once.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyControl;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyDataReceive;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.CameraStandIn;
import standin.Os06aDrone;
import standin.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update pages against the stand-in drone (8889; it checks each packet's CRC and answers 0x77 replies), the
 * stand-in camera (update properties, update event) and the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePagesTest {
	/**
	 * Gives each test a new directory for the camera card, the update server's root and the zip,
	 * and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Os06aDrone drone;
	private CameraStandIn camera;
	private AppCompatActivity activity;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registers a connected Wi-Fi network with the shadow ConnectivityManager, so code that
		// queries connectivity sees Wi-Fi as up.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// tearDown clears this property and the two camera properties so they don't carry over
		// into later tests.
		System.setProperty("pocketoa.drone.host", "127.0.0.1");
		drone = Os06aDrone.start(Os06aDrone.PORT);
		System.setProperty("pocketoa.camera.version", "FW: V4.5");
		// Port 0 lets the OS pick a free port; getPort reads it back, and
		// ICatchCameraSession.prepareSession takes it from pocketoa.camera.port instead of its
		// default 15740.
		camera = new CameraStandIn(tmp.newFolder("card"), 0);
		System.setProperty("pocketoa.camera.port", String.valueOf(camera.getPort()));
		// A one-element array because the lambda may only capture effectively final locals; the |=
		// keeps it true once any message with what 4 has arrived, even if other messages follow.
		final boolean[] connected = {false};
		CameraFunctionUtils.getInstance().connectCamera("127.0.0.1", new Handler(Looper.getMainLooper(), msg -> connected[0] |= msg.what == 4));
		await(() -> connected[0]);
		// singletons: the camera's events go to the handler of the first page that initialises the camera data
		ReflectionHelpers.setField(CameraFunctionUtils.getInstance(), "mSdkEvent", null);
		// Runs before the activity is built so the FlyDataReceive created on the next line is a
		// new instance made with the application context.
		freshLinks();
		FlyDataReceive.getInstance(app).connectFlyDataReceviePort();
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		GlobalInfo.getInstance().setCurrentApp(activity);
		// The download tests set this back to false before opening their page.
		GlobalInfo.getInstance().isConnected = true;
	}

	@After
	public void tearDown() throws Exception {
		// Stops both servers before freshLinks, so the next test's singletons connect to that
		// test's new servers.
		drone.stop();
		camera.close();
		freshLinks();
		for (String key : new String[]{"pocketoa.drone.host", "pocketoa.camera.version", "pocketoa.camera.port"}) System.clearProperty(key);
	}

	/** New drone links for each test: the singletons keep their first context and sockets to a stopped stand-in. */
	private static void freshLinks() {
		// Clears the old instance's run flag before it is dropped from the static field; the next
		// getInstance then builds a new instance.
		FlyDataReceive.getInstance(RuntimeEnvironment.getApplication()).isReceivedThreadRun = false;
		ReflectionHelpers.setStaticField(FlyDataReceive.class, "flyDataReceive", null);
		ReflectionHelpers.setStaticField(FlyControl.class, "flyControl", null);
	}

	@Test
	public void updateFragmentSendsTheNewerCameraFirmwareAndReportsTheUpdate() throws Exception {
		// With 4.6 stored, the page reads the file under QUAVENIA/CameraVersion/4.6_SPHOST.BRN,
		// the path written below; 2 * 30720 = 61440 bytes is exactly two packets.
		SharedPreferencesUtils.setParam(activity, "CameraVersion", "4.6");
		// whole packets only: the last reply's index must still match
		cameraUpdate(new UpdateFragment(), "QUAVENIA/CameraVersion/4.6_SPHOST.BRN", 2 * 30720);
		await(() -> message(R.string.update_camera_completed));
	}

	@Test
	public void localPageSendsSphostBrnAndReportsTheUpdate() throws Exception {
		// 2 * 30720 + 1000 = 62440 bytes: two full packets and a short third one of 1000 bytes.
		cameraUpdate(new UpdateFragment_Local(), "SPHOST.BRN", 2 * 30720 + 1000);
		await(() -> message(R.string.update_camera_completed));
	}

	@Test
	public void backPageSendsSphostBrnAndStartsTheFlashing() throws Exception {
		// 30720 + 1000 = 31720 bytes, one full packet and a short one; afterwards the check waits
		// until property 0xD813 reads "16".
		cameraUpdate(new UpdateFragment_Back(), "SPHOST.BRN", 30720 + 1000);
		await(() -> "16".equals(CameraFunctionUtils.getInstance().getCustomProperties(0xD813)));
	}

	@Test
	public void aSecondUpdateOnTheSamePageSendsTheWholeFileAgain() throws Exception {
		UpdateFragment_Local page = new UpdateFragment_Local();
		cameraUpdate(page, "SPHOST.BRN", 30720 + 1000);
		await(() -> message(R.string.update_camera_completed));
		// Keeps the first transfer's bytes, then empties the drone's buffer and sets its private
		// packet counter back to 0, so the repeat must arrive whole from the first packet.
		byte[] firmware = drone.cameraFirmware.toByteArray();
		drone.cameraFirmware.reset();
		ReflectionHelpers.setField(drone, "cameraPackets", 0);
		confirmUpdate(page.getView(), firmware);
	}

	@Test
	public void leavingThePageBeforeTheCompletionDialogIsQuiet() throws Exception {
		UpdateFragment_Local page = new UpdateFragment_Local();
		cameraUpdate(page, "SPHOST.BRN", 30720 + 1000);
		await(() -> "16".equals(CameraFunctionUtils.getInstance().getCustomProperties(0xD813)));
		// the camera's "done" event schedules the dialog 66 s on
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
		// Checks that the most recently scheduled task on the main looper lies more than 60 s
		// ahead, i.e. the delayed dialog is pending.
		assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().getSeconds() > 60);
		activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
		// Moving the clock 70 s past the removal runs the delayed task; the test passes if nothing
		// throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
	}

	@Test
	public void downloadPageReportsADescriptionWithoutAnUpdate() throws Exception {
		UpdateServer server = new UpdateServer(0, tmp.getRoot());
		System.setProperty("pocketoa.update.host", "127.0.0.1:" + server.getPort());
		GlobalInfo.getInstance().isConnected = false;
		File xml = new File(tmp.getRoot(), "update/os06a_camera/camOS06A.xml");
		xml.getParentFile().mkdirs();
		// A description whose root element is not update and that holds only a version must end in
		// the get_update_data_error toast.
		Files.write(xml.toPath(), "<firmware><version>4.6</version></firmware>".getBytes("UTF-8"));
		try {
			open(new UpdateFragment_Download()).findViewById(R.id.tv_camera_update).performClick();
			await(() -> activity.getString(R.string.get_update_data_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("pocketoa.update.host");
			server.stop();
		}
	}

	@Test
	public void downloadPageFetchesTheDescriptionAndSavesTheZip() throws Exception {
		UpdateServer server = new UpdateServer(0, tmp.getRoot());
		System.setProperty("pocketoa.update.host", "127.0.0.1:" + server.getPort());
		GlobalInfo.getInstance().isConnected = false;
		// A zip holding one entry, SPHOST/SPHOST.BRN, of 5000 zero bytes; its size and its URL on
		// the server go into the description below.
		File zip = tmp.newFile("SPHOST.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("SPHOST/SPHOST.BRN"));
			out.write(new byte[5000]);
		}
		String url = "http://127.0.0.1:" + server.getPort() + "/" + zip.getName();
		File xml = new File(tmp.getRoot(), "update/os06a_camera/camOS06A.xml");
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), ("<update><version>4.6</version><name>SPHOST.zip</name><size>" + zip.length()
				+ "</size><url>" + url + "</url></update>").getBytes("UTF-8"));
		open(new UpdateFragment_Download()).findViewById(R.id.tv_camera_update).performClick();
		// The saved name joins the description's version 4.6 and its name SPHOST.zip.
		File saved = new File(Environment.getExternalStorageDirectory(), "QUAVENIA/CameraVersion/4.6_SPHOST.zip");
		try {
			await(() -> false); // runs the page until the exception below
		} catch (StringIndexOutOfBoundsException blankName) {
			// the file name's blank literal (name.indexOf("") - 1) stops the page right after saving
			assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(saved.toPath()));
		} finally {
			System.clearProperty("pocketoa.update.host");
			server.stop();
		}
	}

	@Test
	public void cameraRepliesCountOnlyWithTheirCrcAndTheLastPacketsIndex() throws Exception {
		UpdateFragment page = new UpdateFragment();
		// With the counter at 3, the last packet sent has index 2, so reply(2, 1) counts and
		// reply(1, 1) does not.
		ReflectionHelpers.setField(page, "sendPackageCounter", 3);
		assertTrue(accepts(page, reply(2, 1)));
		byte[] badCrc = reply(2, 1);
		// Byte 5 is the CRC's high byte; flipping its low bit leaves index and type valid but the
		// checksum wrong.
		badCrc[5] ^= 1;
		assertFalse(accepts(page, badCrc));
		assertFalse(accepts(page, reply(1, 1)));
		// "all received" (4) ends the transfer instead of asking for a packet
		assertFalse(accepts(page, reply(2, 4)));
	}

	private void cameraUpdate(Fragment page, String path, int size) throws Exception {
		byte[] firmware = new byte[size];
		// Seeding with the size gives the same bytes on every run for a given size.
		new Random(size).nextBytes(firmware);
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), firmware);
		confirmUpdate(open(page), firmware);
	}

	private void confirmUpdate(View root, byte[] firmware) throws Exception {
		root.findViewById(R.id.tv_camera_update).performClick();
		// the battery level comes from the drone's status frames after the tap
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Array equality proves that every byte arrived, in order, with nothing extra.
		await(() -> Arrays.equals(firmware, drone.cameraFirmware.toByteArray()));
	}

	private View open(Fragment page) {
		// commitNow attaches the page synchronously, so getView already returns its root view.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		return page.getView();
	}

	private boolean message(int resId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
		// True only when the latest dialog is showing and its message view holds the given string.
		return dialog.isShowing() && text != null && activity.getString(resId).contentEquals(text.getText());
	}

	private static boolean accepts(UpdateFragment page, byte[] reply) {
		// checkReceiveMessage is private; callInstanceMethod reaches it by reflection with an
		// explicit byte[] parameter type.
		return ReflectionHelpers.callInstanceMethod(page, "checkReceiveMessage", ReflectionHelpers.ClassParameter.from(byte[].class, reply));
	}

	/** A camera reply: 0x77, index LE16, type, CRC-16/XMODEM of index and type LE16. */
	private static byte[] reply(int index, int type) {
		// The CRC covers index low byte, index high byte (always 0, so index must fit 0..255) and
		// type; reply(2, 1) hashes {2, 0, 1}.
		long crc = new com.github.snksoft.crc.CRC(com.github.snksoft.crc.CRC.Parameters.XMODEM).calculateCRC(new byte[]{(byte) index, 0, (byte) type});
		// Index and CRC go out little-endian: low byte first, then high.
		return new byte[]{0x77, (byte) index, 0, (byte) type, (byte) crc, (byte) (crc >> 8)};
	}

	/** Runs the main looper, its clock a second ahead each 50 ms, until the condition holds (at most 10 s). */
	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds: 200 s of looper time and about 10 s of real time; the sleep gives
		// the socket threads time to progress.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		// Checks once more so that a condition that never held fails the test.
		assertTrue(condition.call());
	}
}
