/*
 * Maps the five FRAGMENT_* index constants to fragment types and builds a fresh instance on each
 * call.
 */
package com.quavenia.phone.pocketdrone.fragment;

import androidx.collection.SparseArrayCompat;

/**
 * 自定义创建五个fragment的
 */

public class FragmentFactory {
    public static final int FRAGMENT_UPDATE = 0;
    public static final int FRAGMENT_SELECT_GALLERY = 1;
    public static final int FRAGMENT_SETTINGS = 2;
    public static final int FRAGMENT_LEARN = 3;
    public static final int FRAGMENT_ACTIVATE = 4;

    public static SparseArrayCompat<BaseFragment> cacheFragments = new SparseArrayCompat<>();

    /**
     * An index outside 0–4 hits the default branch and returns null.
     */
    public static BaseFragment getFragment(int fragmentIndex) {        //参数值取值0-4的一个，输出对应不同的'fragment'
        BaseFragment fragment = null;
        switch (fragmentIndex) {
            case FRAGMENT_UPDATE:
                fragment = new UpdateFragment();
                break;
            case FRAGMENT_SELECT_GALLERY:
                fragment = new SelectGalleryFragment();
                break;
            case FRAGMENT_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case FRAGMENT_LEARN:
                fragment = new LearnFragment();
                break;
            case FRAGMENT_ACTIVATE:
                fragment = new ActivateFragment();
                break;
            default:
                break;
        }

        return fragment;
    }
}
