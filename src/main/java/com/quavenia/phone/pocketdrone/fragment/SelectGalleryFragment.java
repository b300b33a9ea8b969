/*
 * Shows a chooser screen with two cards that open CameraGalleryActivity or LocalGalleryActivity,
 * and a back button that posts an exit event on the default EventBus. onCreate reads the optional
 * fromWhere argument, which later decides which exit message the back button sends. Every onResume
 * asks PermissionTools to request permissions. The answer for request code 102 is stored in
 * isPermissionGranted, which onClick checks before either card opens its activity.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Tools.PermissionTools;
import com.quavenia.phone.pocketdrone.activity.CameraGalleryActivity;
import com.quavenia.phone.pocketdrone.activity.LocalGalleryActivity;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.bean.ExitMsgTwo;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class SelectGalleryFragment extends BaseFragment implements View.OnClickListener{

    private View mRootView;
    private CardView mCv_drone;
    private CardView mCv_camera;
    private ImageView mIv_back;
    /**
     * Starts false and changes only from permission results with request code 102.
     */
    private boolean isPermissionGranted = false;
    private String mFromWhere;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null){
            // Stays null when the argument is missing.
            mFromWhere = arguments.getString("fromWhere");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the XML root are not applied.
        mRootView = View.inflate(getActivity(),R.layout.select_gallery_layout,null);
        initView();
        initListener();
        return mRootView;
    }

    private void initView() {
        mCv_drone = (CardView) mRootView.findViewById(R.id.cv_drone);
        mCv_camera = (CardView) mRootView.findViewById(R.id.cv_camera);
        mIv_back = (ImageView) mRootView.findViewById(R.id.iv_selectlib_back);
    }

    private void initListener() {
        mCv_drone.setOnClickListener(this);
        mCv_camera.setOnClickListener(this);
        mIv_back.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions are requested again on every resume, not only the first.
        initPermission();
        checkCurrentPermission();
    }

    private void initPermission(){
        PermissionTools.RequestPermissions(getActivity());
    }

    private void checkCurrentPermission() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored.
        if (requestCode == 102) {
            // Each result overwrites the flag, so it ends up holding the outcome for the last
            // permission in the arrays; empty arrays leave it unchanged.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = true;
                }else {
                    isPermissionGranted = false;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cv_drone:
                if (!isPermissionGranted) {
                    Intent intent = new Intent(getActivity(),CameraGalleryActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    ToastUtil.showInfo(R.string.permission_denied,true);
                }
                break;
            case R.id.cv_camera:
                if (!isPermissionGranted) {
                    Intent intent = new Intent(getActivity(),LocalGalleryActivity.class);
                    getActivity().startActivity(intent);
                }else {
                    ToastUtil.showInfo(R.string.permission_denied,true);
                }
                break;
            case R.id.iv_selectlib_back:
                // TextUtils.isEmpty treats null and "" alike, so a missing argument sends
                // ExitMsgOne; any other value sends ExitMsgTwo and returns early, both with 0.
                if (!TextUtils.isEmpty(mFromWhere)){
                    EventBus.getDefault().post(new ExitMsgTwo(0));
                    return;
                }
                EventBus.getDefault().post(new ExitMsgOne(0));
                break;
        }
    }
}
