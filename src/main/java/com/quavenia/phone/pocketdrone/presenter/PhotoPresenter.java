/*
 * Shows remote photos listed in the shared GlobalInfo list in a swipeable pager, with download to
 * local storage and delete. It loads the visible photo and its neighbours into a bitmap cache
 * sized by byte count. setView must run before loadImage, because every page callback, dialog and
 * worker step reaches the screen through photoInterface. Bitmap loads run one at a time:
 * loadBitmaps rebuilds a queue and starts its head, and each finished task starts the next one.
 * Download and delete each run on a one-shot single-thread executor and report back by posting UI
 * work through the handler.
 */
package com.quavenia.phone.pocketdrone.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.lannotix.droneapp.Tools.BitmapTools;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;
import com.lannotix.droneapp.Tools.MediaRefresh;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.quavenia.phone.pocketdrone.adapter.PhotoViewAdapter;
import com.quavenia.phone.pocketdrone.presenter.Interface.PhotoInterface;
import com.quavenia.phone.pocketdrone.utils.SystemInfos;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.quavenia.phone.pocketdrone.widget.ProgressWheel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import uk.co.senab.photoview.PhotoView;

public class PhotoPresenter {
    private PhotoInterface photoInterface;
    /**
     * Holds the last positionOffsetPixels seen by onPageScrolled so the next call can compare
     * offsets; on settling it may also take the page index saved in tempLastItem.
     */
    private int lastItem = -1;
    /**
     * Page index captured when a drag starts, compared with the current item once the drag
     * settles.
     */
    private int tempLastItem = -1;
    /**
     * True from the start of a drag until settling, and only then does onPageScrolled update
     * slideDirection.
     */
    private boolean isScrolling = false;
    /**
     * Pending loads for the current page's neighbours; the running task is removed from it into
     * curAsyncTask, so the list holds only tasks not yet started.
     */
    private LinkedList<LoadBitmapTask> asyncTaskList;
    private LoadBitmapTask curAsyncTask;
    /**
     * Keyed by the file handle of each ICatchFile, not by page position, so cache entries stay
     * valid when a delete shifts the positions.
     */
    private LruCache<Integer, Bitmap> mLruCache;
    private PhotoViewAdapter viewPagerAdapter;
    /**
     * Parallel to photoInfoList by index and shared with the adapter; slots start null, and a
     * delete must remove the same index from both lists to keep them aligned.
     */
    private final LinkedList<View> viewList;
    private static final int DIRECTION_RIGHT = 1;
    private static final int DIRECTION_LEFT = 2;
    private static final int DIRECTION_UNKNOWN = 4;
    /**
     * The constructor overwrites this with DIRECTION_UNKNOWN, so the first load queues the next
     * page before the previous one.
     */
    private int slideDirection = DIRECTION_RIGHT;
    private Activity activity;
    private int curPhotoIdx;
    private FileOperation fileOperation;
    /**
     * Created in the constructor, so posted runnables run on the thread that built the presenter;
     * the worker threads use it to close dialogs and touch the lists there.
     */
    private final Handler handler;
    private ExecutorService executor;
    private Future<Object> future;
    /**
     * The same list object as GlobalInfo's, so removals here are seen by any other holder of that
     * reference.
     */
    private final List<ICatchFile> photoInfoList;
    public String downloadingFilename;
    public long downloadingFilesize;
    public long downloadProgress;


