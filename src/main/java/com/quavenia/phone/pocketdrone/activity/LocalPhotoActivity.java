/*
 * Shows the locally saved photos as a swipeable pager and lets the user delete, share or edit the
 * photo on screen. The file list and the grid items come from the GlobalInfo singleton.
 * curPhotoIndex is kept in step by onPageSelected, and delete, share, edit and the date title all
 * read it. Deleting a file removes it from the shared list and its grid item, moves the pager back
 * one page, and closes the screen once no photo is left. After an edit the list is rescanned from
 * the photo folder and the pager restarts at the first photo.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Extend.ExtendComponent.HackyViewPager;
import com.lannotix.droneapp.Tools.FileOpertion.MFileTools;
import com.quavenia.phone.pocketdrone.adapter.LocalPhotoViewAdapter;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;
import com.zero.magicshow.MagicShowManager;
import com.zero.magicshow.common.entity.MagicShowResultEntity;
import com.zero.magicshow.common.iface.ImageEditCallBack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalPhotoActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
    private ImageView back;
    private RelativeLayout fileTitle;
    private TextView fileDate;
    private HackyViewPager viewPager;
    private ImageView fileDelete;
    private List<LocalGridItem> localPhotoItems;
    private ImageView fileShare;
    private int curPhotoIndex;
    private List<File> localPhotoInfoList;
    private LocalPhotoViewAdapter localPhotoViewAdapter;
    private ImageView imageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_local_photo);
        GlobalInfo.getInstance().setCurrentApp(this);
        // initView must run before initData, which hands the adapter to the pager and writes the
        // date label; listeners are attached last so none fires during setup.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(this);
        fileDelete.setOnClickListener(this);
        fileShare.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        imageEdit.setOnClickListener(this);
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        // The caller puts the pager position under this key, and a missing key reads as 0; the
        // number must be a valid index into the shared file list, since refreshTitle reads that
        // entry at once.
        curPhotoIndex = extras.getInt("localFilePosition");
        localPhotoInfoList = GlobalInfo.getInstance().localPhotoInfoList;
        localPhotoItems = GlobalInfo.getInstance().localPhotoItems;
        // The adapter is built here only once per activity; editImage replaces it with a new one.
        if (localPhotoViewAdapter == null) {
            localPhotoViewAdapter = new LocalPhotoViewAdapter(this, localPhotoInfoList, curPhotoIndex);
        }
        viewPager.setAdapter(localPhotoViewAdapter);
        viewPager.setCurrentItem(curPhotoIndex);
        refreshTitle();
    }


    private void initView() {
        back = (ImageView) findViewById(R.id.iv_back);
        fileTitle = (RelativeLayout) findViewById(R.id.rl_camerafile_title);
        fileDate = (TextView) findViewById(R.id.tv_file_date);
        viewPager = (HackyViewPager) findViewById(R.id.viewpager_show_file);
        fileDelete = (ImageView) findViewById(R.id.iv_file_delete);
        fileShare = (ImageView) findViewById(R.id.iv_file_share);
        imageEdit = findViewById(R.id.tv_edit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_file_delete:
                showDeleteEnsureDialog();
                break;
            case R.id.iv_file_share:
                shareFile();
                break;
            case R.id.tv_edit:
                editImage();
                break;
            default:
                break;
        }
    }

    private void editImage() {
        final String curPhotoPath = localPhotoInfoList.get(curPhotoIndex).getAbsolutePath();
        MagicShowManager.getInstance().openEdit(this, curPhotoPath, new ImageEditCallBack() {
            @Override
            public void onCompentFinished(MagicShowResultEntity result) {
                //刷新相册
                String photoUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_PHOTO;
                // The photo folder under external storage is rescanned in date order and replaces
                // the shared list, so this field and the new adapter both take the new list
                // object.
                GlobalInfo.getInstance().localPhotoInfoList = MFileTools.getPhotosOrderByDate(photoUrl);
                localPhotoInfoList = GlobalInfo.getInstance().localPhotoInfoList;
                // The adapter receives curPhotoIndex before it is reset to 0 two lines below.
                localPhotoViewAdapter = new LocalPhotoViewAdapter(LocalPhotoActivity.this, localPhotoInfoList, curPhotoIndex);
                //显示第1张
                curPhotoIndex = 0;
                viewPager.setAdapter(localPhotoViewAdapter);
                viewPager.setCurrentItem(curPhotoIndex);
                localPhotoViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showDeleteEnsureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside taps cannot close the dialog, so it ends only through one of its two
        // buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.image_delete_pic);
        // The negative slot carries the confirm label and runs the delete; the positive slot
        // carries the cancel label and only dismisses.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFile();
                dialog.dismiss();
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

    private void deleteFile() {
        try {
            // Returns early only when the index is beyond the size; any exception from the lookup,
            // the delete, the sleep or the list update is caught and printed below.
            if (curPhotoIndex >= localPhotoInfoList.size() && curPhotoIndex != localPhotoInfoList.size()) {
                return;
            }
            File photoFile = localPhotoInfoList.get(curPhotoIndex);
            if (photoFile.exists()) {
                boolean success = photoFile.delete();
                // The dialog callback runs on the main thread, which pauses here 288 ms after each
                // delete attempt, whether or not it succeeded.
                TimeUnit.MILLISECONDS.sleep(288);
                // A failed delete keeps the photo, its list entries and the current page.
                if(success){
                    refreshDeleteStatus();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void refreshDeleteStatus() {
        // The grid item is removed by its file, not by index: after an edit the file list is
        // rescanned while the grid items are rebuilt only when the grid screen comes back.
        File deletedFile = GlobalInfo.getInstance().localPhotoInfoList.remove(curPhotoIndex);
        for (int i = 0; i < GlobalInfo.getInstance().localPhotoItems.size(); i++) {
            if (GlobalInfo.getInstance().localPhotoItems.get(i).getFile().equals(deletedFile)) {
                GlobalInfo.getInstance().localPhotoItems.remove(i);
                break;
            }
        }
        localPhotoInfoList = GlobalInfo.getInstance().localPhotoInfoList;
        localPhotoItems = GlobalInfo.getInstance().localPhotoItems;
        // An emptied list closes the screen before any index is adjusted, since no page is left to
        // show.
        if (GlobalInfo.getInstance().localPhotoInfoList.size() == 0) {
            finish();
            return;
        }
        // Steps back one page only when the old index lies from 1 to the new size. Example:
        // deleting index 3 of 5 leaves 4 items and shows index 2; deleting the last, index 4,
        // shows 3; deleting index 0 stays on 0, which now holds the next photo.
        if(curPhotoIndex > localPhotoInfoList.size() || curPhotoIndex < 1){
        }else{
            curPhotoIndex--;
        }
        // Notifying first lets the pager read the new count before setCurrentItem moves it.
        localPhotoViewAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(curPhotoIndex);
    }

    /**
     * The authority must match a FileProvider declared for the app, and the file must lie under
     * that provider's configured paths, or getUriForFile throws.
     */
    public Uri getUri(Context context, String authority, File file) {

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果 SDK 版本>=24，即：Build.VERSION.SDK_INT >= 24，使用 FileProvider 兼容共享文件
            uri = FileProvider.getUriForFile(context, authority, file);
        } else {
            //如果 SDK 版本<24，即：Build.VERSION.SDK_INT < 24，使用传统文件的 Uri
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private void shareFile() {
        final String curPhotoPath = localPhotoInfoList.get(curPhotoIndex).getAbsolutePath();
        Uri fileUri = getUri(this.getApplicationContext(), "com.norveto.quavenia.pocketoa.provider", new File(curPhotoPath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.gallery_share_to)));
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the shared index on the page the user lands on, so delete, share and edit act on
        // that photo.
        curPhotoIndex = position;
        refreshTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /** The shown photo's date, yyyy-MM-dd as in the camera's photo viewer. */
    private void refreshTitle() {
        // lastModified gives milliseconds since the epoch, and 0 if the file no longer exists.
        long dateLong = localPhotoInfoList.get(curPhotoIndex).lastModified();
        fileDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateLong)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
