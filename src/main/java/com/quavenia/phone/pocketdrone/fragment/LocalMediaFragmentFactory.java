/*
 * Maps a tab position to a new local photo or video fragment.
 */
package com.quavenia.phone.pocketdrone.fragment;

import androidx.collection.SparseArrayCompat;

public class LocalMediaFragmentFactory {
    public static final int FRAGMENT_PHOTO = 0;
    public static final int FRAGMENT_VIDEO = 1;

    public static SparseArrayCompat<BaseFragment> cacheFragments =
        new SparseArrayCompat<BaseFragment>();

    /**
     * Makes a new fragment on each call; a position other than 0 or 1 returns null.
     */
    public static BaseFragment getFragment(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case FRAGMENT_PHOTO:
                fragment = new LocalPhotoFragment();
                break;
            case FRAGMENT_VIDEO:
                fragment = new LocalVideoFragment();
                break;
        }
        return fragment;
    }
}
