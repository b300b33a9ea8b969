/*
 * Shows the general settings panel, with the camera firmware, app and flight controller versions,
 * and lets the user format the camera's storage after confirming. onCreateView inflates the
 * layout, binds the views and attaches click handlers, and onViewCreated then fills in the version
 * texts. Tapping the format item hides the settings list, changes the title and shows a
 * confirmation dialog that is built on first use. The dialog's OK and Cancel buttons send their
 * clicks back to this fragment's onClick, which tells them apart by view id. OK formats on a
 * worker thread and shows the result as a toast, and Cancel restores the general title and list.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.SdkApi.CameraAction;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.SettingItemLayout;

public class GeneralSettingsFragment extends BaseFragment implements View.OnClickListener {
    private View mRootView;
    private SettingItemLayout mSil_sdcardFormat,mSil_wifiPsw,mSil_version,
        mSil_appVersion,mSil_droneVersion;
    /**
     * Created on the first format request and reused after that, so its listeners are attached
     * only once.
     */
    private AlertDialog mFormatDialog;
    private TextView mTv_title;
    private LinearLayout mLl_generalSetting;
    private OnGeneralSettingsKindsChangedListener kindChangeListener;
    /**
     * Raw firmware string from CameraFunctionUtils, kept as read; only the displayed text is
     * reformatted.
     */
    private String cameraVersion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root is not attached here and is handed back to the
        // framework through the return value.
        mRootView = View.inflate(getActivity(), R.layout.general_setting_layout, null);
        initView();
        initListener();
        return mRootView;
    }

    private void initView() {
        mTv_title = (TextView) mRootView.findViewById(R.id.tv_general_settings_title);
        mLl_generalSetting = (LinearLayout) mRootView.findViewById(R.id.ll_general_setting);
        mSil_sdcardFormat= (SettingItemLayout) mRootView.findViewById(R.id.sil_sdcard_format);
        mSil_wifiPsw= (SettingItemLayout) mRootView.findViewById(R.id.sil_wifi);
        mSil_version= (SettingItemLayout) mRootView.findViewById(R.id.sil_version);
        mSil_appVersion= (SettingItemLayout) mRootView.findViewById(R.id.sil_app_version);
        mSil_droneVersion= (SettingItemLayout) mRootView.findViewById(R.id.sil_drone_version);
    }

    private void initListener() {
        mSil_sdcardFormat.setOnClickListener(this);
        mSil_wifiPsw.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after initView because it writes into the SettingItemLayouts that initView looked
        // up.
        initData();
    }

    private void initData() {
        cameraVersion = CameraFunctionUtils.getInstance().getFWVersion();
        if (!TextUtils.isEmpty(cameraVersion)) {
            // With a colon, only the second segment is shown, right after the label with no space:
            // "FW:1.2.3" gives label+"1.2.3", and "A:B:C" gives label+"B". Without a colon, the
            // whole string follows a space.
            if(cameraVersion.contains(":")){
                String version = cameraVersion.split(":")[1];
                String str_version = getString(R.string.cam_version);
                mSil_version.setText(str_version + version);
            }else{
                String str_version = getString(R.string.cam_version);
                mSil_version.setText(str_version +" "+ cameraVersion);
            }
        }

        String appVersion = getAppVersion();
        if (!TextUtils.isEmpty(appVersion)) {
            // A versionName of "2.1.0" shows as the app_version label followed by " V2.1.0".
            mSil_appVersion.setText(getString(R.string.app_version)+" V"+appVersion);
        }

        // flyVersion comes from the shared GlobalInfo singleton, and the item keeps its layout
        // text while that value is empty.
        if (!TextUtils.isEmpty(GlobalInfo.getInstance().flyVersion)){
            mSil_droneVersion.setText(getString(R.string.drone_version)+" V"+GlobalInfo.getInstance().flyVersion);
        }
    }

    // 获取App 版本号
    private String getAppVersion() {
        // Returns "Error" when the package lookup fails; that value is not empty, so initData
        // shows it as " VError".
        String version = "";
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "Error";
        }
        return version;
    }

    private void showFormatConfirmDialog() {
        // Builds and sizes the dialog only once; later calls just show it again.
        if(mFormatDialog == null) {
            //创建对话框，并且设置对话框显示的View
            View formatView = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
            TextView okView = (TextView) formatView.findViewById(R.id.tv_format_ok);
            TextView cancelView = (TextView) formatView.findViewById(R.id.tv_format_cancel);
            mFormatDialog = new AlertDialog.Builder(getActivity()).create();
            // A tap outside does not close the dialog, so the user has to choose OK or Cancel.
            mFormatDialog.setCanceledOnTouchOutside(false);
            //得到对话框的窗口
            Window window = mFormatDialog.getWindow();
            // The dialog is shown before the window is sized and given its content, so the custom
            // view replaces the layout the AlertDialog puts in place when it is first shown.
            mFormatDialog.show();
            //设置窗口的大小
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The window width is fixed at 350dp, converted to pixels by DensityUtil for the
            // current screen.
            attributes.width = DensityUtil.dp2px(getActivity(), 350);
            window.setAttributes(attributes);
            window.setContentView(formatView);
            setFormatListener(okView, cancelView);
        }else{
            mFormatDialog.show();
        }
    }

    /**
     * Both buttons use this fragment's onClick, which tells them apart by their ids.
     */
    private void setFormatListener(TextView ok, TextView cancel) {
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views whose ids match none of the cases do nothing.
        switch (v.getId()) {
            case R.id.sil_sdcard_format:
                mTv_title.setText(R.string.sd_format);
                mLl_generalSetting.setVisibility(View.GONE);
                showFormatConfirmDialog();
                break;
            case R.id.tv_format_ok:
                // The dialog closes before formatting starts, so the confirmation is gone while
                // the format is running.
                mFormatDialog.dismiss();
                // formatStorage blocks, so it runs off the main thread; a toast tells the result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean formatRet = CameraAction.getInstance().formatStorage();
                        ToastUtil.showInfo(formatRet ? R.string.text_operation_success : R.string.text_operation_failed, true);
                    }
                }).start();
                break;
            case R.id.tv_format_cancel:
                mFormatDialog.dismiss();
                // Undoes the title change and the hidden list set up by the sil_sdcard_format
                // case.
                mTv_title.setText(R.string.general);
                mLl_generalSetting.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Callback with an int type for a host that registers through
     * setOnGeneralSettingsKindsChangedListener.
     */
    public interface OnGeneralSettingsKindsChangedListener{
        void onGeneralSettingsKindsChange(int type);
    }

    public void setOnGeneralSettingsKindsChangedListener(OnGeneralSettingsKindsChangedListener listener){
        this.kindChangeListener = listener;
    }

}
