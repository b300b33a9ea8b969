/*
 * Runs a settings screen that calibrates the drone and updates the camera and flight-controller
 * firmware. Holding and releasing the calibration button writes a calibration flag of 1 and then 0
 * through SendData and AlogInterface. Tapping a version row either downloads the newest firmware
 * description, zip and .bin, or, when the phone is on the device's network, offers to flash a
 * stored .bin. Flashing is a chain: StartUpgradeFW sends size and checksum, and each CamWrapper
 * event reaching m_FromWrapperHandler and ParseGPCamStatus calls SendRawData for the next step.
 * UpgradeComplete restarts the app.
 */
package com.quavenia.phone.pocketdrone.fragment;

import NordeTo.AlogInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.generalplus.ffmpegLib.ffmpegWrapper;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.Tools.FileOpertion.MFileTools;
import com.lannotix.droneapp.Tools.WifiCheck;
import com.peltarix.CVGoPlusDrone.wifi.SendData;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.activity.FileHelper;
import com.quavenia.phone.pocketdrone.activity.LoginActivity;
import com.quavenia.phone.pocketdrone.bean.UpdateInfo;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;
import com.quavenia.phone.pocketdrone.utils.FileLoader;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.quavenia.phone.pocketdrone.widget.SettingItemoa09Layout;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CameraOA09SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CameraSettingsFragment";
    /**
     * Static, so one upgrade dialog is shared by every instance. SendRawData only sends while it
     * is non-null, so setting it to null after an error or in onDestroyView stops the transfer
     * chain.
     */
    private static ProgressDialog m_DownloadDialog = null;
    private View mRootView;
    private AlertDialog mFormatDialog;
    private TextView mTv_title;
    private OnCameraSettingsKindsChangedListener kindChangeListener;

    private int batteryFlag;

    /**
     * Request code that selectFile passes to startActivityForResult and that onActivityResult
     * checks before it reads the picked file.
     */
    private static final int REQUEST_CHOOSE_FILE = 2;
    /**
     * Path of the file picked in onActivityResult. The confirm dialog shows it and passes it to
     * StartUpgradeFW.
     */
    private String strFilePath = "";

    private boolean isNeedCheckData = false;
    private File droneUpdateFile;

    private RequestQueue requestQueue;

    private WifiCheck wifiCheck;

    /**
     * Prefix that changeConnect compares with the phone's current IP address to decide whether the
     * phone is on the device's own network.
     */
    private static final String QUAVENIA_IP_ADDRESS = "192.168.30";
    /**
     * Kept as a field so the dialog's own button handlers can dismiss it. Each
     * showCameraUpdateDialog call replaces it.
     */
    private androidx.appcompat.app.AlertDialog updateDialog;
    private SettingItemoa09Layout sil_calibration;
    private SettingItemoa09Layout sil_cam_version;
    private SettingItemoa09Layout sil_fly_version;
    private LinearLayout ll_camera_setting;
    private LinearLayout ll_calibration;
    private Button btn_calibration;
    private ProgressBar pb_calibration;
    private void setVideoResolutionItemSelected(boolean isWVGA, boolean is1080P, boolean is720P, boolean isVGA) {
    }

    private void setPhotoResolutionItemSelected(boolean isW16M, boolean is12M, boolean is8M, boolean is5M) {
    }
    /**
     * Created on the thread that builds the fragment, so the delayed calibration runnable runs on
     * that same thread and can touch the views.
     */
    Handler mhandle=new Handler();
    /**
     * Singleton holding control values. The calibration byte written here is sent when aLog is
     * asked to send the control set.
     */
    SendData sendData = SendData.getInstance();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is built on its own and attached by the fragment
        // manager.
        mRootView = View.inflate(getActivity(), R.layout.cameraoa09_setting_layout, null);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first because initListener and initData use the views it finds, and
        // the calibration touch listener uses aLog, which initView assigns.
        initView();
        initListener();
        initData();
    }

    private void initData() {
        // changeConnect needs this helper, so the version rows only work once initData has run.
        wifiCheck = new WifiCheck(getActivity());
        sil_calibration.setItemMore(R.string.calibration);
        // Shows the saved camera version. toString on the default gives an empty value when none
        // was saved.
        sil_cam_version.setItemValue(SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.CAMERA_VERSION, "").toString());
        sil_cam_version.setTouchMoreListener(new SettingItemoa09Layout.touchMore() {
            @Override
            public void touch() {
                // Refuses firmware updates while the takeoff flag is set. The toast is the only
                // effect.
                if (QuaveniaApplication.getInstance().isTakeOff) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_update), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Area 0 selects the camera. StartUpgradeFW checks the file header for this area
                // and passes the area to GPCamSendCVFirmwareUpgrade.
                m_iUpdateArea = 0;
                startToUpdateCamera();
            }
        });
        sil_fly_version.setTouchMoreListener(new SettingItemoa09Layout.touchMore() {
            @Override
            public void touch() {
                if (QuaveniaApplication.getInstance().isTakeOff) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_update), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Area 1 selects the flight controller. StartUpgradeFW skips the header check for
                // this value.
                m_iUpdateArea = 1;

                startToUpdateDrone();
            }
        });
        // Saved flight-controller version, empty when nothing has been stored.
        sil_fly_version.setItemValue(SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.FLI_VERSION, "").toString());


    }

    private void initView() {
        mTv_title = mRootView.findViewById(R.id.tv_camera_settings_title);
        ll_camera_setting = mRootView.findViewById(R.id.ll_camera_setting);
        sil_calibration = mRootView.findViewById(R.id.sil_calibration);
        sil_cam_version = mRootView.findViewById(R.id.sil_cam_version);
        sil_fly_version = mRootView.findViewById(R.id.sil_fly_version);

        ll_calibration = mRootView.findViewById(R.id.ll_calibration);
        btn_calibration = mRootView.findViewById(R.id.btn_calibration);

        pb_calibration = mRootView.findViewById(R.id.pb_calibration);
        pb_calibration.setTranslationZ(5);
        // AlogInterface singleton. The calibration touch handler uses it to send the control set
        // and raise B_send.
        aLog = AlogInterface.getInstance();


    }


    private void initListener() {
        // Switches the page to the calibration panel, unless the takeoff flag is set.
        calibrationListenner = new SettingItemoa09Layout.touchMore() {
            @Override
            public void touch() {
                if (QuaveniaApplication.getInstance().isTakeOff) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_calibration), Toast.LENGTH_SHORT).show();
                    return;
                }
                showCalibration(true);
            }
        };
        camListenner = new SettingItemoa09Layout.touchMore() {
            @Override
            public void touch() {
            }
        };
        flyListenner = new SettingItemoa09Layout.touchMore() {
            @Override
            public void touch() {
            }
        };

        // A touch listener is used instead of a click listener so that press and release can send
        // different values. The press sends 1 and the release sends 0. Returning false leaves the
        // event unconsumed, so the button keeps its normal press handling.
        btn_calibration.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            // The connection is checked on both press and release. Either event is
                            // dropped with a toast when OA09isConnect is false.
                            if (!QuaveniaApplication.getInstance().OA09isConnect) {
                                ToastUtil.showInfo(R.string.connect_quavenia_failed, true);
                                return false;
                            }
                            int fromSetting = QuaveniaApplication.getInstance().fromSetting;
                            btn_calibration.setText(R.string.being_calibration);
                            // The flag is sent, then written again after 20 ms with B_send raised
                            // again, followed by another 100 ms wait. These sleeps run on the
                            // thread that delivers touch events, so that thread waits about 120 ms
                            // before the handler returns.
                            sendData.setCalibration((byte) 0x01);
                            aLog.send_control_set(null);
                            aLog.B_send = true;
                            try {
                                Thread.sleep(20);
                                sendData.setCalibration((byte) 0x01);
                                aLog.B_send = true;
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "tv_calibration:ACTION_DOWN");
                        } else if (MotionEvent.ACTION_UP == event.getAction()) {
                            if (!QuaveniaApplication.getInstance().OA09isConnect) {
                                ToastUtil.showInfo(R.string.connect_quavenia_failed, true);
                                return false;
                            }
                            // On release the flag goes back to 0 and is sent again, ending the
                            // calibration request.
                            sendData.setCalibration((byte) 0x00);
                            aLog.send_control_set(null);
                            Log.d(TAG, "tv_calibration:ACTION_UP");
                            aLog.B_send = true;
                            pb_calibration.setVisibility(View.VISIBLE);
                            // After 4000 ms the progress bar is hidden and the completion text is
                            // shown. This is based only on elapsed time, not on any reply from the
                            // device.
                            mhandle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pb_calibration.setVisibility(View.GONE);
                                    btn_calibration.setText(R.string.completion_calibration);
                                }
                            },4000);
                        }
                        return false;
                    }
                });

        sil_calibration.setTouchMoreListener(calibrationListenner);
    }

    /**
     * Shows exactly one of the two panels: true shows calibration, false shows the general
     * settings.
     */
    private void showCalibration(boolean isCalibration) {
        if (isCalibration) {
            ll_calibration.setVisibility(View.VISIBLE);

            ll_camera_setting.setVisibility(View.GONE);
        } else {
            ll_camera_setting.setVisibility(View.VISIBLE);
            ll_calibration.setVisibility(View.GONE);

        }
    }

    private void setWhichLayoutVisibility(int one, int two, int three) {
        ll_camera_setting.setVisibility(one);
    }

    @Override
    public void onClick(View v) {
        // Both dialog buttons point here, but only the cancel id has a case. It dismisses the
        // format dialog and puts the general title back.
        switch (v.getId()) {
            case R.id.tv_format_cancel:
                mFormatDialog.dismiss();
                mTv_title.setText(R.string.general);
                break;
        }
    }

    private void showFormatConfirmDialog() {
        // The dialog is built once and reused. Later calls only show it again.
        if (mFormatDialog == null) {
            View dialogView = View.inflate(getActivity(), R.layout.format_confirm_dialog, null);
            TextView tv_ok = dialogView.findViewById(R.id.tv_format_ok);
            TextView tv_cancel = dialogView.findViewById(R.id.tv_format_cancel);

            mFormatDialog = new AlertDialog.Builder(getActivity()).create();
            mFormatDialog.setCanceledOnTouchOutside(false);
            final Window dialogWindow = mFormatDialog.getWindow();
            // show() runs before the window width and content view are applied. The width is 350
            // dp converted to pixels by DensityUtil.
            mFormatDialog.show();

            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.width = DensityUtil.dp2px(getActivity(), 350);
            dialogWindow.setAttributes(layoutParams);

            dialogWindow.setContentView(dialogView);
            // Both text views use this fragment as their click listener, so their clicks arrive in
            // onClick.
            setFormatListener(tv_ok, tv_cancel);
        } else {
            mFormatDialog.show();
        }

    }

    private void setFormatListener(TextView tv_ok, TextView tv_cancel) {
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setOnCameraSettingsKindsChangedListener(OnCameraSettingsKindsChangedListener listener) {
        // Stores the listener. Passing null clears it.
        kindChangeListener = listener;
    }

    public interface OnCameraSettingsKindsChangedListener {
        void onCameraSettingsKindsChange(int kind);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers m_FromWrapperHandler to receive CamWrapper status messages. onPause removes it
        // again, so upgrade events are only handled while the fragment is resumed.
        CamWrapper.getComWrapperInstance().SetViewHandler(m_FromWrapperHandler, 0);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "strFilePath onPause");

        // Unregistering means events arriving while paused do not reach ParseGPCamStatus, and the
        // chunk transfer does not move forward meanwhile.
        CamWrapper.getComWrapperInstance().SetViewHandler(null, 0);

    }

    public void selectFile(View v) {
        // Builds a chooser. If the device can resolve the vendor file-manager intent, that intent
        // is primary and GET_CONTENT is added as an extra initial choice. Otherwise the chooser
        // offers only GET_CONTENT.
        Intent target;
        Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
        contentIntent.setType("*/*");
        contentIntent.addCategory("android.intent.category.OPENABLE");
        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        myFilesIntent.addCategory("android.intent.category.DEFAULT");
        if (getActivity().getPackageManager().resolveActivity(myFilesIntent, 0) == null) {
            target = Intent.createChooser(contentIntent, getResources().getString(R.string.Select_file_to_upgrade));
        } else {
            target = Intent.createChooser(myFilesIntent, getResources().getString(R.string.Select_file_to_upgrade));
            target.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{contentIntent});
        }
        try {
            // The picked file comes back in onActivityResult with this request code.
            startActivityForResult(target, REQUEST_CHOOSE_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.No_suitable_File_Manager), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request with RESULT_OK is handled. Every other result is logged as a cancelled
        // choice, and super is still called.
        if ((requestCode == REQUEST_CHOOSE_FILE) && (resultCode == Activity.RESULT_OK)) {
            Uri result = data.getData();
            if (result != null) {
                // FileHelper turns the returned Uri into a file path. A null path ends here with a
                // toast and no dialog.
                strFilePath = FileHelper.getPath(getActivity(), result);
                if (strFilePath == null) {
                    Log.e(TAG, "strFilePath = null");
                    Toast.makeText(getActivity(), "Path = null", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, strFilePath);
                    // Confirmation is required before any data is read or sent.
                    showCheckAlert();
                }
            } else {
                Log.e(TAG, "UnValid File Path");
                Toast.makeText(getActivity(), getResources().getString(R.string.UnValid_File_Path), Toast.LENGTH_SHORT).show();
            }

        } else {
            Log.e(TAG, "Cancel Choose File");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showCheckAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.Upgrade_Firmware));
        builder.setMessage(String.format(getResources().getString(R.string.Upgrade_Firmware_File_Path), strFilePath));
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reads the strFilePath field at click time, so it uses the path that is current
                // when OK is pressed.
                StartUpgradeFW(strFilePath);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.Cancel), null);
        builder.show();
    }

    /**
     * Whether the empty closing chunk has been sent. SendRawData uses it to choose between sending
     * that chunk and sending the upgrade command.
     */
    private boolean _bIsFinish = false;

    // the array buffer of binary data
    private byte[] m_byAryBinData = null;
    /**
     * 0 means camera and 1 means flight controller. It is set by the version row handlers before
     * any upgrade starts.
     */
    private int m_iUpdateArea = 0;
    /**
     * Either of these two 4-byte markers is accepted, compared case-insensitively, at the start of
     * a camera firmware file.
     */
    private static String DEVICE_FW_HEADER = "SPII";
    private static String DEVICE_FW_HEADER2 = "PGps";

    public void StartUpgradeFW(String strFilePath) {
        // Sum of every byte as an unsigned value, sent with the size. For example, bytes 0xFF,
        // 0x01 give 255 + 1 = 256.
        long lCheckSum = 0;
        // Resets the transfer cursor and the finish flag so a new upgrade starts from byte 0.
        m_i32Total = 0;
        m_i32Index = 0;
        _bIsFinish = false;

        Log.e(TAG, "StartUpgradeFW:" + strFilePath);
        File file = new File(strFilePath);
        // The length is cast to int. The limit below keeps accepted files well inside int range.
        int i32Size = (int) file.length();

        // Files over 10,000,000 bytes are rejected with a dialog, and nothing is sent to the
        // device.
        if (i32Size > 10000000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.Upgrade_Firmware_failed));
            builder.setMessage(String.format(getResources().getString(R.string.incorrect_firmware_file), strFilePath));
            builder.setPositiveButton(getResources().getString(R.string.OK), null);
            builder.show();
            return;
        }
        DataInputStream In;
        try {
            // create the array buffer
            m_byAryBinData = new byte[i32Size];

            In = new DataInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that cannot be opened ends the upgrade quietly, with only a stack trace.
            return;
        }
        try {
            // read the binary data into the array buffer
            In.readFully(m_byAryBinData);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // An empty buffer shows Load_File_Fail, and no command is sent.
        if (m_byAryBinData.length <= 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.Load_File_Fail), Toast.LENGTH_SHORT).show();
            return;
        }

        // Arrays.copyOfRange pads with zeros past the end. A 2-byte file therefore gives a header
        // of its two bytes plus two zero bytes, which matches neither marker.
        byte[] byaryHearderData2 = Arrays.copyOfRange(m_byAryBinData, 0, 4);
        try {
            String strTemp = new String(byaryHearderData2, "UTF-8");
            Log.d(TAG, "strTemp:" + strTemp);
            // Only camera updates are header-checked. Area 1 goes straight to the checksum.
            if (m_iUpdateArea != 1) {
                if (!strTemp.equalsIgnoreCase(DEVICE_FW_HEADER)) {
                    if (!strTemp.equalsIgnoreCase(DEVICE_FW_HEADER2)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.Upgrade_Firmware_failed));
                        builder.setMessage(String.format(getResources().getString(R.string.incorrect_firmware_file), strFilePath));
                        builder.setPositiveButton(getResources().getString(R.string.OK), null);
                        builder.show();
                        return;
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i32I = 0; i32I < m_byAryBinData.length; i32I++) {
            lCheckSum += m_byAryBinData[i32I] & 0xff;
        }

        // Index, left and total start as 0, length and length, so index + left always equals total
        // during the transfer.
        m_i32Left = m_byAryBinData.length;
        m_i32Total = m_byAryBinData.length;
        // The dialog must exist before the device replies, because SendRawData sends nothing while
        // it is null.
        showDownloadDialog();

        // Sends size and checksum. The device's reply with CmdID 0 reaches DownloadComplete, which
        // sends the first chunk.
        Log.e(TAG, "GPCamSendCVFirmwareDownload:" + CamWrapper.getComWrapperInstance().GPCamSendCVFirmwareDownload(i32Size, lCheckSum));
        try {
            In.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * A new dialog is only created when none is held. Its range of 100 matches the percentage
     * SendRawData computes.
     */
    private void showDownloadDialog() {
        if (m_DownloadDialog == null) {
            m_DownloadDialog = new ProgressDialog(getActivity());
            m_DownloadDialog.setMessage(getResources().getString(R.string.Downloading));
            m_DownloadDialog.setCanceledOnTouchOutside(false);
            m_DownloadDialog.setMax(100);
            m_DownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_DownloadDialog.show();
        }
    }

    /**
     * Transfer cursor: index is bytes already sent, left is bytes still to send, and total is the
     * file length.
     */
    private int m_i32Index = 0;
    private int m_i32Left = 0;
    private int m_i32Total = 0;

    /**
     * Each call moves one step forward. Example for 2500 bytes: it sends 1024, 1024 and 452 bytes
     * on three calls, then an empty chunk, then the upgrade command. The progress shown at each
     * call is 0, 40, 81, 100 and 100 percent.
     */
    private void SendRawData() {
        byte[] byaryRawData;
        int i32SendLength = 1024;

        // With no dialog nothing is sent, so an error or onDestroyView that sets the dialog to
        // null ends the chain.
        if (m_DownloadDialog != null) {
            int i32Progress = 0;
            // Progress is computed before the chunk is sent. For example, 1024 * 100 / 2500 = 40
            // after integer division. With files capped at 10,000,000 bytes, index * 100 stays
            // below int overflow.
            i32Progress = m_i32Index * 100 / m_i32Total;
            m_DownloadDialog.setProgress(i32Progress);

            if (m_i32Left > 0) {
                // A remainder of exactly 1024 goes to the else branch, which sends the same 1024
                // bytes.
                if (m_i32Left > i32SendLength) {
                    byaryRawData = Arrays.copyOfRange(m_byAryBinData, m_i32Index, m_i32Index + i32SendLength);
                    m_i32Index += i32SendLength;
                    m_i32Left -= i32SendLength;
                } else {
                    byaryRawData = Arrays.copyOfRange(m_byAryBinData, m_i32Index, m_i32Index + m_i32Left);
                    // The last chunk reports its real length, so the device gets the exact count
                    // and not 1024.
                    i32SendLength = m_i32Left;
                    m_i32Index += m_i32Left;
                    m_i32Left -= m_i32Left;
                }
                CamWrapper.getComWrapperInstance().GPCamSendCVFirmwareRawData(i32SendLength, byaryRawData);
            } else {
                // Once all bytes are sent, the next call sends a zero-length chunk and the call
                // after that sends the upgrade command for m_iUpdateArea.
                if (!_bIsFinish) {
                    byaryRawData = new byte[0];
                    CamWrapper.getComWrapperInstance().GPCamSendCVFirmwareRawData(0L, byaryRawData);
                    _bIsFinish = true;
                } else {
                    CamWrapper.getComWrapperInstance().GPCamSendCVFirmwareUpgrade(m_iUpdateArea);
                }
            }

        }

    }


    private void DownloadComplete() {
        // The download acknowledgement and each chunk acknowledgement move the same SendRawData
        // state forward.
        SendRawData();
    }

    private void RawDataComplete() {
        SendRawData();
    }

    private void UpgradeComplete() {
        // Handles the device's report that the upgrade finished: it closes the progress dialog and
        // asks the user to reboot.
        Log.d(TAG, "UpgradeComplete");
        if (m_DownloadDialog != null) {
            if (m_DownloadDialog.isShowing()) {
                m_DownloadDialog.dismiss();
                m_DownloadDialog = null;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.Upgrade_Firmware_successfully));
        builder.setMessage(getResources().getString(R.string.Please_reboot));
        builder.setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // From here on ParseGPCamStatus ignores error events, so teardown errors
                        // do not open failure dialogs over the restart.
                        m_bExit = true;
                        try {
                            AlogInterface.getInstance().CloseSocket();
                            // Saves the UPDATE flag before the process is ended below.
                            SharedPreferencesUtils.setParam(getActivity(), SharedPreferencesUtils.UPDATE, true);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(QuaveniaApplication.getInstance(), LoginActivity.class);
                        // NEW_TASK is needed because the start request uses the application
                        // context instead of an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        QuaveniaApplication.getInstance().startActivity(intent);
                        // The running process ends right after the start request, so no code in
                        // this fragment runs after it.
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                });
        builder.show();
    }

    private void ParseGPCamStatus(Bundle bundle) {
        // Reads the fields that CamWrapper puts in the status bundle. Type 2 with mode 6 carries
        // upgrade progress, and type 3 carries an error code in the first two bytes of Data.
        int i32CmdIndex = bundle.getInt("CmdIndex");
        int i32CmdType = bundle.getInt("CmdType");
        int i32CmdMode = bundle.getInt("CmdMode");
        int i32CmdID = bundle.getInt("CmdID");
        int i32DataSize = bundle.getInt("DataSize");
        byte[] byData = bundle.getByteArray("Data");

        switch (i32CmdType) {
            // event status
            case 2: {
                switch (i32CmdMode) {
                    // CV firmware upgrade command
                    case 6: {
                        // CmdID 0 acknowledges the download command, 1 acknowledges a chunk, and 2
                        // reports the finished upgrade. Other IDs are ignored.
                        switch (i32CmdID) {
                            case 0:
                                DownloadComplete();
                                break;
                            case 1:
                                RawDataComplete();
                                break;
                            case 2:
                                UpgradeComplete();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
            // error message
            case 3: {
                //加上离开当前页面后就不执行
                if (m_bExit == true) {
                    // Error events are ignored once the user has confirmed the finished upgrade.
                    return;
                }
                // Little-endian 16-bit code. Bytes 0xFF, 0xFF give 65535, which is logged as
                // ServerIsBusy. Bytes 0xC0, 0xFF give 192 + 65280 = 65472, which is logged as
                // LostConnection.
                int i32ErrorCode = (byData[0] & 0xFF) + ((byData[1] & 0xFF) << 8);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.Upgrade_Firmware_failed));
                builder.setMessage(getResources().getString(R.string.Error_Code) + i32ErrorCode);
                builder.setPositiveButton(getResources().getString(R.string.OK), null);
                builder.show();
                // Dropping the dialog also stops SendRawData, so any later acknowledgement sends
                // nothing.
                if (m_DownloadDialog != null) {
                    if (m_DownloadDialog.isShowing()) {
                        m_DownloadDialog.dismiss();
                        m_DownloadDialog = null;
                    }
                }

                // Most codes are only logged. LostConnection and SocketClosed also disconnect the
                // camera link.
                switch (i32ErrorCode) {
                    case 65535:
                        Log.e(TAG, "Error_ServerIsBusy ... ");
                        break;
                    case 65534:
                        Log.e(TAG, "Error_InvalidCommand ... ");
                        break;
                    case 65533:
                        Log.e(TAG, "Error_RequestTimeOut ... ");
                        break;
                    case 65532:
                        Log.e(TAG, "Error_ModeError ... ");
                        break;
                    case 65531:
                        Log.e(TAG, "Error_NoStorage ... ");
                        break;
                    case 65530:
                        Log.e(TAG, "Error_WriteFail ... ");
                        break;
                    case 65529:
                        Log.e(TAG, "Error_GetFileListFail ... ");
                        break;
                    case 65528:
                        Log.e(TAG, "Error_GetThumbnailFail ... ");
                        break;
                    case 65527:
                        Log.e(TAG, "Error_FullStorage ... ");
                        break;
                    case 65472:
                        Log.e(TAG, "Error_LostConnection ...");
                        FinishToMainController();
                        break;
                    case 65473:
                        Log.e(TAG, "Error_SocketClosed ... ");
                        FinishToMainController();
                        break;
                }
            }
            break;
        }
    }

    private void FinishToMainController() {
        // Only disconnects the CamWrapper link. No screen is closed here.
        CamWrapper.getComWrapperInstance().GPCamDisconnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog reference is cleared only if it was showing.
        if (m_DownloadDialog != null) {
            if (m_DownloadDialog.isShowing()) {
                m_DownloadDialog.dismiss();
                m_DownloadDialog = null;
            }
        }

        // Clears queued commands before unregistering the handler and disconnecting, so no queued
        // command is sent after the view is gone.
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();

        CamWrapper.getComWrapperInstance().SetViewHandler(null, 0);

        CamWrapper.getComWrapperInstance().GPCamDisconnect();
    }


    /**
     * Set once the user confirms the finished upgrade. It blocks error dialogs while the app shuts
     * down.
     */
    private boolean m_bExit = false;
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * fragment. CamWrapper delivers status as what 0 with a bundle, and other what values are only
     * logged.
     */
    private Handler m_FromWrapperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "m_FromWrapperHandler msg.what:" + msg.what);
            switch (msg.what) {
                // status event
                case 0: {
                    Bundle bundle = msg.getData();
                    ParseGPCamStatus(bundle);
                }
                break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6767: {
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.update_error, true);
                    break;
                }
                case 26: {
                    // The payload is unboxed to int, so a message 26 whose obj is not an Integer
                    // would throw. A payload of 7 closes the dialog after 66 seconds without a
                    // toast.
                    if (((int) msg.obj) == 7) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();
                            }
                        }, 66 * 1000);

                    } else {
                        ToastUtil.showInfo(R.string.update_error, true);
                        MyProgressDialog.closeProgressDialog();
                    }
                    break;
                }
                case 130: {
                    ToastUtil.showInfo(R.string.update_error, true);
                    MyProgressDialog.closeProgressDialog();
                    break;
                }
            }
        }
    };
    /**
     * Assigned in initView and used by the calibration touch handler.
     */
    AlogInterface aLog;
    SettingItemoa09Layout.touchMore calibrationListenner;
    SettingItemoa09Layout.touchMore camListenner;
    SettingItemoa09Layout.touchMore flyListenner;

    //自己升级部分代码

    private void startToUpdateDrone() {
        // On the device's network, changeConnect also closes the control socket and stops video,
        // and only stored files are checked. Elsewhere the online description is fetched.
        if (changeConnect()) {
            checkFliVersion();
        } else {
            getNewestDroneVersion();
        }
    }

    private void getNewestDroneVersion() {
        // The update host comes from a system property with a fallback. The path names the
        // flight-controller description.
        String URL = "http://" + System.getProperty("pocketoa.update.host", "update.example") + "/update/oa09_fly/flyOA09.xml";
        parseXML(URL);
    }

    private void startToUpdateCamera() {
        // Same split as startToUpdateDrone, but for the camera files and the camera version keys.
        if (changeConnect()) {
            checkCameraVersion();
        } else {
            getNewestCameraVersion();
        }
    }

    private void getNewestCameraVersion() {
        // Camera description path on the same host as the flight one.
        String URL = "http://" + System.getProperty("pocketoa.update.host", "update.example") + "/update/oa09_camera/camOA09.xml";
        parseXML(URL);
    }

    private void parseXML(String URL) {
        // A new queue is made on every call and kept in requestQueue. downloadNewestVersion reuses
        // it, so it must only run after parseXML.
        requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String data = null;
                try {
                    // Volley's StringRequest decodes the body as ISO-8859-1 when the headers give
                    // no charset. Turning it back into those bytes and decoding as UTF-8 gives
                    // back UTF-8 text.
                    data = new String(response.getBytes("ISO-8859-1"), "utf-8");
                    // An empty body ends here with no message.
                    if (!TextUtils.isEmpty(data)) {
                        UpdateInfo updateInfo = parseXMLData(data);
                        // A null result means no update tag was parsed, so the user sees an error
                        // and nothing is downloaded.
                        if (updateInfo == null) {
                            ToastUtil.showInfo(R.string.get_update_data_error, true);
                            return;
                        }
                        Log.e("AeeDebug", "onResponse: --->updateInfo==" + updateInfo.toString());
                        getUpdateData(updateInfo);

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showInfo(R.string.get_update_data_error, true);

            }
        });
        requestQueue.add(stringRequest);
    }

    private void getUpdateData(UpdateInfo updateInfo) {
        // A name containing CAMOA09 selects the camera branch. Any other name is treated as
        // flight-controller firmware.
        if (updateInfo.getName().contains("CAMOA09")) {
            String cameraVersion = (String) SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "0");
            Log.e("AeeDebug", "getUpdateData:-->cameraVersion === " + cameraVersion);
            // Plain string comparison against the stored online version, which is "0" if none is
            // stored. Any difference, older or newer, starts a download.
            if (!updateInfo.getVersion().equals(cameraVersion)) {//如果版本号不相等，那么就更新
                downloadNewestVersion(updateInfo);
            } else {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA1" + File.separator + "CAMOA09" + File.separator +"CAMOA09.bin");
                // The same version is re-downloaded when its .bin is missing. Otherwise the user
                // is told they already have the newest.
                if (file.exists()) {//判断文件是否存在,如果bin文件存在,那么不用下载最新版本.如果不存在.那就下载最新版本.否则没法更新
                    ToastUtil.showInfo(R.string.current_newest_version, true);
                } else {
                    downloadNewestVersion(updateInfo);
                }
            }
        } else {
            String droneVersion = (String) SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.FLI_ONLINE_VERSION, "0");
            Log.e("AeeDebug", "getUpdateData:-->droneVersion === " + droneVersion);
            if (!updateInfo.getVersion().equals(droneVersion)) {
                downloadNewestVersion(updateInfo);
            } else {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA1" + File.separator + "FLYOA09" + File.separator +"FLYOA09.bin");
                if (file.exists()) {
                    ToastUtil.showInfo(R.string.current_newest_version, true);
                } else {
                    downloadNewestVersion(updateInfo);
                }
            }
        }
    }

    private void downloadNewestVersion(UpdateInfo updateInfo) {
        // Keeps only the last path segment of the advertised name. saveDownloadFile uses it to
        // choose the folder and derive the .bin name.
        final String downloadName = new File(updateInfo.getName()).getName();
        String url = updateInfo.getUrl();
        final String version = updateInfo.getVersion();
        Log.e("AeeDebug", "downloadNewestVersion: --->url===" + url);
        // Closed on download error or after a successful unzip in saveDownloadFile.
        MyProgressDialog.showProgressDialog(getActivity(), R.string.dialog_downloading);
        // The cache callbacks store and return nothing, and caching is turned off, so every
        // request fetches the file again.
        FileLoader fileLoader = new FileLoader(requestQueue, new FileLoader.FileCache() {
            @Override
            public byte[] getData(String key) {
                return new byte[0];
            }

            @Override
            public void putData(String key, byte[] data) {

            }
        });
        fileLoader.setUseCache(false);
        fileLoader.setMustRunMainThread(false);
        fileLoader.get(url, new FileLoader.FileListener() {
            @Override
            public void onResponse(FileLoader.FileContainer response, boolean isImmediate) {
                byte[] data = response.getData();
                // Saving and unzipping run inside this callback with the downloaded bytes.
                saveDownloadFile(downloadName, data, version);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showInfo(R.string.download_error, true);
                MyProgressDialog.closeProgressDialog();
            }
        });

    }

    private void saveDownloadFile(String downloadName, byte[] data, String version) {
        File fileDir;
        // The folder is chosen from the file name. The camera and flight folders are the same ones
        // that getUpdateData and the version checks look in.
        if (downloadName.contains("CAMOA09")) {//表示下载的文件不是飞机的
            fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA1" + File.separator + "CAMOA09");
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        } else {//飞机的
            fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA1" + File.separator + "FLYOA09");
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }
        // Empties the folder before writing, so only the new zip and its .bin remain afterwards.
        delDir(fileDir);//删除上一次的版本
        File file = new File(fileDir + File.separator + downloadName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            // The zip must be fully written before upZipFile opens it again by path.
            fos.flush();
            if (downloadName.contains("CAMOA09")) {//解压zip
                Log.e("AeeDebug", "saveDownloadFile: --->downloadName===" + downloadName);
                // Takes the text before the character ahead of the first "z" and adds ".bin". For
                // example, "CAMOA09.zip" has "z" at index 8, so substring(0, 7) gives "CAMOA09"
                // and the result is "CAMOA09.bin". A name with no "z" gives a negative end index,
                // and substring throws.
                String substring = downloadName.substring(0, downloadName.indexOf("z") - 1) + ".bin";
                Log.e("AeeDebug", "saveDownloadFile: --->substring===" + substring);
                boolean zipSuccess = upZipFile(file.getAbsolutePath(), fileDir.getAbsolutePath(), substring);
                Log.e("AeeDebug", "saveDownloadFile: -->zipSuccess==" + zipSuccess);
                // If unzipping fails the version is not saved, so the next online check sees a
                // different version and downloads again.
                if (zipSuccess) {
                    SharedPreferencesUtils.setParam(getActivity(), SharedPreferencesUtils.CAMERA_ONLINE_VERSION, version);//保存摄像头在线版本号
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.download_complete, true);
                }
            } else {
                Log.e("AeeDebug", "saveDownloadFile: --->downloadName===" + downloadName);
                // Same name derivation as the camera branch. The flight check expects
                // "FLYOA09.bin" in the flight folder.
                String substring = downloadName.substring(0, downloadName.indexOf("z") - 1) + ".bin";
                Log.e("AeeDebug", "saveDownloadFile: --->substring===" + substring);
                boolean zipSuccess = upZipFile(file.getAbsolutePath(), fileDir.getAbsolutePath(), substring);
                Log.e("AeeDebug", "saveDownloadFile: -->zipSuccess==" + zipSuccess);
                if (zipSuccess) {
                    SharedPreferencesUtils.setParam(getActivity(), SharedPreferencesUtils.FLI_ONLINE_VERSION, version);
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.download_complete, true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void delDir(File file) {
        // Deletes every file in the folder and in its subfolders, but keeps the folders
        // themselves.
        if (file.exists()) {// 判断文件是否存在
            File[] files = file.listFiles();// 声明目录下所有的文件 files[];
            for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
                if (files[i].isDirectory()) {
                    // Recurses into each subfolder so its files are deleted too.
                    delDir(new File(file, files[i].getName()));// 递归清空子目录
                } else {
                    files[i].delete();// 删除子文件
                }
            }
        }
    }

    /**
     * Extracts the zip into newPath. Every file entry is written to the one fixed name given by
     * the caller, so with several entries the last one extracted stays. After extraction the zip
     * itself is deleted. The result is false when the zip cannot be opened, an output file cannot
     * be created or a read fails.
     */
    private boolean upZipFile(String oldPath, String newPath, String downloadName) {
        File outFile = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(oldPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        ZipEntry zipEntry = null;
        byte[] buffer = new byte[1024];
        while (entries.hasMoreElements()) {
            zipEntry = entries.nextElement();
            InputStream in = null;
            try {
                if (zipEntry.isDirectory()) {
                    File entryDir = new File(newPath, zipEntry.getName());
                    // Directory entries are created with mkdir, so their parent folders must
                    // already exist.
                    entryDir.mkdir();
                } else {
                    Log.e("AeeDebug", "upZipFile----> ze.getName()==" + zipEntry.getName());
                    // The output name comes from the caller, not from the entry, so the result
                    // always lands at the path the version checks look for.
                    outFile = getRealFileName(newPath, downloadName);
                    OutputStream os;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(outFile));
                    } catch (FileNotFoundException e) {
                        return false;
                    }
                    in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    int readLen = 0;
                    // Copies in 1024-byte blocks until read returns -1.
                    while ((readLen = in.read(buffer, 0, 1024)) != -1) {
                        os.write(buffer, 0, readLen);
                    }
                    in.close();
                    os.close();
                }
            } catch (IOException e) {
                return false;
            }
        }

        try {
            zipFile.close();
            File file = new File(oldPath);
            if (file.exists()) {
                // The zip is removed only after it has been closed, so just the extracted .bin
                // stays in the folder.
                file.delete();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Turns a relative name into a file under baseDir and creates any folders it names. For
     * example, "a/b.bin" creates baseDir/a and returns baseDir/a/b.bin, while "CAMOA09.bin"
     * returns baseDir/CAMOA09.bin. Backslashes are treated as slashes.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        String dirs[] = absFileName.replace("\\", "/").split("/");
        File ret = new File(baseDir);
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                ret = new File(ret, dirs[i]);
            }
            if (!ret.exists())
                ret.mkdirs();
            ret = new File(ret, dirs[dirs.length - 1]);
            return ret;
        }
        ret = new File(ret, absFileName.replace("\\", "/"));
        return ret;
    }

    /**
     * Walks the XML with a pull parser. An update tag creates a new UpdateInfo, and the child tags
     * fill it only after one has been created. Returns null when no update tag appears. Any
     * exception, such as a size that is not a number, is caught and whatever was filled in so far
     * is returned.
     */
    private UpdateInfo parseXMLData(String data) {
        UpdateInfo updateInfo = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(data));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("update".equals(nodeName)) {
                            // A second update tag replaces the first object, so the last one in
                            // the document wins.
                            updateInfo = new UpdateInfo();
                        } else if ("time".equals(nodeName)) {
                            String updateTime = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setTime(updateTime);
                            }
                        } else if ("version".equals(nodeName)) {
                            String updateVersion = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setVersion(updateVersion);
                            }
                        } else if ("name".equals(nodeName)) {
                            String updateName = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setName(updateName);
                            }
                        } else if ("size".equals(nodeName)) {
                            String size = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setSize(Integer.parseInt(size));
                            }
                        } else if ("log".equals(nodeName)) {
                            String log = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setLog(log);
                            }
                        } else if ("url".equals(nodeName)) {
                            String updateUrl = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setUrl(updateUrl);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // Moves to the next event. nextText has already consumed each field's text and end
                // tag.
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateInfo;
    }

    private void checkCameraVersion() {
        // Stored as a string, so the Object compares correctly with "0" below.
        Object cameraOnlineVersion = SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "0").toString();
        Log.e(TAG, "checkCameraVersion:--->cameraOnlineVersion ==" + cameraOnlineVersion);
        // "0" means no online version has been saved yet. A stored .bin can still be offered in
        // that case.
        if (cameraOnlineVersion.equals("0")) {//在线版本为空,表示最新的在线版本没有到本地
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA1" + File.separator + "CAMOA09" + File.separator +"CAMOA09.bin");
            if (file.exists()) {
                showCameraUpdateDialog(file);
            }else {
                ToastUtil.showInfo(R.string.pls_check_new_online, true);
            }
        } else {
            //获取当前摄像头版本
            Object cameraCurrentVersion = SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.CAMERA_VERSION, "");
            if (!TextUtils.isEmpty(cameraCurrentVersion.toString())) {
                String curVersion = cameraCurrentVersion.toString();
                // Drops the first character. For example, "v1.2.3" becomes "1.2.3".
                curVersion = curVersion.substring(1, curVersion.length());
                //参数版本名称格式为v1.1.1这种格式
                String[] versionNames = curVersion.split("\\.");
                int curVersionCode = 0;
                if (versionNames.length == 3) {
                    // Three parts are weighted 100, 10 and 1. For example, 1.2.3 gives 123, so an
                    // online version "130" counts as newer. Two parts give 10 and 1, so 1.5 gives
                    // 15. A non-numeric part throws NumberFormatException.
                    curVersionCode = Integer.parseInt(versionNames[0]) * 100 + Integer.parseInt(versionNames[1]) * 10 + Integer.parseInt(versionNames[2]);
                } else if (versionNames.length == 2) {
                    curVersionCode = Integer.parseInt(versionNames[0]) * 10 + Integer.parseInt(versionNames[1]);
                } else if (versionNames.length == 1) {
                    curVersionCode = Integer.parseInt(versionNames[0]);
                }

                // The online version must be a plain integer string for this parse to succeed.
                if (curVersionCode < Integer.parseInt(cameraOnlineVersion.toString())) {//当前版本小于最新版本，分两种情况：
                    //1. 已经下载到本地
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +"QUAVENIA1" + File.separator +"CAMOA09" + File.separator +"CAMOA09.bin");
                    if (file.exists()) {
                        showCameraUpdateDialog(file);
                    } else {//2. 未下载到本地
                        ToastUtil.showInfo(R.string.pls_check_new_online, true);
                    }
                } else {//如果当前版本不小于最新版本那么提示当前版本为最新版本
                    ToastUtil.showInfo(R.string.current_newest_version, true);
                }

            }
        }
    }
    private void checkFliVersion() {
        // Same flow as checkCameraVersion, but using the flight-controller keys and folder.
        Object fliOnlineVersion = SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.FLI_ONLINE_VERSION, "0").toString();
        Log.e(TAG, "fliOnlineVersion:--->fliOnlineVersion ==" + fliOnlineVersion);
        Object flicurVersion = SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.FLI_VERSION, "");
        Log.e(TAG, "flicurVersion: -->flicurVersion ==" + flicurVersion);
        if (fliOnlineVersion.equals("0")) {//在线版本为空,表示最新的在线版本没有到本地
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA1" + File.separator + "FLYOA09" + File.separator +"FLYOA09.bin");
            if (file.exists()) {//查看固件文件是否存在
                // The same dialog is used for both kinds. It chooses the flight title from the
                // file's path.
                showCameraUpdateDialog(file);
            }else {
                ToastUtil.showInfo(R.string.pls_check_new_online, true);
            }
        } else {
            Object fliCurrentVersion = SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.FLI_VERSION, "");
            if (!TextUtils.isEmpty(fliCurrentVersion.toString())) {
                String curVersion = fliCurrentVersion.toString();
                // An empty stored version skips everything below, so no message is shown.
                curVersion = curVersion.substring(1, curVersion.length());
                //参数版本名称格式为v1.1.1这种格式
                String[] versionNames = curVersion.split("\\.");
                int curVersionCode = 0;
                if (versionNames.length == 3) {
                    curVersionCode = Integer.parseInt(versionNames[0]) * 100 + Integer.parseInt(versionNames[1]) * 10 + Integer.parseInt(versionNames[2]);
                } else if (versionNames.length == 2) {
                    curVersionCode = Integer.parseInt(versionNames[0]) * 10 + Integer.parseInt(versionNames[1]);
                } else if (versionNames.length == 1) {
                    curVersionCode = Integer.parseInt(versionNames[0]);
                }

                if (curVersionCode < Integer.parseInt(fliOnlineVersion.toString())) {//当前版本小于最新版本，分两种情况：
                    //1. 已经下载到本地
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +"QUAVENIA1" + File.separator +"FLYOA09" + File.separator +"FLYOA09.bin");
                    if (file.exists()) {
                        showCameraUpdateDialog(file);
                    } else {//2. 未下载到本地
                        ToastUtil.showInfo(R.string.pls_check_new_online, true);
                    }
                } else {//如果当前版本不小于最新版本那么提示当前版本为最新版本
                    ToastUtil.showInfo(R.string.current_newest_version, true);
                }

            }
        }

    }

    private File checkFWFileExists(String updateDroneFileName) {
        // Returns the first file in the list MFileTools gives for this directory, or null when the
        // list is empty.
        List<File> fileList = MFileTools.getFilesOrderByDate(updateDroneFileName);//获取对应目录下的所有文件
        if (fileList.size() > 0) {
            return fileList.get(0);
        } else {
            return null;
        }
    }

    private void showCameraUpdateDialog(final File updateFile) {
        int resTitleId = 0;
        // The drone title is used only when the path has "FLY" and no "CAM". Any other path gets
        // the camera title.
        if (!updateFile.getPath().contains("CAM") && updateFile.getPath().contains("FLY")) {
            resTitleId = R.string.update_drone;
        } else {
            resTitleId = R.string.update_camera;
        }
        // The connection to the camera service starts in the background when the dialog opens, so
        // it can be ready by the time the user confirms.
        m_connectGPWifiDeviceThread = new Thread(new ConnectGPWifiDeviceRunnable());
        m_connectGPWifiDeviceThread.start();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning).setTitle(resTitleId).setMessage(R.string.update_camera_message);
        // Not cancellable, so the user must pick one of the two buttons. Both of them dismiss the
        // dialog themselves.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDialog.dismiss();
                // Sets the shared speed_limit value to 20, then waits 20 ms on the dialog's thread
                // before starting the upgrade.
                SharedPreferencesUtils.speed_limit = 20;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Starts the transfer with the file's path. m_iUpdateArea was already set by the
                // row that was tapped.
                StartUpgradeFW(updateFile.getPath());

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNeedCheckData = false;
                updateDialog.dismiss();
                // Cancelling clears queued commands, unregisters the status handler and
                // disconnects. onResume registers the handler again.
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();

                CamWrapper.getComWrapperInstance().SetViewHandler(null, 0);

                CamWrapper.getComWrapperInstance().GPCamDisconnect();

            }
        });

        updateDialog = builder.create();
        updateDialog.show();
    }

    private void updateCameraFW(File updateFile) {
        // Checks in order that the file exists, that the camera reports an SD card, and that a
        // custom property written with the file length reads back "0". Only then does it show
        // progress and write the second property to start the update.
        if (updateFile.exists()) {
            if (CameraFunctionUtils.getInstance().checkSdcardExist()) {
                CameraFunctionUtils.getInstance().setCustomProperties(0xd814, String.valueOf(updateFile.length()));
                if (CameraFunctionUtils.getInstance().getCustomProperties(0xd814).equals("0")) {//容量够,可以升级
                    MyProgressDialog.showProgressDialog(getActivity(), R.string.camera_update);
                    CameraFunctionUtils.getInstance().setCustomProperties(0xd813, String.valueOf(1));
                } else {//容量不够
                    ToastUtil.showInfo(R.string.sd_card_shortage, true);
                }
            } else {
                ToastUtil.showInfo(R.string.no_sdcard, true);
            }
        } else {
            ToastUtil.showInfo(R.string.update_file_not_exists, true);
        }

    }

    /**
     * Returns true only when the phone's IP starts with the device prefix. In that case it first
     * closes the AlogInterface socket, stops the video decoder and waits 20 ms. A null or empty
     * address returns false.
     */
    private boolean changeConnect() {
        String connectIpAddress = wifiCheck.getConnectIpAddress();
        Log.e(TAG, "getCurrentWifiList: connectIpAddress ==" + connectIpAddress);
        if (!TextUtils.isEmpty(connectIpAddress)) {
            if (connectIpAddress.startsWith(QUAVENIA_IP_ADDRESS)) {
                try {

                    AlogInterface.getInstance().CloseSocket();
                    ffmpegWrapper.getInstance();
                    ffmpegWrapper.naStop();
                    Thread.sleep(20);

                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Connects CamWrapper to the camera at the phone's subnet address ending in .1 on port 8081.
     * It polls the status every 500 ms, then on the UI thread offers the Wi-Fi picker if no
     * connection was made.
     */
    class ConnectGPWifiDeviceRunnable implements Runnable {
        private boolean bCheckWifiStatus = false;
        private int i32RetryCheckWifiStatusCount = 100;
        private int i32CheckWifiStatusDelayTime = 200;
        private boolean bCheckConnectStatus = false;
        private int i32Status;

        /**
         * Decremented only on disconnecting (3) and disconnected (10) states. At 500 ms per poll
         * that allows about 10 seconds of those states. States 0 and 1 keep the loop going without
         * any count.
         */
        private int i32RetryCount = 20;

        @Override
        public void run() {
            // Each dialog builds a new runnable with this flag false, so the 1-second wait is
            // skipped at the start.
            if (true == bCheckConnectStatus) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (null != wifiManager.getConnectionInfo()) {
                int i32Addr = wifiManager.getConnectionInfo().getIpAddress();
                // An IP of 0 means no address, so no connection is tried and the picker prompt
                // follows.
                if (0 == i32Addr) {
                    bCheckWifiStatus = false;
                } else {
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        // WifiManager gives the first octet in the lowest byte. Reversing the
                        // bytes on little-endian devices puts it first in BigInteger's big-endian
                        // byte array.
                        i32Addr = Integer.reverseBytes(i32Addr);
                    }

                    byte[] byaryAddr = BigInteger.valueOf(i32Addr).toByteArray();
                    // For a phone address a.b.c.d the device address becomes a.b.c.1, unless a
                    // system property overrides it.
                    CamWrapper.COMMAND_URL = System.getProperty("pocketoa.camera.host", "" + (0xFF & byaryAddr[0]) + "." + (0xFF & byaryAddr[1]) + "." + (0xFF & byaryAddr[2]) + ".1");
                    bCheckWifiStatus = true;
                }
            }
            if (bCheckWifiStatus == true) {
                // One connect request. The loop below only polls the status and never reconnects.
                CamWrapper.getComWrapperInstance().GPCamConnectToDevice(CamWrapper.COMMAND_URL, 8081);
                while (true == bCheckWifiStatus) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    i32Status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
                    switch (i32Status) {
                        // none
                        case 0:
                            bCheckConnectStatus = false;
                            bCheckWifiStatus = true;
                            break;
                        // connecting
                        case 1:
                            bCheckConnectStatus = false;
                            bCheckWifiStatus = true;
                            break;
                        // connected
                        case 2:
                            // Connected ends the loop and sets the success flag that the UI
                            // runnable checks.
                            bCheckConnectStatus = true;
                            bCheckWifiStatus = false;
                            i32Status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
                            break;
                        // disconnecting
                        case 3:
                            i32RetryCount--;
                            // After the retries are used up, the link is disconnected and the loop
                            // ends with no success flag.
                            if (0 == i32RetryCount) {
                                bCheckConnectStatus = false;
                                bCheckWifiStatus = false;
                                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                            }
                            break;
                        // disconnected
                        case 10:
                            i32RetryCount--;
                            if (0 == i32RetryCount) {
                                bCheckConnectStatus = false;
                                bCheckWifiStatus = false;
                                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                            }
                            break;
                    }

                }
            }

            // The loop can outlast the screen. With no activity there is nothing to show a prompt
            // on, so the method returns.
            if (getActivity() == null) {
                return;
            }
            // The toast and the picker are started on the UI thread because this runnable runs on
            // a background thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bCheckConnectStatus != true) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_control), Toast.LENGTH_SHORT).show();
                        try {
                            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                            // Any failure to open the Wi-Fi picker is ignored, so the toast is the
                            // only feedback.
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });

            // Clears the field once the attempt ends. A new dialog starts a new thread.
            m_connectGPWifiDeviceThread = null;
        }
    }

    /**
     * Thread running the current connection attempt, set by showCameraUpdateDialog.
     */
    Thread m_connectGPWifiDeviceThread;

}
