/*
 * Feeds a sticky-header grid of files stored on the device, grouping cells by each item's section
 * and using the item's time as the header text. Photos are loaded straight from their path with
 * Glide. Other types are looked up in a shared bitmap cache keyed by absolute path; on a miss the
 * listener is told the position and a placeholder shows. Selection mode is a process-wide flag in
 * GlobalInfo that getView reads on every bind, while the selection methods flip per-item flags and
 * refresh the grid. Deletion runs on a single-thread executor, then posts back through the handler
 * to trim the list, close the progress dialog and leave select mode.
 */
package com.quavenia.phone.pocketdrone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.bumptech.glide.Glide;
import com.lannotix.droneapp.Common.BaseItems.FileType;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LocalMediaAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Held by reference, not copied, so removals after a delete shrink the caller's list as well.
     */
    private final List<LocalGridItem> fileList;
    private final Context context;

    private final FileType fileType;
    /**
     * Keys are absolute file paths; only non-photo cells read from this cache.
     */
    private final LruCache<String, Bitmap> mLruCache;
    /**
     * Set only through setQuitEditListener and may stay null, which quitEditMode checks before
     * calling it.
     */
    private QuitEditListener quitEditListener;
    private final OnAddAsyncTaskListener listener;
    private Future<Object> future;
    private ExecutorService executor;
    /**
     * Created with no looper argument, so it binds to the thread that builds the adapter; the
     * delete completion is posted here so it runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public LocalMediaAdapter(Context context, List<LocalGridItem> fileList, LruCache<String, Bitmap> mLruCache, FileType fileType, OnAddAsyncTaskListener listener) {
        this.context = context;
        this.fileList = fileList;
        this.mLruCache = mLruCache;
        this.fileType = fileType;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The path is read before view reuse because both branches need it, as the Glide source or
        // as the cache key and tag.
        String filePath = fileList.get(position).getFile().getAbsolutePath();
        // A new row is inflated only when no recycled view is offered; the holder kept as the tag
        // saves repeated findViewById calls on reuse.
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
        if (fileType == FileType.FILE_PHOTO) {
            holder.ivVideoIcon.setVisibility(View.GONE);
            Glide.with(context).load(filePath).into(holder.ivContent);
        } else {
            // Recycled views move between positions, so the tag records which file this view
            // currently shows.
            holder.ivContent.setTag(filePath);
            Bitmap bitmap = mLruCache.get(filePath);
            if (bitmap != null) {
                holder.ivContent.setImageBitmap(bitmap);
            } else {
                // With no listener nothing fills the cache, and the placeholder stays on every
                // redraw.
                if (listener != null) {
                    listener.addAsyncTask(position);
                }
                holder.ivContent.setImageResource(R.mipmap.load_pic);
            }
        }
        // Both overlays are set in every branch so a recycled view never keeps a mark from its
        // previous position.
        if (GlobalInfo.getInstance().isSelectMode) {
            holder.ivSelectIcon.setVisibility(View.VISIBLE);
            if (fileList.get(position).getItemSelected()) {
                holder.ivSelected.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelected.setVisibility(View.GONE);
            }
        } else {
            holder.ivSelectIcon.setVisibility(View.GONE);
            holder.ivSelected.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent items with the same section share one header; sections 0, 0, 1 give two
        // headers.
        return fileList.get(position).getSection();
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

        // If the position is out of range or the item is null, the header keeps the text of the
        // view it was recycled from.
        if (fileList.size() > position && null != fileList.get(position)) {
            String time = fileList.get(position).getTime();
            holder.mTextView.setText(time);
        }
        return convertView;
    }

    /**
     * The flag lives in GlobalInfo, so every adapter reading it sees the change; the refresh
     * redraws the overlays.
     */
    public void changeToSelectMode() {
        GlobalInfo.getInstance().isSelectMode = true;
        notifyDataSetChanged();
    }

    /**
     * An empty list skips the refresh.
     */
    public void selectAllItems(boolean isSelectAll) {
        if (fileList.size() > 0) {
            for (int i = 0; i < fileList.size(); i++) {
                fileList.get(i).setItemSelected(isSelectAll);
            }
            notifyDataSetChanged();
        }
    }

    public void cancelAllItems() {
        if (fileList.size() >= 0) {
            for (int i = 0; i < fileList.size(); i++) {
                fileList.get(i).setItemSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Flips one item's flag, e.g. false becomes true; position must be within the list.
     */
    public void changeSelectState(int position) {
        boolean isSelected = fileList.get(position).getItemSelected();
        if (isSelected) {
            isSelected = false;
        } else {
            isSelected = true;
        }
        fileList.get(position).setItemSelected(isSelected);
        notifyDataSetChanged();
    }

    /**
     * The flag is cleared first so the refresh inside cancelAllItems draws cells without overlays.
     */
    public void changeToNormalMode() {
        GlobalInfo.getInstance().isSelectMode = false;
        cancelAllItems();
    }

    private class ViewHolder {
        ImageView ivContent;
        ImageView ivVideoIcon;
        ImageView ivSelectIcon;
        ImageView ivSelected;
    }

    /**
     * Returns a new list holding the same item objects in grid order; it is empty when nothing is
     * selected.
     */
    public List<LocalGridItem> getSelectList() {
        LinkedList<LocalGridItem> selectList = new LinkedList<>();
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getItemSelected()) {
                selectList.add(this.fileList.get(i));
            }
        }
        return selectList;
    }

    /**
     * The dialog is shown on the calling thread and closed by the posted completion; each call
     * creates a new executor.
     */
    public void deleteSelectFiles(List<LocalGridItem> selectFiles) {
        MyProgressDialog.showProgressDialog(context, R.string.dialog_deleting);
        executor = Executors.newSingleThreadExecutor();
        future = executor.submit(new DeleteFileThread(selectFiles), null);
    }

    private class DeleteFileThread implements Runnable {
        private List<LocalGridItem> selectFileList;
        private List<LocalGridItem> deleteFailedList;
        private List<LocalGridItem> deleteSucceedList;

        public DeleteFileThread(List<LocalGridItem> selectFiles) {
            this.selectFileList = selectFiles;
        }

        @Override
        public void run() {
            // Lists are created on first run and cleared on later runs, so a rerun of the same
            // task starts empty.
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

            for (LocalGridItem item : selectFileList) {
                // File.delete returns false when nothing was removed; such items stay in the grid.
                boolean rel = item.getFile().delete();
                if (!rel) {
                    deleteFailedList.add(item);
                } else {
                    deleteSucceedList.add(item);
                    // Only a deleted file is dropped from this adapter's file list in GlobalInfo.
                    if (fileType == FileType.FILE_PHOTO && GlobalInfo.getInstance().localPhotoInfoList != null) {
                        GlobalInfo.getInstance().localPhotoInfoList.remove(item.getFile());
                    } else if (fileType == FileType.FILE_VIDEO && GlobalInfo.getInstance().localVideoInfoList != null) {
                        GlobalInfo.getInstance().localVideoInfoList.remove(item.getFile());
                    }
                }
                try {
                    // Each file adds a 180 ms pause, so deleting five files takes at least 900 ms.
                    TimeUnit.MILLISECONDS.sleep(180);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Failed items stay in the grid, but quitEditMode then clears every selection, failed
            // ones included.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyProgressDialog.closeProgressDialog();
                    // removeAll matches items by equals, using the same objects the selection list
                    // returned.
                    fileList.removeAll(deleteSucceedList);
                    notifyDataSetChanged();
                    quitEditMode(quitEditListener);
                }
            });

        }
    }

    /**
     * Leaves select mode first, which clears all flags and refreshes, then notifies the listener.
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
     * Called from getView on every cache miss, so the same position may be requested again on each
     * redraw until its bitmap is cached.
     */
    public interface OnAddAsyncTaskListener {
        void addAsyncTask(int position);
    }

    public static class HeaderViewHolder {
        public TextView mTextView;

        public HeaderViewHolder() {
        }
    }
}
