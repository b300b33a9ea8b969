/*
 * Runs firmware updates for the flight controller and the camera from one settings screen. It
 * compares stored online versions with the versions the connected hardware reports, downloads and
 * unzips packages into QUAVENIA/DroneVersion or QUAVENIA/CameraVersion on external storage, and
 * streams the chosen file to the hardware through FlyControl. Flight-controller replies reach
 * myHandler with what RECEIVE_UPDATE_DATA, and arg1 picks the next step: bootloader entry,
 * 65532-byte chunks, a checksum step, then a restart. Camera firmware goes out as 30720-byte
 * framed packets, and after the first each one is sent only once myHandler accepts an
 * acknowledgement. Sends go through a single-thread executor, so frames leave in submission order,
 * while EventBus telemetry feeds the battery flag that gates camera updates.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.norveto.quavenia.pocketoa.R;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.Tools.FileOpertion.MFileTools;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.bean.ReceiveFlightData;
import com.quavenia.phone.pocketdrone.bean.UpdateInfo;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyControl;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyDataReceive;
import com.quavenia.phone.pocketdrone.utils.CRC;
import com.quavenia.phone.pocketdrone.utils.FileLoader;
import com.quavenia.phone.pocketdrone.utils.IntegerConversion;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the click listener for its own four buttons. EventBus registration follows onStart and
 * onStop, so telemetry only arrives while the fragment is started.
 */
public class UpdateFragment extends BaseFragment implements View.OnClickListener {

    private View mRootView;

    private ImageView mIv_back;
    private TextView mTv_update;
    private TextView mTv_camera_update;

    /**
     * Firmware file picked in the drone dialog. The handler reopens it for the first pass and
     * again for each resend pass after a checksum mismatch.
     */
    private File droneUpdateFile;
    /**
     * Created by parseXML and reused by downloadNewestVersion's FileLoader, which is only reached
     * from parseXML's response.
     */
    private RequestQueue requestQueue;
    /**
     * Holds whichever dialog was created last. The button listeners dismiss through this field,
     * not through the DialogInterface they receive.
     */
    private AlertDialog updateDialog;

    // 飞控数据帧的起始和结束标志
    private final static byte START_MARK = (byte) Integer.parseInt("CC", 16);
    /**
     * A valid telemetry frame has START_MARK at index 0 and END_MARK at index 17 of an 18-byte
     * array.
     */
    private final static byte END_MARK = (byte) Integer.parseInt("33", 16);
    private final static int RECEIVE_FLIGHT_DATA_LENGHT = 18;
    /**
     * Message.what value for flight-controller update replies delivered to myHandler.
     */
    public final static int RECEIVE_UPDATE_DATA = 1;
    /**
     * Raw telemetry frame from the latest event, replaced on every event whether or not it passes
     * the checks.
     */
    private byte[] receiveFlightData;
    /**
     * Holds the telemetry flag byte masked with 6, so it is 0, 2, 4 or 6. It starts at 0, and at 0
     * the camera dialog refuses to update until a valid frame has set it.
     */
    private int batteryFlag;

    private TextView mTv_add_buy;

    /**
     * Created lazily and recreated if shut down. Everything queued through it runs on one thread,
     * in the order it was submitted.
     */
    private ExecutorService mThreadExecutor;
    // 相机固件压缩包的大小
    private long cameraFWSize;
    // 相机固件包的总包数
    private int totalCameraPackageSize;
    /**
     * 20 * 1024 * 3 / 2 = 30720 bytes. Every camera packet carries this much payload except
     * possibly the last one.
     */
    public final static int CAMERA_UPDATE_SIZE = 20 * 1024 * 3 / 2;
    /**
     * One-byte marker at the front of each camera packet. getCRCData is never fed this byte.
     */
    public final static byte[] CAMERA_HEADER = {(byte) 0x66};
    /**
     * The stream position is the only record of how much camera firmware has already gone out.
     * Each writeCameraData call reads on from where the last one stopped.
     */
    private FileInputStream camFis;
    /**
     * Set in startToUpdate on the first drone update and in the delayed camera-transfer runnable.
     * The send paths use it directly, so one of those must have run first.
     */
    private FlyControl mFlyControl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent. initListener must run after initView, because it
        // uses the fields initView fills.
        mRootView = View.inflate(getActivity(), R.layout.update_layout, null);

        initView();
        initListener();

