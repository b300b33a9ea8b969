/*
 * Drives the CameraFunctionUtils singleton as the preview screen does, against a CameraStandIn
 * that serves the card folder on a port handed over through the pocketoa.camera.port system
 * property. Results come back as Messages to handler, which copies them into messages; await then
 * idles the main looper and polls that list for one message code. Most tests begin with preview,
 * which connects (code 4), starts the app preview, attaches a surface and starts the stream.
 * tearDown stops the stream, disconnects and clears GlobalInfo's current camera, because those
 * singletons outlive each test.
 */
package com.lannotix.droneapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.evsalor.control.customer.ICatchCameraSession;
import com.evsalor.pancam.customer.ICatchPancamSession;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.Function.SocketCommunicationTest;
import com.lannotix.droneapp.Function.ThumbnailGetting.ThumbnailOperation;
import com.lannotix.droneapp.SdkApi.PanoramaVideoPlayback;
import com.lannotix.droneapp.Common.Beans.StreamInfo;
import com.lannotix.droneapp.SdkApi.CameraProperties;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.lannotix.droneapp.Tools.DataConvert.StreamInfoConvert;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.CameraStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Camera jobs through CameraFunctionUtils (as PriviewActivity calls it) against the stand-in camera, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Each test gets a fresh temporary folder, and the card folder inside it is what the camera
	 * lists and serves.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn camera;
	private File card;
	/**
	 * Messages handed to handler, oldest first; await removes each one it returns.
	 */
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg once handleMessage returns, so a copy is kept; storing msg
			// itself would leave its fields cleared.
			messages.add(Message.obtain(msg));
		}
	};
	/**
	 * Shared singleton: setUp resets curMode and tearDown releases its stream and connection.
	 */
	private final CameraFunctionUtils cfu = CameraFunctionUtils.getInstance();

	@Before
	public void setUp() throws Exception {
		card = tmp.newFolder("card");
		camera = new CameraStandIn(card, 0);
		// The port goes through a system property so the code under test connects to this test's
		// camera.
		System.setProperty("pocketoa.camera.port", String.valueOf(camera.getPort()));
		// Resets curMode, since an earlier test may leave it at 1, 3 or 4.
		cfu.curMode = 0;
		// Every MediaPlayer data source reports a length of 150 ms and prepares with no delay, so
		// players set up by initOperateCameraSound can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	@After
	public void tearDown() throws Exception {
		cfu.stopMediaStreamAndPreview();
		cfu.disConnectCamera();
		GlobalInfo.getInstance().setCurrentCamera(null);
		camera.close();
	}

	/**
	 * Waits for a message with code what: each of up to 300 rounds moves the main looper's clock
	 * 50 ms, then sleeps 20 ms of real time for background threads, about 6 s in all.
	 */
	private Message await(int what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Message m : messages) {
				if (m.what == what) {
					// The list is changed only right before returning, so the loop never continues
					// over it afterwards; removing the message means a later await for the same
					// code needs a new one.
					messages.remove(m);
					return m;
				}
			}
			Thread.sleep(20);
		}
		fail("no message " + what);
		// Never reached after fail; the return is there for the compiler.
		return null;
	}

	/** Connects, opens the preview as PriviewActivity does (onResume, then its surface) and returns the surface. */
	private SurfaceView preview() throws Exception {
		cfu.connectCamera("127.0.0.1", handler);
		// Code 4 arrives once the connection is usable, and the preview must not start before it.
		await(4);
		// startAppPreview needs an Activity, and the surface below needs its context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		cfu.initOperateCameraSound();
		cfu.startAppPreview(activity, handler);
		SurfaceView surface = new SurfaceView(activity);
		// The surface gets a parent before initRender, as it would inside a layout.
		new FrameLayout(activity).addView(surface);
		cfu.initRender(surface.getHolder(), surface);
		// NORMAL means the stream started.
		assertEquals("NORMAL", cfu.startStreamAndPreview().name());
		return surface;
	}

	private byte[] frame() throws Exception {
		// Asks the session for the current frame; this throws once the stream has stopped, which
		// the stream test relies on.
		return GlobalInfo.getInstance().getCurrentCamera().getSDKsession().getSDKSession().callData("FRAME");
	}

	@Test
	public void connectSetsTheCameraClock() throws Exception {
		cfu.connectCamera("127.0.0.1", handler);
		await(4);
		assertTrue(GlobalInfo.getInstance().getCurrentCamera().isSessionReady);
		// The string property 0x5011 starts with today's date as yyyyMMdd, showing that connecting
		// set the camera clock from the phone.
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
				CameraProperties.getInstance().getCurrentStringPropertyValue(0x5011).substring(0, 8));
	}

	@Test
	public void previewStreamsFramesUntilStopped() throws Exception {
		preview();
		// Preview leaves curMode at 3 with the stream ready.
		assertEquals(3, cfu.curMode);
		assertTrue(GlobalInfo.getInstance().getCurrentCamera().isStreamReady);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(frame())));
		assertTrue(cfu.stopMediaStreamAndPreview());
		// After stopping, frame must throw; any exception passes.
		try {
			frame();
			fail("camera still streams");
		} catch (Exception expected) {
		}
	}

	@Test
	public void previewOfARunningRecordingShowsItsTime() throws Exception {
		preview();
		cfu.startToRecord(handler);
		await(104);
		// Opening the preview again while recording sends code 109 with the elapsed time as obj
		// and moves curMode to 4.
		cfu.startAppPreview(Robolectric.buildActivity(Activity.class).setup().get(), handler);
		assertTrue((Integer) await(109).obj >= 0);
		assertEquals(4, cfu.curMode);
		cfu.stopRecording(handler);
		// Waiting for 106 lets the recording end before tearDown.
		await(106);
	}

	@Test
	public void modeSwitchChangesTheCameraPreview() throws Exception {
		preview();
		// The colour of pixel (2,2) tells which mode the camera previews in.
		int videoColour = ImageIO.read(new ByteArrayInputStream(frame())).getRGB(2, 2);
		boolean accepted = false;
		for (int i = 0; i < 25 && !accepted; i++) { // after another test's switch the 1800 ms debounce refuses
			// 4097 asks for the mode the test reads back as curMode 1.
			accepted = cfu.changeTheCameraMode(4097, handler);
			if (!accepted) Thread.sleep(100);
		}
		assertTrue(accepted);
		// The switch completes in the background; up to 100 polls of 20 ms.
		for (int i = 0; i < 100 && cfu.curMode != 1; i++) Thread.sleep(20);
		assertEquals(1, cfu.curMode);
		BufferedImage photoView = ImageIO.read(new ByteArrayInputStream(frame()));
		assertNotEquals(videoColour, photoView.getRGB(2, 2));
		assertFalse(cfu.changeTheCameraMode(4098, handler)); // within the 1800 ms debounce
		// Runs the posted result so isCameraChangeSuccess is set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(QuaveniaApplication.getInstance().isCameraChangeSuccess);
	}

	@Test
	public void zoomStepsWithinItsBounds() throws Exception {
		preview();
		// The ratio starts at 10, the lowest step, so zoom out fails; one zoom in adds one step,
		// giving 11 of a maximum 40.
		assertEquals(10, cfu.getCurrentZoomRatio());
		assertEquals(40, cfu.getMaxZoomRate());
		assertFalse(cfu.zoomOut());
		assertTrue(cfu.zoomIn());
		assertEquals(11, cfu.getCurrentZoomRatio());
	}

	@Test
	public void streamInfoAndSettingValuesAreParsed() throws Exception {
		// Values are read from key=value pairs after the codec name; with no ? part, as for H264,
		// width stays 0.
		StreamInfo info = StreamInfoConvert.convertToStreamInfoBean("MJPG?W=640&H=360&BR=2000000&FPS=15&");
		assertEquals("MJPG 640x360 15 2000000", info.mediaCodecType + " " + info.width + "x" + info.height + " " + info.fps + " " + info.bitrate);
		info = StreamInfoConvert.convertToStreamInfoBean("H264");
		assertEquals("H264 0", info.mediaCodecType + " " + info.width);
		preview();
		// The setting lists come from the camera, so they are read only after preview.
		assertArrayEquals(new String[]{"1080P 60fps", "1080P 30fps", "720P 120fps"}, cfu.getVideoSupportResolutions());
		assertEquals("1080P 30fps", cfu.getCurrentVideoResolution());
		assertArrayEquals(new String[]{"16M", "13M", "5M"}, cfu.getPhotoSupportResolutions());
		assertTrue(cfu.setCurrentVideoResolution(2));
		assertTrue(cfu.setCurrentPhotoResolution(1));
		assertEquals("720P 120fps", cfu.getCurrentVideoResolution());
		assertEquals("13M", cfu.getCurrentPhotoResolution());
		// Index 3 is past the three photo sizes, 0 to 2, so it is refused.
		assertFalse(cfu.setCurrentPhotoResolution(3));
	}

	@Test
	public void fileListsKeepOnlyTheirKind() throws Exception {
		// Extensions match without regard to case: b.jpeg and d.MOV count, notes.txt does not.
		for (String name : new String[]{"A.JPG", "b.jpeg", "C.AVI", "d.MOV", "notes.txt"}) {
			Files.write(new File(card, name).toPath(), new byte[]{1, 2, 3});
		}
		// A folder named like a photo is left out of the list.
		new File(card, "DCIM.JPG").mkdir();
		preview();
		List<ICatchFile> photos = cfu.getCameraPhotosListWithConnected();
		assertEquals("[A.JPG, b.jpeg]", photos.toString());
		assertEquals("[C.AVI, d.MOV]", cfu.getCameraVideosListWithConnected().toString());
		// Each file has its own handle, its size is the 3 bytes written, and its date has the form
		// yyyyMMddTHHmmss.
		assertNotEquals(photos.get(0).getFileHandle(), photos.get(1).getFileHandle());
		assertEquals(3, photos.get(0).getFileSize());
		assertTrue(photos.get(0).getFileDate().matches("\\d{8}T\\d{6}"));
	}

	@Test
	public void downloadsStayInTheirFolders() throws Exception {
		Files.write(new File(card, "A.JPG").toPath(), new byte[]{1, 2, 3});
		Files.write(new File(tmp.getRoot(), "secret.JPG").toPath(), new byte[]{9});
		preview();
		// The target folder is passed with a trailing slash.
		String folder = tmp.newFolder("Photo").getPath() + "/";
		ICatchFile file = cfu.getCameraPhotosListWithConnected().get(0);
		assertTrue(cfu.downloadCameraFile(file, folder));
		assertEquals(3, new File(folder, "A.JPG").length());
		// A name with ../ points outside the folder; both download paths refuse it and no file is
		// written.
		ICatchFile outside = new ICatchFile(7, 1, "../secret.JPG", "", 1);
		assertFalse(cfu.downloadCameraFile(outside, folder));
		assertFalse(FileOperation.getInstance().downloadFile(outside, folder + "secret.JPG"));
		assertFalse(new File(folder, "secret.JPG").exists());
		camera.close();
		assertTrue(cfu.downloadCameraFile(file, folder)); // same length already there: no camera needed
	}

	@Test
	public void resumingAVideoThatIsNotPlayingReportsFailure() {
		// A playback object over a fresh session that never started playing.
		assertFalse(new PanoramaVideoPlayback(new ICatchPancamSession(new ICatchCameraSession())).resumePlayback());
	}

	/**
	 * Counts live threads named camera-client; comparing the count before and after shows whether
	 * a session was closed.
	 */
	private static int cameraClients() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("camera-client") && t.isAlive()) n++;
		}
		return n;
	}

	@Test
	public void aMissingThumbnailStillClosesItsSession() throws Exception {
		int before = cameraClients();
		// The host property points the thumbnail code at the local camera; it is cleared in
		// finally so other tests keep their default.
		System.setProperty("pocketoa.camera.host", "127.0.0.1");
		try {
			// The file is not on the card, so no thumbnail comes back.
			assertNull(ThumbnailOperation.getVideoThumbnailFromSdk("MISSING.AVI"));
		} finally {
			System.clearProperty("pocketoa.camera.host");
		}
		// Client threads may need a moment to end; up to 50 polls of 20 ms.
		for (int i = 0; i < 50 && cameraClients() > before; i++) Thread.sleep(20);
		assertEquals(before, cameraClients());
	}

	@Test
	public void theSocketReaderEndsWhenTheServerCloses() throws Exception {
		final AtomicInteger errors = new AtomicInteger();
		// Singleton client; closed in finally so later tests do not find its socket open.
		SocketCommunicationTest client = SocketCommunicationTest.getInstance();
		client.setCommunicationStatusListener(new SocketCommunicationTest.CommunicationStatusListener() {
			@Override
			public void onReceiveContent(String content, long time) {
			}

			@Override
			public void onSendException() {
			}

			@Override
			public void onReceiveException() {
				errors.incrementAndGet();
			}

			@Override
			public void onSocketConnectFailed() {
			}
		});
		try (ServerSocket server = new ServerSocket(0)) {
			client.testSocketCommunication("127.0.0.1", server.getLocalPort(), "hi");
			// The server reads both bytes of "hi", then closing the accepted socket ends the
			// stream on the client's side.
			try (Socket s = server.accept()) {
				assertEquals('h', s.getInputStream().read());
				assertEquals('i', s.getInputStream().read());
			}
			// Gives the reader time to see the end of stream; it must stop without reporting a
			// receive error.
			Thread.sleep(300);
			assertEquals(0, errors.get());
		} finally {
			client.close();
		}
	}
}
