/*
 * Lists the videos saved on the device in a grid with sticky date headers, loads their thumbnails
 * lazily, and supports select mode, sharing and deleting. onViewCreated builds the bitmap cache
 * and task queue and wires the grid listeners. Then getVideoFiles takes the file list from
 * GlobalInfo or scans the video download folder, getGridItem wraps each file with its yyyy-MM-dd
 * modified date, generateHeaderId numbers the date sections, and a LocalMediaAdapter is built over
 * the result. Thumbnails come from LoadBitmapTask objects that the adapter queues through
 * addAsyncTask; a scroll event starts one and each finished task starts the next, with results
 * kept in an LruCache keyed by file path. The file list, the grid items and the select-mode flag
 * are shared through the GlobalInfo singleton and are emptied in onDestroy. The host activity must
 * implement SelectVideoStatusChangeListener, which is told when a long click enters select mode
 * and when the adapter quits edit mode.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.core.content.FileProvider;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.BaseItems.FileType;
import com.lannotix.droneapp.Common.BaseItems.LimitQueue;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.Model.Implement.SDKSession;
import com.lannotix.droneapp.Tools.FileOpertion.MFileTools;
import com.evsalor.control.customer.ICatchCameraPlayback;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.activity.LocalVideoActivity;
import com.quavenia.phone.pocketdrone.adapter.LocalMediaAdapter;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.SystemInfos;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class LocalVideoFragment extends BaseFragment{
    /**
     * Column count used only to size the thumbnail task queue to the most cells the window can
     * show.
     */
    private static final int NUM_COLUMNS = 4;
    private LinearLayout noImage;
    private ImageView noMedia;
    private StickyGridHeadersGridView mediaGridView;
    /**
     * Set by divisionVideoTime to the very list object mGridList, so clearing one clears the
     * other.
     */
    private List<LocalGridItem> gridItems;
    private List<File> videoFileList;
    /**
     * Rebuilt in place by getGridItem; its positions match adapter positions, which addAsyncTask
     * relies on.
     */
    private List<LocalGridItem> mGridList = new ArrayList<>();
    /**
     * Assigned by initClient from the playback client of either a new session or the current
     * camera's session.
     */
    private ICatchCameraPlayback iCatchCameraPlayback;
    /**
     * Thumbnail cache keyed by absolute file path and sized in bytes rather than entry count.
     */
    private LruCache<String,Bitmap> mLruCache;
    /**
     * Pending thumbnail loads; capacity comes from getWindowVisibleCountMax(NUM_COLUMNS).
     */
    private LimitQueue<LoadBitmapTask> loadBitmapTasks;
    private LocalMediaAdapter localMediaAdapter;
    private SelectVideoStatusChangeListener listener;
    /**
     * Non-null while a delete dialog built by deleteSelectFiles is live; both dialog buttons set
     * it back to null.
     */
    private AlertDialog deleteDialog;
    /**
     * Replaced by a new retriever on each getVideoThumbnail call and released there.
     */
    private FFmpegMediaMetadataRetriever ffmr;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_gallery,container,false);
        mediaGridView = (StickyGridHeadersGridView) view.findViewById(R.id.media_grid_view);
        noImage = (LinearLayout) view.findViewById(R.id.ll_no_image);
        noMedia = (ImageView) view.findViewById(R.id.iv_no_media);
        // Marks the shared playback state as video rather than photo mode.
        GlobalInfo.getInstance().isLocalPlayBackPhotoMode = false;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cache and queue must exist before getVideoFiles, since the adapter it builds takes
        // mLruCache and queues tasks into loadBitmapTasks.
        initLruCache();
        initListener();
        getVideoFiles();
    }

    private boolean initClient() {
        boolean iRet = false;
        // Without a live connection a new session is prepared, and only a failed prepare returns
        // false; when connected, the current camera's session is reused.
        if(!GlobalInfo.getInstance().isConnected) {
            SDKSession sdkSession = new SDKSession();
            // The host comes from the pocketoa.camera.host system property, with a fixed default
            // when it is unset.
            iRet = sdkSession.prepareSession(System.getProperty("pocketoa.camera.host", "192.168.1.1"), false);
            if (!iRet) {
                return false;
            }
            try {
                iCatchCameraPlayback = sdkSession.getSDKSession().getPlaybackClient();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            }
            return true;
        }else{
            SDKSession sdkSession = CameraFunctionUtils.getInstance().getCurrentCamera().getSDKsession();
            try {
                iCatchCameraPlayback = sdkSession.getSDKSession().getPlaybackClient();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            }
            return true;
        }

    }

    private void initListener() {
        mediaGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starts one queued thumbnail load when scrolling stops; the rest follow by
                // chaining in onPostExecute.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (loadBitmapTasks != null && loadBitmapTasks.size() > 0){
                        loadBitmapTasks.poll().execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No idle event occurs before the user scrolls, so the first onScroll that reports
                // visible cells starts loading. The flag is cleared only once a task actually ran,
                // so an empty queue lets later calls try again.
                if (isFirstEnter && visibleItemCount > 0){
                    if (loadBitmapTasks != null && loadBitmapTasks.size() > 0){
                        loadBitmapTasks.poll().execute();
                        isFirstEnter = false;
                    }
                }
            }
        });

        mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!GlobalInfo.getInstance().isSelectMode){ //normal view mode
                    Intent intent = new Intent(getActivity(), LocalVideoActivity.class);
                    // The clicked grid position goes to LocalVideoActivity as localFilePosition;
                    // request code 1 is sent, but onActivityResult does not check the code.
                    intent.putExtra("localFilePosition",position);
                    startActivityForResult(intent,1);
                }else{ //select mode
                    changeSelectState(position);
                }
            }
        });

        mediaGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long click so no item click follows it.
                changeStatusState();
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement SelectVideoStatusChangeListener, or this cast throws
        // ClassCastException.
        listener = (SelectVideoStatusChangeListener) activity;
    }

    private void changeStatusState() {
        // The adapter switches to select mode first, then the host is notified.
        changeToSelectMode();
        listener.selectStatusChange();
    }

    public interface SelectVideoStatusChangeListener{
        public void selectStatusChange();
    }

    private void initLruCache() {
        int maxCacheCount = SystemInfos.getWindowVisibleCountMax(NUM_COLUMNS);
        loadBitmapTasks = new LimitQueue<>(maxCacheCount);

        //Allocated cache size
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The byte budget is one eighth of the heap limit, e.g. a 268,435,456-byte limit gives
        // 33,554,432 bytes; sizeOf counts each bitmap by getByteCount, so the units match.
        int cacheSize = (int) (maxMemory/8);

        //Create Lrucache
        mLruCache = new LruCache<String,Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Recycles any bitmap that leaves the cache, whether by eviction, remove,
                // replacement or evictAll, which is why onPostExecute checks isRecycled and
                // addBitmapToLruCache never replaces an entry.
                if (oldValue!=null){
                    oldValue.recycle();
                }
            }
        };
    }

    /**
     * True until the first thumbnail load starts; reset in onDestroy.
     */
    private boolean isFirstEnter = true;
    private void getVideoFiles() {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_VIDEO;
        // A non-null list held in GlobalInfo is reused without rescanning; an empty one only shows
        // the placeholder, and no adapter is built.
        if (GlobalInfo.getInstance().localVideoInfoList != null){
            videoFileList = GlobalInfo.getInstance().localVideoInfoList;
            if (videoFileList == null || videoFileList.size() == 0){
                noImage.setVisibility(View.VISIBLE);
                noMedia.setImageResource(R.mipmap.gallery_video_selected);
                return;
            }
        }else{
            // Falls back to scanning the video download folder; a null or empty result shows the
            // placeholder and nothing is stored globally.
            videoFileList = MFileTools.getVideosOrderByDate(dirPath);
            if (videoFileList == null || videoFileList.size() == 0){
                noImage.setVisibility(View.VISIBLE);
                noMedia.setImageResource(R.mipmap.gallery_video_selected);
                return;
            }
            // Stored so later calls and onActivityResult read the same list.
            GlobalInfo.getInstance().localVideoInfoList = videoFileList;
        }
        showVideoFiles(videoFileList);
    }

    private void showVideoFiles(List<File> videoFileList) {
        divisionVideoTime(videoFileList);
    }

    private void divisionVideoTime(List<File> videoFileList) {
        // When getGridItem returns false (no files, or any failure while building), the grid and
        // its adapter are left as they were.
        if (getGridItem(videoFileList)){
            // generateHeaderId works in place and returns mGridList itself, so gridItems and
            // mGridList are the same list object.
            gridItems = generateHeaderId(mGridList);
            GlobalInfo.getInstance().localVideoItems = gridItems;
            // A new adapter is built on every rebuild and shares mLruCache with this fragment.
            localMediaAdapter = new LocalMediaAdapter(getActivity(), gridItems,  mLruCache, FileType.FILE_VIDEO, new LocalMediaAdapter.OnAddAsyncTaskListener() {
                @Override
                public void addAsyncTask(int position) {
                    // Adapter positions index mGridList directly, which holds because gridItems is
                    // that same list. Tasks are only queued here; scrolling starts them.
                    String filePath = mGridList.get(position).getFile().getAbsolutePath();
                    LoadBitmapTask loadBitmapTask = new LoadBitmapTask(filePath);
                    loadBitmapTasks.offer(loadBitmapTask);
                }
            });
            mediaGridView.setAdapter(localMediaAdapter);
            localMediaAdapter.setQuitEditListener(new LocalMediaAdapter.QuitEditListener() {
                @Override
                public void quitEditMode() {
                    // Leaving edit mode clears the shared select flag. The placeholder appears
                    // when either shared list has become empty, and the host is notified either
                    // way.
                    GlobalInfo.getInstance().isSelectMode = false;
                    if (GlobalInfo.getInstance().localVideoItems.size() == 0 || GlobalInfo.getInstance().localVideoInfoList.size() == 0){
                        noImage.setVisibility(View.VISIBLE);
                        noMedia.setImageResource(R.mipmap.gallery_video_selected);
                    }
                    listener.selectStatusChange();
                }
            });
        }
    }

    //Gives every distinct date its own header section id
    private List<LocalGridItem> generateHeaderId(List<LocalGridItem> fileItemList) {
        // Ids start at 1 and follow first appearance, and a repeated date gets its earlier id even
        // when not adjacent: times A, A, B, A get sections 1, 1, 2, 1.
        int index = 1;
        HashMap<String, Integer> date2IdMap = new HashMap<>();
        ListIterator<LocalGridItem> fileItemListIterator = fileItemList.listIterator();
        while (fileItemListIterator.hasNext()) {
            LocalGridItem fileItem = fileItemListIterator.next();
            String creationTime = fileItem.getTime();
            if (!date2IdMap.containsKey(creationTime)) {
                fileItem.setSection(index);
                date2IdMap.put(creationTime, index);
                index++;
            } else {
                fileItem.setSection(date2IdMap.get(creationTime));
            }
        }
        return fileItemList;
    }

    /**
     * Rebuilds mGridList from scratch. Returns true only if at least one item was added. An empty
     * list gives false, and divisionVideoTime then keeps the existing adapter. An exception part
     * way leaves the items added so far in mGridList but still returns false.
     */
    private boolean getGridItem(List<File> localList) {
        // Cleared first so a rebuild from onActivityResult does not append duplicates.
        mGridList.clear();
        boolean result = false;
        try {
            boolean flag = false;
            for (int i = 0; i < localList.size(); i++) {
                // lastModified gives 0 for a missing file, which formats as the start of the epoch
                // in the default time zone.
                long time = localList.get(i).lastModified();
                // The default locale and time zone decide which day a file falls on.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//Format the time (year, month, day)
                String s = sdf.format(new Date(time));
                String[] split = s.split("-");
                StringBuilder builder = new StringBuilder();
                // Rejoining the three parts gives back the same yyyy-MM-dd text, which becomes the
                // item's section key.
                builder.append(split[0]).append("-").append(split[1]).append("-").append(split[2]);
                LocalGridItem gridItem = new LocalGridItem(builder.toString(), localList.get(i));
                mGridList.add(gridItem);
                flag = true;
            }
            result = flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code on return from the viewer. An empty shared list clears
        // gridItems, which is mGridList, and refreshes the adapter; otherwise the grid is rebuilt
        // from the shared list with a new adapter.
        if (GlobalInfo.getInstance().localVideoInfoList.size() == 0){
            noImage.setVisibility(View.VISIBLE);
            noMedia.setImageResource(R.mipmap.gallery_video_selected);
            gridItems.clear();
            localMediaAdapter.notifyDataSetChanged();
        }else {
            videoFileList = GlobalInfo.getInstance().localVideoInfoList;
            showVideoFiles(videoFileList);
        }
    }

    public Uri getUri(Context context, String fileProvider, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, fileProvider, file);
        }
        return Uri.fromFile(file);
    }

    public void shareSelectFiles() {
        List<LocalGridItem> selectList = getSelectFileList();
        ArrayList<Uri> uris = new ArrayList<>();
        // With nothing selected, no chooser is shown.
        if (selectList.size() > 0){
            for (int i = 0; i < selectList.size(); i++) {
                uris.add(getUri(QuaveniaApplication.getInstance(), "com.norveto.quavenia.pocketoa.provider", selectList.get(i).getFile()));
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Any MIME type is accepted, so one chooser covers the whole selection.
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share_to)));
        }
    }

    private List<LocalGridItem> getSelectFileList() {
        return localMediaAdapter.getSelectList();
    }

    public void deleteSelectFiles() {
        final List<LocalGridItem> selectList = getSelectFileList();
        if (selectList.size() > 0) {
            // The dialog is built only while deleteDialog is null; both buttons null it, so the
            // next delete builds a fresh dialog bound to the current selection.
            if (deleteDialog == null){
                final View dialogView = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
                final TextView format_ok = (TextView) dialogView.findViewById(R.id.tv_format_ok);
                final TextView format_cancel = (TextView) dialogView.findViewById(R.id.tv_format_cancel);
                TextView tv_dialog_content = (TextView) dialogView.findViewById(R.id.tv_content);
                tv_dialog_content.setText(R.string.sure_delete);
                deleteDialog = new AlertDialog.Builder(getActivity()).create();
                deleteDialog.setCanceledOnTouchOutside(false);
                Window window = deleteDialog.getWindow();
                // Shown before the width and content view are set, so the custom view replaces the
                // dialog's own layout once that has been installed.
                deleteDialog.show();
                WindowManager.LayoutParams attributes = window.getAttributes();
                // 350 dp is converted to pixels for this screen's density.
                attributes.width = DensityUtil.dp2px(getActivity(), 350);
                window.setAttributes(attributes);
                window.setContentView(dialogView);
                setDeleteListener(format_ok, format_cancel,selectList);
            }else {
                deleteDialog.show();
            }
        } else {
            ToastUtil.showInfo(R.string.please_select_file, true);
        }
    }

    private void setDeleteListener(TextView format_ok, TextView format_cancel, List<LocalGridItem> selectList) {
        format_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });
        format_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
                deleteDialog = null;
                // The adapter removes the chosen items; this fragment does not touch the files
                // itself.
                localMediaAdapter.deleteSelectFiles(selectList);
            }
        });
    }

    public void selectFiles(boolean isSelectAll) {
        if (isSelectAll) {
            localMediaAdapter.selectAllItems(isSelectAll);
        }else {
            localMediaAdapter.cancelAllItems();
        }
    }

    public void changeToSelectMode() {
        // The adapter is null when no videos were found, so this does nothing then.
        if (localMediaAdapter != null){
            localMediaAdapter.changeToSelectMode();
        }
    }

    private void changeSelectState(int position) {
        localMediaAdapter.changeSelectState(position);
    }

    public void changeToNormalMode() {
        localMediaAdapter.changeToNormalMode();
    }

    // Only frames wider than 640 px yield a thumbnail; otherwise null is returned
    private Bitmap getVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        try {
            ffmr = new FFmpegMediaMetadataRetriever();
            ffmr.setDataSource(filePath);
            // Asks for the sync frame nearest to 2000 microseconds into the video.
            Bitmap frame = ffmr.getFrameAtTime(2000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame != null && frame.getWidth() > 640) {
                // Center-cropped and scaled to 100 by 100 pixels; OPTIONS_RECYCLE_INPUT recycles
                // the full-size frame.
                bitmap = ThumbnailUtils.extractThumbnail(frame, 100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            bitmap=null;
        } finally {
            // Release runs after both success and failure.
            if (ffmr!=null){
                ffmr.release();
            }
        }
        return bitmap;
    }

    /**
     * Loads one video's thumbnail off the UI thread; the path comes from the constructor, and the
     * execute arguments are ignored.
     */
    public class LoadBitmapTask extends AsyncTask<String,Integer,Bitmap>{

        String filePath;

        public LoadBitmapTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            // A cached bitmap skips decoding entirely.
            bitmap = getBitmapFromLruCache(filePath);
            if (bitmap != null) {
                return bitmap;
            }
            bitmap = getVideoThumbnail(filePath);
            // A null thumbnail is not cached, so the same file is decoded again by a later task.
            addBitmapToLruCache(filePath,bitmap);
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Finds the view tagged with this file path; a cell that has scrolled away gives null,
            // and any loaded bitmap then stays only in the cache.
            ImageView imageView = (ImageView) mediaGridView.findViewWithTag(filePath);
            // isRecycled guards against a bitmap that the cache has evicted and recycled since it
            // was loaded.
            if (imageView != null && bitmap != null && !bitmap.isRecycled()){
                imageView.setImageBitmap(bitmap);
            }
            // Chains to the next queued task, also after a null bitmap.
            if (loadBitmapTasks != null && loadBitmapTasks.size() > 0){
                loadBitmapTasks.poll().execute();
            }
        }
    }

    private void addBitmapToLruCache(String filePath, Bitmap bitmap) {
        // An existing entry is kept, because put on a present key would recycle the old bitmap
        // through entryRemoved while a cell may still show it.
        if (getBitmapFromLruCache(filePath) == null){
            if (bitmap != null && filePath != null) {
                mLruCache.put(filePath, bitmap);
            }
        }
    }

    private Bitmap getBitmapFromLruCache(String filePath) {
        return mLruCache.get(filePath);
    }

    private void clearLoadBitmapTasks() {
        if (loadBitmapTasks != null && loadBitmapTasks.size() > 0){
            loadBitmapTasks.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirstEnter = true;
        // Pending tasks are dropped first, then every cached bitmap is recycled through
        // entryRemoved, then the shared lists are emptied.
        clearLoadBitmapTasks();
        clearLruCache();
        clearFileList();
    }

    private void clearFileList() {
        if (GlobalInfo.getInstance().localVideoInfoList != null){
            GlobalInfo.getInstance().localVideoInfoList.clear();
            // Nulling it makes the next getVideoFiles rescan the folder.
            GlobalInfo.getInstance().localVideoInfoList = null;
        }
        if (GlobalInfo.getInstance().localVideoItems != null){
            // localVideoItems is this fragment's mGridList, so clearing it also empties gridItems.
            GlobalInfo.getInstance().localVideoItems.clear();
            GlobalInfo.getInstance().localVideoItems = null;
        }
    }

    private void clearLruCache() {
        mLruCache.evictAll();
    }
}