        return mRootView;
    }

    private void initView() {
        mIv_back = mRootView.findViewById(R.id.iv_update_back);
        mTv_update = mRootView.findViewById(R.id.tv_drone_update);
        mTv_camera_update = mRootView.findViewById(R.id.tv_camera_update);
        mTv_add_buy = mRootView.findViewById(R.id.tv_add_buy);
    }

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mTv_update.setOnClickListener(this);
        mTv_camera_update.setOnClickListener(this);
        mTv_add_buy.setOnClickListener(this);
    }

    /**
     * Limits connect8889Socket to one call per fragment instance. Later drone updates reuse that
     * connection and the mFlyControl assigned alongside it.
     */
    private boolean isFirstConnectReceiverSocket = true;
    /**
     * Set by the handler when arg1 is 0, or by the five-second timeout in startToUpdate. Either
     * one ends the probe loop there.
     */
    private boolean isEnterBootLoader = false;
    /**
     * Becomes true once the short final chunk is queued. After that, replies move on to the CRC
     * and restart steps instead of reading more file data.
     */
    private boolean isSendUpdateFileDataDone = false;
    /**
     * Marks that the restart step has been taken, whether the checksum matched or not. Another
     * reply after a mismatch then falls into the resend branch.
     */
    private boolean isSendRestartDataDone = false;
    /**
     * Ensures the CRC step's send happens once per pass before the restart step.
     */
    private boolean isSendCRCCheckDataDone = false;
    /**
     * Lets the chunk branch show the progress dialog once per update instead of once per reply.
     */
    private boolean isUpdatingDialogShown = false;
    /**
     * Opened when reply 1 arrives or when a resend pass begins, and closed by sendUpdateFileData
     * after the final chunk.
     */
    private FileInputStream fis = null;
    private boolean isSendEndOrder = true;
    /**
     * Turned on by either update button and off by both cancel buttons and onStop. Telemetry
     * frames are parsed only while it is true.
     */
    private boolean isNeedCheckData = false;

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop. EventBus rejects a second registration of the same
        // subscriber, so the two must stay balanced.
        EventBus.getDefault().register(this);
    }

    /**
     * ThreadMode.MAIN delivers frames on the main thread, the same thread that reads batteryFlag
     * in the camera dialog. Priority 100 puts this subscriber ahead of lower-priority
     * ReceiveFlightData subscribers.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void getReceiveFlightData(ReceiveFlightData receiveFlightData) {
        this.receiveFlightData = receiveFlightData.getReceiveData();
        parseFlightData(this.receiveFlightData);
    }

    /**
     * Accepts a frame only when checking is on, the length is 18, both marks match, the type byte
     * matches and the XOR checksum agrees. Any failed check leaves batteryFlag at its previous
     * value.
     */
    private void parseFlightData(byte[] mReceiveBytes) {
        if (isNeedCheckData) {
            if (mReceiveBytes != null && mReceiveBytes.length == RECEIVE_FLIGHT_DATA_LENGHT) {
                byte end = mReceiveBytes[17];
                byte start = mReceiveBytes[0];
                if (end == END_MARK && start == START_MARK) {
                    byte flyDataPackType = mReceiveBytes[1];
                    if (flyDataPackType == (byte) -123) {
                        byte flag = mReceiveBytes[3];
                        byte check = mReceiveBytes[16];
                        // XOR of bytes 1 through 15 must equal byte 16. For example, if bytes 1 to
                        // 15 XOR to 0x9A, byte 16 must be 0x9A. Both sides are bytes widened the
                        // same way, so comparing them as ints is exact.
                        int calculatedCheckSum = checkSum(flyDataPackType, mReceiveBytes[2], flag, mReceiveBytes[4], mReceiveBytes[5],
                                mReceiveBytes[6], mReceiveBytes[7], mReceiveBytes[8], mReceiveBytes[9],
                                mReceiveBytes[10], mReceiveBytes[11], mReceiveBytes[12], mReceiveBytes[13],
                                mReceiveBytes[14], mReceiveBytes[15]);
                        if (calculatedCheckSum == check) {
                            // Keeps bits 1 and 2 of the flag: 0x07 gives 6, 0x05 gives 4, 0x03
                            // gives 2 and 0x01 gives 0.
                            batteryFlag = (flag & 6);
                        }
                    }
                }
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * fragment, and every branch below runs there. The handler is passed to
     * CameraFunctionUtils.initCameraData, FlyControl.connect8889Socket and
     * FlyControl.receiveCameraUpdateData, which is how replies arrive.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_UPDATE_DATA:
                    // Sends byteAll again unchanged, so the last chunk is retried without moving
                    // fis.
                    if (msg.arg1 == -1) {
                        Log.e("CHEN", "");
                        sendUpdateFlyDataInOtherThread(byteAll);
                    } else if (msg.arg1 == 0) {
                        // 收到返回的数据，进入升级模式了
                        isEnterBootLoader = true;
                        try {
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Setting isEnterBootLoader just before this lets the probe thread in
                        // startToUpdate leave its loop on its next check.
                        Log.e("CHEN", "第一次收到返回的数据");
                        MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
                        sendUpdateFlyDataInOtherThread(new byte[]{});
                    } else if (msg.arg1 == 1) {
                        Log.e("CHEN", "第二次收到返回的数据");
                        // 第二次收到返回的数据，开始发送升级文件
                        if (droneUpdateFile.exists()) {
                            try {
                                // A new stream starts the firmware from byte 0. Reading it goes
                                // through sendUpdateFileData, one 65532-byte chunk per reply.
                                fis = new FileInputStream(droneUpdateFile);
                                sendUpdateFileData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.e("CHEN", msg.arg1 + "次收到返回的数据");
                        // Each further reply sends the next chunk until the short final chunk sets
                        // the done flag. For example, a 150000-byte file goes out as 65532, 65532
                        // and a final 18936 bytes with its 0x28 prefix.
                        if (!isSendUpdateFileDataDone) {
                            if (!isUpdatingDialogShown) {
                                MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
                                isUpdatingDialogShown = true;
                            }
                            sendUpdateFileData();
                        } else {
                            // 所有“命令+对应的数据”包发送完成后，发送传输的数据的CRC校验值给飞控校验
                            if (!isSendCRCCheckDataDone) {
                                Log.e("CHEN", "发送CRC校验数据");
                                // The static FlyControl flag is raised before the send is queued,
                                // so FlyControl sees it by the time that frame goes out.
                                FlyControl.isCrcVerifyDataReceive = true;
                                sendUpdateFlyDataInOtherThread(new byte[]{});
                                isSendCRCCheckDataDone = true;
                            } else {
                                // 发送空数据给飞控，重启飞控
                                if (!isSendRestartDataDone) {
                                    Log.e("CHEN", "发送重启飞控数据");
                                    // receiveCount是飞控返回的校验值，与固件包的异或校验值相等即校验成功
                                    int receiveCount = msg.arg2;
                                    // sum is the sign-extended XOR that verifyBytes computed over
                                    // the whole file. Only an exact match with arg2 counts as
                                    // success.
                                    if (sum == receiveCount) {
                                        // Cleared before the restart send. With success, the
                                        // update ends here, and startToUpdate must run again to
                                        // set the flag back on.
                                        FlyControl.isCanReceiveUpdateData = false;
                                        sendUpdateFlyDataInOtherThread(new byte[]{});
                                        isSendRestartDataDone = true;
                                        try {
                                            TimeUnit.MILLISECONDS.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        MyProgressDialog.closeProgressDialog();
                                        ToastUtil.showInfo(R.string.update_success, true);
                                    } else {
                                        // On a mismatch, the restart step is still marked done, so
                                        // the next reply goes to the reset branch below, which
                                        // sends the whole file again.
                                        isSendRestartDataDone = true;
                                        MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
                                        sendUpdateFlyDataInOtherThread(new byte[]{});
                                    }
                                } else {
                                    // 重置升级状态，重新发送升级文件
                                    FlyControl.isCanReceiveUpdateData = true;
                                    // Returns every step flag to its state before the first chunk,
                                    // then restarts the file from byte 0. This loop repeats until
                                    // the controller's value matches sum.
                                    isSendUpdateFileDataDone = false;
                                    isSendCRCCheckDataDone = false;
                                    isSendRestartDataDone = false;
                                    FlyControl.isCrcVerifyDataReceive = false;
                                    // Set to 2 here, whereas startToUpdate sets it to 0 before
                                    // entering the bootloader.
                                    FlyControl.getInstance(getActivity()).receiveDataCount = 2;
                                    if (droneUpdateFile.exists()) {
                                        try {
                                            fis = new FileInputStream(droneUpdateFile);
                                            sendUpdateFileData();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // msg.obj is cast to int, so it must arrive as an Integer. On success the dialog
                // stays up for 1000 * 66 ms = 66 s before the finish dialog. onDestroy removes
                // that pending runnable if the fragment goes first.
                case 26:
                    // 相机升级结果，7表示升级成功
                    if ((int) msg.obj == 7) {
                        mFlyControl.isCanReceiveCameraUpdateData = false;
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();
                                showCameraUpdateFinishDialog();
                            }
                        }, 1000 * 66);
                    } else {
                        ToastUtil.showInfo(R.string.update_error, true);
                        MyProgressDialog.closeProgressDialog();
                    }
                    break;
                // Only an acknowledgement that checkReceiveMessage accepts sends the next packet.
                // A rejected one sends nothing, and the transfer waits with the progress dialog
                // still shown.
                case 131:
                    byte[] resultData = (byte[]) msg.obj;
                    if (checkReceiveMessage(resultData)) {
                        writeCameraData();
                    }
                    break;
                // Failure path: it also stops FlyControl from taking camera update data, which the
                // 6767 case below does not do.
                case 130:
                    mFlyControl.isCanReceiveCameraUpdateData = false;
                    ToastUtil.showInfo(R.string.update_error, true);
                    MyProgressDialog.closeProgressDialog();
                    break;
                case 6767:
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.update_error, true);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Both update buttons start telemetry checking before anything else, so batteryFlag can be
        // refreshed while version checks and dialogs run.
        switch (v.getId()) {
            case R.id.iv_update_back:
                // 返回按钮
                EventBus.getDefault().post(new ExitMsgOne(0));
                break;
            case R.id.tv_drone_update:
                isNeedCheckData = true;
                startToUpdateDrone();
                break;
            case R.id.tv_camera_update:
                isNeedCheckData = true;
                startToUpdateCamera();
                break;
            case R.id.tv_add_buy:
                redirectToBuy();
                break;
        }
    }

    private void redirectToBuy() {

    }

    /**
     * When the drone is connected, versions are compared and the local file is used. Otherwise an
     * update description is requested instead.
     */
    private void startToUpdateDrone() {
        if (GlobalInfo.getInstance().isConnected) {
            checkDroneVersion();
        } else {
            getNewestDroneVersion();
        }
    }

    /**
     * "0.0.0" is the default returned when saveDownloadFile has never stored a drone version, so
     * nothing has been downloaded yet.
     */
    private void checkDroneVersion() {
        String droneOnlineVersion = (String) SharedPreferencesUtils.getParam(getActivity(), "DroneVersion", "0.0.0");
        Log.e("AeeDebug", "checkDroneVersion: --->droneOnlineVersion=="+droneOnlineVersion );
        if (droneOnlineVersion.equals("0.0.0")) {
            // 提示用户查看是否有新的固件版本
            ToastUtil.showInfo(R.string.pls_check_new_online, true);
        } else {
            // 飞机当前的固件版本
            String droneFWVersion = GlobalInfo.getInstance().flyVersion;
            // 云端最新的固件版本，去掉前两个字符后转换为double类型
            double doubleDroneOnlineVersion = Double.parseDouble(droneOnlineVersion.substring(2));
            // 当前飞机的中的固件中的版本号，转换后的类型为double类
            double doubleDroneFWVersion = Double.parseDouble(droneFWVersion.substring(2));
            Log.e("AeeDebug", "checkDroneVersion: --->droneFWVersion =="+doubleDroneFWVersion );
            Log.e("AeeDebug", "checkDroneVersion: --->doubleDroneOnlineVersion =="+doubleDroneOnlineVersion );
            // Both versions drop their first two characters and are compared as doubles. A stored
            // "1.2.3" becomes 2.3 and a controller "1.2.1" becomes 2.1, so 2.1 < 2.3 offers the
            // update.
            if (doubleDroneFWVersion < doubleDroneOnlineVersion) {
                // 搜索路径为实际情况 /storage/emulated/0/QUAVENIA/DroneVersion
                File quaveniaFolder = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                + File.separator
                                + "QUAVENIA"
                                + File.separator
                                + "DroneVersion");
                if (quaveniaFolder.exists()) {
                    // 目录存在，取其中最新的固件文件
                    File file = checkFWFileExists(quaveniaFolder.getAbsolutePath());
                    // Unlike the camera path, the file's name is not checked against the stored
                    // version. Whatever checkFWFileExists returns first is offered.
                    if (file != null && file.exists()) {
                        Log.e("AeeDebug", "checkDroneVersion: --->固件匹配");
                        showDroneUpdateDialog(file);
                    } else {
                        ToastUtil.showInfo(R.string.pls_check_new_online, true);
                    }
                } else {
                    ToastUtil.showInfo(R.string.pls_check_new_online, true);
                }
            } else {
                ToastUtil.showInfo(R.string.current_newest_version, true);
            }
        }
    }

    private void getNewestDroneVersion() {
        parseXML("");
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Confirming records the file,
     * prepares the executor, starts the checksum thread and begins the update, in that order.
     */
    private void showDroneUpdateDialog(File file) {
        // 弹框提示用户进行升级操作
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning)
                .setTitle(R.string.update_drone)
                .setMessage(R.string.update_drone_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDialog.dismiss();
                if (file.exists()) {
                    droneUpdateFile = file;
                    // The executor must exist before startToUpdate, because the handler's replies
                    // queue their frames through sendUpdateFlyDataInOtherThread.
                    if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
                        mThreadExecutor = Executors.newSingleThreadExecutor();
                    }
                    // Returns at once. sum is filled in only when the reading thread finishes, and
                    // it is read much later at the restart step.
                    verifyFwFile(file);
                    startToUpdate();
                } else {
                    ToastUtil.showInfo(R.string.update_file_not_exists, true);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining stops telemetry parsing until an update button is pressed again.
                isNeedCheckData = false;
                updateDialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    private void startToUpdateCamera() {
        if (GlobalInfo.getInstance().isConnected) {
            // myHandler goes to CameraFunctionUtils before the version check asks it for the
            // camera firmware version.
            CameraFunctionUtils.getInstance().initCameraData(myHandler);
            checkCameraVersion();
        } else {
            getNewestCameraVersion();
        }
    }

    /**
     * Offers an update only when a version is stored, the camera reports one after a colon, the
     * camera version is at least 4.2 and lower than the stored one, and the newest local file's
     * name contains the stored version. A name mismatch ends silently.
     */
    private void checkCameraVersion() {
        String cameraOnlineVersion = (String) SharedPreferencesUtils.getParam(getActivity(), "CameraVersion", "0.0.0");
        Log.e("AeeDebug", "checkCameraVersion:--->cameraOnlineVersion =="+cameraOnlineVersion);
        if (cameraOnlineVersion.equals("0.0.0")) {
            // 提示用户查看是否有新的固件版本
            ToastUtil.showInfo(R.string.pls_check_new_online, true);
        } else {
            String cameraFWVersions = CameraFunctionUtils.getInstance().getFWVersion();
            Log.e("AeeDebug", "checkCameraVersion: -->cameraFWVersions =="+cameraFWVersions );
            if (!TextUtils.isEmpty(cameraFWVersions)) {
                if (cameraFWVersions.contains(":")) {
                    try {
                        // 截取最后一个冒号之后的版本号部分
                        String temp = cameraFWVersions.substring(cameraFWVersions.lastIndexOf(":") + 2);
                        Log.e("AeeDebug", "checkCameraVersion:---->length ==="+temp.length()+"temp==="+temp );
                        // Unlike the drone path, the stored camera version is parsed whole, so it
                        // must already be a plain number such as "4.6".
                        double doubleCameraOnlineVersion = Double.parseDouble(cameraOnlineVersion);
                        String version="";
                        // A 4-character suffix drops its first character ("V4.5" gives "4.5"). A
                        // 6-character suffix drops three ("xyz4.6" gives "4.6"). Any other length
                        // is reported as already newest.
                        if (temp.length() == 4) {
                            version = temp.substring(1);
                        }else if (temp.length() == 6){
                            version = temp.substring(3);
                        }else {
                            ToastUtil.showInfo(R.string.current_newest_version, true);
                            return;
                        }
                        Log.e("AeeDebug", "checkCameraVersion: -->cameraFWVersion =="+version );
                        double doubleCameraFWVersion = Double.parseDouble(version);
                        Log.e("AeeDebug", "doubleCameraOnlineVersion== " + doubleCameraOnlineVersion + "doubleCameraFWVersion =="+doubleCameraFWVersion);
                        // 只有大于等于4.2，才允许升级
                        if (doubleCameraFWVersion>=4.2) {
                            if (doubleCameraFWVersion< doubleCameraOnlineVersion) {
                                // 存在更新版本，搜索路径为实际情况 /storage/emulated/0/QUAVENIA/CameraVersion
                                File quaveniaFolder = new File(
                                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                                + File.separator
                                                + "QUAVENIA"
                                                + File.separator
                                                + "CameraVersion");
                                if (quaveniaFolder.exists()) {
                                    //文件存在了，获取文件的名字与在线的版本号进行比较，看是否存在对应的升级文件
                                    File file = checkFWFileExists(quaveniaFolder.getAbsolutePath());
                                    if (file != null && file.exists()) {
                                        if (file.getName().contains(cameraOnlineVersion)) {
                                            showCameraUpdateDialog(file);
                                        }
                                    } else {
                                        ToastUtil.showInfo(R.string.pls_check_new_online, true);
                                    }
                                } else {
                                    ToastUtil.showInfo(R.string.pls_check_new_online, true);
                                }
                            } else {
                                ToastUtil.showInfo(R.string.current_newest_version, true);
                            }
                        }else {
                            ToastUtil.showInfo(R.string.current_newest_version, true);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        ToastUtil.showInfo(R.string.current_newest_version, true);
                        Log.e("AeeDebug", "error: ");
                    }
                } else {
                    ToastUtil.showInfo(R.string.current_newest_version, true);
                }
            }
        }
    }

    /**
     * Returns the first element of the list MFileTools.getFilesOrderByDate gives for the folder,
     * or null when that list is empty.
     */
    private File checkFWFileExists(String path) {
        File file = null;
        List<File> filesOrderByDate = MFileTools.getFilesOrderByDate(path);
        if (filesOrderByDate.size() > 0) {
            file = filesOrderByDate.get(0);
        }
        return file;
    }

    private void getNewestCameraVersion() {
        // The host comes from the "pocketoa.update.host" system property, falling back to a fixed
        // default. The path to the XML description is fixed.
        parseXML("http://" + System.getProperty("pocketoa.update.host", "203.0.113.10:8080") + "/update/os06a_camera/camOS06A.xml");
    }

    private void parseXML(String url) {
        // 获取RequestQueue，用于请求固件的更新信息
        requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String temp;
                try {
                    // Volley's StringRequest decodes with ISO-8859-1 when the response names no
                    // charset. Encoding back as ISO-8859-1 restores the raw bytes one per
                    // character, and decoding those as UTF-8 keeps multi-byte text intact.
                    temp = new String(response.getBytes("ISO-8859-1"), "utf-8");
                    if (!TextUtils.isEmpty(temp)) {
                        UpdateInfo updateInfo = parseXMLData(temp);
                        // null means no update tag was seen before parsing ended.
                        if (updateInfo == null) {
                            ToastUtil.showInfo(R.string.get_update_data_error, true);
                            return;
                        }
                        Log.e("AeeDebug", "onResponse: --->updateInfo=="+updateInfo.toString() );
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

    /**
     * A name containing "SPHOST" selects the camera folder and preference key, and any other name
     * selects the drone. A download runs when the online version differs from the stored one. When
     * they are equal, it runs only if the folder's first file does not carry that version in its
     * name.
     */
    private void getUpdateData(UpdateInfo info) {
        //从info中获取到对应的固件的文件名字  如果name带有SPHOST  固件文件属于相机
        if (info.getName().contains("SPHOST")) {
            String cameraVersion = (String) SharedPreferencesUtils.getParam(getActivity(), "CameraVersion", "0.0.0");
            Log.e("AeeDebug", "getUpdateData:-->cameraVersion === " + cameraVersion);
            String onlineVersion = info.getVersion();
            if (!onlineVersion.equals(cameraVersion)) {
                downloadNewestVersion(info);
            } else {
                // 如果版本号对应，查看是否存在对应的升级文件,存在则不下载，不存在则下载
                File quaveniaFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + "QUAVENIA"
                        + File.separator
                        + "CameraVersion");
                if (quaveniaFolder.exists()) {
                    File file = checkFWFileExists(quaveniaFolder.getAbsolutePath());
                    if (file != null && file.exists()) {
                        if (file.getName().contains(onlineVersion)) {
                            ToastUtil.showInfo(R.string.current_newest_version, true);
                        } else {
                            downloadNewestVersion(info);
                        }
                    } else {
                        downloadNewestVersion(info);
                    }
                } else {
                    downloadNewestVersion(info);
                }
            }
        } else {
            String droneVersion = (String) SharedPreferencesUtils.getParam(getActivity(), "DroneVersion", "0.0.0");
            Log.e("AeeDebug", "getUpdateData:-->droneVersion === " + droneVersion);
            String onlineVersion = info.getVersion();
            //比较Drone的版本号
            if (!onlineVersion.equals(droneVersion)) {
                downloadNewestVersion(info);
            } else {
                File quaveniaFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + "QUAVENIA"
                        + File.separator
                        + "DroneVersion");
                if (quaveniaFolder.exists()) {
                    File file = checkFWFileExists(quaveniaFolder.getAbsolutePath());
                    if (file != null && file.exists()) {
                        if (file.getName().contains(onlineVersion)) {
                            ToastUtil.showInfo(R.string.current_newest_version, true);
                        } else {
                            downloadNewestVersion(info);
                        }
                    } else {
                        downloadNewestVersion(info);
                    }
                } else {
                    downloadNewestVersion(info);
                }
            }
        }
    }

    private void downloadNewestVersion(UpdateInfo info) {
        final String downloadName = info.getName();
        String url = info.getUrl();
        final String version = info.getVersion();
        // new File(...).getName() keeps only the last path segment. Version "4.6" with name
        // "a/b.zip" gives "b.zip", while name "fw.zip" gives "4.6_fw.zip".
        String name = new File(version + "_" + downloadName).getName();
        Log.e("AeeDebug", "downloadNewestVersion: --->url===" + url);
        MyProgressDialog.showProgressDialog(getActivity(), R.string.dialog_downloading);
        // 通过FileLoader下载最新的固件压缩包
        FileLoader fileLoader = new FileLoader(requestQueue, new FileLoader.FileCache() {
            @Override
            public byte[] getData(String cacheKey) {
                return new byte[0];
            }

            @Override
            public void putData(String cacheKey, byte[] data) {
            }
        });
        fileLoader.setUseCache(false);
        fileLoader.setMustRunMainThread(false);
        fileLoader.get(url, new FileLoader.FileListener() {
            @Override
            public void onResponse(FileLoader.FileContainer response, boolean isImmediate) {
                // The combined name is passed on, so saveDownloadFile's "SPHOST" test looks at
                // that name, not the raw one.
                byte[] data = response.getData();
                // 下载保存到本地
                saveDownloadFile(name, data, version);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showInfo(R.string.download_error, true);
                MyProgressDialog.closeProgressDialog();
            }
        });
    }

    /**
     * Picks the folder by "SPHOST", empties it, writes the archive and extracts it. The version
     * preference and the closed progress dialog both depend on extraction succeeding. After a
     * failure the next check downloads again, and the dialog stays open.
     */
    private void saveDownloadFile(String downloadName, byte[] data, String version) {
        File folder;
        if (downloadName.contains("SPHOST")) {
            folder = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator
                            + "QUAVENIA"
                            + File.separator
                            + "CameraVersion");
            if (!folder.exists()) {
                boolean mkdirs = folder.mkdirs();
            }
        } else {
            folder = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator
                            + "QUAVENIA"
                            + File.separator
                            + "DroneVersion");
            if (!folder.exists()) {
                boolean mkdirs = folder.mkdirs();
            }
        }
        // 先删除folder下面对应的文件
        delDir(folder);
        // 在folder路径下面创建文件，用于保存最新的压缩文件
        File temp = new File(folder + File.separator + downloadName);
        // delDir has already cleared the folder. upZipFile deletes the archive after extracting,
        // so the extracted file ends up as the folder's only file for checkFWFileExists.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(temp);
            os.write(data);
            os.flush();
            // 判断固件包属于相机还是飞控
            boolean issuccess;
            if (downloadName.contains("SPHOST")) {
                Log.e("AeeDebug", "saveDownloadFile: --->downloadName===" + downloadName);
                String substring = downloadName.substring(0, downloadName.indexOf("") - 1) + "";
                Log.e("AeeDebug", "saveDownloadFile: --->substring===" + substring);
                issuccess = upZipFile(temp.getAbsolutePath(), folder.getAbsolutePath(), substring);
                Log.e("AeeDebug", "saveDownloadFile: -->zipSuccess==" + issuccess);
                if (issuccess) {
                    // 只有压缩包解压成功了，才会将这个版本号保存在本地
                    SharedPreferencesUtils.setParam(getActivity(), "CameraVersion", version);
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.download_complete, true);
                }
            } else {
                Log.e("AeeDebug", "saveDownloadFile: --->downloadName===" + downloadName);
                String substring = downloadName.substring(0, downloadName.indexOf("") - 1) + ".bin";
                Log.e("AeeDebug", "saveDownloadFile: --->substring===" + substring);
                // The drone target name ends in ".bin". upZipFile writes the extracted bytes under
                // this name, not under the entry's own name.
                issuccess = upZipFile(temp.getAbsolutePath(), folder.getAbsolutePath(), substring);
                Log.e("AeeDebug", "saveDownloadFile: -->zipSuccess==" + issuccess);
                if (issuccess) {
                    // 只有压缩包解压成功了，才会将这个版本号保存在本地
                    SharedPreferencesUtils.setParam(getActivity(), "DroneVersion", version);
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.download_complete, true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recurses into subdirectories and deletes only files. The directories themselves stay behind,
     * empty.
     */
    private void delDir(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    //递归删除目录
                    delDir(new File(dir, files[i].getName()));
                } else {
                    files[i].delete(); //删除文件
                }
            }
        }
    }

    /**
     * Directory entries become directories under dirPath. Each file entry is copied in 1024-byte
     * blocks to the path getRealFileName builds from downloadName. The archive is deleted only
     * after every entry is written, and any failure returns false and leaves it in place.
     */
    private boolean upZipFile(String zip, String dirPath, String downloadName) {
        ZipFile zipFile;
        // 打开压缩文件
        try {
            zipFile = new ZipFile(zip);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        int count;
        byte[] buf = new byte[1024];
        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            if (ze.isDirectory()) {
                String dirstr = dirPath + File.separator + ze.getName();
                dirstr.trim();
                File f = new File(dirstr);
                f.mkdir();
                continue;
            }
            Log.e("AeeDebug", "upZipFile----> ze.getName()==" + ze.getName());
            // 需要注意一个问题，因为zipfile里面存在SPHOST，也就是说存在文件夹，所以新建文件的时候，需要判断是否存在这个文件夹，不存在，就需要对应的创建对应的文件夹
            File f = getRealFileName(dirPath, downloadName);
            FileOutputStream os;
            try {
                os = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                return false;
            }
            BufferedOutputStream bos = new BufferedOutputStream(os);
            InputStream is;
            try {
                is = new BufferedInputStream(zipFile.getInputStream(ze));
                while ((count = is.read(buf, 0, 1024)) != -1) {
                    bos.write(buf, 0, count);
                }
                is.close();
                bos.close();
            } catch (IOException e) {
                return false;
            }
        }
        try {
            zipFile.close();
            File file = new File(zip);
            if (file.exists()) {
                boolean delete = file.delete();
            }
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Treats backslashes as slashes. Every segment but the last becomes a directory, created if
     * missing. ("/sd/Q", "SPHOST/fw.bin") gives /sd/Q/SPHOST/fw.bin after making /sd/Q/SPHOST, and
     * a single segment is placed directly in baseDir.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        if (absFileName.contains("\\")) absFileName = absFileName.replace("\\", "/");
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                ret = new File(ret, substr);
            }
            if (!ret.exists())
                ret.mkdirs();
            substr = dirs[dirs.length - 1];
            ret = new File(ret, substr);
            return ret;
        } else
            ret = new File(ret, absFileName);
        return ret;
    }

    /**
     * Walks the pull-parser events. Each "update" start tag starts a fresh UpdateInfo, so the last
     * one in the document wins, and child tags seen before any "update" are ignored. Any exception
     * ends parsing and returns what was built so far, possibly null.
     */
    private UpdateInfo parseXMLData(String xmlData) {
        UpdateInfo updateInfo = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlData));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //获取标签名称
                String nodeName = xmlPullParser.getName();
                switch (eventType) {
                    //在开始解析某个节点的时候
                    case XmlPullParser.START_TAG: {
                        if ("update".equals(nodeName)) {
                            updateInfo = new UpdateInfo();
                        } else if ("time".equals(nodeName)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() below moves past that element.
                            String time = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setTime(time);
                            }
                        } else if ("version".equals(nodeName)) {
                            String version = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setVersion(version);
                            }
                        } else if ("name".equals(nodeName)) {
                            String name = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setName(name);
                            }
                        } else if ("size".equals(nodeName)) {
                            String sizes = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                // A non-integer size throws NumberFormatException, which the catch
                                // below absorbs, returning an object without the later fields.
                                updateInfo.setSize(Integer.parseInt(sizes));
                            }
                        } else if ("log".equals(nodeName)) {
                            String log = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setLog(log);
                            }
                        }else if ("url".equals(nodeName)) {
                            String url = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setUrl(url);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                //继续下一个节点
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateInfo;
    }

    /**
     * Confirming checks the battery before starting the transfer. Declining stops telemetry
     * parsing.
     */
    private void showCameraUpdateDialog(File file) {
        // 弹框提示用户进行升级操作
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning)
                .setTitle(R.string.update_camera)
                .setMessage(R.string.update_camera_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDialog.dismiss();
                // 升级相机固件
                if (batteryFlag >= 4) {
                    // batteryFlag >= 4 means bit 2 of the last accepted flag byte was set, so it
                    // holds 4 or 6.
                    updateCameraFW(file);
                } else {
                    ToastUtil.showInfo(R.string.battery_low_update, true);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 不升级固件
                isNeedCheckData = false;
                updateDialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Requires the file, then an SD card, then enough space. Space is checked by writing the file
     * length to property 55316 and reading it back, where "0" means enough room. Property 55315 is
     * then set to 1, and only if that succeeds does the transfer start 300 ms later.
     */
    private void updateCameraFW(File file) {
        // 首先要检查固件包是否存在
        if (file.exists()) {
            if (CameraFunctionUtils.getInstance().checkSdcardExist()) {
                // 将固件大小告知相机，返回"0"表示SD卡空间足够
                CameraFunctionUtils.getInstance().setCustomProperties(55316, String.valueOf(file.length()));
                String sdSpaceReply = CameraFunctionUtils.getInstance().getCustomProperties(55316);
                if (sdSpaceReply.equals("0")) {
                    // SD卡空间足够，开始传输固件
                    MyProgressDialog.showProgressDialog(getActivity(), R.string.camera_update);
                    // 通过CameraFunctionUtils告知相机开始接收固件
                    boolean sdkReply = CameraFunctionUtils.getInstance().setCustomProperties(55315, String.valueOf(1));
                    if (sdkReply) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 停止数据接收线程
                                mFlyControl = FlyControl.getInstance(getActivity());
                                // Camera replies are routed to myHandler before the telemetry
                                // receiver is stopped and its socket closed. Previews are then
                                // stopped before any firmware is sent.
                                mFlyControl.receiveCameraUpdateData(myHandler);
                                FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
                                FlyDataReceive.getInstance(getActivity()).disConnectSocket();
                                CameraFunctionUtils.getInstance().stopAppPreviews();
                                transferCameraFirmware(file);
                            }
                        }, 300);
                    }
                } else {
                    ToastUtil.showInfo(R.string.sd_card_shortage, true);
                }
            } else {
                // 没有SD卡
                ToastUtil.showInfo(R.string.no_sdcard, true);
            }
        } else {
            ToastUtil.showInfo(R.string.update_file_not_exists, true);
        }
    }

    private void transferCameraFirmware(File file) {
        // 停止WiFi检测
        CameraFunctionUtils.getInstance().stopWifiCheck();
        // WiFi checking is stopped before the first packet is queued.
        checkCameraFWSize(file);
    }

    /**
     * Resets the packet counter and reopens the stream so a new transfer always starts at packet 0
     * and byte 0, then sends the first packet directly. Later packets are sent by the
     * acknowledgement branch of myHandler.
     */
    private void checkCameraFWSize(File file) {
        // 添加升级事件监听
        CameraFunctionUtils.getInstance().addCameraUpdateEventListener();
        if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
            mThreadExecutor = Executors.newSingleThreadExecutor();
        }
        if (file.exists()) {
            sendPackageCounter = 0;
            try {
                if (camFis != null) {
                    camFis.close();
                }
                camFis = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cameraFWSize = file.length();
            // Index of the last packet, counting from 0. For 70000 bytes, (70000 - 1) / 30720 = 2,
            // so packets 0 and 1 carry 30720 bytes and packet 2 carries 8560.
            totalCameraPackageSize = (int) ((cameraFWSize - 1) / CAMERA_UPDATE_SIZE);
            writeCameraData();
        }
    }

    /**
     * Index of the next packet to send. The executor thread increments it after each send, and
     * checkReceiveMessage reads it on the handler's thread.
     */
    private int sendPackageCounter = 0;

    /**
     * Builds one packet on the executor thread: marker, file size (4 bytes), packet index (2),
     * payload length (2), payload and CRC (2), all numbers least significant byte first. A full
     * packet is 1 + 4 + 2 + 2 + 30720 + 2 = 30731 bytes. At end of file nothing is sent and the
     * counter stays put.
     */
    private void writeCameraData() {
        mThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[CAMERA_UPDATE_SIZE];
                try {
                    int len = camFis.read(buffer);
                    if (len != -1) {
                        // A full read sends the whole buffer. A short final read sends only its
                        // len bytes with len as the length field. A file that is an exact multiple
                        // of 30720 ends on a full packet.
                        if (len == CAMERA_UPDATE_SIZE) {
                            // 读取的数据等于30K的时候，计算CRC校验数据
                            byte[] fileSize = convertLong4BytesSmall(cameraFWSize);
                            byte[] packageCount = convertInt2BytesSmall(sendPackageCounter);
                            byte[] payloadLength = convertInt2BytesSmall(CAMERA_UPDATE_SIZE);
                            byte[] crcInput = concatAll(fileSize, packageCount, payloadLength, buffer);
                            byte[] crcData = getCRCData(crcInput);
                            byte[] concatAll = concatAll(CAMERA_HEADER,
                                    fileSize,
                                    packageCount,
                                    payloadLength,
                                    buffer,
                                    crcData);
                            if (mFlyControl != null) {
                                mFlyControl.sendUpdateFlyData(concatAll);
                            }
                        } else {
                            // 不一样的时候，发送已经溢出的数据，需要去除后面的0不发
                            byte[] fileSize = convertLong4BytesSmall(cameraFWSize);
                            byte[] packageCount = convertInt2BytesSmall(sendPackageCounter);
                            byte[] payloadLength = convertInt2BytesSmall(len);
                            byte[] payload = subBytes(buffer, 0, len);
                            byte[] crcInput = concatAll(fileSize, packageCount, payloadLength, payload);
                            byte[] crcData = getCRCData(crcInput);
                            // 得到含参的字节数组
                            byte[] concatAll = concatAll(CAMERA_HEADER,
                                    fileSize,
                                    packageCount,
                                    payloadLength,
                                    payload,
                                    crcData);
                            if (mFlyControl != null) {
                                mFlyControl.sendUpdateFlyData(concatAll);
                            }
                        }
                        // Incremented only after the packet is queued in FlyControl, so an
                        // acknowledgement for packet n matches when the counter is n + 1.
                        sendPackageCounter++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Computes the CRC with XMODEM parameters and keeps its low two bytes, least significant
     * first. A value of 0x31C3 becomes {0xC3, 0x31}.
     */
    private byte[] getCRCData(byte[] data) {
        CRC crc = new CRC(CRC.Parameters.XMODEM);
        long crcValue = crc.calculateCRC(data);
        byte[] temp = convertLong4BytesSmall(crcValue);
        return subBytes(temp, 0, 2);
    }

    /**
     * Big-endian low four bytes: bytes 4 to 7 of the 8-byte form, so 0x12345678 gives {0x12, 0x34,
     * 0x56, 0x78}.
     */
    private byte[] convertLong4Bytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // 默认字节的排列顺序是是最高位在第一个，也就是BIG_ENDIAN,
        buffer.order(ByteOrder.BIG_ENDIAN).putLong(0, value);
        byte[] bytes = buffer.array();
        return subBytes(bytes, 4, 4);
    }

    /**
     * Little-endian low four bytes. 61440 (0xF000) gives {0x00, 0xF0, 0x00, 0x00}, and anything
     * above 32 bits is dropped.
     */
    private byte[] convertLong4BytesSmall(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // 默认字节的排列顺序是是最高位在第一个， 也就是BIG_ENDIAN,
        buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(0, value);
        byte[] bytes = buffer.array();
        return subBytes(bytes, 0, 4);
    }

    /**
     * Big-endian low two bytes: 0x1234 gives {0x12, 0x34}.
     */
    private byte[] convertInt2Bytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // 默认字节的排列顺序是是最高位在第一个，也就是BIG_ENDIAN,
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(0, value);
        byte[] bytes = buffer.array();
        return subBytes(bytes, 2, 2);
    }

    /**
     * Little-endian low two bytes: packet index 1 gives {0x01, 0x00}, and 30720 (0x7800) gives
     * {0x00, 0x78}.
     */
    private byte[] convertInt2BytesSmall(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // 默认字节的排列顺序是是最高位在第一个，也就是BIG_ENDIAN,
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(0, value);
        byte[] bytes = buffer.array();
        return subBytes(bytes, 0, 2);
    }

    /**
     * Copies count bytes starting at begin. A range past the end of src throws
     * IndexOutOfBoundsException from System.arraycopy.
     */
    private byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Written by the checksum thread and compared on the handler thread with the arg2 of the
     * restart step.
     */
    private int sum;

    private void verifyFwFile(File file) {
        // 开启一个子线程读取固件文件并计算校验值
        new Thread() {
            @Override
            public void run() {
                try {
                    getFwFileAndVerify(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The buffer is sized from available() and filled by read calls until end of stream, then
     * XORed.
     */
    private void getFwFileAndVerify(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] res = new byte[fis.available()];
        while (fis.read(res) != -1) {
        }
        fis.close();
        verifyBytes(res);
    }

    /**
     * Each byte is widened with its sign before the XOR, so the high bits end up set when an odd
     * number of bytes are negative. {0x01, 0x82} gives 1 ^ 0xFFFFFF82 = 0xFFFFFF83, which is -125,
     * and an empty array gives 0.
     */
    private void verifyBytes(byte[] bytes) {
        sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (i == 0) sum = bytes[i];
            else sum ^= bytes[i];
        }
    }

    /**
     * Resets every step flag, stops the telemetry receiver and opens the update socket on first
     * use. A background thread then probes the controller until the handler reports bootloader
     * entry or five seconds pass.
     */
    private void startToUpdate() {
        // 初始化数据
        isUpdatingDialogShown = false;
        isEnterBootLoader = false;
        isSendUpdateFileDataDone = false;
        isSendRestartDataDone = false;
        isSendCRCCheckDataDone = false;
        FlyControl.isCanReceiveUpdateData = true;
        FlyControl.isCrcVerifyDataReceive = false;
        FlyControl.getInstance(getActivity()).receiveDataCount = 0;
        // 停止socket接收线程
        FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
        FlyDataReceive.getInstance(getActivity()).disConnectSocket();
        try {
            // The 580 ms pause runs on the caller's thread, after the receiver socket has closed
            // and before the progress dialog and update socket are set up.
            TimeUnit.MILLISECONDS.sleep(580);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
        if (isFirstConnectReceiverSocket) {
            mFlyControl = FlyControl.getInstance(getActivity());
            mFlyControl.connect8889Socket(myHandler);
            isFirstConnectReceiverSocket = false;
        }
        new Thread() {
            @Override
            public void run() {
                // About 1.8 s of preliminary sends: a 500 ms wait, ten sends 100 ms apart, then
                // 300 ms. After that, probes go every 600 ms, timed from the start of the loop.
                SystemClock.sleep(500);
                for (int i = 0; i < 10; i++) {//连续发送10次空数据
                    mFlyControl.sendUpdateFlyData(new byte[]{});
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 获取系统时间
                long currentTimeMillis = System.currentTimeMillis();
                while (!isEnterBootLoader) {
                    mFlyControl.sendUpdateFlyData(new byte[]{});
                    try {
                        TimeUnit.MILLISECONDS.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 倘若当前时间与初始的时间差大于5秒，跳出循环。
                    if (System.currentTimeMillis() - currentTimeMillis > 5 * 1000) {
                        isEnterBootLoader = true;
                        FlyControl.isCanReceiveUpdateData = false;
                        MyProgressDialog.closeProgressDialog();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showInfo(R.string.update_error, true);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * The finish dialog has no buttons and can be dismissed, unlike the confirmation dialogs.
     */
    private void showCameraUpdateFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning)
                .setTitle(R.string.update_camera)
                .setMessage(R.string.update_camera_completed);
        builder.setCancelable(true);
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Expects 0x77 at index 0, then bytes 1 to 3 protected by a CRC at bytes 4 and 5. Bytes 1 and
     * 2 give the packet index and byte 3 the status. Status 1 with the index of the packet just
     * sent returns true.
     */
    private boolean checkReceiveMessage(byte[] resultData) {
        if (resultData != null) {
            try {
                if (resultData[0] == 0x77) {
                    byte[] subBytes = subBytes(resultData, 1, 3);
                    byte[] crcData = getCRCData(subBytes);
                    // 第1~3字节的CRC校验值位于第4、5字节
                    byte b1 = resultData[1]; // count
                    byte b2 = resultData[2];
                    int count = IntegerConversion.convertTwoBytesToInt(b1, b2);
                    byte b3 = resultData[3];
                    byte[] crc = subBytes(resultData, 4, 2);

                    if (b3 == 1 && count == sendPackageCounter - 1 && Arrays.equals(crcData, crc)) {
                        return true;
                    } else if (b3 == 4) {
                        if (Arrays.equals(crcData, crc)) {
                            // Status 4 with a valid CRC for the last packet index ends the
                            // transfer. Camera data reception stops, and 888 ms later the camera
                            // is told the transfer is complete. This path always returns false, so
                            // no further packet is sent.
                            if (totalCameraPackageSize == count) {
                                mFlyControl.isCanReceiveCameraUpdateData = false;
                                myHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyCameraTransCompleted();
                                    }
                                }, 888);
                            }
                        }
                        return false;
                    } else return false;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void notifyCameraTransCompleted() {
        // Writes 16 to property 55315, the same property that was set to 1 to begin receiving.
        CameraFunctionUtils.getInstance().setCustomProperties(55315, String.valueOf(16));
    }

    /**
     * Last drone frame built, kept so the arg1 == -1 branch can resend it without rereading the
     * file.
     */
    private byte[] byteAll;

    /**
     * Reads up to 65532 bytes from fis. A full read with more bytes left is sent as-is. Otherwise
     * the bytes read are trimmed, given a 0x28 length prefix, sent as the final chunk, and the
     * stream is closed. A read at end of stream sends nothing and sets no flag.
     */
    private void sendUpdateFileData() {
        byte[] buffer = null;
        try {
            // 每包的最大长度为65532(0xFFFC)
            buffer = new byte[65532];
            int len = fis.read(buffer);
            if (len != -1) {
                // A file that is an exact multiple of 65532 bytes ends with a full read and
                // available() == 0, so its last chunk takes the prefixed branch with length 65532,
                // giving {0x28, 0xFF, 0xFC}.
                if (len == 65532 && fis.available() > 0) {
                    byteAll = concatAll(
                            new byte[]{},
                            buffer,
                            new byte[]{}
                    );
                    sendUpdateFlyDataInOtherThread(byteAll);
                } else {
                    // 不一样的时候，发送已经溢出的数据，需要去除后面的0不发
                    byte[] subBuffer = Arrays.copyOfRange(buffer, 0, len);
                    // Lengths above 255 use two big-endian bytes and shorter ones use one. 300
                    // gives {0x28, 0x01, 0x2C} and 200 gives {0x28, 0xC8}.
                    byte[] tempBuffer = intToByteArray(len);
                    byteAll = concatAll(
                            len > 255 ?
                                    new byte[]{0x28, tempBuffer[2], tempBuffer[3]}
                                    : new byte[]{0x28, (byte) len},
                            subBuffer,
                            new byte[]{});
                    sendUpdateFlyDataInOtherThread(byteAll);
                    fis.close();
                    isSendUpdateFileDataDone = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Queues the send on the single-thread executor so frames leave in the order the handler
     * produced them.
     */
    private void sendUpdateFlyDataInOtherThread(final byte[] data) {
        mThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mFlyControl.sendUpdateFlyData(data);
            }
        });
    }

    /**
     * Sizes the result once, copies first through Arrays.copyOf, then appends each array in order.
     * {1}, {2, 3} gives {1, 2, 3}.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Writes only the significant bytes of n, big-endian, into the tail of a 4-byte array. For
     * 300: 23 leading zeros give 9 significant bits, so 9 / 8 + 1 = 2 bytes, and bytes 2 and 3
     * become 0x01 and 0x2C. Negative values count bits on ~n.
     */
    private byte[] intToByteArray(int n) {
        int effectData = 32;
        int numOfZores = Integer.numberOfLeadingZeros(n < 0 ? ~n : n);
        effectData -= numOfZores;
        // 实际数据有效位内，有多少个字节
        int bytesOfEffectData = effectData / 8 + 1;
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytesOfEffectData; i++) {
            bytes[3 - i] = (byte) (n >>> (i * 8));
        }
        return bytes;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stops telemetry parsing before unregistering, so no update or dialog keeps relying on fresh
     * battery data once the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        isNeedCheckData = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Drops every pending message and delayed runnable, including the 66-second camera-finish
     * dialog and the 888 ms completion notice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * XORs the fifteen bytes as unsigned values and returns the low byte. Bytes 0x85, 0x01 and
     * 0x02 with the rest zero give 0x86.
     */
    private byte checkSum(byte a1, byte a2, byte a3, byte a4,
                          byte a5, byte a6, byte a7,
                          byte a8, byte a9, byte a10,
                          byte a11, byte a12, byte a13,
                          byte a14, byte a15) {
        int a = (a1 & 0xff) ^ (a2 & 0xff) ^ (a3 & 0xff) ^ (a4 & 0xff) ^
                (a5 & 0xff) ^ (a6 & 0xff) ^ (a7 & 0xff) ^ (a8 & 0xff) ^
                (a9 & 0xff) ^ (a10 & 0xff) ^ (a11 & 0xff) ^ (a12 & 0xff) ^
                (a13 & 0xff) ^ (a14 & 0xff) ^ (a15 & 0xff);
        return (byte) (a & 0xff);
    }
}
