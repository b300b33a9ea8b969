/*
 * Shows local photos and videos on a two-page pager switched by two tab buttons, with a select
 * mode for bulk delete and share. The activity keeps currentPosition and two selection flags. The
 * shared GlobalInfo singleton holds isSelectMode and the photo and video lists. Each per-page
 * action reaches the shown fragment through the adapter's instantiateItem. Fragments report mode
 * changes back through selectStatusChange, which resyncs the select label and the bottom bar.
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
import com.quavenia.phone.pocketdrone.fragment.LocalMediaFragmentFactory;
import com.quavenia.phone.pocketdrone.fragment.LocalPhotoFragment;
import com.quavenia.phone.pocketdrone.fragment.LocalVideoFragment;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.NoScrollViewPager;

public class LocalGalleryActivity extends BaseActivity implements LocalPhotoFragment.SelectStatusChangeListener, LocalVideoFragment.SelectVideoStatusChangeListener {

    private ImageView mIv_back, mIv_photoFlag, mIv_videoFlag, mIv_Delete, mIv_Download;
    private TextView mTv_select;
    private RelativeLayout mRl_photo, mRl_video, mRl_gallery_bottom;
    private NoScrollViewPager mViewPager;
    private MediaPagerAdapter mediaPagerAdapter;

    /**
     * The page shown, set when a tab is tapped. Every per-page action below is routed by it.
     */
    private int currentPosition = 0;
    /**
     * isSelectState is true once the label has put the page into select mode; isSelectAll tracks
     * whether the last label tap selected everything, and the label text follows both.
     */
    private boolean isSelectState = false,isSelectAll= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout);
        // Stores this activity in the GlobalInfo singleton before any view or fragment is set up.
        GlobalInfo.getInstance().setCurrentApp(this);
        initView();
        initListener();
        // Must follow initView, because the adapter is set on mViewPager, which initView binds.
        initViewPager();
    }

    private void initViewPager() {
        if (mediaPagerAdapter == null) {
            mediaPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        }
        mViewPager.setAdapter(mediaPagerAdapter);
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
        mIv_Download.setImageResource(R.mipmap.gallery_share);
    }

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mRl_photo.setOnClickListener(this);
        mRl_video.setOnClickListener(this);
        mTv_select.setOnClickListener(this);

        mIv_Delete.setOnClickListener(this);
        mIv_Download.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_gallery_back:
                // In select mode the back icon leaves select mode instead of finishing, matching
                // onBackPressed.
                if(GlobalInfo.getInstance().isSelectMode){
                    changeToNormalMode();
                    cancelAllState();
                }else{
                    finish();
                }
                break;
            case R.id.library_delete_iv:
                deleteSelectFiles();
                break;
            case R.id.library_download_iv:
                shareSelectFiles();
                break;
            case R.id.rl_photo:
                // Select mode is cancelled before currentPosition changes, so changeToNormalMode
                // reaches the page being left, not the one being opened.
                if (GlobalInfo.getInstance().isSelectMode){
                    changeToNormalMode();
                    cancelAllState();
                }
                mRl_video.setBackgroundResource(R.drawable.item_selected_shape);
                mRl_photo.setBackgroundResource(R.drawable.setting_item_normal_shape);
                mIv_photoFlag.setBackgroundResource(R.mipmap.enter_gallery);
                mIv_videoFlag.setBackgroundResource(R.mipmap.gallery_video_selected);
                mViewPager.setCurrentItem(0);
                // Set after the page switch; every per-page helper below reads this value to
                // choose the fragment.
                currentPosition = 0;
                break;
            case R.id.rl_video:
                if (GlobalInfo.getInstance().isSelectMode){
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
                // The list checked is the shown page's. An empty list shows a toast and changes
                // nothing.
                if (currentPosition == 0) {
                    if (GlobalInfo.getInstance().localPhotoInfoList == null || GlobalInfo.getInstance().localPhotoInfoList.size() == 0) {
                        ToastUtil.showInfo(R.string.no_file, true);
                        return;
                    }
                } else {
                    if (GlobalInfo.getInstance().localVideoInfoList == null || GlobalInfo.getInstance().localVideoInfoList.size() == 0) {
                        ToastUtil.showInfo(R.string.no_file, true);
                        return;
                    }
                }

                // The label cycles: the first tap enters select mode and shows the bottom bar;
                // later taps alternate. Example: tap 2 calls selectFiles(true) and sets
                // isSelectAll true; tap 3 calls selectFiles(false) and sets it back to false.
                if (isSelectState == false) {
                    if (mRl_gallery_bottom.getVisibility() != View.VISIBLE) {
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
        }
    }

    private void panoPhoto(){
        // Acts only on the photo page; on the video page the call does nothing.
        if (currentPosition == 0){
            ((LocalPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0)).panoSelectPhoto();
        }
    }

    private void shareSelectFiles(){
        // instantiateItem returns the fragment the adapter already holds for that position, or
        // builds one through getItem. The cast depends on position 0 holding a LocalPhotoFragment
        // and position 1 a LocalVideoFragment.
        if (currentPosition == 0) {
            ((LocalPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0)).shareSelectFiles();
        } else if (currentPosition == 1) {
            ((LocalVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1)).shareSelectFiles();
        }

    }

    private void deleteSelectFiles() {
        if (currentPosition == 0) {
            ((LocalPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0)).deleteSelectFiles();
        } else if (currentPosition == 1) {
            ((LocalVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1)).deleteSelectFiles();
        }
    }

    private void selectMediaFiles(boolean selectAll) {
        if (currentPosition == 0) {
            ((LocalPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0)).selectFiles(selectAll);
        } else if (currentPosition == 1) {
            ((LocalVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1)).selectFiles(selectAll);
        }
    }

    private void changeToSelectMode() {
        if (currentPosition == 0) {
            ((LocalPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0)).changeToSelectMode();
        } else if (currentPosition == 1) {
            ((LocalVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1)).changeToSelectMode();
        }
    }

    /**
     * A state adapter may destroy off-screen fragments after saving their state, which is why
     * pages are reached through instantiateItem rather than held in fields.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {
        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return LocalMediaFragmentFactory.getFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            // Two pages, 0 for photos and 1 for videos, matching the casts in the routing helpers.
            return 2;
        }

    }

    @Override
    public void selectStatusChange() {
        changeSelectState();
    }

    private void changeSelectState() {
        if (GlobalInfo.getInstance().isSelectMode) {
            mTv_select.setText(R.string.selselt_all);
            isSelectState = true;
            // Entering select mode from the fragment resets isSelectAll, so the next label tap
            // selects everything.
            isSelectAll = false;
            if (mRl_gallery_bottom.getVisibility() != View.VISIBLE) {
                mRl_gallery_bottom.setVisibility(View.VISIBLE);
            }
        } else {
            mTv_select.setText(R.string.select);
            isSelectState = false;
            isSelectAll = false;
            if (mRl_gallery_bottom.getVisibility() == View.VISIBLE) {
                mRl_gallery_bottom.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Outside select mode this is the normal back; inside it, back only leaves select mode.
        if (!GlobalInfo.getInstance().isSelectMode) {
            super.onBackPressed();
        } else {
            changeToNormalMode();
            cancelAllState();
        }
    }

    /**
     * Resets only this activity's label, flags and bottom bar; the fragment's own mode is reset by
     * changeToNormalMode, which every caller invokes first.
     */
    private void cancelAllState() {
        mTv_select.setText(R.string.select);
        isSelectState = false;
        isSelectAll = false;
        if (mRl_gallery_bottom.getVisibility() == View.VISIBLE) {
            mRl_gallery_bottom.setVisibility(View.GONE);
        }
    }

    private void changeToNormalMode() {
        // Routes to the shown page only; the other page's fragment is not touched.
        if (currentPosition == 0){
            ((LocalPhotoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 0)).changeToNormalMode();
        }else if (currentPosition == 1){
            ((LocalVideoFragment) mediaPagerAdapter.instantiateItem(mViewPager, 1)).changeToNormalMode();
        }
    }
}