    private class MyViewPagerOnPagerChangeListener implements
            ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A drag whose offset drops from the last value, for example from 300 to 120 pixels,
            // counts as RIGHT. A rise counts as LEFT, and an unchanged offset defaults to RIGHT.
            if (isScrolling) {
                if (lastItem > positionOffsetPixels) {// next
                    slideDirection = DIRECTION_RIGHT;
                } else if (lastItem < positionOffsetPixels) {// back
                    slideDirection = DIRECTION_LEFT;
                } else if (lastItem == positionOffsetPixels) {
                    slideDirection = DIRECTION_RIGHT;
                }
            }
            lastItem = positionOffsetPixels;
        }

        @Override
        public void onPageSelected(int position) {
            showFileData();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Idle has no case, so loading starts when settling begins.
            switch (state) {
                case ViewPager.SCROLL_STATE_SETTLING:// 手势滑动结束
                    // If the drag ended on a different page than it started on, the start page
                    // replaces the stored offset, so the next comparison begins from that index.
                    if (isScrolling && tempLastItem != -1) {
                        if (tempLastItem != photoInterface.getViewPagerCurrentItem()) {
                            lastItem = tempLastItem;
                        }
                    }
                    // curPhotoIdx is what the download dialog uses for its size figures, so it is
                    // refreshed before the load and the date update.
                    curPhotoIdx =  photoInterface.getViewPagerCurrentItem();
                    isScrolling = false;
                    // 开始加载图片
                    loadBitmaps(photoInterface.getViewPagerCurrentItem());
                    showFileData();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:// 界面正在滚动
                    isScrolling = true;
                    tempLastItem =  photoInterface.getViewPagerCurrentItem();
                    break;
            }
        }
    }

    public PhotoPresenter(Activity activity) {
        this.activity = activity;
        fileOperation = FileOperation.getInstance();
        handler = new Handler();
        viewList = new LinkedList<>();
        initLruCache();
        // Set after initLruCache so the first loadBitmaps call uses the next-then-previous order.
        this.slideDirection = DIRECTION_UNKNOWN;
        photoInfoList = GlobalInfo.getInstance().photoInfoList;
    }

    public void setView(PhotoInterface photoInterface) {
        this.photoInterface = photoInterface;
    }

    private void initLruCache() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The budget is one eighth of the heap limit, counted in bytes because sizeOf returns byte
        // counts. For example, a 256 MB limit gives 32 MB, which holds ten bitmaps of 1080 by 720
        // pixels at four bytes per pixel (3,110,400 bytes each).
        int cacheSize = (int) (maxMemory / 8);
        mLruCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (oldValue != null) {
                    // Runs for evictions and replacements alike and frees the pixel memory at
                    // once. A bitmap still shown by a PhotoView becomes unusable, which is why
                    // onPostExecute checks isRecycled before drawing.
                    oldValue.recycle();
                    System.gc();
                }
            }
        };
    }

    public Bitmap getBitmapFromLruCache(int key) {
        return mLruCache.get(key);
    }

    protected void addBitmapToLruCache(int key, Bitmap bitmap) {
        int byteCount = bitmap.getByteCount();
        int maxSize = mLruCache.maxSize();
        // A bitmap larger than the whole budget is not cached but is still returned to the caller,
        // so it is decoded again on every visit.
        if (byteCount > maxSize) {
            // 巨无霸，無法放入LruCache
            return;
        }
        if (getBitmapFromLruCache(key) == null) {
            // A file handle of 0 is never cached, so such a file is fetched again on each load.
            if (bitmap != null && key != 0) {
                mLruCache.put(key, bitmap);
            }
        }
    }

    public void showBar() {
        // Both bars follow the top bar's state, so they always switch together.
        boolean isVisibility = photoInterface.getTopBarVisibility() == View.VISIBLE;
        if (isVisibility) {
            photoInterface.setTopBarVisibility(View.GONE);
            photoInterface.setBottomBarVisibility(View.GONE);
        } else {
            photoInterface.setTopBarVisibility(View.VISIBLE);
            photoInterface.setBottomBarVisibility(View.VISIBLE);
        }
    }

    public void loadImage() {
        Intent intent=activity.getIntent();
        Bundle bundle=intent.getExtras();
        // The launching Intent must carry the "curfilePosition" extra; without extras, getInt is
        // called on null.
        curPhotoIdx=bundle.getInt("curfilePosition");

        // One null slot per photo keeps viewList the same length as photoInfoList before the
        // adapter gets it.
        for (int i = 0; i < photoInfoList.size(); i++) {
            viewList.add(i, null);
        }
        viewPagerAdapter = new PhotoViewAdapter(activity, photoInfoList,
                viewList, mLruCache);
        viewPagerAdapter
                .setOnPhotoTapListener(new PhotoViewAdapter.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap() {
                        showBar();
                    }
                });
        photoInterface.setViewPagerAdapter(viewPagerAdapter);
        photoInterface.setViewPagerCurrentItem(curPhotoIdx);
        showFileData();
        loadBitmaps(curPhotoIdx);
        // The listener is attached after the first item is set, so the initial page does not go
        // through the scroll callbacks; its date and load are started directly just above.
        photoInterface.setOnPageChangeListener(new MyViewPagerOnPagerChangeListener());
    }

    /**
     * Cancels the running load, empties the queue, then queues the requested page first and its
     * neighbours after it. With RIGHT the order is previous then next; any other direction,
     * including UNKNOWN, gives next then previous. For example, index 5 with RIGHT gives 5, 4, 6.
     * startLoadIdx must be below the list size, and index 0 needs a non-empty list.
     */
    private void loadBitmaps(int startLoadIdx) {
        if (startLoadIdx < 0)
            return;
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it will not pull
        // from the queue; this call starts the new queue itself.
        if (curAsyncTask != null && !curAsyncTask.isCancelled()) {
            curAsyncTask.cancel(true);
        }
        if (asyncTaskList == null) {
            asyncTaskList = new LinkedList<>();
        } else {
            asyncTaskList.clear();
        }
        if (photoInfoList == null || photoInfoList.size() < 0) {
            return;
        }
        LoadBitmapTask task, task2, task3;
        // At the ends only the one existing neighbour is queued: index 0 queues 0 then 1, and the
        // last index n-1 queues n-1 then n-2.
        if (startLoadIdx == 0) { // first
            task = new LoadBitmapTask(photoInfoList.get(startLoadIdx), startLoadIdx);
            asyncTaskList.add(task);
            if (photoInfoList.size() > 1) {
                task2 = new LoadBitmapTask(photoInfoList.get(startLoadIdx + 1), startLoadIdx + 1);
                asyncTaskList.add(task2);
            }
        } else if (startLoadIdx == photoInfoList.size() - 1) { // last
            task = new LoadBitmapTask(photoInfoList.get(startLoadIdx), startLoadIdx);
            task2 = new LoadBitmapTask(photoInfoList.get(startLoadIdx - 1), startLoadIdx - 1);
            asyncTaskList.add(task);
            asyncTaskList.add(task2);
        } else {
            if (slideDirection == DIRECTION_RIGHT) { // right
                task = new LoadBitmapTask(photoInfoList.get(startLoadIdx), startLoadIdx);
                task2 = new LoadBitmapTask(photoInfoList.get(startLoadIdx - 1), startLoadIdx - 1);
                task3 = new LoadBitmapTask(photoInfoList.get(startLoadIdx + 1), startLoadIdx + 1);
                asyncTaskList.add(task);
                asyncTaskList.add(task2);
                asyncTaskList.add(task3);
            } else { // left
                task = new LoadBitmapTask(photoInfoList.get(startLoadIdx), startLoadIdx);
                task2 = new LoadBitmapTask(photoInfoList.get(startLoadIdx + 1), startLoadIdx + 1);
                task3 = new LoadBitmapTask(photoInfoList.get(startLoadIdx - 1), startLoadIdx - 1);
                asyncTaskList.add(task);
                asyncTaskList.add(task2);
                asyncTaskList.add(task3);
            }
        }
        // Each AsyncTask instance can execute only once, which is why tasks are built fresh on
        // every call instead of reused.
        if (asyncTaskList != null && asyncTaskList.size() > 0) {
            curAsyncTask = asyncTaskList.removeFirst();
            curAsyncTask.execute();
        }
    }

   private void showFileData() {
        int vpCurItem = photoInterface.getViewPagerCurrentItem();
       // The date comes from the pager's current item, not curPhotoIdx, so this also works when
       // called from onPageSelected before settling updates curPhotoIdx.
       String dateString = convertFileDate(photoInfoList.get(vpCurItem).getFileDate());
        if (!TextUtils.isEmpty(dateString)) {
            photoInterface.setIndexInfoTxv(dateString);
        }
    }

    private String convertFileDate(String dateString) {
        // to get year , month , day
        String[] tempStr = dateString.split("T");
        return tempStr[0].substring(0, 4) + "-" + tempStr[0].substring(4, 6) + "-"
                + tempStr[0].substring(6, 8);
    }

    public void download() {
        showDownloadEnsureDialog();
    }

    private void showDownloadEnsureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_downloading);

        // Integer division in megabytes feeds the message's $2$ and $3$ fields; for example, a 150
        // MB file gives size 150, min 2 and seconds 30, and files under 1 MB give 0 and 0.
        long size=photoInfoList.get(curPhotoIdx).getFileSize()/1024/1024;
        long min=size/60;
        long seconds =size%60;
       String msg = activity.getResources().getString(R.string.gallery_download_with_vid_msg).replace("$3$", String.valueOf(seconds))
                .replace("$2$", String.valueOf(min));
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.gallery_download, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadProgress = 0;
                // to judge sdcard size
                long sdAvailSize = SystemInfos.getSDFreeSize();
                // When free space is below the file size, the dialog only closes and no download
                // or message follows.
                if (sdAvailSize < photoInfoList.get(curPhotoIdx).getFileSize()) {
                    dialog.dismiss();
                } else {
                    MyProgressDialog.showProgressDialog(activity, R.string.dialog_downloading);
                    // Calling shutdown right after submit lets the one queued download finish and
                    // then ends the thread; a new executor is made for each download.
                    executor = Executors.newSingleThreadExecutor();
                    future = executor.submit(new DownloadThread(), null);
                    executor.shutdown();
                }
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void delete() {
        showDeleteEnsureDialog();
    }

    private void showDeleteEnsureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.image_delete_pic);
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MyProgressDialog.showProgressDialog(activity, R.string.dialog_deleting);

                // Dropping the queued neighbour loads keeps them from running against positions
                // that shift after the removal; a task already running still completes.
                asyncTaskList.clear();
                executor = Executors.newSingleThreadExecutor();
                future = executor.submit(new DeleteThread(), null);
                executor.shutdown();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private class DeleteThread implements Runnable {
        @Override
        public void run() {
            // The index is read again on the worker thread, and the UI step below uses this same
            // field, so both lists lose the entry that was deleted remotely.
            curPhotoIdx = photoInterface.getViewPagerCurrentItem();
            ICatchFile file = photoInfoList.get(curPhotoIdx);
            Boolean result = false;
            result = fileOperation.deleteFile(file);
            if (result == false) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                        ToastUtil.showInfo(R.string.dialog_deleting_error, true);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                        // Runs only after the remote delete succeeded, so the local list never
                        // drops a file the device still has.
                        photoInfoList.remove(curPhotoIdx);
                        viewList.remove(curPhotoIdx);
                        GlobalInfo.getInstance().photoInfoList = photoInfoList;
                        viewPagerAdapter.notifyDataSetChanged();
                        photoInterface.setViewPagerAdapter(viewPagerAdapter);
                        int curCount = photoInfoList.size();
                        if (curCount == 0) {
                            activity.finish();
                        } else {
                            // Deleting the last photo steps back one page: with 5 photos, deleting
                            // index 4 leaves 4, so the index becomes 3.
                            if (curPhotoIdx == curCount) {
                                curPhotoIdx = curPhotoIdx - 1;
                            }
                            photoInterface.setViewPagerCurrentItem(curPhotoIdx);
                            showFileData();
                            loadBitmaps(curPhotoIdx);
                        }
                    }
                });

            }
        }
    }

    /**
     * Loads one page's bitmap off the main thread and, on completion, starts the next queued task,
     * which keeps loads strictly one at a time.
     */
    class LoadBitmapTask extends AsyncTask<String, Integer, Bitmap> {
        ICatchFile iCatchFile;
        /**
         * Copied at construction and used both as the cache key and to match the target view's
         * tag.
         */
        int fileHandle;
        int position;
        ICatchFrameBuffer buffer;
        boolean isZoom = false;

        public LoadBitmapTask(ICatchFile iCatchFile, int position) {
            this.iCatchFile = iCatchFile;
            fileHandle = iCatchFile.getFileHandle();
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A cache hit skips all transfer, so revisiting a recently shown page costs no
            // download.
            Bitmap pic = getBitmapFromLruCache(fileHandle);
            if (pic != null) {
                return pic;
            } else {
                // The quick view is tried first; only when it is missing or empty is the whole
                // file downloaded, and isZoom records that fallback.
                buffer=fileOperation.getQuickview(iCatchFile);
                if (buffer == null || buffer.getFrameSize() <= 0) {
                    buffer = fileOperation.downloadFile(iCatchFile);
                    isZoom = true;
                }
                if (buffer != null && buffer.getFrameSize() > 0) {
                    // Decoded with a 1080 by 720 target before caching, so cached entries are
                    // bounded by that size as BitmapTools applies it rather than by the source
                    // file.
                    pic = BitmapTools.decodeByteArray(buffer.getBuffer(), 1080, 720);
                    if (pic == null) {
                        return null;
                    } else {
                        addBitmapToLruCache(fileHandle, pic);
                        return pic;
                    }
                } else {
                    return null;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result !=null) {

                // The slot is null until the adapter has built a view for that position, and then
                // the bitmap stays only in the cache.
                View view = viewList.get(position);
                if (view != null) {
                    PhotoView photo = (PhotoView) view.findViewById(R.id.photo);
                    ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
                    // The view's tag must equal this task's file handle, so a view now showing
                    // another file, such as after a delete shifts positions, is not given the
                    // wrong image.
                    int fileHandle = (int) photo.getTag();
                    if (photo != null && !result.isRecycled()&fileHandle==this.fileHandle) {
                        photo.setImageBitmap(result);
                    }
                    if (progressWheel != null) {
                        progressWheel.setVisibility(View.GONE);
                    }
                }
            }
            // The queue is advanced even when decoding returned null, so one failed file does not
            // stall its neighbours.
            if (asyncTaskList != null && asyncTaskList.size() > 0) {
                curAsyncTask = asyncTaskList.removeFirst();
                curAsyncTask.execute();
            }
        }
    }

    /**
     * Rejects names with '/', the platform separator or a NUL character, so the joined local path
     * cannot leave the download directory.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && name.indexOf('\0') < 0;
    }

    private class DownloadThread implements Runnable {
        private int curIdx;
        {
            curIdx=photoInterface.getViewPagerCurrentItem();
        }
        @Override
        public void run() {
            // Set at the start and cleared on each of the four exit paths below: bad name, failed
            // transfer, success, and storage not mounted.
            AppInfo.isDownloading=true;
            String fileName;
            String createdTime;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory().toString() + AppInfo.DOWNLOAD_PATH_PHOTO;
                fileName = photoInfoList.get(curIdx).getFileName();
                createdTime = photoInfoList.get(curIdx).getFileDate();
                // The file date must contain a "T"; "yyyyMMddThhmmss" becomes "yyyyMMdd_hhmmss",
                // which then prefixes the remote file name.
                String[] tempStr = createdTime.split("T");
                createdTime = tempStr[0] + "_" + tempStr[1];
                FileOper.createDirectory(path);
                String localName = createdTime + "_" + fileName;
                if (!isPlainFileName(localName)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyProgressDialog.closeProgressDialog();
                            ToastUtil.showInfo(R.string.gallery_download_failed, true);
                        }
                    });
                    AppInfo.isDownloading=false;
                    return;
                }
                downloadingFilename = path + localName;
                downloadingFilesize = photoInfoList.get(curIdx).getFileSize();
                File tempDownloadFile = new File(downloadingFilename);
                // The transfer writes straight to the final path; downloadingFilename and
                // downloadingFilesize are set just before it.
                boolean result = fileOperation.downloadFile(photoInfoList.get(curIdx),downloadingFilename);
                if (!result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyProgressDialog.closeProgressDialog();
                            ToastUtil.showInfo(R.string.gallery_download_failed, true);
                        }
                    });
                    AppInfo.isDownloading=false;
                    return;
                }
                // The new file is handed to the media scanner only after a successful transfer, so
                // gallery apps can list it.
                MediaRefresh.scanFileAsync(activity, downloadingFilename);
                AppInfo.isDownloading=false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                        ToastUtil.showInfo(R.string.gallery_download_failed, true);
                    }
                });
                AppInfo.isDownloading=false;
            }
        }
    }
}
