/*
 * Checks the small shared helpers under Robolectric on a plain Application: listing files by
 * extension and modification time, a size-bounded queue, a double-tap guard driven by the
 * SystemClock, second-to-clock formatting, typed preference storage, and a custom tab view's
 * attributes and pressed colours. Each test stands alone. Only the file test uses the
 * TemporaryFolder rule, through touch, which creates a file and sets its modification time.
 */
package com.quavenia.phone.pocketdrone;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.TextView;

import com.lannotix.droneapp.Common.BaseItems.LimitQueue;
import com.lannotix.droneapp.Tools.ConvertTools;
import com.lannotix.droneapp.Tools.FileOpertion.MFileTools;
import com.quavenia.phone.pocketdrone.utils.ButtonUtils;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.widget.BottomSelectLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The rules of the common classes that every part rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonRulesTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it after, so a listing sees only the
	 * files that touch made.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mFileToolsFiltersByTypeAndSortsNewestFirst() throws Exception {
		// Times of 1000 to 4000 ms give a strict order, so newest first is d, c, b, a. a.JPG in
		// upper case is expected to count as a photo, so the extension match must ignore case.
		File old = touch("a.JPG", 1000), mid = touch("b.png", 2000), video = touch("c.mp4", 3000), text = touch("d.txt", 4000);
		// A directory whose name ends in .jpg must not appear in any listing; only regular files
		// count.
		tmp.newFolder("sub.jpg");
		String dir = tmp.getRoot().getPath();
		assertEquals(Arrays.asList(mid, old), MFileTools.getPhotosOrderByDate(dir));
		assertEquals(Arrays.asList(video), MFileTools.getVideosOrderByDate(dir));
		// The all-files listing takes the text file too, but still not the sub.jpg folder.
		assertEquals(Arrays.asList(text, video, mid, old), MFileTools.getFilesOrderByDate(dir));
		// A folder that does not exist must give an empty list, not null or an exception.
		List<File> none = MFileTools.getPhotosOrderByDate(new File(dir, "missing").getPath());
		assertTrue(none.isEmpty());
	}

	@Test
	public void limitQueueDropsTheOldest() {
		// With capacity 2, the third offer evicts the head (1), so 2 then 3 remain in FIFO order.
		LimitQueue<Integer> queue = new LimitQueue<>(2);
		queue.offer(1);
		queue.offer(2);
		queue.offer(3);
		assertEquals(2, queue.size());
		assertEquals(Integer.valueOf(2), queue.poll());
		assertEquals(Integer.valueOf(3), queue.poll());
		assertNull(queue.poll());
	}

	@Test
	public void buttonUtilsCountsOnlyTapsWithinTheWindow() {
		// Moves the clock a day ahead so any tap recorded by an earlier test falls outside the
		// window, and the first call sees no recent tap.
		SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 86_400_000L);
		assertFalse(ButtonUtils.isFastDoubleClick());
		// No time passes between the calls, so the second one counts as a double tap.
		assertTrue(ButtonUtils.isFastDoubleClick());
		// 600 ms later a tap must not count, so the guard's window can be no longer than that.
		SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 600);
		assertFalse(ButtonUtils.isFastDoubleClick());
	}

	@Test
	public void convertToolsFormatsMinutesThenHours() {
		// 65 s gives 01:05; 3601 s adds an hour field, 01:00:01. secondsToHours shows the hour
		// field even when it is zero, so 65 s becomes 00:01:05.
		assertEquals("01:05", ConvertTools.secondsToMinuteOrHours(65));
		assertEquals("01:00:01", ConvertTools.secondsToMinuteOrHours(3601));
		assertEquals("00:01:05", ConvertTools.secondsToHours(65));
	}

	@Test
	public void sharedPreferencesKeepTheDefaultsType() {
		Context context = RuntimeEnvironment.getApplication();
		// Nothing is stored under FIRST_RUN yet, so the default comes back. The default's type
		// picks the stored type: an int default returns the int 7 and a String default returns
		// "12".
		assertEquals(true, SharedPreferencesUtils.getParam(context, SharedPreferencesUtils.FIRST_RUN, true));
		SharedPreferencesUtils.setParam(context, SharedPreferencesUtils.FLI_VERSION_INT, 7);
		SharedPreferencesUtils.setParam(context, SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "12");
		assertEquals(7, SharedPreferencesUtils.getParam(context, SharedPreferencesUtils.FLI_VERSION_INT, 0));
		assertEquals("12", SharedPreferencesUtils.getParam(context, SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "0"));
	}

	@Test
	public void bottomSelectLayoutReadsItsAttributesByIndex() {
		Context context = RuntimeEnvironment.getApplication();
		// Attributes are keyed by resource id, and the label is expected to show the text
		// attribute.
		BottomSelectLayout tab = new BottomSelectLayout(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.position, "2").addAttribute(R.attr.text, "Settings").build());
		TextView label = tab.findViewById(R.id.tv);
		assertEquals("Settings", label.getText().toString());
		tab.setBePressed(true);
		// Pressed colours the label with the hex red; unpressed sets it back to white.
		assertEquals(Color.parseColor("#FA5050"), label.getCurrentTextColor());
		tab.setBePressed(false);
		assertEquals(Color.WHITE, label.getCurrentTextColor());
	}

	/**
	 * setLastModified takes milliseconds since the epoch, the value the MFileTools listings sort
	 * by.
	 */
	private File touch(String name, long time) throws Exception {
		File file = tmp.newFile(name);
		file.setLastModified(time);
		return file;
	}
}
