/*
 * Drives the local gallery screens end to end under Robolectric, with native graphics and a
 * landscape 800x400 dp screen. JPEG files with chosen modification times are written into the
 * photo download folder, and the gallery is started from an Intent. The tests then check the grid,
 * viewer, share, delete, edit and select mode through the views and the GlobalInfo singleton.
 * GlobalInfo and the FileProvider root cache are static, so clearSharedState wipes both before
 * each test. LocalVideoTest reuses the static helpers, and most UI steps are followed by idle so
 * posted main-looper work runs before the asserts.
 */
package com.quavenia.phone.pocketdrone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.activity.LocalGalleryActivity;
import com.quavenia.phone.pocketdrone.activity.LocalPhotoActivity;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;
import com.quavenia.phone.pocketdrone.fragment.LocalPhotoFragment;
import com.quavenia.phone.pocketdrone.fragment.LocalVideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The local gallery's photo jobs, started as the home screen starts it, on photos made in the phone's folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class LocalGalleryTest {
	/**
	 * The days serve both as modification dates and as the grid's header text, in yyyy-MM-dd form.
	 * DAY_A is the later day, so it sorts first.
	 */
	static final String DAY_A = "2026-03-02", DAY_B = "2026-03-01";
	LocalGalleryActivity gallery;

	@Before
	public void clearSharedState() throws Exception {
		// FileProvider keeps each authority's roots in a static cache; each test has its own storage folder
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it can only be reached by reflection.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The singleton outlives each test, so lists and select mode left by an earlier test would
		// leak into the next gallery.
		GlobalInfo g = GlobalInfo.getInstance();
		g.localPhotoInfoList = g.localVideoInfoList = null;
		g.localPhotoItems = g.localVideoItems = null;
		g.isSelectMode = false;
	}

	/** a.jpg and b.jpg on day A (a newer), c.jpg (40x20) on day B; then the gallery is opened. */
	void openGallery() throws Exception {
		// a at 12:00 and b at 11:00 on the same day make a newer than b. c is 40x20, so a quarter
		// turn can be seen as 20x40.
		photo("a.jpg", DAY_A + " 12:00", 30, 30);
		photo("b.jpg", DAY_A + " 11:00", 30, 30);
		photo("c.jpg", DAY_B + " 12:00", 40, 20);
		// setup runs the activity through create, start and resume and makes it visible, as a
		// launch would.
		gallery = Robolectric.buildActivity(LocalGalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocalGalleryActivity.class)).setup().get();
		idle();
	}

	static File photo(String name, String time, int w, int h) throws Exception {
		return media(AppInfo.DOWNLOAD_PATH_PHOTO, name, time, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	static File media(String folder, String name, String time, Bitmap content) throws Exception {
		// The folder string is joined to the storage root by plain concatenation, the same way the
		// path is built in the asserts below.
		File file = new File(Environment.getExternalStorageDirectory() + folder, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Every bitmap is saved as a JPEG at quality 90, even under the .mp4 and .mov names
			// that LocalVideoTest passes.
			content.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The time is parsed in the default time zone to minute precision, which is enough to
		// order the files and place each on a day.
		file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime());
		return file;
	}

	static void idle() {
		// Runs every task that is due on the main looper, without moving the clock.
		shadowOf(getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times with a 20 ms sleep each, about 5 s in all. Each round runs
		// main-looper work, so results that background threads post back get delivered.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		// A final check, so a timeout fails here instead of passing silently.
		assertTrue(done.getAsBoolean());
	}

	static GridView grid(Activity activity, Class<?> page) {
		// Finds the page fragment by class among the attached fragments. If none matches, an
		// AssertionError names the class.
		for (Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) return f.getView().findViewById(R.id.media_grid_view);
		}
		throw new AssertionError(page);
	}

	/** The grid as shown: header texts and file names, blank cells left out. */
	static List<String> cells(GridView grid) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = grid.getAdapter();
		// A null adapter, as on an empty tab, gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Positions with an item are files. A null item is a date header when its view has a
			// header text; otherwise it is a blank filler cell and is skipped.
			TextView header = adapter.getView(i, null, grid).findViewById(R.id.header);
			if (item != null) out.add(((LocalGridItem) item).getFile().getName());
			else if (header != null) out.add(header.getText().toString());
		}
		return out;
	}

	/** Taps (or long-presses) the cell showing the file. */
	static void tap(GridView grid, String name, boolean longPress) {
		// Searches by file name, so a test need not count the header and filler cells that come
		// first.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item != null && ((LocalGridItem) item).getFile().getName().equals(name)) {
				// A long press goes straight to the grid's long-click listener, with a null view
				// and the position as the id, just as performItemClick does for a tap.
				if (longPress) grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, i);
				else grid.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(name);
	}

	void click(int id) {
		gallery.findViewById(id).performClick();
		idle();
	}

	/**
	 * Robolectric only records the viewer's start, so the viewer is built from that recorded
	 * Intent, as the system would build it.
	 */
	LocalPhotoActivity openPhoto(String name) throws Exception {
		openGallery();
		tap(grid(gallery, LocalPhotoFragment.class), name, false);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(LocalPhotoActivity.class.getName(), started.getComponent().getClassName());
		LocalPhotoActivity viewer = Robolectric.buildActivity(LocalPhotoActivity.class, started).setup().get();
		idle();
		return viewer;
	}

	static Intent sharedIntent(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share actions wrap the send intent in a chooser, and the real intent sits in the
		// chooser's EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void listsPhotosUnderTheirDatesNewestFirst() throws Exception {
		openGallery();
		// Newest day first, and newest first within a day: a (12:00) comes before b (11:00). The
		// bottom action bar stays hidden outside select mode.
		assertEquals(Arrays.asList(DAY_A, "a.jpg", "b.jpg", DAY_B, "c.jpg"), cells(grid(gallery, LocalPhotoFragment.class)));
		assertEquals(View.GONE, gallery.findViewById(R.id.rl_gallery_bottom).getVisibility());
	}

	@Test
	public void opensThePhotoTappedAndSwipes() throws Exception {
		LocalPhotoActivity viewer = openPhoto("b.jpg");
		ViewPager pager = viewer.findViewById(R.id.viewpager_show_file);
		TextView date = viewer.findViewById(R.id.tv_file_date);
		// b is second in the list a, b, c, so the pager opens on index 1 and the date label shows
		// b's day.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(DAY_A, date.getText().toString());
		// Index 2 is c, on DAY_B. Sharing then sends the page now shown, not the one that was
		// tapped.
		pager.setCurrentItem(2);
		assertEquals(DAY_B, date.getText().toString());
		viewer.findViewById(R.id.iv_file_share).performClick();
		assertTrue(((Uri) sharedIntent(viewer).getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/c.jpg"));
	}

	@Test
	public void sharesTheShownPhotoThroughTheFileProvider() throws Exception {
		LocalPhotoActivity viewer = openPhoto("a.jpg");
		viewer.findViewById(R.id.iv_file_share).performClick();
		Intent send = sharedIntent(viewer);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("image/*", send.getType());
		// The share URI must come from the app's FileProvider authority, not from a file path.
		assertEquals("content://com.norveto.quavenia.pocketoa.provider", uri.getScheme() + "://" + uri.getAuthority());
		assertTrue(uri.getPath().endsWith("/a.jpg"));
	}

	@Test
	public void deletesTheShownPhotoAndTheGridFollows() throws Exception {
		LocalPhotoActivity viewer = openPhoto("b.jpg");
		viewer.findViewById(R.id.iv_file_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(new File(Environment.getExternalStorageDirectory() + AppInfo.DOWNLOAD_PATH_PHOTO, "b.jpg").exists());
		// With b gone from index 1, the pager is expected on index 0, which is a.
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.viewpager_show_file)).getCurrentItem());
		// Hands the viewer's result back to the gallery, which started it for a result; the grid
		// is then expected to drop b.
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Arrays.asList(DAY_A, "a.jpg", DAY_B, "c.jpg"), cells(grid(gallery, LocalPhotoFragment.class)));
	}

	@Test
	public void editsTheShownPhotoIntoANewCopyInThePhotoFolder() throws Exception {
		LocalPhotoActivity viewer = openPhoto("c.jpg");
		viewer.findViewById(R.id.tv_edit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		// The new copy is the newest file, so it comes first in the shared photo list.
		File edited = GlobalInfo.getInstance().localPhotoInfoList.get(0);
		assertTrue(edited.getName().startsWith("c_edit_"));
		assertEquals(Environment.getExternalStorageDirectory() + AppInfo.DOWNLOAD_PATH_PHOTO + edited.getName(), edited.getPath());
		Bitmap turned = BitmapFactory.decodeStream(new FileInputStream(edited));
		// c was 40x20, so a 20x40 copy shows a 90 degree turn. c itself stays, which makes four
		// photos.
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		assertEquals(4, GlobalInfo.getInstance().localPhotoInfoList.size());
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.viewpager_show_file)).getCurrentItem());
	}

	@Test
	public void deletesTheLastPhotoAfterAnEdit() throws Exception {
		LocalPhotoActivity viewer = openPhoto("c.jpg");
		viewer.findViewById(R.id.tv_edit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		// the edited copy, a, b, c: the last page shows c again
		ViewPager pager = viewer.findViewById(R.id.viewpager_show_file);
		// Index 3 is c, the last page.
		pager.setCurrentItem(3);
		viewer.findViewById(R.id.iv_file_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(new File(Environment.getExternalStorageDirectory() + AppInfo.DOWNLOAD_PATH_PHOTO, "c.jpg").exists());
		// After the last page is deleted, three photos remain, and the pager falls back to the new
		// last index, 2.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void selectModeSelectAllThenDeleteEmptiesThePhotoTab() throws Exception {
		openGallery();
		// A video is written so the test can show that deleting every photo leaves the video
		// folder alone.
		File video = media(AppInfo.DOWNLOAD_PATH_VIDEO, "v.mp4", DAY_B + " 10:00", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		GridView photos = grid(gallery, LocalPhotoFragment.class);
		// A long press enters select mode and shows the bottom bar.
		tap(photos, "a.jpg", true);
		assertTrue(GlobalInfo.getInstance().isSelectMode);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.rl_gallery_bottom).getVisibility());
		TextView select = gallery.findViewById(R.id.tv_select);
		assertEquals("Select all", select.getText().toString());
		click(R.id.tv_select);
		assertEquals("Unselect all", select.getText().toString());
		click(R.id.library_delete_iv);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_format_ok).performClick();
		// The delete finishes off the main thread, so the grid is polled until it is empty.
		waitFor(() -> cells(photos).isEmpty());
		assertEquals(0, new File(Environment.getExternalStorageDirectory() + AppInfo.DOWNLOAD_PATH_PHOTO).list().length);
		assertTrue(GlobalInfo.getInstance().localPhotoInfoList.isEmpty());
		// The empty-state view is a sibling of the grid in the fragment's layout.
		assertEquals(View.VISIBLE, ((View) photos.getParent()).findViewById(R.id.ll_no_image).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.rl_gallery_bottom).getVisibility());
		assertEquals("Select", select.getText().toString());
		assertTrue(video.exists());
	}

	@Test
	public void sharesTheSelectedPhotos() throws Exception {
		openGallery();
		GridView photos = grid(gallery, LocalPhotoFragment.class);
		tap(photos, "a.jpg", true);
		// The long press only enters select mode. a is selected by the tap that follows, and c by
		// the next one.
		tap(photos, "a.jpg", false);
		tap(photos, "c.jpg", false);
		click(R.id.library_download_iv);
		Intent send = sharedIntent(gallery);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The URIs come in grid order: a before c.
		assertTrue(uris.get(0).getPath().endsWith("/a.jpg") && uris.get(1).getPath().endsWith("/c.jpg"));
	}

	@Test
	public void selectionRules() throws Exception {
		openGallery();
		GridView photos = grid(gallery, LocalPhotoFragment.class);
		// a tap in normal mode opens the viewer and selects nothing
		tap(photos, "b.jpg", false);
		assertFalse(GlobalInfo.getInstance().isSelectMode);
		// the select button enters select mode; a second tap on a cell unselects it
		click(R.id.tv_select);
		// Tapping b, c, then b again leaves only c selected, reported in list order a, b, c.
		tap(photos, "b.jpg", false);
		tap(photos, "c.jpg", false);
		tap(photos, "b.jpg", false);
		assertEquals(Arrays.asList(false, false, true), selected());
		// select all, then unselect all
		click(R.id.tv_select);
		assertEquals(Arrays.asList(true, true, true), selected());
		click(R.id.tv_select);
		assertEquals(Arrays.asList(false, false, false), selected());
		// with everything selected again, the back arrow leaves select mode and clears the selection
		click(R.id.tv_select);
		// In select mode, the back arrow leaves the mode instead of closing the activity.
		click(R.id.iv_gallery_back);
		assertFalse(GlobalInfo.getInstance().isSelectMode);
		assertEquals(Arrays.asList(false, false, false), selected());
		assertFalse(gallery.isFinishing());
		// the video tab has no videos: select only says so
		click(R.id.rl_video);
		click(R.id.tv_select);
		assertEquals("No files", ShadowToast.getTextOfLatestToast());
		assertFalse(GlobalInfo.getInstance().isSelectMode);
		// An empty tab's grid has no adapter at all.
		assertNull(grid(gallery, LocalVideoFragment.class).getAdapter());
	}

	static List<Boolean> selected() {
		List<Boolean> out = new ArrayList<>();
		// Reads the selection flags straight from the shared GlobalInfo items, in grid order.
		for (LocalGridItem item : GlobalInfo.getInstance().localPhotoItems) out.add(item.getItemSelected());
		return out;
	}
}
