/*
 * Maps a pager position to a newly created gallery fragment: 0 gives GalleryPhotoFragment, 1 gives
 * GalleryVideoFragment, and any other value gives null. A new instance is made on every call.
 */
package com.quavenia.phone.pocketdrone.fragment;

import androidx.collection.SparseArrayCompat;

public class MediaFragmentFactory{
    public static final int FRAGMENT_PHOTO = 0;
    public static final int FRAGMENT_VIDEO = 1;

    public static SparseArrayCompat<BaseFragment> cacheFragments = new SparseArrayCompat<>();

    public static BaseFragment getFragment(int position){
        BaseFragment baseFragment = null;
        switch (position){
            case FRAGMENT_PHOTO:
                baseFragment = new GalleryPhotoFragment();
                break;
            case FRAGMENT_VIDEO:
                baseFragment = new GalleryVideoFragment();
                break;
            default:break;
        }
        return baseFragment;

    }
}
