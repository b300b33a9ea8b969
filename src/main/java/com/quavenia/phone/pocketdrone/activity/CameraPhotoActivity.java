/*
 * Full-screen photo viewer that serves as the view for PhotoPresenter: it sends bar, save, delete
 * and back taps onward and exposes setters for the pager, both bars and the date text. The
 * presenter is created in onCreate once the views exist. onResume then asks it to load images, and
 * the presenter hands back a PagerAdapter, moves the current page and pushes bitmaps by position.
 * Positions index GlobalInfo.photoInfoList, which also supplies the tags that pages are found by.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Extend.ExtendComponent.HackyViewPager;
import com.quavenia.phone.pocketdrone.presenter.Interface.PhotoInterface;
import com.quavenia.phone.pocketdrone.presenter.PhotoPresenter;

import uk.co.senab.photoview.PhotoView;

public class CameraPhotoActivity extends BaseActivity implements PhotoInterface{
    private RelativeLayout fileTitle;
    private RelativeLayout fileBottom;
    private HackyViewPager viewPager;
    private TextView fileDate;
    private ImageView back;
    private ImageView fileDelete;
    private TextView saveFile;
    private PhotoPresenter photoPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_show_camera_file);
        GlobalInfo.getInstance().setCurrentApp(this);
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the pager is sent to the presenter's showBar, which drives the
                // title and bottom bar through the visibility setters below.
                photoPresenter.showBar();
            }
        });

        saveFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPresenter.download();
            }
        });

        fileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPresenter.delete();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        // The presenter is built with this activity and then given it as its view, so its later
        // calls land in the setters of this class.
        photoPresenter = new PhotoPresenter(this);
        photoPresenter.setView(this);
    }

    private void initView() {
        fileTitle = (RelativeLayout) findViewById(R.id.rl_camerafile_title);
        fileDate = (TextView) findViewById(R.id.tv_file_date);
        viewPager = (HackyViewPager) findViewById(R.id.viewpager_show_file);
        saveFile = (TextView) findViewById(R.id.tv_save_photo);
        fileDelete = (ImageView) findViewById(R.id.iv_file_delete);
        fileBottom = (RelativeLayout) findViewById(R.id.rl_camerafile_bottom);
        back = (ImageView) findViewById(R.id.iv_back);
        // Leaves an 18-pixel gap between neighbouring photos while swiping.
        viewPager.setPageMargin(18);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only the first, so the images are reloaded after
        // each pause.
        photoPresenter.loadImage();
    }

    @Override
    public void setViewPagerAdapter(PagerAdapter adapter) {
        // A null adapter is ignored, and the pager keeps the adapter it already had.
        if (adapter != null){
            viewPager.setAdapter(adapter);
        }
    }

    @Override
    public void setTopBarVisibility(int visibility) {
        fileTitle.setVisibility(visibility);
    }

    @Override
    public void setBottomBarVisibility(int visibility) {
        fileBottom.setVisibility(visibility);
    }

    @Override
    public void setIndexInfoTxv(String date) {
        fileDate.setText(date);
    }

    @Override
    public void setViewPagerCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        // Adds rather than replaces. Each call leaves earlier listeners attached, so all of them
        // keep receiving page changes.
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public int getViewPagerCurrentItem() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void updateViewPagerBitmap(int position, Bitmap bitmap) {
        // The page is found by the handle its photo view is tagged with, since the pager keeps only
        // a few pages as children, in no set order. If that page or its photo view is missing,
        // the bitmap is dropped without error.
        View viewFromObject = viewPager.findViewWithTag(GlobalInfo.getInstance().photoInfoList.get(position).getFileHandle());
        if (viewFromObject == null) return;
        PhotoView photoView = (PhotoView) viewFromObject.findViewById(R.id.photo);
        if(photoView == null)return;
        photoView.setImageBitmap(bitmap);
    }

    @Override
    public int getTopBarVisibility() {
        return fileTitle.getVisibility();
    }
}
