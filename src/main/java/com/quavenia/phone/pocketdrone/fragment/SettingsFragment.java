/*
 * Hosts the settings screen: three tabs (general, camera, drone) swap a page into
 * R.id.fl_settings, and leaving by the back icon or the back key posts an exit event on the
 * default EventBus. Pages come from SettingsFragmentFactory unless the fromWhere argument is
 * non-empty, in which case getSettingPage substitutes its own pages and registers this fragment to
 * receive their kind changes. currentSettingPosition and cameraSettingKind together pick which
 * exit message is posted and with what value. Destroying the view shuts down the camera wrapper
 * connection.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.bean.ExitMsgTwo;
import com.quavenia.phone.pocketdrone.utils.FragmentBackHandler;

import generalplus.com.GPCamLib.CamWrapper;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CameraSettingsFragment.OnCameraSettingsKindsChangedListener, GeneralSettingsFragment.OnGeneralSettingsKindsChangedListener, FragmentBackHandler {

    private ImageView mIv_back;
    private RelativeLayout mRl_drone;
    private RelativeLayout mRl_camera;
    private RelativeLayout mRl_general;
    private ImageView mIv_general;
    private ImageView mIv_drone;
    private ImageView mIv_camera;
    private View mRootView;
    private FragmentManager mFragmentManager;
    private int currentSettingPosition = SettingsFragmentFactory.FRAGMENT_CAMERA;//默认第二页
    private FragmentTransaction mTransaction;
    /**
     * Holds the factory's page for the general tab, even when getSettingPage shows a different
     * page in its place.
     */
    CameraOA09SettingsFragment generalSettingFragment;
    /**
     * Null or empty (no argument given) selects the home path in getSettingPage, onClick and
     * onBackPressed.
     */
    private String mFromWhere;
    /**
     * Last kind reported by either child page listener; on the fromWhere path 0 leads to
     * ExitMsgTwo and any other value to ExitMsgOne.
     */
    private int cameraSettingKind = 0;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on the singleton wrapper in this order: drop queued camera commands, detach the
        // view handler, then disconnect.
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().SetViewHandler(null, 0);
        CamWrapper.getComWrapperInstance().GPCamDisconnect();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mFromWhere = arguments.getString("fromWhere");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = View.inflate(getActivity(), R.layout.settings_layout, null);
        initView();

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initData needs getActivity() and the views found in onCreateView; it runs before super,
        // so the first page transaction is committed before the base class handles this callback.
        initData();
        initListener();
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        mIv_back = (ImageView) mRootView.findViewById(R.id.iv_settings_back);
        mRl_drone = (RelativeLayout) mRootView.findViewById(R.id.rl_drone);
        mRl_camera = (RelativeLayout) mRootView.findViewById(R.id.rl_camera);
        mRl_general = (RelativeLayout) mRootView.findViewById(R.id.rl_general);
        mIv_general = (ImageView) mRootView.findViewById(R.id.iv_general_setting_flag);
        mIv_drone = (ImageView) mRootView.findViewById(R.id.iv_drone_setting_flag);
        mIv_camera = (ImageView) mRootView.findViewById(R.id.iv_camera_setting_flag);
    }

    private void initData() {
        mFragmentManager = getActivity().getSupportFragmentManager();
        mTransaction = mFragmentManager.beginTransaction();
        // newVersion is a one-shot flag on the application: clearing it here means only the first
        // opening after it was set lands on the general tab, and later openings land on the camera
        // tab.
        if (QuaveniaApplication.getInstance().newVersion) {
            QuaveniaApplication.getInstance().newVersion = false;
            setSelectItemBackground(R.drawable.setting_item_normal_shape, R.drawable.item_selected_shape, R.drawable.item_selected_shape);
            mTransaction = mFragmentManager.beginTransaction();
            // The cast relies on the factory returning CameraOA09SettingsFragment for
            // FRAGMENT_GENERAL; any other type there would throw ClassCastException.
            generalSettingFragment = (CameraOA09SettingsFragment) SettingsFragmentFactory.getFragment(SettingsFragmentFactory.FRAGMENT_GENERAL);
            mTransaction.replace(R.id.fl_settings, getSettingPage(SettingsFragmentFactory.FRAGMENT_GENERAL, generalSettingFragment)).commit();
            currentSettingPosition = SettingsFragmentFactory.FRAGMENT_GENERAL;
        } else {
            CameraPhotoSettingsFragment cameraPhotoSettingsFragment = (CameraPhotoSettingsFragment) SettingsFragmentFactory.getFragment(SettingsFragmentFactory.FRAGMENT_CAMERA);
            mTransaction.replace(R.id.fl_settings, getSettingPage(SettingsFragmentFactory.FRAGMENT_CAMERA, cameraPhotoSettingsFragment)).commit();
            currentSettingPosition = SettingsFragmentFactory.FRAGMENT_CAMERA;
            // Starting on the camera tab resets the kind, so a freshly opened screen exits with
            // kind 0 until a page reports otherwise.
            cameraSettingKind = 0;
        }
    }


    private void initListener() {
        mRl_drone.setOnClickListener(this);
        mRl_camera.setOnClickListener(this);
        mRl_general.setOnClickListener(this);
        mIv_back.setOnClickListener(this);
    }


    /**
     * Each argument equal to item_selected_shape gives its icon the pressed image; any other value
     * gives the normal image. The tapped tab is passed setting_item_normal_shape, so tapping
     * camera passes (selected, normal, selected): general and drone get pressed icons and the
     * selected shape, camera gets its normal icon and shape.
     */
    private void setSelectItemBackground(int generalBackground, int cameraBackground, int droneBackground) {
        if (generalBackground == R.drawable.item_selected_shape) {
            mIv_general.setBackgroundResource(R.mipmap.setting_other_pressed);
        } else {
            mIv_general.setBackgroundResource(R.mipmap.setting_other_normal);
        }

        if (cameraBackground == R.drawable.item_selected_shape) {
            mIv_camera.setBackgroundResource(R.mipmap.setting_camera_pressed);
        } else {
            mIv_camera.setBackgroundResource(R.mipmap.setting_camera_normal);
        }

        if (droneBackground == R.drawable.item_selected_shape) {
            mIv_drone.setBackgroundResource(R.mipmap.setting_drone_pressed);
        } else {
            mIv_drone.setBackgroundResource(R.mipmap.setting_drone_normal);
        }

        mRl_general.setBackgroundResource(generalBackground);
        mRl_camera.setBackgroundResource(cameraBackground);
        mRl_drone.setBackgroundResource(droneBackground);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_settings_back:
                // Exit rule, mirrored in onBackPressed: with fromWhere, general and camera post
                // ExitMsgTwo(0) when the kind is 0 and ExitMsgOne(kind) otherwise, drone always
                // ExitMsgTwo(0); without fromWhere every tab posts ExitMsgOne, with 0 for drone.
                // For example fromWhere set, camera tab, kind 2 posts ExitMsgOne(2).
                if (!TextUtils.isEmpty(mFromWhere)) {
                    switch (currentSettingPosition) {
                        case SettingsFragmentFactory.FRAGMENT_GENERAL:
                            if (cameraSettingKind == 0) {
                                EventBus.getDefault().post(new ExitMsgTwo(cameraSettingKind));
                            } else {
                                EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                            }
                            break;
                        case SettingsFragmentFactory.FRAGMENT_CAMERA:
                            if (cameraSettingKind == 0) {
                                EventBus.getDefault().post(new ExitMsgTwo(cameraSettingKind));
                            } else {
                                EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                            }
                            break;
                        case SettingsFragmentFactory.FRAGMENT_DRONE:
                            EventBus.getDefault().post(new ExitMsgTwo(0));
                            break;
                    }
                } else {
                    switch (currentSettingPosition) {
                        case SettingsFragmentFactory.FRAGMENT_GENERAL:
                            EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                            break;
                        case SettingsFragmentFactory.FRAGMENT_CAMERA:
                            EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                            break;
                        case SettingsFragmentFactory.FRAGMENT_DRONE:
                            EventBus.getDefault().post(new ExitMsgOne(0));
                            break;
                    }
                }
                break;
            case R.id.rl_camera:
                setSelectItemBackground(R.drawable.item_selected_shape, R.drawable.setting_item_normal_shape, R.drawable.item_selected_shape);
                // A new transaction is begun for each switch because a transaction that has been
                // committed cannot be committed again.
                mTransaction = mFragmentManager.beginTransaction();
                CameraPhotoSettingsFragment cameraPhotoSettingsFragment = (CameraPhotoSettingsFragment) SettingsFragmentFactory.getFragment(SettingsFragmentFactory.FRAGMENT_CAMERA);
                mTransaction.replace(R.id.fl_settings, getSettingPage(SettingsFragmentFactory.FRAGMENT_CAMERA, cameraPhotoSettingsFragment)).commit();
                // cameraSettingKind is not reset on a tab switch, so the exit message uses the
                // last kind reported by any page.
                currentSettingPosition = SettingsFragmentFactory.FRAGMENT_CAMERA;
                break;
            case R.id.rl_drone:
                setSelectItemBackground(R.drawable.item_selected_shape, R.drawable.item_selected_shape, R.drawable.setting_item_normal_shape);
                mTransaction = mFragmentManager.beginTransaction();
                BaseFragment baseFragment = SettingsFragmentFactory.getFragment(SettingsFragmentFactory.FRAGMENT_DRONE);
                mTransaction.replace(R.id.fl_settings, getSettingPage(SettingsFragmentFactory.FRAGMENT_DRONE, baseFragment)).commit();
                currentSettingPosition = SettingsFragmentFactory.FRAGMENT_DRONE;
                break;
            case R.id.rl_general:
                setSelectItemBackground(R.drawable.setting_item_normal_shape, R.drawable.item_selected_shape, R.drawable.item_selected_shape);
                mTransaction = mFragmentManager.beginTransaction();
                generalSettingFragment = (CameraOA09SettingsFragment) SettingsFragmentFactory.getFragment(SettingsFragmentFactory.FRAGMENT_GENERAL);
                mTransaction.replace(R.id.fl_settings, getSettingPage(SettingsFragmentFactory.FRAGMENT_GENERAL, generalSettingFragment)).commit();
                currentSettingPosition = SettingsFragmentFactory.FRAGMENT_GENERAL;
                break;
        }
    }

    /**
     * Hosted from PriviewActivity (a fromWhere), a tab shows the camera drone's own page in place of
     * the factory's page, with this fragment as its listener. On the home screen the page is kept.
     */
    private BaseFragment getSettingPage(int flag, BaseFragment page) {
        // Callers build the factory page before this check, so on the fromWhere path that page is
        // constructed and then discarded.
        if (TextUtils.isEmpty(mFromWhere)) {
            return page;
        }
        switch (flag) {
            case SettingsFragmentFactory.FRAGMENT_GENERAL:
                GeneralSettingsFragment generalSettingsFragment = new GeneralSettingsFragment();
                generalSettingsFragment.setOnGeneralSettingsKindsChangedListener(this);
                return generalSettingsFragment;
            case SettingsFragmentFactory.FRAGMENT_CAMERA:
                CameraSettingsFragment cameraSettingsFragment = new CameraSettingsFragment();
                cameraSettingsFragment.setOnCameraSettingsKindsChangedListener(this);
                return cameraSettingsFragment;
            // FRAGMENT_DRONE and any other flag land here; this page gets no listener, so it never
            // changes cameraSettingKind.
            default:
                return new DroneSettingsFragment();
        }
    }

    @Override
    public void onCameraSettingsKindsChange(int kind) {
        // Both callbacks write the same field, so whichever page reported last decides the exit
        // message.
        cameraSettingKind = kind;
    }

    @Override
    public void onGeneralSettingsKindsChange(int kind) {
        cameraSettingKind = kind;
    }

    @Override
    public boolean onBackPressed() {

        // Same branching as the back icon in onClick; the two copies must be changed together to
        // keep the exit events consistent.
        if (!TextUtils.isEmpty(mFromWhere)) {
            switch (currentSettingPosition) {
                case SettingsFragmentFactory.FRAGMENT_GENERAL:
                    if (cameraSettingKind == 0) {
                        EventBus.getDefault().post(new ExitMsgTwo(cameraSettingKind));
                    } else {
                        EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                    }
                    break;
                case SettingsFragmentFactory.FRAGMENT_CAMERA:
                    if (cameraSettingKind == 0) {
                        EventBus.getDefault().post(new ExitMsgTwo(cameraSettingKind));
                    } else {
                        EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                    }
                    break;
                case SettingsFragmentFactory.FRAGMENT_DRONE:
                    EventBus.getDefault().post(new ExitMsgTwo(0));
                    break;
            }
        } else {
            switch (currentSettingPosition) {
                case SettingsFragmentFactory.FRAGMENT_GENERAL:
                    EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                    break;
                case SettingsFragmentFactory.FRAGMENT_CAMERA:
                    EventBus.getDefault().post(new ExitMsgOne(cameraSettingKind));
                    break;
                case SettingsFragmentFactory.FRAGMENT_DRONE:
                    EventBus.getDefault().post(new ExitMsgOne(0));
                    break;
            }
        }
        // Returns true on every path, after posting the exit event.
        return true;
    }

}
