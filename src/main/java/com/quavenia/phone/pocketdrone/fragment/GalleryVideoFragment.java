/*
 * Shows the camera's recorded videos in a sticky-header grid, grouped by recording day, and fills
 * in thumbnails lazily. When the view is created, a background thread takes the video list from
 * GlobalInfo or fetches it from the camera, then posts it to the main thread, where grid items,
 * section ids and a PhotoAdapter are built. The adapter asks for thumbnails through a callback
 * that queues LoadBitmapTask objects in loadTaskList. A scroll event starts one task, and each
 * finished task starts the next. The video list, the bitmap cache and the select-mode flag live in
 * the GlobalInfo singleton, and the host activity must implement SelectVideoStatusChangeListener.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.BaseItems.FileType;
import com.lannotix.droneapp.Common.BaseItems.LimitQueue;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.SdkApi.CameraProperties;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.quavenia.phone.pocketdrone.activity.CameraVideoActivity;
import com.quavenia.phone.pocketdrone.adapter.PhotoAdapter;
import com.quavenia.phone.pocketdrone.bean.GridItem;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.SystemInfos;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryVideoFragment extends BaseFragment {
    private ImageView noMedia;
    private LinearLayout noImage;
    private StickyGridHeadersGridView mediaGridView;
    private PhotoAdapter photoAdapter;
    /**
     * Rebuilt from scratch by getGridItem on every display. generateHeaderId returns this same
     * instance, so gridItems and mGridList always refer to one list.
     */
    private List<GridItem> mGridList = new ArrayList<GridItem>();
    /**
     * Set in initData to the shared GlobalInfo cache, keyed by camera file handle, so thumbnails
     * survive this fragment and clearLruCache empties it too.
     */
    private LruCache<Integer, Bitmap> mLruCache;
    /**
     * Pending thumbnail tasks, in the order the adapter asked for them. Created in initData; every
     * reader checks it for null first.
     */
    private LimitQueue<LoadBitmapTask> loadTaskList;
    private SelectVideoStatusChangeListener listener;
    private AlertDialog deleteDialog;
    private List<GridItem> gridItems;
    private CameraProperties cameraProperties = CameraProperties.getInstance();
    /**
     * Written on the fetch thread and read later by runnables posted to the main thread. Grid item
     * i is built from element i, which lets the adapter callback index it by position.
     */
    private List<ICatchFile> videoFileList;
    /**
     * Lets loadOnceThumbnails start the thumbnail chain just once, on the first scroll callback
     * that reports visible items.
     */
    private boolean isFirstLoad = true;
    private FragmentActivity activity;
    /**
     * Built without an explicit Looper, so it binds to the thread that constructs the fragment.
     * Runnables posted from the fetch thread and the timer thread run there. Only post is used;
     * handleMessage adds nothing.
     */
    private Handler videoHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_gallery, container, false);
        mediaGridView = (StickyGridHeadersGridView) view.findViewById(R.id.media_grid_view);
        noImage = (LinearLayout) view.findViewById(R.id.ll_no_image);
        noMedia = (ImageView) view.findViewById(R.id.iv_no_media);
        GlobalInfo.getInstance().isPlayBackPhotoMode = false;
        return view;
    }

    public interface SelectVideoStatusChangeListener {
        void selectVideoStatusChange();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData starts the asynchronous fetch and creates loadTaskList before initListener
        // attaches the grid listeners that read that queue.
        initData();
        initListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement the interface. The
        // reference is used when select mode is entered by long press and when the adapter reports
        // leaving edit mode.
        listener = (SelectVideoStatusChangeListener) activity;
    }

    private void initListener() {
        mediaGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstPosition = mediaGridView.getFirstVisiblePosition();
                int lastPosition = mediaGridView.getLastVisiblePosition();
                // Inclusive range, so first 3 and last 11 give 11 - 3 + 1 = 9 visible cells.
                int visibleCount = lastPosition - firstPosition + 1;
                loadThumbnails(scrollState, firstPosition, visibleCount);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires many times, including once right after layout. loadOnceThumbnails
                // ignores every call after the first one that has visible items.
                loadOnceThumbnails(firstVisibleItem, visibleItemCount);
            }
        });
        mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A tap plays the video in normal mode. In select mode it only toggles the cell's
                // checked state in the adapter.
                if (!GlobalInfo.getInstance().isSelectMode) {
                    playCurVideo(position);
                } else {
                    changeSelectState(position);
                }
            }
        });

        mediaGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it. The host is
                // told to update its select-mode controls.
                changeStatusState();
                return true;
            }
        });
    }

    /**
     * With playback support, first drops the queued thumbnail tasks so the chain stops sending
     * thumbnail requests, then shows a loading dialog. After 500 ms the timer thread closes the
     * dialog through videoHandler and starts CameraVideoActivity with the grid position as
     * "curfilePosition" and request code 1. The result comes back in onActivityResult.
     */
    private void playCurVideo(final int position) {
        if (!cameraProperties.supportVideoPlayback()) {
            ToastUtil.showInfo(R.string.video_view_not_support, true);
        } else {
            clearLoadBitmapTask();
            if (loadTaskList.poll() != null) {
                loadTaskList.poll().cancel(true);
            }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    videoHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyProgressDialog.closeProgressDialog();
                        }
                    });
                    Intent videoIntent = new Intent();
                    videoIntent.putExtra("curfilePosition", position);
                    videoIntent.setClass(getActivity(), CameraVideoActivity.class);
                    startActivityForResult(videoIntent, 1);
                }
            }, 500);
            MyProgressDialog.showProgressDialog(getActivity(), R.string.loading);
        }
    }

    private void changeStatusState() {
        changeToSelectMode();
        listener.selectVideoStatusChange();
    }

    /**
     * Works only once a non-empty list has been shown, because photoAdapter is null until then. An
     * empty selection shows a toast instead of starting a download.
     */
    public void downloadSelectFiles() {
        List<GridItem> downloadList = getSelectFileList();
        if (downloadList.size() > 0) {
            photoAdapter.downloadSelectFiles(downloadList);
        } else {
            ToastUtil.showInfo(R.string.please_select_file, true);
        }
    }

    /**
     * Evicts the shared cache, which is the same instance as mLruCache, so every cached thumbnail
     * must be fetched from the camera again.
     */
    public void clearLruCache() {
        GlobalInfo.getInstance().mLruCache.evictAll();
    }

    /**
     * Clearing and then nulling the shared list makes the next getVideoFileList ask the camera
     * again instead of reusing the cache. Clearing also empties videoFileList here when it points
     * to the same list.
     */
    public void emptyFileList() {
        if (GlobalInfo.getInstance().videoInfoList != null) {
            GlobalInfo.getInstance().videoInfoList.clear();
            GlobalInfo.getInstance().videoInfoList = null;
        }
    }

    private void changeSelectState(int position) {
        photoAdapter.changeSelectState(position);
    }

    private void initData() {
        // The fetch only posts its result to the main thread. loadTaskList is therefore assigned
        // below before the adapter's addAsyncTask callback can run.
        getVideoFileList();
        mLruCache = GlobalInfo.getInstance().mLruCache;
        loadTaskList = new LimitQueue<LoadBitmapTask>(SystemInfos.getWindowVisibleCountMax(4));
    }

    /**
     * Only the scroll state matters: when scrolling stops, one queued task is started, and
     * onPostExecute then runs the rest one after another.
     */
    private void loadThumbnails(int scrollState, int firstPosition, int visibleCount) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (loadTaskList != null && loadTaskList.size() > 0) {
                loadTaskList.poll().execute();
            }
        }
    }

    /**
     * isFirstLoad becomes false only when something is visible, so scroll callbacks on an empty
     * grid do not use up the one-time start.
     */
    private void loadOnceThumbnails(int firstVisibleItem, int visibleCount) {
        if (isFirstLoad) {
            if (visibleCount > 0) {
                if (loadTaskList != null && loadTaskList.size() > 0) {
                    loadTaskList.poll().execute();
                }
                isFirstLoad = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The dialog is shown only while attached. The worker prefers GlobalInfo.videoInfoList and
     * skips the camera query when it exists. A null or empty camera result shows the no-media view
     * and returns before anything is cached, so the next call queries the camera again. A
     * non-empty result is stored in GlobalInfo before it is posted for display.
     */
    private void getVideoFileList() {
        activity = getActivity();
        if (activity != null) {
            MyProgressDialog.showProgressDialog(activity, R.string.loading);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (GlobalInfo.getInstance().videoInfoList != null) {
                    videoFileList = GlobalInfo.getInstance().videoInfoList;
                } else {
                    videoFileList = CameraFunctionUtils.getInstance().getCameraVideosListWithConnected();
                    if (videoFileList == null || videoFileList.size() == 0) {
                        videoHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();
                                noImage.setVisibility(View.VISIBLE);
                                noMedia.setImageResource(R.mipmap.gallery_video_selected);
                            }
                        });
                        return;
                    }
                    GlobalInfo.getInstance().videoInfoList = videoFileList;
                }
                if (videoFileList != null) {
                    videoHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showVideoFile(videoFileList);
                        }
                    });
                }
            }
        }).start();
    }

    private void showVideoFile(final List<ICatchFile> videoFileList) {
        divisionVideoTime(videoFileList);
    }

    private void divisionVideoTime(final List<ICatchFile> videoFileList) {
        // A false result means no item was built, for example from an empty list, and then no
        // adapter is created. The loading dialog closes either way.
        MyProgressDialog.closeProgressDialog();
        // Each successful rebuild creates a new adapter and replaces the grid's adapter.
        // onActivityResult relies on this to redraw after returning from playback.
        if (getGridItem(videoFileList)) {
            gridItems = generateHeaderId(mGridList);
            photoAdapter = new PhotoAdapter(getActivity(), gridItems, GlobalInfo.getInstance().mLruCache, FileType.FILE_VIDEO, new PhotoAdapter.OnAddAsyncTaskListener() {
                @Override
                public void addAsyncTask(int position) {
                    // position indexes the list captured when this adapter was built. The task is
                    // only queued here; it runs when a scroll event or a finished task polls it.
                    ICatchFile iCatchFile = videoFileList.get(position);
                    LoadBitmapTask loadBitmapTask = new LoadBitmapTask(iCatchFile);
                    loadTaskList.offer(loadBitmapTask);
                }
            });
            mediaGridView.setAdapter(photoAdapter);
            // On leaving edit mode the shared select flag is cleared, and the empty view appears
            // when the shared list is null or empty. The host is then told to update its controls.
            photoAdapter.setQuitEditListener(new PhotoAdapter.QuitEditListener() {
                @Override
                public void quitEditMode() {
                    GlobalInfo.getInstance().isSelectMode = false;
                    if (GlobalInfo.getInstance().videoInfoList == null || GlobalInfo.getInstance().videoInfoList.size() == 0) {
                        noImage.setVisibility(View.VISIBLE);
                        noMedia.setImageResource(R.mipmap.gallery_video_selected);
                    }
                    listener.selectVideoStatusChange();
                }
            });
        }
    }

    private void setNoFileResource() {

    }

    /**
     * Builds one GridItem per file, in list order, with a day label as its section title. The part
     * before "T" gives year from characters 0–3, month from 4–5 and day from 6–7. A device date
     * equal to that day gives "Today". Otherwise month "03" with day "05" gives "March 05, " plus
     * the year, keeping the leading zero. A month outside 01–12 leaves the label null. A date
     * shorter than eight characters throws; the catch stops the loop and keeps the items built so
     * far. An empty list returns false.
     */
    private boolean getGridItem(List<ICatchFile> videoFileList) {
        mGridList.clear();
        boolean isGainSuc = false;
        try {
            for (ICatchFile iCatchFile : videoFileList) {
                // File date is in the form yyyyMMddT...
                String[] dateSplit = iCatchFile.getFileDate().split("T");
                String year = dateSplit[0].substring(0, 4);
                String month = dateSplit[0].substring(4, 6);
                String day = dateSplit[0].substring(6, 8);
                String mDate = null;
                if (DateFormat.format("yyyy-MM-dd", new Date()).equals(year + "-" + month + "-" + day)) {
                    mDate = "Today";
                } else if (month.equals("01")) {
                    mDate = "January " + day + ", " + year;
                } else if (month.equals("02")) {
                    mDate = "February " + day + ", " + year;
                } else if (month.equals("03")) {
                    mDate = "March " + day + ", " + year;
                } else if (month.equals("04")) {
                    mDate = "April " + day + ", " + year;
                } else if (month.equals("05")) {
                    mDate = "May " + day + ", " + year;
                } else if (month.equals("06")) {
                    mDate = "June " + day + ", " + year;
                } else if (month.equals("07")) {
                    mDate = "July " + day + ", " + year;
                } else if (month.equals("08")) {
                    mDate = "August " + day + ", " + year;
                } else if (month.equals("09")) {
                    mDate = "September " + day + ", " + year;
                } else if (month.equals("10")) {
                    mDate = "October " + day + ", " + year;
                } else if (month.equals("11")) {
                    mDate = "November " + day + ", " + year;
                } else if (month.equals("12")) {
                    mDate = "December " + day + ", " + year;
                }
                GridItem gridItem = new GridItem(iCatchFile.getFilePath(), mDate, iCatchFile);
                mGridList.add(gridItem);
                isGainSuc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGainSuc;
    }

    // Items sharing the same date label get the same section id.
    private List<GridItem> generateHeaderId(List<GridItem> gridItems) {
        // Assigns ids from 1 in order of first appearance. For example, labels A, A, B, A give
        // sections 1, 1, 2, 1. Null labels are valid HashMap keys, so all of them share one id.
        Map<String, Integer> headers = new HashMap<String, Integer>();
        int idGenerator = 1;
        ListIterator<GridItem> lit = gridItems.listIterator();
        while (lit.hasNext()) {
            GridItem gridItem = lit.next();
            String time = gridItem.getTime();
            if (!headers.containsKey(time)) {
                gridItem.setSection(idGenerator);
                headers.put(time, idGenerator);
                idGenerator++;
            } else {
                gridItem.setSection(headers.get(time));
            }
        }
        return gridItems;
    }

    public void changeToNormalMode() {
        photoAdapter.changeToNormalMode();
    }

    public void changeToSelectMode() {
        photoAdapter.changeToSelectMode();
    }

    /**
     * true selects every item through the adapter; false clears every selection.
     */
    public void selectFiles(boolean isOn) {
        if (isOn) {
            photoAdapter.selectAllItems(isOn);
        } else {
            photoAdapter.cancelAllItems();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (GlobalInfo.getInstance().videoInfoList != null) {
            if (GlobalInfo.getInstance().videoInfoList.size() == 0) {
                noImage.setVisibility(View.VISIBLE);
                noMedia.setImageResource(R.mipmap.gallery_video_selected);
                // gridItems is the same object as mGridList, so this also empties the list that
                // getGridItem fills.
                gridItems.clear();
                photoAdapter.notifyDataSetChanged();
            } else {
                videoFileList = GlobalInfo.getInstance().videoInfoList;
                showVideoFile(videoFileList);
            }
        } else {
            try {
                noImage.setVisibility(View.VISIBLE);
                noMedia.setImageResource(R.mipmap.gallery_video_selected);
                gridItems.clear();
                photoAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog is built once and reused until one of its buttons sets it to null. The window is
     * shown before its width, 350 dp converted to pixels, and its content view are applied.
     */
    public void deleteSelectFiles() {
        final List<GridItem> gridItemList = getSelectFileList();
        if (gridItemList.size() > 0) {
            if (deleteDialog == null) {
                View contentView = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
                TextView okBtn = (TextView) contentView.findViewById(R.id.tv_format_ok);
                TextView cancelBtn = (TextView) contentView.findViewById(R.id.tv_format_cancel);
                TextView contentTv = (TextView) contentView.findViewById(R.id.tv_content);
                contentTv.setText(R.string.sure_delete);
                deleteDialog = new AlertDialog.Builder(getActivity()).create();
                deleteDialog.setCanceledOnTouchOutside(false);
                Window window = deleteDialog.getWindow();
                deleteDialog.show();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = DensityUtil.dp2px(getActivity(), 350.0F);
                window.setAttributes(params);
                window.setContentView(contentView);
                setDeleteListener(okBtn, cancelBtn, gridItemList);
            } else {
                deleteDialog.show();
            }
        } else {
            ToastUtil.showInfo(R.string.please_select_file, true);
        }
    }

    private List<GridItem> getSelectFileList() {
        return photoAdapter.getSelectList();
    }

    /**
     * Both buttons dismiss the dialog and null the field, so the next delete builds a new one. OK
     * also drops the queued thumbnail tasks before it hands the captured selection to the adapter
     * for deletion.
     */
    private void setDeleteListener(TextView okBtn, TextView cancelBtn, final List<GridItem> gridItemList) {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteDialog = null;
                loadTaskList.clear();
                photoAdapter.deleteSelectFiles(gridItemList);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });
    }

    // Loads a video thumbnail from the cache or the camera, then starts the next queued task.
    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * One value keys the cache entry, finds the grid ImageView by tag and names the saved
         * JPEG.
         */
        int fileHandle;
        ICatchFile iCatchFile;

        public LoadBitmapTask(ICatchFile iCatchFile) {
            this.fileHandle = iCatchFile.getFileHandle();
            this.iCatchFile = iCatchFile;
        }

        /**
         * A cache hit returns without contacting the camera. Otherwise the camera's thumbnail
         * frame is decoded from its first getFrameSize() bytes. A null buffer returns null at
         * once. A size of 0 leaves bmp null, so nothing is cached or saved and null is returned.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = getBitmapFromLruCache(fileHandle);
            if (bmp != null) {
                return bmp;
            } else {
                ICatchFrameBuffer thumbnailFrameBuffer = null;
                thumbnailFrameBuffer = FileOperation.getInstance().getThumbnail(iCatchFile);
                if (thumbnailFrameBuffer == null) {
                    return null;
                }
                int thumbnailSize = thumbnailFrameBuffer.getFrameSize();
                if (thumbnailSize > 0) {
                    byte[] thumbData = thumbnailFrameBuffer.getBuffer();
                    bmp = BitmapFactory.decodeByteArray(thumbData, 0, thumbnailSize);
                }
                if (bmp != null) {
                    addBitmapToLruCache(fileHandle, bmp);
                }
                // Runs on the background thread and writes a JPEG file for every successful
                // decode, including bitmaps that were already in the cache.
                saveThumbnailImages(bmp, iCatchFile.getFileHandle() + "");
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // fileHandle is boxed to an Integer, so only a view whose tag equals that Integer is
            // found.
            ImageView mImageView = (ImageView) mediaGridView.findViewWithTag(fileHandle);
            // The cell may have scrolled off or been recycled. In that case the bitmap stays only
            // in the cache. A null result sets nothing, and the chain still goes on.
            if (mImageView != null) {
                if (result != null && !result.isRecycled()) {
                    mImageView.setImageBitmap(result);
                }
            }
            // Each finished task starts the next queued one, so thumbnails keep loading without
            // further scroll events until the queue is empty or is cleared.
            if (loadTaskList != null && loadTaskList.size() > 0) {
                LoadBitmapTask loadBitmapTask = loadTaskList.poll();
                loadBitmapTask.execute();
            }
        }
    }

    private void addBitmapToLruCache(int key, Bitmap bitmap) {
        // Skips handles that are already cached and null bitmaps. A handle of 0 is never cached,
        // so it is fetched from the camera every time.
        if (getBitmapFromLruCache(key) == null && bitmap != null && key != 0) {
            mLruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromLruCache(int key) {
        return mLruCache.get(key);
    }

    /**
     * Drops only tasks that have not started yet; a task already running still finishes, and its
     * onPostExecute may poll the queue again.
     */
    public void clearLoadBitmapTask() {
        if (loadTaskList != null && loadTaskList.size() > 0) {
            loadTaskList.clear();
        }
    }

    // Writes the thumbnail as a JPEG into the external cache directory.
    private void saveThumbnailImages(Bitmap bitmap, String fileHandle) {

        // Returns without writing when the bitmap is null or the fragment is detached. The
        // directory is created on first use, and an existing file with the same handle name is
        // overwritten at JPEG quality 100.
        if (bitmap != null) {

            if (getActivity() == null) {
                return;
            }

            String filePath = getActivity().getExternalCacheDir() + File.separator + "SelfThumbnails";

            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            File jpgFile = new File(file, fileHandle + ".jpg");
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(jpgFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A failed open has already been logged; returning here avoids calling compress with a
            // null stream.
            if (outputStream == null) {
                return;
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            try {
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the selection only in select mode, then drops queued thumbnail tasks. Emptying
        // the shared list makes the next instance of this fragment fetch the videos from the
        // camera again.
        if (GlobalInfo.getInstance().isSelectMode) {
            photoAdapter.cancelAllItems();
        }
        clearLoadBitmapTask();
        emptyFileList();
    }
}
