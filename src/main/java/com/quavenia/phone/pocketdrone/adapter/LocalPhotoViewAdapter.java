package com.quavenia.phone.pocketdrone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * One zoomable full-screen page per photo file. The list is kept by reference, and every page is
 * rebuilt on notifyDataSetChanged, so a file removed from the list also leaves the pager.
 */
public class LocalPhotoViewAdapter extends PagerAdapter {
    private final Context context;
    private final List<File> fileList;

    /** currentIndex is the page the caller shows first; the pager itself is told with setCurrentItem. */
    public LocalPhotoViewAdapter(Context context, List<File> fileList, int currentIndex) {
        this.context = context;
        this.fileList = fileList;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(context);
        Glide.with(context).load(fileList.get(position)).into(photoView);
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
