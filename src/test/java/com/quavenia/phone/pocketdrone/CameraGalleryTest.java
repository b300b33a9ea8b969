/*
 * Runs the gallery screens end to end against a CameraStandIn serving the card folder: setUp
 * writes three dated JPEGs and one AVI, connects CameraFunctionUtils, and marks external storage
 * mounted with free space. Tests open CameraGalleryActivity, find cells through the grid's own
 * adapter (which adds date headers and fillers), tap them, follow the started activity with next,
 * and check downloads by comparing the phone copy with the card file byte for byte. waitFor is the
 * common wait, idling the main looper and sleeping so background loads finish, with a 10 s limit.
 * GlobalInfo is shared, so setUp clears its lists, select mode and current camera first; gallery
 * page 0 holds photos and page 1 videos.
 */
package com.quavenia.phone.pocketdrone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsalor.reliant.customer.type.ICatchFile;
import com.lannotix.droneapp.Common.BaseItems.FileType;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.DroneCamera.PanoramaSession;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.activity.CameraGalleryActivity;
import com.quavenia.phone.pocketdrone.activity.CameraPhotoActivity;
import com.quavenia.phone.pocketdrone.activity.CameraVideoActivity;
import com.quavenia.phone.pocketdrone.adapter.PhotoAdapter;
import com.quavenia.phone.pocketdrone.bean.GridItem;
import com.quavenia.phone.pocketdrone.fragment.SelectGalleryFragment;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.CameraStandIn;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera gallery, photo viewer, video player and camera settings against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraGalleryTest {
    /**
     * A fresh folder per test holds the card files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    private File card;
    /**
     * Set by each test that opens the gallery; grid, adapter, cell and click read it.
     */
    private FragmentActivity gallery;

    /** Photos on 1 and 2 March, a 3-second video on 2 March. */
    @Before
    public void setUp() throws Exception {
        // Headless AWT lets ImageIO write the JPEGs without a display.
        System.setProperty("java.awt.headless", "true");
        card = tmp.newFolder("card");
        // The dates become modification times, which the gallery groups by day and the photo
        // downloads put into file names.
        jpeg("IMG_0001.JPG", "20260301T101500");
        jpeg("IMG_0002.JPG", "20260302T080000");
        jpeg("IMG_0003.JPG", "20260302T090000");
        // A 56-byte little-endian header with four ints at fixed offsets; the player test expects
        // it to be read as a 3-second video.
        ByteBuffer avi = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        avi.putInt(0, 0x46464952).putInt(24, 0x68697661).putInt(32, 1000000).putInt(48, 3);
        write("VID_0001.AVI", avi.array(), "20260302T100000");
        camera = new CameraStandIn(card, 0);
        System.setProperty("pocketoa.camera.port", String.valueOf(camera.getPort()));
        GlobalInfo info = GlobalInfo.getInstance();
        // Emptying the shared lists, select mode and current camera keeps anything from an earlier
        // test from being reused.
        info.photoInfoList = null;
        info.videoInfoList = null;
        info.isSelectMode = false;
        info.setCurrentCamera(null);
        // Connecting runs in the background, so waitFor holds until the session is ready.
        CameraFunctionUtils.getInstance().connectCamera("127.0.0.1", new Handler(Looper.getMainLooper()));
        waitFor(() -> info.getCurrentCamera() != null && info.getCurrentCamera().isSessionReady);
        // Downloads write under external storage, which is marked mounted and given 100000 free
        // blocks so it is present and not full.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
    }

    private void jpeg(String name, String date) throws Exception {
        // ImageIO writes a black 64x48 JPEG; write then stores the same bytes and sets the date.
        File f = new File(card, name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        write(name, Files.readAllBytes(f.toPath()), date);
    }

    private void write(String name, byte[] bytes, String date) throws Exception {
        File f = new File(card, name);
        Files.write(f.toPath(), bytes);
        // The date string is parsed into the file's last-modified time.
        f.setLastModified(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(date).getTime());
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Real-time limit of 10 s; each round moves the main looper clock 50 ms and sleeps 10 ms
        // so threads that post back to it can run, and a condition still false past the limit
        // fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private StickyGridHeadersGridView grid(int page) {
        // The fragments are read in order, page 0 photos and page 1 videos.
        Fragment fragment = gallery.getSupportFragmentManager().getFragments().get(page);
        return fragment.getView().findViewById(R.id.media_grid_view);
    }

    private PhotoAdapter adapter(int page) throws Exception {
        // The adapter is set once the list has loaded, so this also waits for loading; the
        // photoAdapter field is read by reflection because the grid holds a wrapping adapter.
        waitFor(() -> grid(page).getAdapter() != null);
        return ReflectionHelpers.getField(gallery.getSupportFragmentManager().getFragments().get(page), "photoAdapter");
    }

    /** The grid position (headers and fillers count) of adapter item k. */
    private int cell(int page, int k) throws Exception {
        // Grid positions count date headers and filler cells, so adapter item k is found by
        // identity: the first grid position p returning the same object is its cell.
        Object item = adapter(page).getItem(k);
        for (int p = 0; ; p++) {
            if (grid(page).getAdapter().getItem(p) == item) return p;
        }
    }

    private void tap(int page, int k) throws Exception {
        // The click goes to the grid's listener with the position found by cell, a null view and
        // id 0.
        grid(page).performItemClick(null, cell(page, k), 0);
    }

    private void click(int id) {
        gallery.findViewById(id).performClick();
        // Idling runs the work the click posted.
        ShadowLooper.idleMainLooper();
    }

    private File phoneFile(String folder, String name) {
        return new File(Environment.getExternalStorageDirectory() + folder, name);
    }

    private void assertSameBytes(String cardName, File local) throws Exception {
        // Waits until the copy reaches the card file's length, then compares every byte, so a
        // partial copy fails.
        waitFor(() -> local.length() == new File(card, cardName).length());
        assertArrayEquals(Files.readAllBytes(new File(card, cardName).toPath()), Files.readAllBytes(local.toPath()));
    }

    private <T extends FragmentActivity> T next(FragmentActivity from, Class<T> type) throws Exception {
        // Waits for the activity started from from, checks its class and builds it with the same
        // intent so its extras arrive.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void droneCardOpensTheGalleryGroupedByDateWithThumbnails() throws Exception {
        // A bare FragmentActivity hosts SelectGalleryFragment, whose drone card opens the gallery.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SelectGalleryFragment()).commitNow();
        home.findViewById(R.id.cv_drone).performClick();
        gallery = next(home, CameraGalleryActivity.class);
        PhotoAdapter photos = adapter(0);
        // Three photos: the 1 March photo has a header id of its own and the two from 2 March
        // share one.
        assertEquals(3, photos.getCount());
        assertNotEquals(photos.getHeaderId(0), photos.getHeaderId(1));
        assertEquals(photos.getHeaderId(1), photos.getHeaderId(2));
        TextView header = (TextView) photos.getHeaderView(1, null, null);
        assertEquals("2026-03-02", header.getText().toString());
        // The video page's item 0 shows its date as text.
        assertEquals("March 02, 2026", ((GridItem) adapter(1).getItem(0)).getTime());
        // Every cell gets the camera's thumbnail, one load after the other.
        for (int k = 0; k < 3; k++) {
            ICatchFile file = ((GridItem) photos.getItem(k)).getFile();
            // Each cell's ImageView is tagged with its file handle; waiting until the cached
            // bitmap for that handle is the one drawn shows the cell got its loaded thumbnail.
            ImageView cellImage = grid(0).findViewWithTag(file.getFileHandle());
            waitFor(() -> GlobalInfo.getInstance().mLruCache.get(file.getFileHandle()) != null
                    && GlobalInfo.getInstance().mLruCache.get(file.getFileHandle()) == ((BitmapDrawable) cellImage.getDrawable()).getBitmap());
        }
    }

    @Test
    public void viewerSwipesToTheNextPhotoAndDownloadsTheOneShown() throws Exception {
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        // Item 0 is the 1 March photo.
        tap(0, 0);
        CameraPhotoActivity viewer = next(gallery, CameraPhotoActivity.class);
        TextView date = viewer.findViewById(R.id.tv_file_date);
        assertEquals("2026-03-01", date.getText().toString());
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.viewpager_show_file);
        // A drag from x 300 to 20 in 20-pixel steps 10 ms apart is a left swipe, which moves the
        // pager to the next photo.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 100, 0));
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals("2026-03-02", date.getText().toString());

        // In this confirm dialog the negative button starts the save.
        viewer.findViewById(R.id.tv_save_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The saved name joins the file's date and time with the card name: 20260302T080000 and
        // IMG_0002.JPG give 20260302_080000_IMG_0002.JPG.
        assertSameBytes("IMG_0002.JPG", phoneFile("/QUAVENIA/Photo", "20260302_080000_IMG_0002.JPG"));
    }

    @Test
    public void selectAllOnThePhotoPageDownloadsThosePhotos() throws Exception {
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        // Waiting for the video page too lets both lists finish loading before selecting.
        adapter(1);
        // The select control is clicked twice before downloading.
        click(R.id.tv_select);
        click(R.id.tv_select);
        click(R.id.library_download_iv);
        assertSameBytes("IMG_0001.JPG", phoneFile("/QUAVENIA/Photo", "20260301_101500_IMG_0001.JPG"));
        assertSameBytes("IMG_0003.JPG", phoneFile("/QUAVENIA/Photo", "20260302_090000_IMG_0003.JPG"));
        // A download from the photo page takes photos only; the video does not appear in the Video
        // folder.
        assertFalse(phoneFile("/QUAVENIA/Video", "VID_0001.AVI").exists());
    }

    @Test
    public void deleteOnTheVideoPageRemovesTheVideoFromCameraAndList() throws Exception {
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        adapter(0);
        // A copy of the photo list, to show later that deleting a video leaves it as it was.
        List<ICatchFile> photos = new ArrayList<>(GlobalInfo.getInstance().photoInfoList);
        click(R.id.rl_video);
        // A long click enters select mode and the tap that follows selects the video.
        grid(1).getOnItemLongClickListener().onItemLongClick(grid(1), null, cell(1, 0), 0);
        tap(1, 0);
        click(R.id.library_delete_iv);
        // tv_format_ok confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_format_ok).performClick();
        waitFor(() -> adapter(1).getCount() == 0);
        assertFalse(new File(card, "VID_0001.AVI").exists());
        assertTrue(GlobalInfo.getInstance().videoInfoList.isEmpty());
        assertEquals(photos, GlobalInfo.getInstance().photoInfoList);
        // The three photos remain on the card.
        assertEquals(3, card.list().length);
    }

    @Test
    public void videoPlaysPausesSeeksAndDownloads() throws Exception {
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        click(R.id.rl_video);
        tap(1, 0);
        CameraVideoActivity player = next(gallery, CameraVideoActivity.class);
        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        ImageView start = player.findViewById(R.id.iv_start);
        // The first click starts playing; a seek bar maximum of 300 for 3 s means one step per
        // hundredth of a second.
        start.performClick();
        assertEquals(300, seekBar.getMax());
        assertEquals("00:03", ((TextView) player.findViewById(R.id.tv_total_time)).getText().toString());
        // Progress of 40 or more shows playback moving.
        waitFor(() -> seekBar.getProgress() >= 40);

        List<Double> reported = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records the first double value of every event with id 67.
        PanoramaSession.getInstance().getSession().addEventListener(67, event -> reported.add(event.getDoubleValue1()));
        // The second click on start pauses.
        start.performClick();
        // Progress 150 of 300 on a 3 s video is 1.5 s, so the last two reported values must both
        // be 1.5.
        seekBar.setProgress(150);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        int seen = reported.size();
        // Waits for at least three new events after the seek.
        waitFor(() -> reported.size() > seen + 2);
        assertEquals(Arrays.asList(1.5, 1.5), reported.subList(reported.size() - 2, reported.size()));

        player.findViewById(R.id.iv_file_download).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The video keeps its card name in the Video folder, with no date prefix.
        assertSameBytes("VID_0001.AVI", phoneFile("/QUAVENIA/Video", "VID_0001.AVI"));
    }

    @Test
    public void loadingEndsWhenTheFirstFilesHaveShortDates() throws Exception {
        // Lists filled beforehand whose dates are only four characters, shorter than
        // yyyyMMddTHHmmss; the gallery uses them and its loading dialog must still close.
        GlobalInfo.getInstance().photoInfoList = new ArrayList<>(Arrays.asList(new ICatchFile(8, 1, "IMG_0008.JPG", "2026", 1)));
        GlobalInfo.getInstance().videoInfoList = new ArrayList<>(Arrays.asList(new ICatchFile(9, 2, "VID_0009.AVI", "2026", 1)));
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        waitFor(() -> !MyProgressDialog.isDialogShowing());
    }

    @Test
    public void thumbnailsShowWhenTheirCopiesCannotBeWritten() throws Exception {
        // a file where the folder of the thumbnails' copies would be
        new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "SelfThumbnails").createNewFile();
        // The SelfThumbnails path is taken by a plain file, so thumbnail copies cannot be saved
        // there, yet each cell must still show its cached bitmap.
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        for (int k = 0; k < 3; k++) {
            int handle = ((GridItem) adapter(0).getItem(k)).getFile().getFileHandle();
            ImageView cellImage = grid(0).findViewWithTag(handle);
            waitFor(() -> GlobalInfo.getInstance().mLruCache.get(handle) != null
                    && GlobalInfo.getInstance().mLruCache.get(handle) == ((BitmapDrawable) cellImage.getDrawable()).getBitmap());
        }
    }

    @Test
    public void viewerShowsADeliveredBitmapOnThePageOfItsPosition() throws Exception {
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        // Item 2 is the second 2 March photo.
        tap(0, 2);
        CameraPhotoActivity viewer = next(gallery, CameraPhotoActivity.class);
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.viewpager_show_file);
        // The pager's current page gives the photo, and its PhotoView is tagged with that photo's
        // handle.
        int position = pager.getCurrentItem();
        PhotoView shown = pager.findViewWithTag(GlobalInfo.getInstance().photoInfoList.get(position).getFileHandle());
        // Waits for the first load to end, marked by the progress wheel going away, so it cannot
        // replace the bitmap delivered next.
        waitFor(() -> ((View) shown.getParent()).findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Delivering a bitmap for that position must show exactly this bitmap.
        viewer.updateViewPagerBitmap(position, bitmap);
        assertSame(bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void playerClosesWithoutHavingPlayed() throws Exception {
        gallery = Robolectric.buildActivity(CameraGalleryActivity.class).setup().get();
        click(R.id.rl_video);
        tap(1, 0);
        CameraVideoActivity player = next(gallery, CameraVideoActivity.class);
        // Back is pressed before anything has played.
        player.findViewById(R.id.iv_back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void adapterSelectsTogglesAndLeavesSelectMode() {
        // Three items with handles 1 to 3 over an adapter used without any gallery.
        List<GridItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new GridItem("f" + i, "d", new ICatchFile(i + 1, 1, "f" + i, "20260301T000000", 1)));
        }
        PhotoAdapter adapter = new PhotoAdapter(Robolectric.buildActivity(FragmentActivity.class).get(), items,
                new android.util.LruCache<>(10), FileType.FILE_PHOTO, null);
        adapter.changeToSelectMode();
        adapter.changeSelectState(2);
        adapter.changeSelectState(0);
        // The selection follows position order: selecting 2 and then 0 gives items 0 then 2.
        assertEquals(Arrays.asList(items.get(0), items.get(2)), adapter.getSelectList());
        // Selecting 0 again removes it.
        adapter.changeSelectState(0);
        assertEquals(Arrays.asList(items.get(2)), adapter.getSelectList());
        adapter.selectAllItems(true);
        assertEquals(items, adapter.getSelectList());
        // Leaving select mode clears the selection and the shared isSelectMode flag.
        adapter.changeToNormalMode();
        assertFalse(GlobalInfo.getInstance().isSelectMode);
        assertTrue(adapter.getSelectList().isEmpty());
    }
}
