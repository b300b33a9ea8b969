package com.quavenia.phone.pocketdrone.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.evsalor.reliant.customer.type.ICatchFile;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.widget.ProgressWheel;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Pages of the camera photo viewer, one per file. Each page holds a PhotoView tagged with its
 * file's handle and a ProgressWheel that turns until PhotoPresenter's loader sets the bitmap. The
 * page is stored at its position in viewList, where the loader looks for it.
 */
public class PhotoViewAdapter extends PagerAdapter {
    private final Activity activity;
    private final List<ICatchFile> fileList;
    private final LinkedList<View> viewList;
    private final LruCache<Integer, Bitmap> mLruCache;
    private OnPhotoTapListener onPhotoTapListener;

    public PhotoViewAdapter(Activity activity, List<ICatchFile> fileList, LinkedList<View> viewList,
                            LruCache<Integer, Bitmap> mLruCache) {
        this.activity = activity;
        this.fileList = fileList;
        this.viewList = viewList;
        this.mLruCache = mLruCache;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
        this.onPhotoTapListener = onPhotoTapListener;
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
        View view = LayoutInflater.from(activity).inflate(R.layout.camera_photo_page, container, false);
        PhotoView photo = (PhotoView) view.findViewById(R.id.photo);
        ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        int fileHandle = fileList.get(position).getFileHandle();
        photo.setTag(fileHandle);
        // A photo seen before shows at once; otherwise the wheel turns until the loader comes.
        Bitmap bitmap = mLruCache.get(fileHandle);
        if (bitmap != null && !bitmap.isRecycled()) {
            photo.setImageBitmap(bitmap);
            progressWheel.setVisibility(View.GONE);
        } else {
            progressWheel.startSpinning();
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoTapListener != null) {
                    onPhotoTapListener.onPhotoTap();
                }
            }
        });
        viewList.set(position, view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * After a delete the positions shift, so every page is built again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public interface OnPhotoTapListener {
        void onPhotoTap();
    }
}
