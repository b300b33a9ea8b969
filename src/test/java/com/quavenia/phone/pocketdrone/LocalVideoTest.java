/*
 * Checks the gallery's video tab and the player it opens, reusing LocalGalleryTest's static
 * helpers and day constants. The video files hold JPEG bytes, so Robolectric's media shadows are
 * told what to return for v1: a 1280x720 frame at 2000 ms and a 10,000 ms duration. openVideoTab
 * resets the shared state, writes the files, opens the gallery and switches to the video tab. play
 * then taps v1, builds the player from the recorded Intent, fires the surface callbacks and moves
 * the clock past the start delay.
 */
package com.quavenia.phone.pocketdrone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.activity.LocalGalleryActivity;
import com.quavenia.phone.pocketdrone.activity.LocalVideoActivity;
import com.quavenia.phone.pocketdrone.fragment.LocalVideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.quavenia.phone.pocketdrone.LocalGalleryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The local gallery's video jobs: the video tab, and the player it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class LocalVideoTest {
	LocalGalleryActivity gallery;
	/**
	 * Set by openVideoTab. The tests use their paths as view tags and as data sources.
	 */
	File v1, v2;

	/** v1.mp4 (10 s, with a 1280x720 frame) on day A, v2.mp4 on day B; the gallery opened on its video tab. */
	GridView openVideoTab() throws Exception {
		// Reuses the gallery test's reset, since this class has no @Before of its own.
		new LocalGalleryTest().clearSharedState();
		v1 = media(AppInfo.DOWNLOAD_PATH_VIDEO, "v1.mp4", DAY_A + " 12:00", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		v2 = media(AppInfo.DOWNLOAD_PATH_VIDEO, "v2.mov", DAY_B + " 12:00", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// Robolectric's retriever returns only frames registered by path and time; v2 gets none.
		ShadowMediaMetadataRetriever.addFrame(v1.getPath(), 2000, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
		// A 10 s duration with no preparation delay, which the total-time label shows as 00:10.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(v1.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		gallery = Robolectric.buildActivity(LocalGalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocalGalleryActivity.class)).setup().get();
		idle();
		// The tab is opened the way a user opens it, by clicking its tab view.
		gallery.findViewById(R.id.rl_video).performClick();
		idle();
		return grid(gallery, LocalVideoFragment.class);
	}

	/** Taps v1 and starts the player it asks for, with its surface ready; playback starts 1.5 s after resume. */
	LocalVideoActivity play() throws Exception {
		tap(openVideoTab(), "v1.mp4", false);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(LocalVideoActivity.class.getName(), started.getComponent().getClassName());
		LocalVideoActivity player = Robolectric.buildActivity(LocalVideoActivity.class, started).setup().get();
		// Robolectric creates no surface by itself, so each callback the player registered is told
		// the surface now exists.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.play_surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// 1600 ms covers the 1.5 s start delay with 100 ms to spare.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
		return player;
	}

	static MediaPlayer mediaPlayer(LocalVideoActivity player) throws Exception {
		// The player field is private, so it is read by reflection, and renaming it breaks these
		// tests.
		java.lang.reflect.Field field = LocalVideoActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(player);
	}

	@Test
	public void listsVideosUnderTheirDatesWithThumbnails() throws Exception {
		GridView videos = openVideoTab();
		assertEquals(Arrays.asList(DAY_A, "v1.mp4", DAY_B, "v2.mov"), cells(videos));
		waitFor(() -> {
			// Each thumbnail view is tagged with its video's path. A width of 100 shows the
			// 1280x720 frame was scaled into a thumbnail.
			ImageView cell = videos.findViewWithTag(v1.getPath());
			return cell.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() == 100;
		});
	}

	@Test
	public void thumbnailsLoadPastAVideoThatGivesNone() throws Exception {
		// the newest video's frame is only 640 px wide, so it gets no thumbnail
		File v0 = media(AppInfo.DOWNLOAD_PATH_VIDEO, "v0.mp4", "2026-03-03 12:00", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		ShadowMediaMetadataRetriever.addFrame(v0.getPath(), 2000, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		GridView videos = openVideoTab();
		// v1 must still get its thumbnail, so the loader has to carry on past a video that yields
		// none.
		waitFor(() -> {
			ImageView cell = videos.findViewWithTag(v1.getPath());
			return cell.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() == 100;
		});
	}

	@Test
	public void playsAndPausesTheTappedVideo() throws Exception {
		LocalVideoActivity player = play();
		MediaPlayer mediaPlayer = mediaPlayer(player);
		assertTrue(mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(v1.getPath()), shadowOf(mediaPlayer).getDataSource());
		assertEquals("00:10", ((TextView) player.findViewById(R.id.tv_total_time)).getText().toString());
		// iv_start toggles between pause and play.
		player.findViewById(R.id.iv_start).performClick();
		assertFalse(mediaPlayer.isPlaying());
		player.findViewById(R.id.iv_start).performClick();
		assertTrue(mediaPlayer.isPlaying());
	}

	@Test
	public void seeksWhereTheBarIsLetGo() throws Exception {
		LocalVideoActivity player = play();
		SeekBar bar = player.findViewById(R.id.seek_bar);
		// The point at 60% of the track between the paddings, which in a 10 s video maps to 6000
		// ms.
		float x = bar.getPaddingLeft() + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		// Down, move and up all land at the same point, so the seek happens where the bar is let
		// go.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		}
		idle();
		// The 200 ms tolerance allows for the bar rounding its progress to pixels.
		assertEquals(6000, mediaPlayer(player).getCurrentPosition(), 200);
		assertTrue(mediaPlayer(player).isPlaying());
	}

	@Test
	public void deletesTheVideoAndTheGridFollows() throws Exception {
		LocalVideoActivity player = play();
		// Here too the negative button confirms. The player deletes v1 and finishes.
		player.findViewById(R.id.iv_file_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(v1.exists());
		assertTrue(player.isFinishing());
		// The result goes back to the gallery, which is then expected to list only v2 under DAY_B.
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Arrays.asList(DAY_B, "v2.mov"), cells(grid(gallery, LocalVideoFragment.class)));
		assertTrue(v2.exists());
	}
}
