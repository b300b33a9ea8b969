/*
 * Shows the photos on the connected camera as a grid grouped under date headers, and fetches their
 * thumbnails one at a time in the background. After the view is created, a worker thread takes the
 * photo list from GlobalInfo or asks the camera for it. It then posts back to the main thread,
 * which turns each file into a GridItem with a yyyy-MM-dd date and gives items that share a date
 * one section id. The adapter queues a LoadBitmapTask for each cell it asks for; the first scroll
 * with visible items, each scroll that comes to rest and each finished task start the next queued
 * task. The thumbnail LruCache, the photo list and the select-mode flag all live in GlobalInfo, so
 * other screens share them, and the host activity must implement SelectStatusChangeListener.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.quavenia.phone.pocketdrone.activity.CameraPhotoActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GalleryPhotoFragment extends BaseFragment {

    /**
     * Local alias of the LruCache stored in GlobalInfo, assigned in initLruCache; keys are file
     * handles and values are decoded thumbnails.
     */
    private LruCache<Integer, Bitmap> mLruCache;
    private StickyGridHeadersGridView mediaGridView;

    /**
     * After divisionPhotoTime this is the same list object as mGridList, because generateHeaderId
     * returns its argument, so clearing one empties the other.
     */
    private List<GridItem> gridItems;

    private PhotoAdapter photoAdapter;
    /**
     * Written on the worker thread in getPhotoFile and read on the main thread only after a post,
     * so the read sees the assigned list.
     */
    private List<ICatchFile> photoFileList;
    private LinearLayout noImage;
    private ImageView noMedia;
    private List<GridItem> mGridList = new ArrayList<>();
    private SelectStatusChangeListener listener;
    private AlertDialog deleteDialog;
    /**
     * Pending thumbnail loads, filled by the adapter's addAsyncTask callback and drained one at a
     * time with poll().
     */
    private LimitQueue<LoadBitmapTask>loadTaskList;
    /**
     * Lets loadOnceThumbnails start a task only once per fragment instance, because onScroll fires
     * many times.
     */
    private boolean isFirstLoad = true;
    private FragmentActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_gallery, container, false);
        mediaGridView = (StickyGridHeadersGridView) view.findViewById(R.id.media_grid_view);
        noImage = (LinearLayout) view.findViewById(R.id.ll_no_image);
        noMedia = view.findViewById(R.id.iv_no_media);
        // Marks in the shared GlobalInfo that photo playback mode is active.
        GlobalInfo.getInstance().isPlayBackPhotoMode = true;
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cache is created before initData so the adapter and the tasks, built later, find
        // GlobalInfo's cache already set.
        initLruCache();
        initListener();
        initData();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // SelectStatusChangeListener.
        listener = (SelectStatusChangeListener) context;
    }

    private void initData() {
        SystemInfos.getWindowVisibleCountMax(4);
        // The queue is sized from SystemInfos.getWindowVisibleCountMax with the argument 4.
        loadTaskList = new LimitQueue<>(SystemInfos.getWindowVisibleCountMax(4));
        getPhotoFile();
    }

    private void initListener() {
        mediaGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisiblePosition = mediaGridView.getFirstVisiblePosition();
                int lastVisiblePosition = mediaGridView.getLastVisiblePosition();
                // For example, first position 3 and last position 10 give 8 visible cells;
                // loadThumbnails only acts on scrollState.
                int visibleCount = lastVisiblePosition - firstVisiblePosition + 1;
                loadThumbnails(scrollState, firstVisiblePosition, visibleCount);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                loadOnceThumbnails(firstVisibleItem,visibleItemCount);
            }
        });
        mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside select mode a tap opens the full viewer; the queue is emptied first so
                // no further thumbnail tasks start behind it.
                if (!GlobalInfo.getInstance().isSelectMode) {
                    clearLoadBitmapTask();
                    Intent intent = new Intent();
                    // The grid position goes to CameraPhotoActivity as "curfilePosition"; the
                    // result is handled in onActivityResult whatever the request code.
                    intent.putExtra("curfilePosition", position);
                    intent.setClass(getActivity(), CameraPhotoActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    changeSelectState(position);
                }
            }
        });
        mediaGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                changeStatusState();
                return true;
            }
        });
    }

    //改变选中状态
    private void changeStatusState(){
        changeToSelectMode();
        listener.selectStatusChange();
    }

    /**
     * 清理缓存
     */
    public void clearLruCache() {
        // evictAll calls entryRemoved for each entry, so every cached thumbnail is also recycled.
        GlobalInfo.getInstance().mLruCache.evictAll();
    }

    /**
     * 获取图片
     */
    private void loadOnceThumbnails(int firstVisibleItem, int visibleItemCount) {
        // Only the first onScroll that reports visible items starts a task; later tasks are
        // chained from onPostExecute.
        if (isFirstLoad && visibleItemCount > 0) {
            if (loadTaskList != null && loadTaskList.size() > 0) {
                // poll() removes the task as it is taken, so the same AsyncTask, which may run
                // only once, is never executed twice.
                loadTaskList.poll().execute();
            }
            isFirstLoad = false;
        }
    }

    private void loadThumbnails(int scrollState, int firstVisiblePosition, int visibleCount) {
        // A task starts only when the grid comes to rest, not during a drag or fling.
        if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
            if (loadTaskList != null && loadTaskList.size() > 0) {
                loadTaskList.poll().execute();
            }
        }
    }

    private void initLruCache() {
        // The budget is in bytes to match sizeOf(). For example, a 268435456-byte heap limit gives
        // a 67108864-byte cache.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 4);
        GlobalInfo.getInstance().mLruCache = new LruCache<Integer, Bitmap>(maxSize) {
            //此方法用来计算每个bitmap的大小，并以此来在当超出缓存大小判断移除最近最少使用的项
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Sizes are counted in bytes so they compare against the byte budget passed to the
                // constructor.
                return bitmap.getByteCount();
            }

            //当一个以上条目被移除，或者包含的条目被替换时，调用此方法，回收旧的bitmap
            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (oldValue != null) {
                    // A recycled bitmap can no longer be drawn, which is why onPostExecute checks
                    // isRecycled before showing one.
                    oldValue.recycle();
                }
            }


        };
        mLruCache = GlobalInfo.getInstance().mLruCache;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //横竖屏切换时更新（主要更新item）
        if(photoAdapter != null){
            // The adapter redraws its cells so the item layout follows the new orientation.
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取照片列表显示
     */
    private void getPhotoFile() {
        activity = getActivity();
        if (activity != null) {
            // The dialog is closed later either by the empty-list branch below or by
            // divisionPhotoTime.
            MyProgressDialog.showProgressDialog(activity, R.string.loading);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A list already held in GlobalInfo is reused without contacting the camera; only
                // a freshly fetched, non-empty list is stored back.
                if(GlobalInfo.getInstance().photoInfoList != null){
                    photoFileList = GlobalInfo.getInstance().photoInfoList;
                }else{
                    // This camera query blocks, which is why it runs on the worker thread.
                    photoFileList = CameraFunctionUtils.getInstance().getCameraPhotosListWithConnected();
                    if (photoFileList == null || photoFileList.size() == 0) {
                        // UI changes go through photoHandler, which is bound to the looper of the
                        // thread that built the fragment.
                        photoHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();
                                noImage.setVisibility(View.VISIBLE);
                                noMedia.setImageResource(R.mipmap.gallery_photo_selected);
                            }
                        });
                        // Returning here skips the post below, so no adapter is built for an empty
                        // or missing list.
                        return;
                    }
                    GlobalInfo.getInstance().photoInfoList = photoFileList;
                }

                photoHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPhotoFile(photoFileList);
                    }
                });
            }
        }).start();
    }

    private void showPhotoFile(List<ICatchFile> photoFileList) {
        divisionPhotoTime(photoFileList);
    }


    /**
     * 根据时间划分类别
     *
     * @param photoFileList 照片列表
     */
    private void divisionPhotoTime(final List<ICatchFile> photoFileList) {
        // The progress dialog opened in getPhotoFile closes whether or not items were built.
        MyProgressDialog.closeProgressDialog();
        // getGridItem is true if at least one item was built, so the adapter and header ids are
        // set up only when there is something to show.
        if (getGridItem(photoFileList)) {
            gridItems = generateHeaderId(mGridList);
            if (photoAdapter == null) {
                // The adapter is created only on the first successful call; later calls reuse it
                // and only set it on the grid again.
                photoAdapter = new PhotoAdapter(getActivity(), gridItems, GlobalInfo.getInstance().mLruCache, FileType.FILE_PHOTO,
                        new PhotoAdapter.OnAddAsyncTaskListener() {
                            @Override
                            public void addAsyncTask(int position) {
                                // If position is past the end of photoFileList, get throws, the
                                // error is logged and no task is queued for that cell.
                                try {
                                    ICatchFile iCatchFile = photoFileList.get(position);
                                    LoadBitmapTask task = new LoadBitmapTask(iCatchFile);
                                    loadTaskList.offer(task);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
            mediaGridView.setAdapter(photoAdapter);
            photoAdapter.setQuitEditListener(new PhotoAdapter.QuitEditListener() {
                @Override
                public void quitEditMode() {
                    GlobalInfo.getInstance().isSelectMode = false;   //退出编辑模式
                    // When the shared list is gone or empty after leaving edit mode, the
                    // empty-state view is shown again.
                    if (GlobalInfo.getInstance().photoInfoList == null || GlobalInfo.getInstance().photoInfoList.size() == 0) {
                        noImage.setVisibility(View.VISIBLE);   //显示时无图片
                        noMedia.setImageResource(R.mipmap.gallery_photo_selected);
                    }
                    listener.selectStatusChange();
                }
            });
        }
    }

    /**
     * Section ids follow first appearance: dates A, A, B, A give sections 1, 1, 2, 1. The list is
     * changed in place and the same object is returned.
     */
    private List<GridItem> generateHeaderId(List<GridItem> gridList) {
        int id = 1;
        Map<String, Integer> map = new HashMap<String, Integer>();
        ListIterator<GridItem> iterator = gridList.listIterator();
        while (iterator.hasNext()) {
            GridItem item = iterator.next();
            String time = item.getTime();
            if (map.containsKey(time) == false) {
                item.setSection(id);
                map.put(time, id);
                ++id;
            } else {
                item.setSection(map.get(time));
            }
        }
        return gridList;
    }

    /**
     * The file date's part before the first "T" is cut into characters 0–4, 4–6 and 6–8 and joined
     * with hyphens, so "YYYYMMDDThhmmss" becomes "YYYY-MM-DD". A date part shorter than eight
     * characters makes substring throw, which ends the loop, so files after it get no item.
     */
    private boolean getGridItem(List<ICatchFile> photoFileList) {
        // The list is rebuilt from scratch on each call, so a repeated call does not duplicate
        // items.
        mGridList.clear();
        boolean isGet = false;
        try {
            for (ICatchFile iCatchFile : photoFileList) {
                String[] date = iCatchFile.getFileDate().split("T");
                String dateText = date[0].substring(0, 4) + "-" +
                        date[0].substring(4, 6) + "-" +
                        date[0].substring(6, 8);
                GridItem item = new GridItem(iCatchFile.getFilePath(), dateText, iCatchFile);
                mGridList.add(item);
                isGet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGet;
    }

    /**
     * 全选或全不选
     *
     * @param isSelectAll 是否全选
     */
    public void selectFiles(boolean isSelectAll) {
        if (isSelectAll) {
            // True marks every item through the adapter; false clears every selection.
            photoAdapter.selectAllItems(isSelectAll); //设置全选
        } else {
            photoAdapter.cancelAllItems(); //设为非全选状态
        }
    }

    /**
     * 改变选中状态
     */
    private void changeSelectState(int position) {
        photoAdapter.changeSelectState(position);
    }

    /**
     * 删除所有选中的文件
     */
    public void deleteSelectFiles() {
        // The selection is read from the adapter at call time and handed to the dialog's button
        // listeners.
        final List<GridItem> selectFileList = getSelectFileList();
        //确保有选中的文件
        if (selectFileList.size() > 0) {
            // Each button sets deleteDialog to null, so after either choice the next call builds a
            // new dialog bound to the current selection.
            if (deleteDialog == null) {
                View contentView = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
                TextView mOk = (TextView) contentView.findViewById(R.id.tv_format_ok);
                TextView mCancel = (TextView) contentView.findViewById(R.id.tv_format_cancel);
                TextView mHint = (TextView) contentView.findViewById(R.id.tv_content);
                mHint.setText(R.string.sure_delete);
                deleteDialog = new AlertDialog.Builder(getActivity()).create();
                deleteDialog.setCanceledOnTouchOutside(false);
                Window window = deleteDialog.getWindow();
                // The dialog is shown before its width and content are set, because an AlertDialog
                // installs its own content when it is first shown and would replace a view set
                // earlier.
                deleteDialog.show();
                WindowManager.LayoutParams params = window.getAttributes();
                // A width of 350 dp is converted to pixels for the current screen density.
                params.width = DensityUtil.dp2px(getActivity(),350);//设置宽
                window.setAttributes(params);
                window.setContentView(contentView);

                setDeleteListener(mOk, mCancel, selectFileList);
            } else {
                deleteDialog.show();
            }
        } else {
            // With nothing selected only a hint is shown and no dialog is opened.
            ToastUtil.showInfo(R.string.please_select_file,true);
        }
    }

    /**
     * 下载所有选中的文件
     */
    public void downloadSelectFiles() {
        List<GridItem> selectFileList = getSelectFileList();
        //确保有选中的文件
        if (selectFileList.size() > 0) {
            // Downloading itself is done by the adapter with the selected items.
            photoAdapter.downloadSelectFiles(selectFileList);
        } else {
            ToastUtil.showInfo(R.string.please_select_file,true);
        }
    }

    private void setDeleteListener(TextView mOk, TextView mCancel, final List<GridItem> selectFileList) {
        // The view held in mOk (tv_format_ok) is the one that deletes. Pending loads are
        // cleared first so no task writes into a cell that is being removed.
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
                // Dropping the reference makes the next deleteSelectFiles build a fresh dialog.
                deleteDialog = null;
                loadTaskList.clear();
                photoAdapter.deleteSelectFiles(selectFileList);
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });
    }

    //照片浏览页面回调方法，判断是否需要刷新列表
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are not used; the grid is rebuilt from whatever list GlobalInfo
        // holds on return.
        super.onActivityResult(requestCode, resultCode, data);
        if (GlobalInfo.getInstance().photoInfoList.size() == 0){
            noImage.setVisibility(View.VISIBLE);   //显示时无图片
            noMedia.setImageResource(R.mipmap.gallery_photo_selected);
            // Clearing gridItems also empties mGridList, since both name the same list.
            gridItems.clear();
            photoAdapter.notifyDataSetChanged();
        }else{
            photoFileList = GlobalInfo.getInstance().photoInfoList;
            // A non-empty list runs the same grouping and adapter setup as the first load.
            showPhotoFile(photoFileList);
        }
    }

    //获取选中的文件
    private List<GridItem> getSelectFileList() {
        return photoAdapter.getSelectList();
    }

    //设置为非编辑模式
    public void changeToNormalMode() {
        photoAdapter.changeToNormalMode();
    }

    //设置为编辑模式
    public void changeToSelectMode() {
        // The adapter exists only after the photo list has loaded, so a call before that does
        // nothing.
        if (photoAdapter != null) {
            photoAdapter.changeToSelectMode();
        }
    }

    /**
     * 保存缩略图到外部缓存目录
     */
    private void saveThumbnailImages(Bitmap bitmap, String name) {
        if(getActivity() != null){
            // Thumbnails are written to a SelfThumbnails folder in the app's external cache
            // directory, created on first use.
            String path = getActivity().getExternalCacheDir() + File.separator + "SelfThumbnails";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Each file is named by the file handle, so a later save for the same photo overwrites
            // it.
            File bitFile = new File(file, name + ".jpg");
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(bitFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            try {
                // Flush and close each have their own try so a failed flush still lets the stream
                // be closed.
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将缩略图保存到lrucache中
     *
     * @param fileHandle view的tag
     */
    private void addBitmapToLruCache(int fileHandle, Bitmap bitmap) {
        //参数校验
        if (getBitmapFromLruCache(fileHandle) == null) {
            // An existing entry is never replaced here, since replacing it would recycle that
            // bitmap through entryRemoved; a zero handle or null bitmap is skipped.
            if (bitmap != null && fileHandle != 0) {
                mLruCache.put(fileHandle, bitmap);
            }
        }
    }

    /**
     * 从lrucache中获取一张图片，如果不存在就返回null。
     */
    public Bitmap getBitmapFromLruCache(int fileHandle) {
        // A hit also marks the entry most recently used; LruCache methods are synchronized, so
        // this is called from task background threads too.
        return mLruCache.get(fileHandle);
    }

    /**
     * Used only for post() from the worker thread; no messages are handled beyond the default.
     */
    private Handler photoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    //异步获取照片缩略图
    private class LoadBitmapTask extends AsyncTask<String,Void,Bitmap>{

        int fileHandle ;
        ICatchFile iCatchFile;
        public LoadBitmapTask(ICatchFile iCatchFile) {
            // The handle is read once and serves as both the cache key and the tag used to find
            // the cell's ImageView.
            this.fileHandle = iCatchFile.getFileHandle();
            this.iCatchFile = iCatchFile;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // A cached thumbnail is returned without asking the camera again.
            Bitmap bitmap = getBitmapFromLruCache(fileHandle);
            if (bitmap != null) {
                return bitmap;
            }
            // Fetching the thumbnail from the camera blocks, so it stays in doInBackground.
            ICatchFrameBuffer buffer = FileOperation.getInstance().getThumbnail(iCatchFile);
            if (buffer == null) {
                return null;
            }
            int iFrameSize = buffer.getFrameSize();
            // A zero frame size leaves bitmap null, so nothing is cached and null is returned.
            if (iFrameSize > 0) {
                bitmap = BitmapFactory.decodeByteArray(buffer.getBuffer(), 0, iFrameSize);
            }
            if (bitmap != null) {
                addBitmapToLruCache(fileHandle, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The cell is found by its tag; if it is no longer on screen, the bitmap stays only in
            // the cache.
            ImageView imageView = mediaGridView.findViewWithTag(fileHandle);
            if (imageView != null && bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
                // The thumbnail is written to disk each time it is shown, including on cache hits.
                saveThumbnailImages(bitmap, "" + iCatchFile.getFileHandle());
            }
            // Tasks run one after another: each finished task starts the next queued one, also
            // after a null result.
            if(loadTaskList != null && loadTaskList.size() > 0){
                loadTaskList.poll().execute();
            }
        }
    }

    public void clearLoadBitmapTask(){
        // Only queued tasks are dropped; a task already running still finishes and shows its
        // bitmap.
        if(loadTaskList != null && loadTaskList.size() > 0){
            loadTaskList.clear();
        }
    }
    /**
     * 清空照片列表
     */
    public void emptyFileList() {
        if (GlobalInfo.getInstance().photoInfoList != null) {
            // Clearing before nulling also empties any other reference to the same list object,
            // and the null makes the next getPhotoFile fetch from the camera.
            GlobalInfo.getInstance().photoInfoList.clear();
            GlobalInfo.getInstance().photoInfoList = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (GlobalInfo.getInstance().isSelectMode) {
            // Selection is cleared only while in select mode, and the shared mode flag is left for
            // quitEditMode to reset.
            photoAdapter.cancelAllItems();
        }
        clearLoadBitmapTask();
        // Together with the queue being cleared, this makes the next gallery screen start from a
        // fresh camera query.
        emptyFileList();
    }

    /**
     * Implemented by the host activity and called when long-press enters select mode or the
     * adapter leaves edit mode.
     */
    public interface SelectStatusChangeListener {
        void selectStatusChange();
    }
}
