/*
 * Drives a camera settings screen with three panels (main list, photo resolutions, video
 * resolutions), only one of which is visible at a time. Tapping a main-list row opens a sub-panel,
 * highlights the stored choice and tells the optional listener which panel is showing: 0 for main,
 * 1 for photo, 2 for video. An ExitMsgOne with value 1 or 2 on the EventBus returns to the main
 * panel. Picking a resolution first sends an index to CameraFunctionUtils, and only on success
 * updates the global low-mode flag, the highlights and the cached label. The reset row opens a
 * reusable confirm dialog whose buttons route back into onClick.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.SdkApi.CameraAction;
import com.lannotix.droneapp.SdkApi.CameraProperties;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.quavenia.phone.pocketdrone.widget.SettingItemLayout;
import com.quavenia.phone.pocketdrone.widget.SettingSelectItemLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the one click listener for every row and for both dialog buttons, and as the listener
 * for the download switch.
 */
public class CameraSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "CameraSettingsFragment";

    private View mRootView;
    private SettingItemLayout mSil_photoResolution;
    private SettingItemLayout mSil_videoResolution;
    private SettingSelectItemLayout mSil_itemVideoResolutionZero;
    private SettingSelectItemLayout mSil_itemVideoResolutionOne;
    private SettingSelectItemLayout mSil_itemVideoResolutionTwo;
    private SettingItemLayout mSil_reset;
    private LinearLayout mLl_videoResolution;
    private LinearLayout mLl_cameraSetting;
    private AlertDialog mFormatDialog;
    private TextView mTv_title;
    private SettingSelectItemLayout mSil_itemVideoResolutionLow;
    private SettingSelectItemLayout mSil_itemPhotoResolutionZero;
    private SettingSelectItemLayout mSil_itemPhotoResolutionOne;
    private SettingSelectItemLayout mSil_itemPhotoResolutionTwo;
    private SettingSelectItemLayout mSil_itemPhotoResolutionLow;
    private LinearLayout mLl_photoResolution;
    private Switch downloadSwitch;
    /**
     * Holds the photo resolution label. initData reads it from CameraFunctionUtils, and each
     * successful pick replaces it with a fixed string. showCurrentPhotoResolution matches it by
     * prefix. Choosing the low option leaves it unchanged.
     */
    private String currentPhotoResolution;
    private String currentVideoResolution;
    /**
     * This listener is optional. Every notification checks it for null first, so the screen works
     * without one.
     */
    private OnCameraSettingsKindsChangedListener kindChangeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy. Between the two calls, getExitValue
        // receives ExitMsgOne posts.
        EventBus.getDefault().register(this);
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = View.inflate(getActivity(), R.layout.camera_setting_layout, null);
        return mRootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first because the other two methods use the views it looks up.
        // initData runs after initListener, so its setChecked fires onCheckedChanged when the
        // state changes, which writes the same flag back to GlobalInfo.
        initView();

        initListener();

        initData();

    }


    private void initData() {
        // The labels are read once per view creation and later matched by prefix. For example, a
        // label starting "1080P 30fps" highlights the second video row.
        currentPhotoResolution = CameraFunctionUtils.getInstance().getCurrentPhotoResolution();
        currentVideoResolution = CameraFunctionUtils.getInstance().getCurrentVideoResolution();
        downloadSwitch.setChecked(GlobalInfo.getInstance().isPhotoAutoDownload);
    }

    private void initView() {
        mTv_title = (TextView) mRootView.findViewById(R.id.tv_camera_settings_title);
        downloadSwitch = (Switch) mRootView.findViewById(R.id.photo_download_switch);
        mLl_cameraSetting = (LinearLayout) mRootView.findViewById(R.id.ll_camera_setting);
        mLl_videoResolution = (LinearLayout) mRootView.findViewById(R.id.ll_video_resolution);
        mLl_photoResolution = (LinearLayout) mRootView.findViewById(R.id.ll_photo_resolution);
        mSil_photoResolution = (SettingItemLayout) mRootView.findViewById(R.id.sil_photo_resolution);
        mSil_videoResolution = (SettingItemLayout) mRootView.findViewById(R.id.sil_video_resolution);
        mSil_reset = (SettingItemLayout) mRootView.findViewById(R.id.sil_reset);
        mSil_itemVideoResolutionZero = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_video_resolution_zero);
        mSil_itemVideoResolutionOne = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_video_resolution_one);
        mSil_itemVideoResolutionTwo = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_video_resolution_two);
        mSil_itemVideoResolutionLow = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_video_resolution_low);
        mSil_itemPhotoResolutionZero = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_photo_resolution_zero);
        mSil_itemPhotoResolutionOne = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_photo_resolution_one);
        mSil_itemPhotoResolutionTwo = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_photo_resolution_two);
        mSil_itemPhotoResolutionLow = (SettingSelectItemLayout) mRootView.findViewById(R.id.sil_photo_resolution_low);

    }


    private void initListener() {
        downloadSwitch.setOnCheckedChangeListener(this);
        mSil_photoResolution.setOnClickListener(this);
        mSil_videoResolution.setOnClickListener(this);
        mSil_reset.setOnClickListener(this);
        mSil_itemPhotoResolutionZero.setOnClickListener(this);
        mSil_itemPhotoResolutionOne.setOnClickListener(this);
        mSil_itemPhotoResolutionTwo.setOnClickListener(this);
        mSil_itemPhotoResolutionLow.setOnClickListener(this);
        mSil_itemVideoResolutionZero.setOnClickListener(this);
        mSil_itemVideoResolutionOne.setOnClickListener(this);
        mSil_itemVideoResolutionTwo.setOnClickListener(this);
        mSil_itemVideoResolutionLow.setOnClickListener(this);
    }

    /**
     * Priority 100 makes this method receive ExitMsgOne before lower-priority subscribers in the
     * same main-thread mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 100)
    public void getExitValue(ExitMsgOne exitMsgOne) {
        //视图可见
        if (exitMsgOne.value == 2) {
            setWhichLayoutVisibility(View.VISIBLE, View.GONE, View.GONE);
            mTv_title.setText(R.string.camera_setting);
            if (kindChangeListener != null) {
                kindChangeListener.onCameraSettingsKindsChange(0);
            }
        } else if (exitMsgOne.value == 1) {
            setWhichLayoutVisibility(View.VISIBLE, View.GONE, View.GONE);
            mTv_title.setText(R.string.camera_setting);
            if (kindChangeListener != null) {
                kindChangeListener.onCameraSettingsKindsChange(0);
            }
        }
    }

    /**
     * Takes View visibility constants for the main, photo and video panels, in that order.
     */
    private void setWhichLayoutVisibility(int cameraSettingFlag, int photoResolutionFlag, int videoResolutionFlag) {
        mLl_cameraSetting.setVisibility(cameraSettingFlag);
        mLl_photoResolution.setVisibility(photoResolutionFlag);
        mLl_videoResolution.setVisibility(videoResolutionFlag);
    }

    /**
     * Sets exactly the flags given. Callers pass a single true so that only one row is
     * highlighted.
     */
    private void setPhotoResolutionItemSelected(boolean zeroFlag, boolean oneFlag, boolean twoFlag, boolean lowFlag) {
        mSil_itemPhotoResolutionZero.setSelected(zeroFlag);
        mSil_itemPhotoResolutionOne.setSelected(oneFlag);
        mSil_itemPhotoResolutionTwo.setSelected(twoFlag);
        mSil_itemPhotoResolutionLow.setSelected(lowFlag);
    }

    private void setVideoResolutionItemSelected(boolean zeroFlag, boolean oneFlag, boolean twoFlag, boolean lowFlag) {
        mSil_itemVideoResolutionZero.setSelected(zeroFlag);
        mSil_itemVideoResolutionOne.setSelected(oneFlag);
        mSil_itemVideoResolutionTwo.setSelected(twoFlag);
        mSil_itemVideoResolutionLow.setSelected(lowFlag);
    }

    @Override
    public void onClick(View v) {
        // Each fixed-resolution row calls the camera first. On a false return it shows a toast and
        // returns, leaving the low flag, the highlights and the cached label as they were.
        switch (v.getId()) {
            case R.id.sil_photo_resolution_zero://16M
                if (!CameraFunctionUtils.getInstance().setCurrentPhotoResolution(0)) {
                    ToastUtil.showInfo(R.string.set_failed, true);
                    return;
                }
                QuaveniaApplication.getInstance().isLowPhotoCaptureMode = false;
                setPhotoResolutionItemSelected(true, false, false, false);
                currentPhotoResolution = "16M";
                break;
            case R.id.sil_photo_resolution_one://13M
                if (!CameraFunctionUtils.getInstance().setCurrentPhotoResolution(1)) {
                    ToastUtil.showInfo(R.string.set_failed, true);
                    return;
                }
                QuaveniaApplication.getInstance().isLowPhotoCaptureMode = false;
                setPhotoResolutionItemSelected(false, true, false, false);
                currentPhotoResolution = "13M";
                break;
            case R.id.sil_photo_resolution_two://5M
                if (!CameraFunctionUtils.getInstance().setCurrentPhotoResolution(2)) {
                    ToastUtil.showInfo(R.string.set_failed, true);
                    return;
                }
                QuaveniaApplication.getInstance().isLowPhotoCaptureMode = false;
                setPhotoResolutionItemSelected(false, false, true, false);
                currentPhotoResolution = "5M";
                break;
            // The low option makes no camera call and cannot fail. It only sets the application
            // flag and the highlight, and keeps currentPhotoResolution unchanged.
            case R.id.sil_photo_resolution_low:
                QuaveniaApplication.getInstance().isLowPhotoCaptureMode = true;
                setPhotoResolutionItemSelected(false, false, false, true);
                break;
            case R.id.sil_video_resolution_zero://1080P 60fps
                if (!CameraFunctionUtils.getInstance().setCurrentVideoResolution(0)) {
                    ToastUtil.showInfo(R.string.set_failed, true);
                    return;
                }
                QuaveniaApplication.getInstance().isLowVideoRecordMode = false;
                setVideoResolutionItemSelected(true, false, false, false);
                currentVideoResolution = "1080P 60fps";
                break;
            case R.id.sil_video_resolution_one://1080P 30fps
                if (!CameraFunctionUtils.getInstance().setCurrentVideoResolution(1)) {
                    ToastUtil.showInfo(R.string.set_failed, true);
                    return;
                }
                QuaveniaApplication.getInstance().isLowVideoRecordMode = false;
                setVideoResolutionItemSelected(false, true, false, false);
                currentVideoResolution = "1080P 30fps";
                break;
            case R.id.sil_video_resolution_two://720P 120fps
                if (!CameraFunctionUtils.getInstance().setCurrentVideoResolution(2)) {
                    ToastUtil.showInfo(R.string.set_failed, true);
                    return;
                }
                QuaveniaApplication.getInstance().isLowVideoRecordMode = false;
                setVideoResolutionItemSelected(false, false, true, false);
                currentVideoResolution = "720P 120fps";
                break;
            // Works like the photo low option: no camera call, and currentVideoResolution is left
            // unchanged.
            case R.id.sil_video_resolution_low:
                QuaveniaApplication.getInstance().isLowVideoRecordMode = true;
                setVideoResolutionItemSelected(false, false, false, true);
                break;
            // Opening a sub-panel hides the other two panels, retitles the screen, then refreshes
            // the rows. The refresh also notifies the listener.
            case R.id.sil_photo_resolution://photo line
                setWhichLayoutVisibility(View.GONE, View.VISIBLE, View.GONE);
                mTv_title.setText(R.string.photo);
                showCurrentPhotoResolution();
                break;
            case R.id.sil_video_resolution://video line
                setWhichLayoutVisibility(View.GONE, View.GONE, View.VISIBLE);
                mTv_title.setText(R.string.video);
                showCurrentVideoResolution();
                break;
            case R.id.sil_reset://reset sdcard
                // The confirm dialog opens only when CameraProperties reports a card; otherwise a
                // toast is shown.
                if (CameraProperties.getInstance().isSDCardExist()) {
                    showFormatConfirmDialog();
                } else {
                    ToastUtil.showInfo(R.string.no_sdcard, true);
                }
                break;
            // This case is reached through the dialog buttons that setFormatListener wires to this
            // fragment.
            case R.id.tv_format_ok://确认
                mFormatDialog.dismiss();
                // The Handler is created on the UI thread that delivers the click. The runnable
                // the worker thread posts to it therefore runs back on the UI thread, where
                // dialogs and toasts may be touched.
                final Handler handler = new Handler();
                final FragmentActivity activity = getActivity();
                // Checked after the dialog is dismissed. With no activity, neither the progress
                // dialog nor the format starts.
                if (activity == null) return;
                MyProgressDialog.showProgressDialog(activity, R.string.setting_format);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // formatStorage is called synchronously, so it runs on a new thread rather
                        // than blocking the UI thread.
                        final boolean formatRet = CameraAction.getInstance().formatStorage();
                        final int messageId = formatRet ? R.string.text_operation_success : R.string.text_operation_failed;
                        // The result is shown 1800 ms after formatStorage returns. For example, a
                        // 500 ms format keeps the progress dialog up for about 2.3 s in total.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();
                                ToastUtil.showInfo(messageId, true);
                            }
                        }, 1800);
                    }
                }).start();

                break;
            case R.id.tv_format_cancel:
                mFormatDialog.dismiss();
                // Cancel only dismisses the dialog and retitles the screen. It leaves panel
                // visibility as it is.
                mTv_title.setText(R.string.general);
                break;
            default:
                break;
        }
    }

    /**
     * Selects the stored video choice and reports kind 2. Without a card, only the low option
     * remains visible and low mode is forced on; with one, all four options show.
     */
    private void showCurrentVideoResolution() {
        // Without a card, the low row is marked selected directly rather than through
        // setVideoResolutionItemSelected, so the hidden rows keep whatever selected state they
        // had.
        if (!QuaveniaApplication.getInstance().isSDCardExists) {
            mSil_itemVideoResolutionZero.setVisibility(View.GONE);
            mSil_itemVideoResolutionOne.setVisibility(View.GONE);
            mSil_itemVideoResolutionTwo.setVisibility(View.GONE);
            mSil_itemVideoResolutionLow.setSelected(true);
            QuaveniaApplication.getInstance().isLowVideoRecordMode = true;
        } else {
            mSil_itemVideoResolutionZero.setVisibility(View.VISIBLE);
            mSil_itemVideoResolutionOne.setVisibility(View.VISIBLE);
            mSil_itemVideoResolutionTwo.setVisibility(View.VISIBLE);
            // With low mode off, the first matching prefix wins. A label matching none of the
            // three leaves the highlights as they were.
            if (!QuaveniaApplication.getInstance().isLowVideoRecordMode) {
                if (currentVideoResolution.startsWith("1080P 60fps")) {
                    setVideoResolutionItemSelected(true, false, false, false);
                } else if (currentVideoResolution.startsWith("1080P 30fps")) {
                    setVideoResolutionItemSelected(false, true, false, false);
                } else if (currentVideoResolution.startsWith("720P 120fps")) {
                    setVideoResolutionItemSelected(false, false, true, false);
                }
            } else {
                setVideoResolutionItemSelected(false, false, false, true);
            }
        }
        if (kindChangeListener != null) {
            kindChangeListener.onCameraSettingsKindsChange(2);
        }
    }

    /**
     * Mirrors showCurrentVideoResolution for the photo rows and reports kind 1. Prefixes are
     * tested in the order 5M, 13M, 16M, so a label such as "13M" highlights the second row.
     */
    private void showCurrentPhotoResolution() {
        if (!QuaveniaApplication.getInstance().isSDCardExists) {
            mSil_itemPhotoResolutionZero.setVisibility(View.GONE);
            mSil_itemPhotoResolutionOne.setVisibility(View.GONE);
            mSil_itemPhotoResolutionTwo.setVisibility(View.GONE);
            mSil_itemPhotoResolutionLow.setSelected(true);
            QuaveniaApplication.getInstance().isLowPhotoCaptureMode = true;
        } else {
            mSil_itemPhotoResolutionZero.setVisibility(View.VISIBLE);
            mSil_itemPhotoResolutionOne.setVisibility(View.VISIBLE);
            mSil_itemPhotoResolutionTwo.setVisibility(View.VISIBLE);
            if (!QuaveniaApplication.getInstance().isLowPhotoCaptureMode) {
                if (currentPhotoResolution.startsWith("5M")) {
                    setPhotoResolutionItemSelected(false, false, true, false);
                } else if (currentPhotoResolution.startsWith("13M")) {
                    setPhotoResolutionItemSelected(false, true, false, false);
                } else if (currentPhotoResolution.startsWith("16M")) {
                    setPhotoResolutionItemSelected(true, false, false, false);
                }
            } else {
                setPhotoResolutionItemSelected(false, false, false, true);
            }
        }
        if (kindChangeListener != null) {
            kindChangeListener.onCameraSettingsKindsChange(1);
        }
    }

    private void showFormatConfirmDialog() {
        // The dialog is built once and reused. Later calls just show it again, and the button
        // listeners from the first build stay in place.
        if (mFormatDialog == null) {
            View view = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
            TextView tvOk = (TextView) view.findViewById(R.id.tv_format_ok);
            TextView tvCancel = (TextView) view.findViewById(R.id.tv_format_cancel);
            mFormatDialog = new AlertDialog.Builder(getActivity()).create();
            mFormatDialog.setCanceledOnTouchOutside(false);
            Window window = mFormatDialog.getWindow();
            // show() comes before setContentView so that the custom view replaces the layout the
            // AlertDialog installs when first shown. The 350 dp width, converted to pixels, is
            // applied to the window at the same point.
            mFormatDialog.show();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = DensityUtil.dp2px(getActivity(), 350.0F);
            window.setAttributes(params);
            window.setContentView(view);
            setFormatListener(tvOk, tvCancel);
        } else {
            mFormatDialog.show();
        }
    }

    private void setFormatListener(TextView tvOk, TextView tvCancel) {
        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the bus no longer delivers to this fragment
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Writes straight to GlobalInfo with no camera call, so toggling the switch cannot fail.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // PriviewActivity saves each new photo into the phone while this is on.
        GlobalInfo.getInstance().isPhotoAutoDownload = isChecked;
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnCameraSettingsKindsChangedListener(OnCameraSettingsKindsChangedListener listener) {
        this.kindChangeListener = listener;
    }

    /**
     * This fragment sends 0 for the main list, 1 for the photo panel and 2 for the video panel.
     */
    public interface OnCameraSettingsKindsChangedListener {
        void onCameraSettingsKindsChange(int kinds);
    }

}
