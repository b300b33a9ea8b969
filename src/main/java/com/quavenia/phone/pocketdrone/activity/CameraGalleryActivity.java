/*
 * Shows a two-page media gallery, with photos at page 0 and videos at page 1, and sends every
 * back, tab, select, delete and download tap to the page fragment on screen. Each routed action
 * gets its fragment from the adapter by currentPosition, so that field must always name the page
 * shown. Select state lives in two places. The shared GlobalInfo.isSelectMode flag decides what
 * back does, while isSelectState and isSelectAll decide what the select button does next. The
 * fragments report changes through the two listener callbacks, and changeSelectState then rebuilds
 * the local flags and the bottom bar from the shared flag.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.quavenia.phone.pocketdrone.fragment.GalleryPhotoFragment;
import com.quavenia.phone.pocketdrone.fragment.GalleryVideoFragment;
import com.quavenia.phone.pocketdrone.fragment.MediaFragmentFactory;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.NoScrollViewPager;

public class CameraGalleryActivity extends BaseActivity
        implements GalleryPhotoFragment.SelectStatusChangeListener, GalleryVideoFragment.SelectVideoStatusChangeListener {
    private ImageView mIv_back;
    private ImageView mIv_videoFlag;
    private ImageView mIv_photoFlag;
    private NoScrollViewPager mViewPager;
    private TextView mTv_select;
    private RelativeLayout mRl_video;
    private RelativeLayout mRl_photo;
    private RelativeLayout mRl_gallery_bottom;
    private ImageView mIv_Delete;
    private ImageView mIv_Download;

    /**
     * Built once in initViewPager. Besides feeding the pager, it is the lookup every routed action
     * uses to reach the live page fragment.
     */
    private MediaPagerAdapter mediaPagerAdapter;
    /**
     * Page index on screen, set when a tab is tapped. Every fragment call below picks its target
     * by this value.
     */
    private int currentPosition = 0;

    /**
     * True once a select tap has entered select mode, so the next select tap toggles select-all
     * instead of entering select mode again. Cleared by cancelAllState and by changeSelectState
     * when select mode ends.
     */
    private boolean isSelectState = false;
    /**
     * Whether the last select-all toggle selected every file. Reset to false whenever select mode
     * starts or ends, so the first toggle always selects all.
     */
    private boolean isSelectAll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout);

        // Must run before initListener and initViewPager, which both use the view fields it fills
        // and would hit null otherwise.
        initView();
        // Records this activity as the current one in the shared GlobalInfo singleton.
        GlobalInfo.getInstance().setCurrentApp(this);
        initListener();
        initViewPager();
    }

    private void initView() {
        mIv_back = (ImageView) findViewById(R.id.iv_gallery_back);
        mViewPager = (NoScrollViewPager) findViewById(R.id.nvp_gallery);

        mRl_photo = (RelativeLayout) findViewById(R.id.rl_photo);
        mRl_video = (RelativeLayout) findViewById(R.id.rl_video);

        mIv_photoFlag = (ImageView) findViewById(R.id.iv_gallery_photo);
        mIv_videoFlag = (ImageView) findViewById(R.id.iv_gallery_video);
        mTv_select = (TextView) findViewById(R.id.tv_select);

        mRl_gallery_bottom = (RelativeLayout) findViewById(R.id.rl_gallery_bottom);
        mIv_Delete = (ImageView) findViewById(R.id.library_delete_iv);
        mIv_Download = (ImageView) findViewById(R.id.library_download_iv);
        // The download icon is set in code, overriding whatever the layout gives it.
        mIv_Download.setImageResource(R.mipmap.gallery_download);
    }

    private void initListener() {
        mIv_back.setOnClickListener(this);

        mRl_photo.setOnClickListener(this);
        mRl_video.setOnClickListener(this);

        mTv_select.setOnClickListener(this);
        mIv_Delete.setOnClickListener(this);
        mIv_Download.setOnClickListener(this);
    }

    private void initViewPager() {
        // The null check keeps a single adapter, so the fragments it tracks are not lost if this
        // runs again.
        if (mediaPagerAdapter == null){
            mediaPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        }

        mViewPager.setAdapter(mediaPagerAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_gallery_back:
                // In select mode, back leaves select mode on the current page and resets the local
                // flags instead of closing. onBackPressed does the same.
                if (GlobalInfo.getInstance().isSelectMode) {
                    changeToNormalMode();
                    cancelAllState();
                } else {
                    finish();
                }
                break;
            case R.id.library_delete_iv:
                deleteSelectFiles();
                break;
            case R.id.library_download_iv:
                downloadSelectFiles();
                break;
            case R.id.rl_photo:
                // Select mode is left before currentPosition changes below, so it ends on the page
                // being left, not on the page being opened.
                if (GlobalInfo.getInstance().isSelectMode) {
                    changeToNormalMode();
                    cancelAllState();
                }

                mRl_video.setBackgroundResource(R.drawable.item_selected_shape);
                mRl_photo.setBackgroundResource(R.drawable.setting_item_normal_shape);
                mIv_photoFlag.setBackgroundResource(R.mipmap.enter_gallery);
                mIv_videoFlag.setBackgroundResource(R.mipmap.gallery_video_selected);

                mViewPager.setCurrentItem(0);
                currentPosition = 0;
                break;
            case R.id.rl_video:
                if (GlobalInfo.getInstance().isSelectMode) {
                    changeToNormalMode();
                    cancelAllState();
                }

                mRl_video.setBackgroundResource(R.drawable.setting_item_normal_shape);
                mRl_photo.setBackgroundResource(R.drawable.item_selected_shape);
                mIv_photoFlag.setBackgroundResource(R.mipmap.gallery_photo_selected);
                mIv_videoFlag.setBackgroundResource(R.mipmap.gallery_video_normal);

                mViewPager.setCurrentItem(1);
                currentPosition = 1;
                break;
            case R.id.tv_select:
                // Select mode cannot start with no files. The list checked is that of the page on
                // screen. A null or empty list shows a toast and leaves all state unchanged.
                if (currentPosition == 0) {
                     if (GlobalInfo.getInstance().photoInfoList == null
                            || GlobalInfo.getInstance().photoInfoList.size() == 0) {
                        ToastUtil.showInfo(R.string.no_file, true);
                        return;
                    }
                } else {
                    if (GlobalInfo.getInstance().videoInfoList == null
                            || GlobalInfo.getInstance().videoInfoList.size() == 0) {
                        ToastUtil.showInfo(R.string.no_file, true);
                        return;
                    }
                }

                // First tap enters select mode: the bottom bar is shown and the label becomes
                // select-all. Later taps alternate. With isSelectAll false, a tap selects every
                // file, sets the label to un-select-all and flips the flag to true. The next tap
                // clears the selection and flips it back.
                if (!isSelectState) {
                    if (mRl_gallery_bottom.getVisibility() != View.VISIBLE){
                        mRl_gallery_bottom.setVisibility(View.VISIBLE);
                    }

                    mTv_select.setText(R.string.selselt_all);
                    changeToSelectMode();
                    isSelectState = true;
                } else {
                    if (isSelectAll) {
                        mTv_select.setText(R.string.selselt_all);
                        selectMediaFiles(false);
                    } else {
                        mTv_select.setText(R.string.un_selselt_all);
                        selectMediaFiles(true);
                    }

                    isSelectAll = !isSelectAll;
                }

                break;
            default:break;
        }
    }

    /**
     * instantiateItem returns the fragment the state adapter already holds for that slot, or
     * builds one through getItem. The cast assumes slot 0 holds the photo fragment and slot 1 the
     * video fragment. Any other currentPosition does nothing.
     */
    private void downloadSelectFiles(){
        if (currentPosition == 0) {
            GalleryPhotoFragment galleryPhotoFragment =
                    (GalleryPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0);
            galleryPhotoFragment.downloadSelectFiles();
        } else if (currentPosition == 1) {
            GalleryVideoFragment galleryVideoFragment =
                    (GalleryVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1);
            galleryVideoFragment.downloadSelectFiles();
        }
    }

    /**
     * Puts only the page on screen into select mode. The other page is not touched.
     */
    private void changeToSelectMode() {
        if (currentPosition == 0) {
            GalleryPhotoFragment galleryPhotoFragment =
                    ((GalleryPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0));
            galleryPhotoFragment.changeToSelectMode();
        } else if (currentPosition == 1) {
            GalleryVideoFragment galleryVideoFragment =
                    (GalleryVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1);
            galleryVideoFragment.changeToSelectMode();
        }
    }

    /**
     * Leaves select mode on the page on screen only. Callers pair this with cancelAllState to
     * reset this activity's own flags and controls.
     */
    private void changeToNormalMode() {
        if (currentPosition == 0) {
            GalleryPhotoFragment galleryPhotoFragment =
                    ((GalleryPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0));
            galleryPhotoFragment.changeToNormalMode();
        } else if (currentPosition == 1) {
            GalleryVideoFragment galleryVideoFragment =
                    (GalleryVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1);
            galleryVideoFragment.changeToNormalMode();
        }
    }

    /**
     * Asks the page on screen to delete whatever it has marked as selected.
     */
    private void deleteSelectFiles() {
        if (currentPosition == 0) {
            GalleryPhotoFragment galleryPhotoFragment =
                    (GalleryPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0);
            galleryPhotoFragment.deleteSelectFiles();
        } else if (currentPosition == 1) {
            GalleryVideoFragment galleryVideoFragment =
                    (GalleryVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1);
            galleryVideoFragment.deleteSelectFiles();
        }
    }

    /**
     * Passes true to mark every file on the current page, or false to clear all marks.
     */
    private void selectMediaFiles(boolean selectAll) {
        if (currentPosition == 0) {
            GalleryPhotoFragment galleryPhotoFragment =
                    (GalleryPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0);
            galleryPhotoFragment.selectFiles(selectAll);
        } else if (currentPosition == 1) {
            GalleryVideoFragment galleryVideoFragment =
                    (GalleryVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1);
            galleryVideoFragment.selectFiles(selectAll);
        }
    }

    /**
     * Both fragment callbacks funnel into changeSelectState, so photo and video pages update the
     * toolbar in the same way.
     */
    @Override
    public void selectStatusChange() {
        changeSelectState();
    }

    @Override
    public void selectVideoStatusChange() {
        changeSelectState();
    }

    @Override
    public void onBackPressed() {
        if (!GlobalInfo.getInstance().isSelectMode) {
           super.onBackPressed();
        } else {
            changeToNormalMode();
            cancelAllState();
        }
    }

    /**
     * Resets only this activity's label, flags and bottom bar. It does not end select mode in any
     * fragment.
     */
    private void cancelAllState() {
        mTv_select.setText(R.string.select);
        isSelectState = false;
        isSelectAll = false;
        if (mRl_gallery_bottom.getVisibility() == View.VISIBLE){
            mRl_gallery_bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the shared select-mode flag into local state. Entering select mode shows the
     * select-all label with isSelectAll false, so the next select tap selects everything.
     */
    private void changeSelectState() {
        if (GlobalInfo.getInstance().isSelectMode) {
            mTv_select.setText(R.string.selselt_all);
            isSelectState = true;
            isSelectAll = false;
            if (mRl_gallery_bottom.getVisibility() != View.VISIBLE){
                mRl_gallery_bottom.setVisibility(View.VISIBLE);
            }
        } else {
            mTv_select.setText(R.string.select);
            isSelectState = false;
            isSelectAll = false;
            if (mRl_gallery_bottom.getVisibility() == View.VISIBLE){
                mRl_gallery_bottom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Two fixed pages whose fragments come from MediaFragmentFactory by position. The casts
     * elsewhere in this class need position 0 to give a GalleryPhotoFragment and position 1 a
     * GalleryVideoFragment, otherwise they throw ClassCastException.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {

        public MediaPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return MediaFragmentFactory.getFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            // Must stay in step with the positions 0 and 1 that every routed action uses.
            return 2;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. Only the fragment for currentPosition has its cache cleared
        // and its file list emptied.
        clearLruCache();
    }

    private void clearLruCache() {
        if (currentPosition == 0) {
            GalleryPhotoFragment galleryPhotoFragment =
                    (GalleryPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0);
            galleryPhotoFragment.clearLruCache();
            galleryPhotoFragment.emptyFileList();
        } else if (currentPosition == 1) {
            GalleryVideoFragment galleryVideoFragment =
                    (GalleryVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1);
            galleryVideoFragment.clearLruCache();
            galleryVideoFragment.emptyFileList();
        }
    }
}
