/*
 * Shows locally stored photo files in a sticky-header grid, grouped into sections by last-modified
 * day. After onCreateView inflates the views, onViewCreated wires the grid listeners and loads
 * files: getPhotoFiles takes the list from GlobalInfo or scans the photo directory, getGridItem
 * turns files into dated items in mGridList, and generateHeaderId numbers the sections before the
 * adapter is attached. The grid list, GlobalInfo.localPhotoInfoList, localPhotoItems and
 * isSelectMode are shared global state, and onDestroy empties and nulls the two lists. The host
 * activity must implement SelectStatusChangeListener, which is notified when selection mode is
 * entered or left.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Tools.FileOpertion.MFileTools;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.activity.LocalPhotoActivity;
import com.quavenia.phone.pocketdrone.adapter.LocalMediaAdapter;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LocalPhotoFragment extends BaseFragment{
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListener();
        getPhotoFiles();
    }

    private StickyGridHeadersGridView mediaGridView;
    private SelectStatusChangeListener listener;
    private LocalMediaAdapter localMediaAdapter;
    private ImageView noMedia;
    private LinearLayout noImage;
    private List<File> photoFileList;
    private List<LocalGridItem> gridItems;
    /**
     * Null until the first delete request; either dialog button resets it to null, so the next
     * request builds a new dialog bound to the selection current at that time.
     */
    private AlertDialog deleteDialog;
    /**
     * Filled in place by getGridItem on every load; the same object is also passed on as gridItems
     * and GlobalInfo.localPhotoItems.
     */
    private List<LocalGridItem> mGridList = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_list_gallery, container, false);
        mediaGridView = (StickyGridHeadersGridView)contentView.findViewById(R.id.media_grid_view);
        noImage = (LinearLayout) contentView.findViewById(R.id.ll_no_image);
        noMedia = (ImageView) contentView.findViewById(R.id.iv_no_media);
        // Set to true every time the view is created; it is never reset in this class.
        GlobalInfo.getInstance().isLocalPlayBackPhotoMode = true;
        return contentView;
    }

    private void initListener() {
        mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap depends on the global select flag: in normal mode it opens
                // LocalPhotoActivity with the tapped grid position under request code 1, in select
                // mode it toggles that item's selection.
                if (!GlobalInfo.getInstance().isSelectMode) {
                    Intent intent = new Intent(getActivity(), LocalPhotoActivity.class);
                    intent.putExtra("localFilePosition", position);
                    startActivityForResult(intent, 1);
                } else {
                    changeSelectState(position);
                }
            }
        });

        mediaGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Any long press enters select mode and notifies the host; returning true consumes
                // the event so no click follows.
                changeStatusState();
                return true;
            }
        });

    }

    /**
     * Callback the host activity implements; it fires after a long press switches to select mode
     * and after the adapter leaves edit mode.
     */
    public interface SelectStatusChangeListener {
        void selectStatusChange();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the activity does not implement
        // SelectStatusChangeListener.
        listener = (SelectStatusChangeListener) activity;
    }



    /**
     *  长按状态改变时调用
     */
    private void changeStatusState() {
        // The adapter switches mode first, so the host sees the new state when it is notified.
        changeToSelectMode();
        listener.selectStatusChange();
    }

    private void changeSelectState(int position) {
        localMediaAdapter.changeSelectState(position);
    }

    /**
     * Called by the host to leave select mode; it needs the adapter, which exists only after a
     * non-empty load.
     */
    public void changeToNormalMode() {
        localMediaAdapter.changeToNormalMode();
    }

    public void deleteSelectFiles() {
        // The selection is read from the adapter each time; an empty selection only shows a toast.
        final List<LocalGridItem> selectFileList = getSelectFileList();
        if (selectFileList.size() > 0) {
            if (deleteDialog == null) {
                View dialogView = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
                TextView dialogCancel = (TextView) dialogView.findViewById(R.id.tv_format_cancel);
                TextView dialogConfirm = (TextView) dialogView.findViewById(R.id.tv_format_ok);
                TextView dialogContent = (TextView) dialogView.findViewById(R.id.tv_content);
                dialogContent.setText(R.string.sure_delete);
                deleteDialog = new  AlertDialog.Builder(getActivity()).create();
                deleteDialog.setCanceledOnTouchOutside(false);
                Window window = deleteDialog.getWindow();
                // show() comes before the window is sized and given its content, so the dialog
                // window is set up by then; the width becomes 350 dp converted to pixels.
                deleteDialog.show();
                WindowManager.LayoutParams layoutParams=  window.getAttributes();
                layoutParams.width = DensityUtil.dp2px(getActivity(), 350);
                window.setAttributes(layoutParams);
                window.setContentView(dialogView);
                setDeleteListener(dialogConfirm, dialogCancel, selectFileList);
            } else {
                // A dialog still held from an earlier request is shown again with the listeners it
                // was built with.
                deleteDialog.show();
            }

        } else {
            ToastUtil.showInfo(R.string.please_select_file, true);
        }
    }


    private void setDeleteListener(TextView dialogConfirm, TextView dialogCancel, final List<LocalGridItem> selectFileList) {
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });

        dialogConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing and nulling before deleting means the next delete request builds a
                // fresh dialog.
                deleteDialog.dismiss();
                deleteDialog = null;
                // Hands the selection captured when the dialog was built to the adapter, which
                // does the removal.
                localMediaAdapter.deleteSelectFiles(selectFileList);
            }
        });
    }

    private List<LocalGridItem> getSelectFileList() {
        return localMediaAdapter.getSelectList();
    }

    public Uri getUri(Context context, String authority, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, authority, file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public void shareSelectFiles() {
        List<LocalGridItem> selectFileList = getSelectFileList();
        ArrayList<Uri> imageUris = new ArrayList<>();
        // With nothing selected, nothing happens and no message is shown.
        if (selectFileList.size() > 0) {
            for (int i = 0; i < selectFileList.size(); i++) {
                String path = selectFileList.get(i).getFile().getAbsolutePath();
                // Every selected file gets a URI under the app's FileProvider authority, in
                // selection order.
                imageUris.add(getUri(QuaveniaApplication.getInstance(), "com.norveto.quavenia.pocketoa.provider", new File(path)));
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            // The generic image type lets any app that accepts images appear in the chooser.
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.gallery_share_to)));
        }
    }

    public void panoSelectPhoto() {
        List<LocalGridItem> selectFileList = getSelectFileList();
        // Exactly three selected photos are required; any other count shows a toast and stops.
        if (selectFileList.size() != 3) {
            ToastUtil.showInfo(R.string.pano_support, true);
            return;
        }
       panoSpecifiedFiles(selectFileList);
    }

    private void panoSpecifiedFiles(List<LocalGridItem> selectFileList) {
        MyProgressDialog.showProgressDialog(getActivity(), R.string.pano);
        String path1 = selectFileList.get(0).getFile().getAbsolutePath();
        String path2 = selectFileList.get(1).getFile().getAbsolutePath();
        String path3 = selectFileList.get(2).getFile().getAbsolutePath();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on return from the viewer for any request code; an empty global list switches to
        // the empty-state view and clears the grid.
        if(GlobalInfo.getInstance().localPhotoInfoList.size() == 0) {
            noImage.setVisibility(View.VISIBLE);
            noMedia.setImageResource(R.mipmap.gallery_photo_selected);
            // gridItems, mGridList and GlobalInfo's localPhotoItems are all the same list object,
            // so this clear empties all three before the adapter redraws.
            gridItems.clear();
            localMediaAdapter.notifyDataSetChanged();
        } else {
            // Otherwise the grid is rebuilt from the global list, which may have changed while the
            // viewer was open.
            photoFileList = GlobalInfo.getInstance().localPhotoInfoList;
            showPhotoFiles(photoFileList);
        }
    }

    /**
     * 获取所有照片文件
     */
    private void getPhotoFiles() {
        // Directory scanned only when no global list exists: the external storage root plus
        // AppInfo.DOWNLOAD_PATH_PHOTO.
        String photoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_PHOTO;
        // A non-null global list is used as is, without rescanning; only a null list triggers a
        // scan.
        if (GlobalInfo.getInstance().localPhotoInfoList != null) {
            photoFileList = GlobalInfo.getInstance().localPhotoInfoList;
            if(photoFileList == null || photoFileList.size() == 0) {
                noImage.setVisibility(View.VISIBLE);
                noMedia.setImageResource(R.mipmap.gallery_photo_selected);
                return;
            }
        } else {
            // A null or empty scan shows the empty state and is not stored globally, so the next
            // load scans again.
            photoFileList = MFileTools.getPhotosOrderByDate(photoPath);
            if(photoFileList == null || photoFileList.size() == 0) {
                noImage.setVisibility(View.VISIBLE);
                noMedia.setImageResource(R.mipmap.gallery_photo_selected);
                return;
            }
            // A non-empty scan is stored globally so later loads reuse it until onDestroy clears
            // it.
            GlobalInfo.getInstance().localPhotoInfoList = photoFileList;
        }
        showPhotoFiles(photoFileList);
    }

    private void showPhotoFiles(List<File> photoFileList) {
        divisionPhotoTime(photoFileList);
    }

    /**
     * 按照日期分类
     */
    private void divisionPhotoTime(List<File> photoFileList) {
        // False means no items were built; the adapter and grid are then left as they were.
        boolean isItem = getGridItem(photoFileList);
        if (isItem) {
            // generateHeaderId returns the list it was given, so gridItems, mGridList and
            // localPhotoItems become one shared list object.
            gridItems = generateHeaderId(mGridList);
            GlobalInfo.getInstance().localPhotoItems = gridItems;
            // The adapter is created once; on later rebuilds it still holds mGridList, which
            // getGridItem has refilled in place, so setAdapter shows the new content.
            if (localMediaAdapter == null) {
                localMediaAdapter = new LocalMediaAdapter(getActivity(), gridItems, null, FileType.FILE_PHOTO, null);
            }
            mediaGridView.setAdapter(localMediaAdapter);
            localMediaAdapter.setQuitEditListener(new LocalMediaAdapter.QuitEditListener() {
                @Override
                public void quitEditMode() {
                    // Leaving edit mode clears the global flag, shows the empty state if either
                    // global list is now empty, and then notifies the host.
                    GlobalInfo.getInstance().isSelectMode = false;
                    if(GlobalInfo.getInstance().localPhotoInfoList.size()==0 || GlobalInfo.getInstance().localPhotoItems.size()==0){
                        noImage.setVisibility(View.VISIBLE);
                        noMedia.setImageResource(R.mipmap.gallery_photo_selected);
                    }
                    listener.selectStatusChange();
                }
            });
        }
    }

    /**
     * 为每一个文件所处的不同时间段创建独立的 id
     */
    private List<LocalGridItem> generateHeaderId(List<LocalGridItem> gridList) {
        // Section ids are given in order of first appearance, starting at 1; for item times A, A,
        // B, A the sections become 1, 1, 2, 1, so the list's existing order decides the numbering.
        Map<String, Integer> headerIdMap = new HashMap<>();
        int headerId = 1;
        ListIterator<LocalGridItem> iterator = gridList.listIterator();
        while (iterator.hasNext()) {
            LocalGridItem currentItem = iterator.next();
            String time = currentItem.getTime();
            if (!headerIdMap.containsKey(time)) {
                currentItem.setSection(headerId);
                headerIdMap.put(time, headerId);
                headerId += 1;
            } else {
                currentItem.setSection(headerIdMap.get(time));
            }
        }
        // The same list is returned after its items are updated, not a copy.
        return gridList;
    }


    /**
     * Rebuilds mGridList with one item per file, keyed by the local date of its last modification.
     * Returns false for an empty list; if an exception is thrown, items added before it are kept
     * and true is returned if any were added.
     */
    private boolean getGridItem(List<File> fileList) {
        // Cleared first so repeated loads replace earlier items instead of appending to them.
        mGridList.clear();
        boolean isItem = false;
        try {
            for (int i = 0; i < fileList.size(); i++) {
                long dateLong = fileList.get(i).lastModified();
                // Formats the modification time as year-month-day in the device's default time
                // zone; splitting on "-" and joining again yields the same three-field string used
                // as the section key.
                SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(dateLong);
                String dateTime = mFormat.format(date);
                String[] split = dateTime.split("-");
                String currentTime = split[0] + "-" + split[1] + "-" + split[2];
                final LocalGridItem localGridItem = new LocalGridItem(currentTime, fileList.get(i));
                mGridList.add(localGridItem);
                isItem = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isItem;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(GlobalInfo.getInstance().isSelectMode) {
            //取消选中图片，避免已选中文件残留在全局变量中
            localMediaAdapter.cancelAllItems();
        }
        // Runs after the selection is cancelled; because localPhotoItems is the same object as
        // mGridList, clearing it also empties this fragment's grid list.
        clearFileList();
    }

    private void clearFileList(){
        if(GlobalInfo.getInstance().localPhotoInfoList != null){
            // Emptied in place before nulling, so anything still holding this list object sees it
            // empty; the null makes the next getPhotoFiles rescan the directory.
            GlobalInfo.getInstance().localPhotoInfoList.clear();
            GlobalInfo.getInstance().localPhotoInfoList = null;
        }
        if(GlobalInfo.getInstance().localPhotoItems != null){
            GlobalInfo.getInstance().localPhotoItems.clear();
            GlobalInfo.getInstance().localPhotoItems = null;
        }
    }

    /**
     *  切换至选择模式
     */
    public void changeToSelectMode() {
        // The adapter is null until the first non-empty load, so this call does nothing before
        // then.
        if (localMediaAdapter != null) {
            localMediaAdapter.changeToSelectMode();
        }
    }


    /**
     * True selects every item through the adapter; false clears the whole selection.
     */
    public void selectFiles(boolean isSelect) {
        if (isSelect) {
            localMediaAdapter.selectAllItems(isSelect);
        } else {
            localMediaAdapter.cancelAllItems();
        }
    }

}
