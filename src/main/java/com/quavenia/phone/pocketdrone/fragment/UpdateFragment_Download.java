/*
 * Drives two firmware-update flows from one screen: flight-controller firmware read from the
 * external storage root and pushed in chunks, and camera firmware that is either fetched from an
 * update server as a zip or pushed from a copy downloaded earlier. The drone flow is a handshake:
 * startToUpdate sends boot frames, and each reply from FlyControl reaches myHandler with a reply
 * count in arg1 that picks the next step (next chunk, CRC request, restart or a resend from the
 * start), tracked by the shared flags isSendUpdateFileDataDone, isSendCRCCheckDataDone and
 * isSendRestartDataDone. The camera flow sends one 30 KB packet per acknowledgement:
 * writeCameraData sends, message 131 carries the reply, and checkReceiveMessage decides whether
 * the next packet goes out. Both flows send through a single-thread executor, and flight telemetry
 * delivered by EventBus sets the battery flag that gates the camera update.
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

public class UpdateFragment_Download extends BaseFragment implements View.OnClickListener {
    /**
     * One-byte marker put in front of every camera firmware packet; it is not part of the data the
     * packet CRC covers.
     */
    public static final byte[] CAMERA_HEADER = new byte[]{'f'};
    /**
     * Body size of one camera packet, 30 * 1024 = 30720 bytes; a full packet on the wire is 1 + 4
     * + 2 + 2 + 30720 + 2 = 30731 bytes.
     */
    public static final int CAMERA_UPDATE_SIZE = 30 * 1024;
    /**
     * Message code that FlyControl uses to hand drone-update replies to myHandler, with the reply
     * count in arg1 and, at the restart step, a checksum in arg2.
     */
    public static final int RECEIVE_UPDATE_DATA = 1;
    private View mRootView;
    private TextView mTv_update;
    private ImageView mIv_back;
    private TextView mTv_add_buy;
    private TextView mTv_camera_update;
    private AlertDialog updateDialog;
    private ExecutorService mThreadExecutor;
    /**
     * Open stream over the camera firmware file; each writeCameraData call reads the next packet
     * from where the previous one stopped, so it must only be read on the executor thread.
     */
    private FileInputStream camFis;
    private long cameraFWSize;
    /**
     * Index of the last camera packet, not the packet count; the end-of-transfer reply must carry
     * this counter value.
     */
    private int totalCameraPackageSize;
    private FlyControl mFlyControl;
    /**
     * Makes connect8889Socket run only on the first drone update in this fragment's life; later
     * updates reuse mFlyControl and its handler.
     */
    private boolean isFirstConnectReceiverSocket = true;
    /**
     * Set by myHandler when reply count 0 arrives and read by the boot-sequence thread in
     * startToUpdate to stop resending; the timeout path also sets it to break that loop.
     */
    private boolean isEnterBootLoader = false;
    /**
     * Drone firmware stream shared between the handler steps; sendUpdateFileData reads it chunk by
     * chunk and closes it after the last chunk.
     */
    private FileInputStream fis = null;
    private boolean isSendUpdateFileDataDone = false;
    private boolean isSendRestartDataDone = false;
    private boolean isSendCRCCheckDataDone = false;
    private boolean isUpdatingDialogShown = false;
    /**
     * Last drone chunk handed to the sender; kept so a reply count of -1 can resend the same
     * bytes.
     */
    private byte[] byteAll;
    private boolean isSendEndOrder = true;
    /**
     * Counter written into each camera packet and incremented after the send; an acknowledgement
     * is accepted only when it echoes sendPackageCounter - 1.
     */
    private int sendPackageCounter = 0;
    /**
     * XOR of all drone firmware bytes, filled by verifyFwFile on its own thread and compared with
     * msg.arg2 before the restart frame is sent.
     */
    private int sum;
    /**
     * Battery bits taken from telemetry as data1 & 0x6, so it is only ever 0, 2, 4 or 6; the
     * camera update runs only at 4 or above.
     */
    private int batteryFlag;
    /**
     * Telemetry is parsed only while this is true: it is set when an update is chosen and cleared
     * on cancel and in onStop.
     */
    private boolean isNeedCheckData = false;
    private byte[] receiveFlightData;
    /**
     * Telemetry frames are exactly 18 bytes: start mark, type, count, 13 data bytes, checksum, end
     * mark.
     */
    private static final int RECEIVE_FLIGHT_DATA_LENGHT = 18;
    private static final byte START_MARK = (byte) 0xCC;
    private static final byte END_MARK = 0x33;
    private RequestQueue requestQueue;

    /**
     * Runs on the thread that created the fragment and routes replies from both update flows;
     * message 131 and RECEIVE_UPDATE_DATA move the transfers forward, while 130, 6767 and non-7
     * results of 26 end them with an error toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_UPDATE_DATA:
                    int receiveUpdateDataCount = msg.arg1;
                    // -1 resends the last chunk unchanged by submitting byteAll again.
                    if (receiveUpdateDataCount == -1) {
                        Log.e("CHEN", "");
                        sendUpdateFlyDataInOtherThread(byteAll);
                    } else if (receiveUpdateDataCount == 0) {
                        isEnterBootLoader = true;
                        try {
                            // Blocks the handler thread for 100 ms before answering the first
                            // reply.
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.e("CHEN", "第一次收到返回的数据");
                        MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
                        sendUpdateFlyDataInOtherThread(new byte[]{});
                    } else if (receiveUpdateDataCount == 1) {
                        Log.e("CHEN", "第二次收到返回的数据");
                        // Same path that showDroneUpdateDialog checked before starting; if the
                        // file vanished meanwhile nothing is sent and the flow stalls.
                        File updateFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/firmware_nuttx.bin");
                        if (updateFile.exists()) {
                            try {
                                fis = new FileInputStream(updateFile);
                                sendUpdateFileData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.e("CHEN", "" + receiveUpdateDataCount + "次收到返回的数据");
                        // Counts from 2 on walk a fixed sequence: remaining chunks, then one CRC
                        // request, then the restart step, then a full resend if a reply still
                        // arrives.
                        if (!isSendUpdateFileDataDone) {
                            if (!isUpdatingDialogShown) {
                                MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
                                isUpdatingDialogShown = true;
                            }
                            sendUpdateFileData();
                        } else if (!isSendCRCCheckDataDone) {
                            Log.e("CHEN", "发送CRC校验数据");
                            // Tells FlyControl that the next reply carries CRC data, so the
                            // following message has the controller's checksum in arg2.
                            FlyControl.isCrcVerifyDataReceive = true;
                            sendUpdateFlyDataInOtherThread(new byte[]{});
                            isSendCRCCheckDataDone = true;
                        } else if (!isSendRestartDataDone) {
                            Log.e("CHEN", "发送重启飞控数据");
                            int receiveSum = msg.arg2;
                            // Compares the controller's checksum with the local XOR from
                            // verifyBytes; e.g. a file of bytes 0x01 and 0x03 gives sum 2, and
                            // only an arg2 of 2 takes the success branch.
                            if (sum == receiveSum) {
                                // Turns off update replies before the restart frame so no further
                                // step runs after success.
                                FlyControl.isCanReceiveUpdateData = false;
                                sendUpdateFlyDataInOtherThread(new byte[]{});
                                isSendRestartDataDone = true;
                                try {
                                    // Waits a second on the handler thread so the restart frame is
                                    // sent before the progress dialog closes.
                                    TimeUnit.MILLISECONDS.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                MyProgressDialog.closeProgressDialog();
                                ToastUtil.showInfo(R.string.update_success, true);
                            } else {
                                // On a checksum mismatch the restart flag is still set, so the
                                // next reply falls to the final branch and the whole file is sent
                                // again.
                                isSendRestartDataDone = true;
                                MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);
                                sendUpdateFlyDataInOtherThread(new byte[]{});
                            }
                        } else {
                            // Resets every step flag and sets FlyControl's reply count back to 2
                            // so the new replies land in the chunk branch instead of the count 0
                            // and 1 setup cases.
                            FlyControl.isCanReceiveUpdateData = true;
                            isSendUpdateFileDataDone = false;
                            isSendCRCCheckDataDone = false;
                            isSendRestartDataDone = false;
                            FlyControl.isCrcVerifyDataReceive = false;
                            FlyControl.getInstance(getActivity()).receiveDataCount = 2;
                            File updateFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/firmware_nuttx.bin");
                            if (updateFile.exists()) {
                                try {
                                    fis = new FileInputStream(updateFile);
                                    sendUpdateFileData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                // Camera acknowledgement: the next packet goes out only if checkReceiveMessage
                // accepts the reply for the packet just sent.
                case 131:
                    byte[] resultData = (byte[]) msg.obj;
                    if (checkReceiveMessage(resultData)) {
                        writeCameraData();
                    }
                    break;
                case 130:
                    // Transfer error from the camera channel; stops camera replies before
                    // reporting.
                    mFlyControl.isCanReceiveCameraUpdateData = false;
                    ToastUtil.showInfo(R.string.update_error, true);
                    MyProgressDialog.closeProgressDialog();
                    break;
                case 26:
                    int result = (int) msg.obj;
                    // Result 7 stops camera replies and waits 66 seconds before showing the
                    // finished dialog; onDestroy drops this delayed task if the fragment goes away
                    // first.
                    if (result == 7) {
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
                case 6767:
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.update_error, true);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without a parent, so layout params from the container are not applied.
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

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so telemetry is only received while the fragment
        // is visible.
        EventBus.getDefault().register(this);
    }

    /**
     * Priority 100 lets this subscriber run before lower-priority subscribers of the same event on
     * the main thread.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void getReceiveFlightData(ReceiveFlightData receiveData) {
        receiveFlightData = receiveData.getReceiveData();
        parseFlightData(receiveFlightData);
    }

    /**
     * Reads the battery bits from a valid telemetry frame of type 0x85 and ignores any other
     * frame, a wrong length, wrong marks or a checksum mismatch.
     */
    private void parseFlightData(byte[] buffer) {
        if (!isNeedCheckData) {
            return;
        }
        if (buffer != null) {
            // A null buffer, or one not exactly 18 bytes, is ignored; the index reads below rely
            // on this length.
            if (buffer.length == RECEIVE_FLIGHT_DATA_LENGHT) {
                byte endMark = buffer[17];
                byte startMark = buffer[0];
                if (endMark == END_MARK && startMark == START_MARK) {
                    byte flyDataPackType = buffer[1];
                    if (flyDataPackType == (byte) 0x85) {
                        flyDataPackType = buffer[1];
                        byte receiveDataCount = buffer[2];
                        byte data1 = buffer[3];
                        byte data2 = buffer[4];
                        byte data3 = buffer[5];
                        byte data4 = buffer[6];
                        byte data5 = buffer[7];
                        byte data6 = buffer[8];
                        byte data7 = buffer[9];
                        byte data8 = buffer[10];
                        byte data9 = buffer[11];
                        byte data10 = buffer[12];
                        byte data11 = buffer[13];
                        byte data12 = buffer[14];
                        byte data13 = buffer[15];
                        byte checkSumData = buffer[16];
                        // The checksum covers bytes 1 to 15, so the marks and the checksum byte
                        // itself are excluded.
                        byte compareCheckSumData = this.checkSum(flyDataPackType, receiveDataCount, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11,
                                data12, data13);

                        if (checkSumData == compareCheckSumData) {
                            // Keeps only bits 1 and 2 of the first data byte; e.g. data1 0x05
                            // gives 4 and allows the camera update, 0x03 gives 2 and does not.
                            batteryFlag = data1 & 0x6;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_update_back:
                EventBus.getDefault().post(new ExitMsgOne(0));
                break;
            case R.id.tv_add_buy:
                redirectToBuy();
                break;
            case R.id.tv_camera_update:
                // Set before the update starts so telemetry fills batteryFlag before the camera
                // confirmation dialog checks it.
                isNeedCheckData = true;
                startToUpdateCamera();
                break;
            case R.id.tv_drone_update:
                isNeedCheckData = true;
                startToUpdateDrone();
                break;
            default:
                break;
        }
    }

    private void startToUpdateDrone() {
        // Does nothing while disconnected, so the dialog is only shown with a live link.
        if (GlobalInfo.getInstance().isConnected) {
            showDroneUpdateDialog();
        }

    }

    private void showDroneUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning).setTitle(R.string.update_drone).setMessage(R.string.update_drone_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDialog.dismiss();
                // The drone firmware always lives at the root of external storage under this fixed
                // file name.
                File updateFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "firmware_nuttx.bin");
                if (updateFile.exists()) {
                    // The executor is recreated only if missing or shut down, so every chunk and
                    // reply goes through one thread in order.
                    if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
                        mThreadExecutor = Executors.newSingleThreadExecutor();
                    }
                    // Starts the checksum thread and returns at once; sum must be ready before the
                    // restart step, which comes only after the whole file has been sent.
                    verifyFwFile();
                    startToUpdate();
                } else {
                    ToastUtil.showInfo(R.string.update_file_not_exists, true);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNeedCheckData = false;
                updateDialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Connected: compare the camera against the firmware already downloaded. Disconnected: fetch
     * the server's version list and download the firmware instead.
     */
    private void startToUpdateCamera() {
        if (GlobalInfo.getInstance().isConnected) {
            // Hands myHandler to the camera helper, which is where messages 26, 130 and 6767 come
            // from.
            CameraFunctionUtils.getInstance().initCameraData(myHandler);
            checkCameraVersion();
        } else {
            getNewestCameraVersion();
        }
    }

    private void checkCameraVersion() {
        // The stored version defaults to 0.0.0, which here means no firmware has been downloaded
        // yet.
        String cameraOnlineVersion = (String) SharedPreferencesUtils.getParam(getActivity(), "CameraVersion", "0.0.0");
        Log.e("AeeDebug", "checkCameraVersion:--->cameraOnlineVersion ==" + cameraOnlineVersion);
        if (cameraOnlineVersion.equals("0.0.0")) {
            ToastUtil.showInfo(R.string.pls_check_new_online, true);
        } else {
            String cameraFWVersions = CameraFunctionUtils.getInstance().getFWVersion();
            Log.e("AeeDebug", "checkCameraVersion: -->cameraFWVersions ==" + cameraFWVersions);
            if (!TextUtils.isEmpty(cameraFWVersions) && cameraFWVersions.contains("")) {
                String cameraFWVersion = cameraFWVersions.substring(cameraFWVersions.lastIndexOf("") + 1);
                Log.e("AeeDebug", "checkCameraVersion: -->cameraFWVersion ==" + cameraFWVersion);
                // Both versions are compared as doubles; the firmware text drops its first two
                // characters before parsing, and a non-numeric value throws here.
                double doubleCameraOnlineVersion = Double.parseDouble(cameraOnlineVersion);
                double doubleCameraFWVersion = Double.parseDouble(cameraFWVersion.substring(2));
                Log.e("AeeDebug", "doubleCameraOnlineVersion== " + doubleCameraOnlineVersion + "doubleCameraFWVersion ==" + doubleCameraFWVersion);
                if (doubleCameraFWVersion < doubleCameraOnlineVersion) {
                    File cameraDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA" + File.separator + "CameraVersion");
                    if (cameraDir.exists()) {
                        File firmwareFile = checkFWFileExists(cameraDir.getAbsolutePath());
                        if (firmwareFile != null && firmwareFile.exists()) {
                            // The local file counts as the online version only if its name
                            // contains that version text, which holds for names built by
                            // downloadNewestVersion.
                            if (firmwareFile.getName().contains(cameraOnlineVersion)) {
                                showCameraUpdateDialog(firmwareFile);
                            } else {
                                ToastUtil.showInfo(R.string.pls_check_new_online, true);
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
            }
        }
    }

    /**
     * Returns the first file of the list given by MFileTools.getFilesOrderByDate, or null when the
     * folder is empty.
     */
    private File checkFWFileExists(String cameraDir) {
        List<File> fileList = MFileTools.getFilesOrderByDate(cameraDir);
        if (fileList.size() > 0) {
            return fileList.get(0);
        }
        return null;
    }

    private void getNewestCameraVersion() {
        // The host can be overridden through a system property; the XML at this path is read by
        // parseXML.
        String url = "http://" + System.getProperty("pocketoa.update.host", "203.0.113.10:8080") + "/update/os06a_camera/camOS06A.xml";
        parseXML(url);
    }

    private void parseXML(String url) {
        // The queue is kept in a field because downloadNewestVersion reuses it, so parseXML must
        // run before any download.
        requestQueue = Volley.newRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Turns the string back into the raw bytes via ISO-8859-1 and decodes them as
                    // UTF-8, so multi-byte characters come out right when the response was decoded
                    // as Latin-1.
                    String res = new String(response.getBytes("ISO-8859-1"), "utf-8");
                    if (!TextUtils.isEmpty(res)) {
                        UpdateInfo updateInfo = parseXMLData(res);
                        // A null result means no update tag was found or parsing failed before one
                        // was read.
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
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showInfo(R.string.get_update_data_error, true);
            }
        });
        requestQueue.add(stringRequest);

    }

    /**
     * Downloads when the server version differs from the stored one; when they match, it downloads
     * only if no local file name contains that version.
     */
    private void getUpdateData(UpdateInfo updateInfo) {
        String cameraVersion = (String) SharedPreferencesUtils.getParam(getActivity(), "CameraVersion", "0.0.0");
        Log.e("AeeDebug", "getUpdateData:-->cameraVersion === " + cameraVersion);
        String currentVersion = updateInfo.getVersion();
        if (!currentVersion.equals(cameraVersion)) {
            downloadNewestVersion(updateInfo);
        } else {//版本号相同时，检查本地是否已有该版本文件，没有则下载最新版本
            File cameraDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA" + File.separator + "CameraVersion");
            if (cameraDir.exists()) {
                File firmwareFile = checkFWFileExists(cameraDir.getAbsolutePath());
                if (firmwareFile != null && firmwareFile.exists()) {
                    if (firmwareFile.getName().contains(currentVersion)) {
                        ToastUtil.showInfo(R.string.current_newest_version, true);
                    } else {
                        downloadNewestVersion(updateInfo);
                    }
                } else {
                    downloadNewestVersion(updateInfo);
                }

            } else {
                downloadNewestVersion(updateInfo);
            }
        }
    }

    private void downloadNewestVersion(UpdateInfo updateInfo) {
        String downloadUrl = updateInfo.getUrl();
        String oldName = updateInfo.getName();
        String newestVersion = updateInfo.getVersion();
        // getName keeps only the last path part; e.g. version 1.2 and name cam.zip give
        // 1.2_cam.zip, while a name with a folder part keeps only the text after the last
        // separator.
        String newName = new File(newestVersion + "_" + oldName).getName();
        Log.e("AeeDebug", "downloadNewestVersion: --->url===" + downloadUrl);

        MyProgressDialog.showProgressDialog(getActivity(), R.string.dialog_downloading);
        // The cache stores nothing and is also switched off, so every call downloads the whole
        // file.
        FileLoader loader = new FileLoader(requestQueue, new FileLoader.FileCache() {
            @Override
            public byte[] getData(String url) {
                return new byte[0];
            }

            @Override
            public void putData(String url, byte[] data) {
            }
        });
        loader.setUseCache(false);
        // Lets the response be delivered off the main thread; saveDownloadFile then writes and
        // unzips on that thread.
        loader.setMustRunMainThread(false);
        loader.get(downloadUrl, new FileLoader.FileListener() {
            @Override
            public void onResponse(FileLoader.FileContainer response, boolean isSynchronous) {

                byte[] data = response.getData();
                Log.e("AeeDebug", "data--->" + data.length);
                saveDownloadFile(newName, data, newestVersion);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showInfo(R.string.download_error, true);
                MyProgressDialog.closeProgressDialog();
            }
        });
    }

    /**
     * Clears the camera folder, writes the downloaded zip, unzips it there, and only on a
     * successful unzip records the new version and closes the progress dialog.
     */
    private void saveDownloadFile(String fileName, byte[] data, String newestVersion) {
        File cameraDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QUAVENIA" + File.separator + "CameraVersion");
        if (!cameraDir.exists()) {
            cameraDir.mkdirs();
        }
        // Runs after mkdirs, so the new file is the only regular file left for checkFWFileExists
        // to find.
        delDir(cameraDir);//保存之前先删除之前的文件
        File targetFile = new File(cameraDir + File.separator + fileName);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(targetFile);
            os.write(data);
            os.flush();
            Log.e("AeeDebug", "saveDownloadFile: --->downloadName===" + fileName);
            String substringFileDir = fileName.substring(0, (fileName.indexOf("") - 1)) + "";
            Log.e("AeeDebug", "saveDownloadFile: --->substring===" + substringFileDir);
            boolean zipSuccess = upZipFile(targetFile.getAbsolutePath(), cameraDir.getAbsolutePath(), substringFileDir);//解压
            Log.e("AeeDebug", "saveDownloadFile: -->zipSuccess==" + zipSuccess);
            // If unzipping fails, the stored version stays the old one and the progress dialog
            // stays open.
            if (zipSuccess) {
                SharedPreferencesUtils.setParam(getActivity(), "CameraVersion", newestVersion);
                MyProgressDialog.closeProgressDialog();
                ToastUtil.showInfo(R.string.download_complete_result, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Removes every regular file under dir, recursing into subfolders; the folders themselves stay
     * in place.
     */
    private void delDir(File dir) {
        if (dir.exists()) { // 判断文件是否存在
            File[] files = dir.listFiles(); // 声明目录下所有的文件 files[];
            for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                if (files[i].isDirectory()) { // 判断是否文件夹
                    delDir(new File(dir, files[i].getName())); // 递归删除子文件夹中的文件
                } else {
                    files[i].delete(); // 删除文件
                }
            }
        }
    }

    //解压zip文件
    private boolean upZipFile(String zipFilePath, String folderPath, String zipBaseName) {
        // Extracts each file entry to the path built from zipBaseName under folderPath, then
        // deletes the zip; any open or copy failure returns false and leaves the zip in place.
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(zipFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Enumeration zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024];
        while (zList.hasMoreElements()) {
            ze = (ZipEntry) zList.nextElement();
            // Directory entries only create that folder under folderPath and are not written as
            // files.
            if (ze.isDirectory()) {
                String dirstr = folderPath + File.separator + ze.getName();//ze.getName()会返回 script/start.script这样的，因为包含了目录，所以要重新new 一个file
                dirstr.trim();
                File f = new File(dirstr);
                f.mkdir();
                continue;
            }
            Log.e("AeeDebug", "upZipFile----> ze.getName()==" + ze.getName());
            // The target path comes from zipBaseName, not from the entry's own name.
            File newFile = getRealFileName(folderPath, zipBaseName);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(newFile);
            } catch (FileNotFoundException e) {
                return false;
            }
            BufferedOutputStream bos = new BufferedOutputStream(os);
            InputStream is = null;
            try {
                is = new BufferedInputStream(zfile.getInputStream(ze));
                int readLen = 0;
                //进行一些内容复制操作
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    bos.write(buf, 0, readLen);
                }
                is.close();
                bos.close();
            } catch (IOException e) {
                return false;
            }

        }
        try {
            zfile.close();
            // The zip is deleted only after every entry was copied and the archive closed.
            File sourceFile = new File(zipFilePath);
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a file under baseDir from a relative path, creating the parent folders; e.g.
     * a/b/c.bin under base gives base/a/b/c.bin with base/a/b created, and a plain name gives
     * base/name.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        // Backslashes are turned into slashes first, so paths in either style split the same way.
        String[] dirs = absFileName.replace("\\", "/").split("/");
        Log.e("AeeDebug", "getRealFileName: --->" + dirs.length);
        File ret = new File(baseDir);
        String substr = null;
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
     * Walks the XML events and fills one UpdateInfo from the child tags of update; tags before an
     * update tag are ignored, a second update tag starts over, and any parse error returns
     * whatever was read so far.
     */
    private UpdateInfo parseXMLData(String response) {
        UpdateInfo updateInfo = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(response));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = xmlPullParser.getName();
                switch (eventType) {
                    //开始解析某个节点
                    case XmlPullParser.START_TAG: {
                        if ("update".equals(nodeName)) {
                            updateInfo = new UpdateInfo();
                        } else if ("time".equals(nodeName)) {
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
                            String size = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                // A non-numeric size throws, which ends parsing early through the
                                // catch below.
                                updateInfo.setSize(Integer.parseInt(size));
                            }
                        } else if ("log".equals(nodeName)) {
                            String log = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setLog(log);
                            }
                        } else if ("url".equals(nodeName)) {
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
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateInfo;
    }

    private void showCameraUpdateDialog(File newestFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning).setTitle(R.string.update_camera).setMessage(R.string.update_camera_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDialog.dismiss();
                // Refuses the update unless telemetry reported battery bits of 4 or 6.
                if (batteryFlag >= 4) {
                    updateCameraFW(newestFile);
                } else {
                    ToastUtil.showInfo(R.string.battery_low_update, true);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNeedCheckData = false;
                updateDialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Tells the camera the firmware size and needs it to answer 0 before starting; then it
     * switches the link to the update channel after 300 ms and starts the packet transfer.
     */
    private void updateCameraFW(File newestFile) {
        if (newestFile.exists()) {
            if (CameraFunctionUtils.getInstance().checkSdcardExist()) {//检测sd卡是否存在

                // Writes the firmware length to property 55316 and reads it back; only the answer
                // 0 lets the update continue, any other answer gives the storage-shortage toast.
                CameraFunctionUtils.getInstance().setCustomProperties(55316, String.valueOf(newestFile.length()));
                //check data
                String checkData = CameraFunctionUtils.getInstance().getCustomProperties(55316);
                if (checkData.equals("0")) {
                    MyProgressDialog.showProgressDialog(getActivity(), R.string.camera_update);
                    // If setting property 55315 fails, the progress dialog stays shown and no
                    // transfer starts.
                    if (CameraFunctionUtils.getInstance().setCustomProperties(55315, String.valueOf(1))) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Order matters: FlyControl starts routing camera replies to
                                // myHandler before the normal flight receive thread and socket are
                                // stopped.
                                mFlyControl = FlyControl.getInstance(getActivity());
                                mFlyControl.receiveCameraUpdateData(myHandler);
                                FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
                                FlyDataReceive.getInstance(getActivity()).disConnectSocket();
                                CameraFunctionUtils.getInstance().stopAppPreviews();
                                transferCameraFirmware(newestFile);
                            }
                        }, 300);
                    }
                } else {
                    ToastUtil.showInfo(R.string.sd_card_shortage, true);
                }
            } else {
                ToastUtil.showInfo(R.string.no_sdcard, true);
            }
        } else {
            ToastUtil.showInfo(R.string.update_file_not_exists, true);
        }
    }


    private void transferCameraFirmware(File newestFile) {
        CameraFunctionUtils.getInstance().stopWifiCheck();
        checkCameraFWSize(newestFile);
    }

    /**
     * Opens a fresh stream over the firmware, resets the packet counter, works out the last packet
     * index and sends packet 0; all later packets are sent in reply to acknowledgements.
     */
    private void checkCameraFWSize(File newestFile) {
        CameraFunctionUtils.getInstance().addCameraUpdateEventListener();

        if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
            // 创建一个单线程的线程池
            mThreadExecutor = Executors.newSingleThreadExecutor();
        }
        if (newestFile.exists()) {
            sendPackageCounter = 0;
            try {
                // Closes any stream left from an earlier attempt before opening the new one.
                if (camFis != null) {
                    camFis.close();
                }
                camFis = new FileInputStream(newestFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cameraFWSize = newestFile.length();
            // Index of the last packet; e.g. 61440 bytes gives 61439 / 30720 = 1 (packets 0 and
            // 1), and 61441 bytes gives 2.
            totalCameraPackageSize = (int) ((cameraFWSize - 1) / CAMERA_UPDATE_SIZE);
            writeCameraData();
        }
    }

    /**
     * Runs on the executor so reads from camFis and counter updates happen one at a time; at the
     * end of the file nothing is sent and the counter stops.
     */
    private void writeCameraData() {
        mThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[CAMERA_UPDATE_SIZE];
                try {
                    int readLength = camFis.read(buffer);
                    if (readLength != -1) {
                        // A full read sends the whole buffer; a shorter read, normally the last
                        // packet, sends only readLength bytes and puts that length in the header.
                        if (readLength == CAMERA_UPDATE_SIZE) {
                            byte[] fwLenghtByteArray = convertLong4BytesSmall(cameraFWSize);
                            byte[] sendPackCounterByteArray = convertInt2BytesSmall(sendPackageCounter);
                            byte[] sendPackLenghtByteArray = convertInt2BytesSmall(CAMERA_UPDATE_SIZE);
                            byte[] sendPackBodyArray = buffer;
                            // The CRC covers size, counter, length and body, but not the one-byte
                            // header.
                            byte[] crcCheckArray = concatAll(fwLenghtByteArray, sendPackCounterByteArray, sendPackLenghtByteArray, sendPackBodyArray);
                            byte[] crcDataArray = getCRCData(crcCheckArray);
                            byte[] bufferArray = concatAll(CAMERA_HEADER, fwLenghtByteArray, sendPackCounterByteArray, sendPackLenghtByteArray, sendPackBodyArray, crcDataArray);
                            if (mFlyControl != null) {
                                mFlyControl.sendUpdateFlyData(bufferArray);
                            }
                        } else {
                            byte[] fwLenghtByteArray = convertLong4BytesSmall(cameraFWSize);
                            byte[] sendPackCounterByteArray = convertInt2BytesSmall(sendPackageCounter);
                            byte[] sendPackLenghtByteArray = convertInt2BytesSmall(readLength);
                            byte[] sendPackBodyArray = subBytes(buffer, 0, readLength);
                            byte[] crcCheckArray = concatAll(fwLenghtByteArray, sendPackCounterByteArray, sendPackLenghtByteArray, sendPackBodyArray);
                            byte[] crcDataArray = getCRCData(crcCheckArray);
                            byte[] bufferArray = concatAll(CAMERA_HEADER, fwLenghtByteArray, sendPackCounterByteArray, sendPackLenghtByteArray, sendPackBodyArray, crcDataArray);
                            if (mFlyControl != null) {
                                mFlyControl.sendUpdateFlyData(bufferArray);
                            }
                        }

                        // Incremented only after a packet is built, so the acknowledgement for the
                        // packet just sent carries sendPackageCounter - 1.
                        sendPackageCounter++;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Computes a CRC-16 XMODEM value and returns its two low bytes, low byte first; e.g. 0x1A2B
     * gives 2B 1A.
     */
    private byte[] getCRCData(byte[] data) {//取低2个字节
        CRC crc = new CRC(CRC.Parameters.XMODEM);
        long crcNum = crc.calculateCRC(data);
        byte[] byteArray = convertLong4BytesSmall(crcNum);
        return subBytes(byteArray, 0, 2);
    }

    private byte[] convertLong4Bytes(long num) {//大端
        // Puts the long in 8 bytes big-endian and keeps the last 4, the low 32 bits; e.g.
        // 0x12345678 gives 12 34 56 78.
        byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(0, num).array();
        return subBytes(bytes, 4, 4);
    }

    private byte[] convertLong4BytesSmall(long num) {//小端
        // Little-endian, so the first 4 of the 8 bytes are the low 32 bits; e.g. 0x12345678 gives
        // 78 56 34 12 and 30720 gives 00 78 00 00.
        byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, num).array();
        return subBytes(bytes, 0, 4);
    }


    private byte[] convertInt2Bytes(int num) {//大端
        // Keeps the last two of four big-endian bytes, the low 16 bits; e.g. 0x1234 gives 12 34.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(0, num).array();
        return subBytes(bytes, 2, 2);
    }

    private byte[] convertInt2BytesSmall(int num) {//小端
        // Keeps the low 16 bits, low byte first; e.g. 30720 (0x7800) gives 00 78, and counters
        // above 65535 lose their high bits.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, num).array();
        return subBytes(bytes, 0, 2);
    }

    /**
     * 截取byte数组   不改变原数组
     *
     * @param b      原数组
     * @param off    偏差值（索引）
     * @param length 长度
     * @return 截取后的数组
     */
    private byte[] subBytes(byte[] b, int off, int length) {
        // Throws IndexOutOfBoundsException when off + length runs past b; checkReceiveMessage
        // relies on that being caught for short replies.
        byte[] b1 = new byte[length];
        System.arraycopy(b, off, b1, 0, length);
        return b1;
    }


    /**
     * Computes sum on a separate thread so the caller does not wait for the whole file to be read;
     * an IOException leaves sum at its old value.
     */
    private void verifyFwFile() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String updateFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "firmware_nuttx.bin";
                    getFwFileAndVerify(updateFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void getFwFileAndVerify(String updateFilePath) throws IOException {
        File file = new File(updateFilePath);
        FileInputStream fis = new FileInputStream(file);
        // The buffer size comes from available(), which for a local file is its remaining length,
        // and the loop reads until end of stream.
        byte[] result = new byte[fis.available()];
        while (fis.read(result) != -1) {
        }
        fis.close();
        verifyBytes(result);
    }

    /**
     * XORs all bytes after sign extension, so a byte like 0x80 adds 0xFFFFFF80 and sum can be
     * negative; an empty array leaves 0.
     */
    private void verifyBytes(byte[] data) {
        sum = 0;
        for (int i = 0; i < data.length; i++) {
            if (i == 0) {
                sum = data[i];
            } else {
                sum = sum ^ data[i];
            }
        }
    }

    /**
     * Resets every drone-update flag and FlyControl's reply count to 0, stops the flight data
     * socket, opens the update socket once, then sends boot frames on a new thread until a reply
     * arrives or 5 seconds pass.
     */
    private void startToUpdate() {
        isUpdatingDialogShown = false;
        isEnterBootLoader = false;
        isSendUpdateFileDataDone = false;
        isSendRestartDataDone = false;
        isSendCRCCheckDataDone = false;
        FlyControl.isCanReceiveUpdateData = true;
        FlyControl.isCrcVerifyDataReceive = false;
        FlyControl.getInstance(getActivity()).receiveDataCount = 0;
        FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
        FlyDataReceive.getInstance(getActivity()).disConnectSocket();
        try {
            // Sleeps on the caller's thread for 580 ms after disconnecting, before the update
            // socket is used.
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
            // Waits 500 ms, sends ten boot frames 100 ms apart, waits 300 ms, then resends every
            // 600 ms until myHandler reports the first reply.
            public void run() {
                SystemClock.sleep(500);
                //发送Boot序列
                for (int i = 0; i < 10; i++) {
                    byte[] sendBootLoaderData = new byte[]{};
                    mFlyControl.sendUpdateFlyData(sendBootLoaderData);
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
                //判断是否进入BootLoader，超过5秒没有回复就退出
                long time1 = System.currentTimeMillis();
                while (!isEnterBootLoader) {
                    byte[] sendBootLoaderData = new byte[]{};
                    mFlyControl.sendUpdateFlyData(sendBootLoaderData);
                    try {
                        TimeUnit.MILLISECONDS.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long time2 = System.currentTimeMillis();
                    // After 5 seconds without a reply the loop ends through isEnterBootLoader and
                    // update replies are turned off; the toast is posted to the UI thread.
                    if ((time2 - time1) > 5000) {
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

    private void showCameraUpdateFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning).setTitle(R.string.update_camera).setMessage(R.string.update_camera_completed);
        builder.setCancelable(true);
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Accepts a 6-byte reply that starts with 0x77 and whose CRC over bytes 1 to 3 matches bytes 4
     * and 5; type 0x01 for the last sent packet means send the next one, while type 0x04 for the
     * last packet index ends the transfer.
     */
    private boolean checkReceiveMessage(byte[] resultData) {
        if (resultData != null) {
            try {
                if (resultData[0] == 0x77) {//开始位校验
                    byte[] crcCheckArray = subBytes(resultData, 1, 3);
                    byte[] crcDataArray = getCRCData(crcCheckArray);//校验字段
                    int receiveCounter = IntegerConversion.convertTwoBytesToInt(resultData[1], resultData[2]);//count
                    byte type = resultData[3];//type
                    byte[] receiveCrcArray = subBytes(resultData, 4, 2);//校验字段2
                    // A valid 0x01 reply for any other counter returns false, so nothing more is
                    // sent for a stale or repeated acknowledgement.
                    if (type == 0x01 && receiveCounter == (sendPackageCounter - 1) && Arrays.equals(crcDataArray, receiveCrcArray)) {
                        return true;
                    } else if (type == 0x04) {
                        // The end reply also returns false, so no packet follows; the completion
                        // notice goes out 888 ms later.
                        if (Arrays.equals(crcDataArray, receiveCrcArray) && totalCameraPackageSize == receiveCounter) {//如果全部传完
                            mFlyControl.isCanReceiveCameraUpdateData = false;
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyCameraTransCompleted();
                                }
                            }, 888);
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    private void notifyCameraTransCompleted() {
        // Writes 16 to the property that was set to 1 to start the update; the camera's result
        // then comes back as message 26.
        CameraFunctionUtils.getInstance().setCustomProperties(55315, String.valueOf(16));
    }


    /**
     * Reads up to 65532 bytes per call; a full chunk with more data after it goes out as is, while
     * the last chunk gets a length prefix and closes the file, marking all chunks sent.
     */
    private void sendUpdateFileData() {
        try {
            byte[] buffer = new byte[65532];
            int readLength = fis.read(buffer);
            if (readLength != -1) {
                // A chunk that exactly fills the buffer but is the end of the file takes the
                // prefixed branch, e.g. 65532 gives 0x28 0xFF 0xFC.
                if (readLength == 65532 && fis.available() > 0) {
                    byteAll = concatAll(new byte[]{}, buffer, new byte[]{});
                    sendUpdateFlyDataInOtherThread(byteAll);

                } else {
                    byte[] lengthBytes = intToByteArray(readLength);
                    // Lengths over 255 use two big-endian bytes after 0x28, e.g. 300 gives 0x28
                    // 0x01 0x2C; shorter ones use one byte, e.g. 200 gives 0x28 0xC8.
                    if (readLength > 255) {
                        byte[] lengthMark = new byte[]{0x28, lengthBytes[2], lengthBytes[3]};
                        byteAll = concatAll(lengthMark, Arrays.copyOfRange(buffer, 0, readLength), new byte[0]);
                    } else {
                        byte[] lengthMark = new byte[]{0x28, (byte) readLength};
                        byteAll = concatAll(lengthMark, Arrays.copyOfRange(buffer, 0, readLength), new byte[]{});
                    }
                    sendUpdateFlyDataInOtherThread(byteAll);
                    fis.close();
                    isSendUpdateFileDataDone = true;
                }

            }

        } catch (Exception e) {
            // A read failure is only logged, so the flow waits for a reply that never comes.
            e.printStackTrace();
        }
    }

    /**
     * Queues the send on the single executor thread so frames leave in submit order and never
     * block the handler.
     */
    private void sendUpdateFlyDataInOtherThread(byte[] byteAll) {
        mThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mFlyControl.sendUpdateFlyData(byteAll);
            }
        });
    }

    /**
     * Joins the arrays in argument order; copyOf pads first to the full length before the rest are
     * copied in, e.g. {1} and {2,3} give {1,2,3}.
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
     * Writes only the significant bytes big-endian into a 4-byte array, right-aligned; e.g. 300
     * has 23 leading zeros, so (40 - 23) / 8 = 2 bytes and gives 00 00 01 2C, while 0 gives one
     * byte, 0.
     */
    private byte[] intToByteArray(int value) {
        // 按有效位数计算需要写入的字节数
        int byteCount = (40 - Integer.numberOfLeadingZeros(value < 0 ? ~value : value)) / 8;
        byte[] intBuffer = new byte[4];
        // 大端存放，低位字节放在数组末尾
        for (int j = 0; j < byteCount; j++) {
            // The unsigned shift takes byte j from the low end, so byte 0 goes to index 3.
            intBuffer[3 - j] = (byte) (value >>> j * 8);
        }
        return intBuffer;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops telemetry parsing while the fragment is hidden so the battery flag is not updated
        // by frames received then.
        isNeedCheckData = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages and delayed tasks, including the 66-second finish dialog and the
        // 888 ms completion notice.
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * XOR of the 15 masked bytes cast back to a byte; e.g. 0x85 and 0x01 with all other bytes 0
     * give 0x84.
     */
    private byte checkSum(byte byte0, byte byte1, byte byte2, byte byte3,
                          byte byte4, byte byte5, byte byte6, byte byte7, byte byte8,
                          byte byte9, byte byte10, byte byte11, byte byte12, byte byte13,
                          byte byte14) {
        return (byte) ((byte0 & 0XFF) ^ (byte1 & 0XFF) ^ (byte2 & 0XFF)
                ^ (byte3 & 0XFF) ^ (byte4 & 0XFF) ^ (byte5 & 0XFF)
                ^ (byte6 & 0XFF) ^ (byte7 & 0XFF) ^ (byte8 & 0XFF)
                ^ (byte9 & 0XFF) ^ (byte10 & 0XFF) ^ (byte11 & 0XFF)
                ^ (byte12 & 0XFF) ^ (byte13 & 0XFF) ^ (byte14 & 0XFF));
    }

    private void redirectToBuy() {
    }
}
