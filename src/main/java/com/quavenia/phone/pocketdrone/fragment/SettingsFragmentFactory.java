/*
 * Builds the settings page for a tab constant: general, camera and drone each map to one page
 * class, and every call returns a new instance. SettingsFragment casts the results for the general
 * and camera flags to exactly those classes.
 */
package com.quavenia.phone.pocketdrone.fragment;

import androidx.collection.SparseArrayCompat;

/**
 * 创建Fragment的工厂
 */
public class SettingsFragmentFactory {
    //通用设置
    public static final int FRAGMENT_GENERAL = 0;
    //相机设置
    public static final int FRAGMENT_CAMERA = 1;
    //飞机设置
    public static final int FRAGMENT_DRONE = 2;
    //缓存集合
    public static SparseArrayCompat<BaseFragment> myCacheFragments = new SparseArrayCompat<>();

    /**
     * 根据类型返回对应的fragment对象
     *
     * @param flag 对应的页面
     */
    public static BaseFragment getFragment(int flag) {
        // Stays null for any flag other than the three constants, and null is returned.
        BaseFragment baseFragment = null;
        switch (flag) {
            case FRAGMENT_GENERAL:
                baseFragment = new CameraOA09SettingsFragment();
                break;
            case FRAGMENT_CAMERA:
                baseFragment = new CameraPhotoSettingsFragment();
                break;
            case FRAGMENT_DRONE:
                baseFragment = new Droneoa09SettingsFragment();
                break;
            default:
                break;
        }

        return baseFragment;
    }


}
