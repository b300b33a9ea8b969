/*
 * Feeds a sticky-header grid of files held on the camera, each GridItem wrapping an ICatchFile.
 * Thumbnails come from a shared cache keyed by file handle; a missing or recycled bitmap makes the
 * listener load that position while a placeholder shows. Selection uses the GlobalInfo flag
 * together with per-item flags, as the item methods toggle and refresh. Selected files can be
 * downloaded after a free-space check, or deleted on a single-thread executor that drops each
 * deleted file from the camera lists in GlobalInfo and removes its thumbnail file, then posts back
 * to trim the grid and leave select mode.
 */
package com.quavenia.phone.pocketdrone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.BaseItems.FileType;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.quavenia.phone.pocketdrone.bean.GridItem;
import com.quavenia.phone.pocketdrone.utils.SystemInfos;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.FileDownloadManger;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PhotoAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private List<GridItem> gridItems;
    private Context context;
    /**
     * Keyed by the camera file handle, the same value used for the view tag and the thumbnail file
     * name.
     */
    private LruCache<Integer, Bitmap> mLruCache;
    private QuitEditListener quitEditListener;
    private OnAddAsyncTaskListener listener;
    private FileType fileType;

    private Future<Object> future;
    private ExecutorService executor;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public PhotoAdapter(Context context, List<GridItem> gridItems, LruCache<Integer, Bitmap> mLruCache, FileType fileType, OnAddAsyncTaskListener listener) {
        this.context = context;
        this.gridItems = gridItems;
        this.mLruCache = mLruCache;
        this.fileType = fileType;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return gridItems.size();
    }

    @Override
    public Object getItem(int position) {
        return gridItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The handle is read before view reuse because it serves as both the view tag and the
        // cache key.
        ICatchFile file = gridItems.get(position).getFile();
        int fileHandle = file.getFileHandle();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_wall_list, null);
            holder = new ViewHolder();
            holder.ivContent = (ImageView) convertView.findViewById(R.id.iv_content);
            holder.ivVideoIcon = (ImageView) convertView.findViewById(R.id.iv_video_icon);
            holder.ivSelectIcon = (ImageView) convertView.findViewById(R.id.iv_select_icon);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_selected_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The video icon is set in both branches so a recycled cell shows the icon that matches
        // this adapter's type.
        if (fileType == FileType.FILE_PHOTO) {
            holder.ivVideoIcon.setVisibility(View.GONE);
        } else {
            holder.ivVideoIcon.setVisibility(View.VISIBLE);
        }
        if (GlobalInfo.getInstance().isSelectMode) {
            holder.ivSelectIcon.setVisibility(View.VISIBLE);
            if (gridItems.get(position).getItemSelected()) {
                holder.ivSelected.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelected.setVisibility(View.GONE);
            }
        } else {
            holder.ivSelectIcon.setVisibility(View.GONE);
            holder.ivSelected.setVisibility(View.GONE);
        }
        // The tag records which file handle this recycled view now shows.
        holder.ivContent.setTag(fileHandle);
        Bitmap bitmap = mLruCache.get(fileHandle);
        // A recycled bitmap counts as a miss, since drawing one throws; the position is requested
        // again.
        if (bitmap != null && !bitmap.isRecycled()) {
            holder.ivContent.setImageBitmap(bitmap);
        } else {
            if (listener != null) {
                // This logs at error level on every cache miss.
                Log.e("AeeDebug","getView: ---->3333");
                listener.addAsyncTask(position);
            }
            holder.ivContent.setImageResource(R.mipmap.load_pic);
        }
        return convertView;
    }

    /**
     * Unlike cancelAllItems' guard, this refreshes even when the list is empty.
     */
    public void selectAllItems(boolean isSelectAll) {
        for (int i = 0; i < gridItems.size(); i++) {
            gridItems.get(i).setItemSelected(isSelectAll);
        }
        notifyDataSetChanged();
    }

    public void cancelAllItems() {
        if (gridItems.size() >= 0) {
            for (int i = 0; i < gridItems.size(); i++) {
                gridItems.get(i).setItemSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    public void changeSelectState(int position) {
        boolean isSelected = gridItems.get(position).getItemSelected();
        if (isSelected) {
            isSelected = false;
        } else {
            isSelected = true;
        }
        gridItems.get(position).setItemSelected(isSelected);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView ivContent;
        ImageView ivVideoIcon;
        ImageView ivSelectIcon;
        ImageView ivSelected;
    }

    /**
     * The dialog opens on the calling thread and is closed by the posted completion. A new
     * single-thread executor is created per call and ends once its task is done.
     */
    public void deleteSelectFiles(List<GridItem> selectFiles) {
        MyProgressDialog.showProgressDialog(context, R.string.dialog_deleting);
        executor = Executors.newSingleThreadExecutor();
        future = executor.submit(new DeleteFileThread(selectFiles), null);
        // The submitted task still runs; the executor only refuses further tasks.
        executor.shutdown();
    }

    /**
     * Example: three files of 2,000,000 each give a total of 6,000,000, which is compared with
     * SystemInfos.getSDFreeSize(); if free space is smaller, only a toast appears and nothing
     * downloads.
     */
    public void downloadSelectFiles(List<GridItem> selectFiles) {
        LinkedList<ICatchFile> downLoadFiles = new LinkedList<>();
        long totalSize = 0;
        for (GridItem item : selectFiles) {
            downLoadFiles.add(item.getFile());
            totalSize += item.getFile().getFileSize();
        }
        // Free space equal to the total passes the check.
        if (SystemInfos.getSDFreeSize() < totalSize) {
            ToastUtil.showInfo(R.string.sd_card_shortage, true);
        } else {
            new FileDownloadManger(context, downLoadFiles).show();
        }
    }

    public void changeToNormalMode() {
        GlobalInfo.getInstance().isSelectMode = false;
        cancelAllItems();
    }

    public void changeToSelectMode() {
        GlobalInfo.getInstance().isSelectMode = true;
        notifyDataSetChanged();
    }

    public List<GridItem> getSelectList() {
        LinkedList<GridItem> selectList = new LinkedList<>();
        for (int i = 0; i < gridItems.size(); i++) {
            if (gridItems.get(i).getItemSelected()) {
                selectList.add(this.gridItems.get(i));
            }
        }
        return selectList;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent items with the same section share one header.
        return gridItems.get(position).getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = View.inflate(context, R.layout.header, null);
            holder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // If the position is out of range or the item is null, the header keeps its recycled text.
        if (gridItems.size() > position && null != gridItems.get(position)) {
            String time = gridItems.get(position).getTime();
            holder.mTextView.setText(time);
        }
        return convertView;
    }

    /**
     * Holds the header's text view so a recycled header skips findViewById.
     */
    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    /**
     * Builds the thumbnail path from the external cache directory; handle 42 gives a file named
     * 42.jpg under SelfThumbnails.
     */
    private void deleteThumbnail(GridItem gridItem) {
        ICatchFile file = gridItem.getFile();
        int fileHandle = file.getFileHandle();
        String path = context.getExternalCacheDir() + File.separator + "SelfThumbnails" + File.separator + fileHandle + ".jpg";
        File thumbnailFile = new File(path);
        // A missing thumbnail file is skipped.
        if (thumbnailFile.exists()) {
            thumbnailFile.delete();
        }
    }

    private class DeleteFileThread implements Runnable {
        private List<GridItem> selectFileList;
        private List<GridItem> deleteFailedList;
        private List<GridItem> deleteSucceedList;

        public DeleteFileThread(List<GridItem> selectFiles) {
            this.selectFileList = selectFiles;
        }

        @Override
        public void run() {
            // Lists are created on first run and cleared on later runs, so a rerun starts empty.
            if (deleteFailedList == null) {
                deleteFailedList = new LinkedList<>();
            } else {
                deleteFailedList.clear();
            }
            if (deleteSucceedList == null) {
                deleteSucceedList = new LinkedList<>();
            } else {
                deleteSucceedList.clear();
            }
            // On success the file is dropped from the GlobalInfo list of this adapter's file type,
            // and its local thumbnail is removed.
            for (GridItem item : selectFileList) {
                // Deletion goes through CameraFunctionUtils; on false the item stays in the grid
                // and in the GlobalInfo lists.
                boolean rel = CameraFunctionUtils.getInstance().deleteCameraFile(item.getFile());
                if (!rel) {
                    deleteFailedList.add(item);
                } else {
                    deleteSucceedList.add(item);
                    if (fileType == FileType.FILE_PHOTO && GlobalInfo.getInstance().photoInfoList != null) {
                        GlobalInfo.getInstance().photoInfoList.remove(item.getFile());
                    } else if (fileType == FileType.FILE_VIDEO && GlobalInfo.getInstance().videoInfoList != null) {
                        GlobalInfo.getInstance().videoInfoList.remove(item.getFile());
                    }
                    deleteThumbnail(item);
                }
                try {
                    // Each file adds a 150 ms pause, so four files take at least 600 ms.
                    TimeUnit.MILLISECONDS.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Grid and dialog changes run on the handler's thread; failed items remain, but
            // quitEditMode clears every selection.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyProgressDialog.closeProgressDialog();
                    // removeAll matches by equals against the items that were selected from this
                    // same list.
                    gridItems.removeAll(deleteSucceedList);
                    notifyDataSetChanged();
                    quitEditMode(quitEditListener);
                }
            });

        }
    }

    /**
     * Leaves select mode first, clearing all flags and refreshing, then notifies the listener if
     * one is set.
     */
    private void quitEditMode(QuitEditListener quitEditListener) {
        changeToNormalMode();
        if (quitEditListener != null) {
            quitEditListener.quitEditMode();
        }
    }

    public void setQuitEditListener(QuitEditListener quitEditListener) {
        this.quitEditListener = quitEditListener;
    }

    public interface QuitEditListener {
        void quitEditMode();
    }

    /**
     * Called from getView on each cache miss, so a position may be requested repeatedly until its
     * bitmap is cached.
     */
    public interface OnAddAsyncTaskListener {
        void addAsyncTask(int position);
    }
}
