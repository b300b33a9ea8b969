/*
 * Runs updateService once under Robolectric against UpdateServer, which serves XML descriptions
 * from a temporary folder, and collects the Integer events the service posts on the default
 * EventBus. serve writes a description under update/ wrapped in an update root. check starts the
 * service and pumps the main looper until the expected number of hints has held for one more
 * second, or 10 s have passed. Each test stores versions in SharedPreferences first, which decides
 * the hints it expects.
 */
package com.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The background firmware check against the update server stand-in: hint 666 (camera) / 667 (drone) only when newer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * onHint adds every Integer posted on the default EventBus while this instance is registered.
	 */
	private final List<Integer> hints = new ArrayList<>();
	private UpdateServer server;

	@Subscribe
	public void onHint(Integer hint) {
		hints.add(hint);
	}

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer(0, tmp.getRoot());
		System.setProperty("pocketoa.update.host", "127.0.0.1:" + server.getPort());
		// Registered here and unregistered in tearDown, so one test's instance never receives
		// another test's hints.
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
		System.clearProperty("pocketoa.update.host");
		server.stop();
	}

	@Test
	public void hintsOnlyWhenTheServersVersionIsNewer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// camera: nothing downloaded yet, so the device's V4.5 (45) counts; the server has 46
		SharedPreferencesUtils.setParam(context, SharedPreferencesUtils.CAMERA_VERSION_INT, 45);
		serve("oa09_camera/camOA09.xml", "<time>2019-01-01</time><version>46</version><name>CAMOA09.zip</name><size>10</size>");
		// drone: the version downloaded before (13) counts over the device's 12; the server has 13 too
		SharedPreferencesUtils.setParam(context, SharedPreferencesUtils.FLI_VERSION_INT, 12);
		SharedPreferencesUtils.setParam(context, SharedPreferencesUtils.FLI_ONLINE_VERSION, "13");
		serve("oa09_fly/flyOA09.xml", "<version>13</version><name>FLYOA09.zip</name>");
		// Only 666: the camera's 46 beats 45, while the drone's 13 does not beat the stored 13.
		assertEquals(Arrays.asList(666), check(1));
	}

	@Test
	public void aParseErrorKeepsWhatCameBeforeIt() throws Exception {
		// a size that is no number ends the parsing; version and name came before it; no drone file: a 404, quiet
		SharedPreferencesUtils.setParam(RuntimeEnvironment.getApplication(), SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "45");
		serve("oa09_camera/camOA09.xml", "<version>46</version><name>CAMOA09.zip</name><size>1 MB</size><url>x</url>");
		// The stored camera version 45 is below the served 46, so 666 comes even though parsing
		// stops at the size.
		assertEquals(Arrays.asList(666), check(1));
	}

	@Test
	public void aDescriptionWithoutAnUpdateIsPassedOver() throws Exception {
		SharedPreferencesUtils.setParam(RuntimeEnvironment.getApplication(), SharedPreferencesUtils.FLI_ONLINE_VERSION, "12");
		File camera = new File(tmp.getRoot(), "update/oa09_camera/camOA09.xml");
		camera.getParentFile().mkdirs();
		Files.write(camera.toPath(), "<firmware><version>46</version></firmware>".getBytes("UTF-8"));
		serve("oa09_fly/flyOA09.xml", "<version>13</version><name>FLYOA09.zip</name>");
		// The camera description has no update root and is passed over; the drone's 13 beats the
		// stored 12, so only 667 comes.
		assertEquals(Arrays.asList(667), check(1));
	}

	private void serve(String path, String fields) throws Exception {
		File file = new File(tmp.getRoot(), "update/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>" + fields + "</update>").getBytes("UTF-8"));
	}

	private List<Integer> check(int expected) throws InterruptedException {
		// handleIntent runs the service's onHandleIntent on this thread.
		Robolectric.buildIntentService(updateService.class, new Intent()).create().handleIntent();
		long end = System.currentTimeMillis() + 10000, settle = Long.MAX_VALUE;
		while (System.currentTimeMillis() < Math.min(end, settle)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Once enough hints have arrived, polling goes on one more second to catch any extra;
			// a hint at 300 ms ends the loop near 1.3 s.
			if (hints.size() >= expected && settle == Long.MAX_VALUE) settle = System.currentTimeMillis() + 1000;
			Thread.sleep(20);
		}
		return hints;
	}
}
