/*
 * Drives two firmware upgrades from one screen: a flight-controller image read from
 * firmware_nuttx.bin in external storage, and a camera image read from SPHOST.BRN. Each flow
 * starts from a confirmation dialog and stops the regular flight-data receiver. After that, every
 * reply arriving at myHandler triggers the next send on a single-thread executor. The drone flow
 * walks through a handshake, file chunks, a checksum packet and a restart, tracked by three step
 * flags. The camera flow sends CRC-framed packets and waits for the previous package number to be
 * acknowledged. Flight data arriving through EventBus supplies the battery flag that gates the
 * camera upgrade.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.bean.ReceiveFlightData;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyControl;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyDataReceive;
import com.quavenia.phone.pocketdrone.utils.CRC;
import com.quavenia.phone.pocketdrone.utils.IntegerConversion;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateFragment_Local extends BaseFragment implements View.OnClickListener {
    private View mRootView;
    private ImageView mIv_back;
    private TextView mTv_update;
    private TextView mTv_camera_update;
    private TextView mTv_add_buy;
    /**
     * Shared by the drone, camera and finish dialogs; each builder replaces it, and the button
     * handlers dismiss whichever dialog was created last.
     */
    private AlertDialog updateDialog;
    /**
     * Guards connect8889Socket so the reply socket is opened with myHandler only on the first
     * drone upgrade of this fragment instance; later attempts reuse mFlyControl.
     */
    private boolean isFirstConnectReceiverSocket = true;
    /**
     * Assigned in startToUpdate or in the camera upload runnable; handler cases 130 and 26 and
     * checkReceiveMessage dereference it, so they depend on one of those having run first.
     */
    private FlyControl mFlyControl;
    /**
     * Ends the retry loop in startToUpdate; set true by the handler on the first reply (arg1 0) or
     * by that loop itself after its five-second limit.
     */
    private boolean isEnterBootLoader = false;
    /**
     * Single-thread executor, so queued sends go out one at a time in submission order; recreated
     * when null or shut down.
     */
    private ExecutorService mThreadExecutor;
    /**
     * Step flags of the drone upgrade, tested in order by the RECEIVE_UPDATE_DATA branch: file
     * chunks, then the checksum packet, then the restart. All three are cleared in startToUpdate
     * and in the handler's reset branch.
     */
    private boolean isUpdateFileDataDone = false;
    private boolean isRestartDataDone = false;
    private boolean isReceiveCRCCheckDataDone = false;
    /**
     * Keeps the later-chunk branch from reopening the progress dialog on every reply.
     */
    private boolean isDialogShow = false;
    /**
     * Message code for drone upgrade replies; arg1 carries the reply count and, at the restart
     * step, arg2 carries the device's checksum.
     */
    public static final int RECEIVE_UPDATE_DATA = 0x0001;
    /**
     * Payload bytes per camera package; framing adds 11 bytes (1 header, 4 size, 2 index, 2
     * length, 2 CRC), so a full package is 30731 bytes.
     */
    public static final int CAMERA_UPDATE_SIZE = 30720;
    public static final byte[] CAMERA_HEADER = new byte[]{(byte) 0x66};
    /**
     * Stays open across packages, so each writeCameraData call continues reading where the
     * previous one stopped.
     */
    private FileInputStream camFis;
    private long cameraFWSize;
    /**
     * Zero-based index of the last camera package, (size - 1) / 30720: a 61440-byte file gives 1
     * (packages 0 and 1), a 61441-byte file gives 2.
     */
    private int totalCameraPackageSize;
    /**
     * Index placed in the next camera package; it is incremented after each send, so a reply for
     * the package just sent carries sendPackageCounter - 1.
     */
    private int sendPackageCounter = 0;
    /**
     * XOR of every byte of the drone firmware file, computed by verifyBytes and compared with the
     * device's arg2 at the restart step.
     */
    private int sum;

    /**
     * Frame layout checked by parseFlightData: byte 0 START_MARK, byte 1 type, bytes 2-15 payload,
     * byte 16 XOR checksum, byte 17 END_MARK.
     */
    private static final int RECEIVE_FLIGHT_DATA_LENGHT = 18;
    private static final byte START_MARK = (byte) 0xcc;
    private static final byte END_MARK = (byte) 0x33;

    /**
     * 用于发送无人机的升级数据
     */
    private byte[] byteAll;

    /**
     * 保存从无人机接收到的飞行数据
     */
    private byte[] receiveFlightData;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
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


    private void redirectToBuy() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; onStop unregisters, so batteryFlag stops updating while
        // the screen is not visible.
        EventBus.getDefault().register(this);// 注册EventBus
    }

    /**
     * 在子线程中接受无人机的飞行数据，本类中注册后在主线程接收，通过优先级来保证属于自己的数据数据在Activity 和 Fragment 中都能正确获取
     * @param receiveMsgFlight
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void getReceiveFlightData(ReceiveFlightData receiveMsgFlight) {
        receiveFlightData = receiveMsgFlight.getReceiveData();
        parseFlightData(receiveFlightData);
    }

    /******************************
     * 对一些飞行数据的分析
     *******************************/

    /**
     * 电池剩余电量标识位
     */
    private int batteryFlag;

    /**
     * 判断是不是需要检测长度、包头、包尾等是否正确
     */
    private boolean isNeedCheckData = false;
    /**
     * Only frames that pass every check update batteryFlag: length 18, start and end marks, type
     * 0x85, and a byte 16 matching the XOR of bytes 1 to 15. Rejected frames leave the previous
     * value in place.
     */
    private void parseFlightData(byte[] data) {
        // Parsing is turned on when an update button is pressed and off again on cancel or in
        // onStop.
        if (!isNeedCheckData) {
            return;
        }

        if (data != null && data.length == RECEIVE_FLIGHT_DATA_LENGHT) {
            // 判断数据包尾， 包头
            if (data[17] == END_MARK && data[0] == START_MARK) {
                // 判断数据的第二个字节
                if (data[1] == (byte)0x85) {
                    // The type byte is passed as the constant 0x85, already known to equal
                    // data[1], so the XOR spans bytes 1 through 15.
                    byte chs = checkSum((byte)0x85,data[2],data[3],data[4],data[5],data[6],data[7],data[8],data[9],data[10],data[11],data[12]
                            ,data[13],data[14],data[15]);
                    if (chs == data[16]) {
                        // Masking bits 1 and 2 leaves 0, 2, 4 or 6; the camera flow proceeds only
                        // on 4 or 6, that is, when bit 2 is set.
                        batteryFlag = data[3] & 0x06;   // 二进制 00000110, 用于取出电池百分比的标识位
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_update_back:
                EventBus.getDefault().post(new ExitMsgOne(0));
                break;
            // Both update buttons enable frame parsing first, so the battery flag can refresh
            // while the confirmation dialog is open.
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

            default:
                break;
        }
    }

    /**
     * 点击固件升级按钮
     */
    private void startToUpdateDrone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning)
                .setTitle(R.string.update_drone)
                .setMessage(R.string.update_drone_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                updateDialog.dismiss();
                // 判断更新固件文件是否存在
                String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "firmware_nuttx.bin";
                File file = new File(filename);
                if (file.exists()) {
                    // The executor must exist before startToUpdate, because the handler's sends
                    // submit to it; verifyFwFile then computes sum on its own thread while the
                    // handshake starts.
                    if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
                        mThreadExecutor = Executors.newSingleThreadExecutor();
                    }
                    // 计算校验和
                    verifyFwFile();
                    // 升级
                    startToUpdate();
                } else {// File not exists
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


    /**************************************
     *************************************
     ******************* 相机固件升级 *******************
     * ************************************
     **************************************/
    private void startToUpdateCamera() {
        // Passes myHandler to the camera utilities before any camera property is queried.
        CameraFunctionUtils.getInstance().initCameraData(myHandler);
        getCameraVersionOnline();
    }

    private void getCameraVersionOnline() {
        showCameraUpdateDialog();
    }

    private void showCameraUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning)
                .setTitle(R.string.update_camera)
                .setMessage(R.string.update_camera_message);
        builder.setCancelable(false);
        // The battery flag is read at click time, so a frame that arrived while the dialog was
        // open still counts.
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                updateDialog.dismiss();
                // 电量足够时才升级相机固件
                if (batteryFlag >= 4) {
                    updateCameraFW();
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

    // 升级相机固件
    private void updateCameraFW() {
        // Preconditions are checked in this order: firmware file on the phone, SD card in the
        // camera, enough space on that card. Each failure shows a toast and starts nothing.
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SPHOST.BRN";
        File update_file = new File(filename);
        if (!update_file.exists()) {
            ToastUtil.showInfo(R.string.update_file_not_exists, true);
            return;
        }

        if (!CameraFunctionUtils.getInstance().checkSdcardExist()) {
            ToastUtil.showInfo(R.string.no_sdcard, true);
            return;
        }

        // Property 0xD814 is written with the file length in bytes and then read back; a reply of
        // "0" lets the upload proceed, and anything else reports a shortage.
        CameraFunctionUtils.getInstance().setCustomProperties(0xD814, String.valueOf(update_file.length()));
        String sdSpaceReply = CameraFunctionUtils.getInstance().getCustomProperties(0xD814);
        if (sdSpaceReply.equals("0")) {    // judge the SD card capacity is bigger than the firmware file or not
            MyProgressDialog.showProgressDialog(getActivity(), R.string.camera_update);
            // Setting 0xD813 to 1 asks the camera to enter update mode; only a true reply
            // schedules the transfer.
            boolean sdkReply = CameraFunctionUtils.getInstance().setCustomProperties(0xD813, String.valueOf(1));
            if (sdkReply) {
                // After 300 ms on the handler's thread, the camera reply listener is installed on
                // FlyControl. The flight-data receiver and its socket are then stopped, and
                // previews end before the first package goes out.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFlyControl = FlyControl.getInstance(getActivity());
                        mFlyControl.receiveCameraUpdateData(myHandler);
                        FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
                        FlyDataReceive.getInstance(getActivity()).disConnectSocket();
                        CameraFunctionUtils.getInstance().stopAppPreviews();
                        transferCameraFirmware();
                    }
                }, 300);
            }
        } else {
            ToastUtil.showInfo(R.string.sd_card_shortage, true);
        }
    }

    private void transferCameraFirmware() {
        // prevent from the wifi lost connection here, for it will disturb the updating process
        CameraFunctionUtils.getInstance().stopWifiCheck();
        checkCameraFWSize();
    }

    /**
     * Reopens the firmware file from the start and resets the package counter, so a repeated
     * upgrade restarts at package 0. It then sends package 0; every later package is triggered by
     * an acknowledgement in message 131.
     */
    private void checkCameraFWSize() {
        CameraFunctionUtils.getInstance().addCameraUpdateEventListener();
        if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
            mThreadExecutor = Executors.newSingleThreadExecutor();
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SPHOST.BRN");
        if (file.exists()) {
            sendPackageCounter = 0;
            try {
                // Closes a stream left over from an earlier run before replacing it.
                if (camFis != null) {
                    camFis.close();
                }
                camFis = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cameraFWSize = file.length();
            totalCameraPackageSize = (int) ((cameraFWSize - 1) / CAMERA_UPDATE_SIZE);

            // 发送第一个数据包
            writeCameraData();
        }
    }

    /**
     * 发送拆包后的数据包，发送的是升级固件的数据
     */
    private void writeCameraData() {
        // Runs on the executor, so the file read and the send stay off the main thread; one
        // package is read per call.
        mThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] updateBuff = new byte[CAMERA_UPDATE_SIZE];
                try {
                    // A short read marks the last package, and its length field and payload shrink
                    // to updateLen. Nothing is sent once the stream reports end of file.
                    int updateLen = camFis.read(updateBuff);
                    if (updateLen != -1) {
                        byte[] file_size;
                        byte[] cur_package;
                        byte[] payload_len;
                        byte[] payload;
                        byte[] payload_CRC;
                        byte[] packageAll;
                        // Layout: 0x66, file size as 4 little-endian bytes, then package index and
                        // payload length as 2 little-endian bytes each, then the payload, then a
                        // 2-byte CRC over everything except the header.
                        if (updateLen == CAMERA_UPDATE_SIZE) {
                            // access the data into the package.
                            file_size = convertLong4BytesSmall(cameraFWSize);
                            // Only the low 16 bits of the counter are kept, little-endian, so
                            // package 3 is written 03 00.
                            cur_package = convertInt2BytesSmall(sendPackageCounter);
                            payload_len = convertInt2BytesSmall(CAMERA_UPDATE_SIZE);
                            payload = updateBuff;
                            payload_CRC = getCRCData(concatAll(file_size, cur_package, payload_len, payload));
                            // A full package totals 11 + 30720 = 30731 bytes; for a 40000-byte
                            // file, the second and last package carries 9280 bytes.
                            packageAll = concatAll(CAMERA_HEADER, file_size, cur_package, payload_len, payload, payload_CRC);
                        } else {
                            // access the data into the package.
                            file_size = convertLong4BytesSmall(cameraFWSize);
                            cur_package = convertInt2BytesSmall(sendPackageCounter);
                            payload_len = convertInt2BytesSmall(updateLen);
                            payload = subBytes(updateBuff, 0, updateLen);
                            payload_CRC = getCRCData(concatAll(file_size, cur_package, payload_len, payload));
                            packageAll = concatAll(CAMERA_HEADER, file_size, cur_package, payload_len, payload, payload_CRC);
                        }

                        // 开始发送数据
                        if (mFlyControl != null) {
                            mFlyControl.sendUpdateFlyData(packageAll);
                        }
                        // Runs on the executor thread after the send; checkReceiveMessage compares
                        // each reply against this value minus one.
                        sendPackageCounter++;  //plus the package counter
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** get the CRC data. */
    private byte[] getCRCData(byte[] packageAll_CRC) {
        // XMODEM is a 16-bit CRC; the value is written little-endian and its first two bytes are
        // kept, so the low byte comes first in the packet.
        long crc = new CRC(CRC.Parameters.XMODEM).calculateCRC(packageAll_CRC);
        byte[] CRCBytes = convertLong4BytesSmall(crc);
        return subBytes(CRCBytes, 0, 2);
    }

    /**
     * Low four bytes of x in big-endian order: 0x12345678 becomes 12 34 56 78.
     */
    private byte[] convertLong4Bytes(long x) {
        byte[] b = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(0, x).array();
        return subBytes(b, 4, 4);
    }

    /**
     * Low four bytes in little-endian order: 0x12345678 becomes 78 56 34 12, and any higher bits
     * of a larger long are dropped.
     */
    private byte[] convertLong4BytesSmall(long x) {
        byte[] b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, x).array();
        return subBytes(b, 0, 4);
    }

    /**
     * Low two bytes, big-endian: 30720 (0x7800) becomes 78 00.
     */
    private byte[] convertInt2Bytes(int x) {
        byte[] y = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(0, x).array();
        return subBytes(y, 2, 2);
    }

    /**
     * Low two bytes, little-endian: 30720 becomes 00 78.
     */
    private byte[] convertInt2BytesSmall(int x) {
        byte[] y = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, x).array();
        return subBytes(y, 0, 2);
    }

    /**
     * Copies count bytes starting at begin; System.arraycopy throws IndexOutOfBoundsException when
     * the range runs past src.
     */
    private byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**************************************
     ************** 相机升级结束 ***************
     **************************************/


    // handle the messages
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler(){
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that created the fragment. Each case advances one flow by a single step, so the order of
        // replies decides what is sent next.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_UPDATE_DATA:
                    int num = msg.arg1;
                    // arg1 -1 asks for the last chunk again, 0 is the first reply, 1 the second,
                    // and any higher value a later one.
                    if (num == -1) {
                        // 重新发送上一个数据包
                        Log.e("CHEN","");
                        // byteAll still holds the last chunk built by sendUpdateFileData, so the
                        // resend repeats that exact packet.
                        sendUpdateFlyDataInOtherThread(byteAll);
                    }
                    else if (num == 0) {
                        // Stops the retry loop in startToUpdate; the 100 ms sleep blocks this
                        // handler's thread before the empty packet is queued.
                        isEnterBootLoader = true;
                        try {
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // 第一次收到返回后发送空数据；
                        Log.e("CHEN", "第一次收到返回的数据");
                        MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);// 显示进度条
                        sendUpdateFlyDataInOtherThread(new byte[]{});

                    } else if (num == 1) {
                        // 第二次收到返回后，读取升级文件，并开始升级
                        Log.e("CHEN", "第二次收到返回的数据");
                        // Opens a fresh stream rather than reusing the checksum reader, so chunks
                        // start at byte 0.
                        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/firmware_nuttx.bin";
                        File file = new File(filename);
                        if (file.exists()) {
                            try {
                                fis = new FileInputStream(file);
                                sendUpdateFileData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // 拆包，发送剩余包
                        Log.e("CHEN", "" + num + "次收到返回的数据");
                        // While chunks remain, each reply sends the next 65532-byte chunk. The
                        // final chunk sets isUpdateFileDataDone, and the reply after it moves on
                        // to the checksum step.
                        if (!isUpdateFileDataDone) {
                            if (!isDialogShow) {
                                MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);// 显示进度条
                                isDialogShow = true;
                            }
                            sendUpdateFileData();
                        } else if (!isReceiveCRCCheckDataDone) {
                            Log.e("CHEN", "发送CRC校验数据");
                            //发送CRC校验包
                            FlyControl.isCrcVerifyDataReceive = true;
                            // FlyControl.isCrcVerifyDataReceive is set before the empty packet is
                            // queued, so it is already true when the executor sends it.
                            sendUpdateFlyDataInOtherThread(new byte[]{});
                            isReceiveCRCCheckDataDone = true;
                        } else if (!isRestartDataDone) {    // 是否发送数据包为重启；
                            Log.e("CHEN", "发送重启飞控数据");
                            int receivedSum = msg.arg2;
                            // The restart packet goes out only when arg2 equals the local XOR sum.
                            // After a 1 s sleep on this thread, the dialog closes and success is
                            // shown.
                            if (sum == receivedSum) {   // 校验了sum后发送重启无人机命令，然后弹出升级成功提示
                                FlyControl.isCanReceiveUpdateData = false;
                                // 发送重启数据包
                                sendUpdateFlyDataInOtherThread(new byte[]{});
                                isRestartDataDone = true;
                                try {
                                    TimeUnit.MILLISECONDS.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                MyProgressDialog.closeProgressDialog();// 关闭进度条
                                ToastUtil.showInfo(R.string.update_success, true);// 显示成功的提示
                            } else {
                                // 发送重启飞控数据包
                                isRestartDataDone = true;
                                // On a mismatch the restart flag is still set and an empty packet
                                // is sent. The next reply therefore reaches the reset branch
                                // below, which sends the whole file again.
                                MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);// 显示进度条
                                sendUpdateFlyDataInOtherThread(new byte[]{});
                            }
                        } else {    // 复位状态，重新发送升级文件
                            // Clears every step flag and restores FlyControl's update flags. It
                            // sets receiveDataCount to 2 rather than the 0 used by startToUpdate,
                            // then resends the file from byte 0.
                            FlyControl.isCanReceiveUpdateData = true;
                            isUpdateFileDataDone = false;// 是否已经发送完成数据包，为了进入数据包发送
                            isReceiveCRCCheckDataDone = false;
                            isRestartDataDone = false;
                            FlyControl.isCrcVerifyDataReceive = false;
                            FlyControl.getInstance(getActivity()).receiveDataCount = 2;
                            // 读取升级文件，并开始升级
                            String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/firmware_nuttx.bin";
                            File file = new File(filename);
                            if (file.exists()) {
                                try {
                                    fis = new FileInputStream(file);
                                    sendUpdateFileData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;

                // 6767 and 130 both close the progress dialog and report an error; 130 also stops
                // FlyControl from accepting camera upload replies.
                case 6767:
                    MyProgressDialog.closeProgressDialog();
                    ToastUtil.showInfo(R.string.update_error, true);
                    break;
                case 130:
                    mFlyControl.isCanReceiveCameraUpdateData = false;
                    ToastUtil.showInfo(R.string.update_error, true);
                    MyProgressDialog.closeProgressDialog();//stop rotating, dismiss the update dialog
                    break;
                case 26:
                    // Status 0x07 ends the camera transfer; the finish dialog appears 66 s later,
                    // unless onDestroy removes the pending runnable first.
                    if (((Integer) msg.obj) == 0x07) {
                        mFlyControl.isCanReceiveCameraUpdateData = false;
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.closeProgressDialog();//stop rotating, dismiss the update dialog
                                showCameraUpdateFinishDialog();
                            }
                        }, 66000);
                    } else {
                        ToastUtil.showInfo(R.string.update_error, true);
                        MyProgressDialog.closeProgressDialog();//stop rotating, dismiss the update dialog
                    }
                    break;

                case 131:
                    // reply to a camera firmware package; send the next one if it checks out
                    byte[] replyMsg = (byte[]) msg.obj;
                    // After the first package, the chain of uploads continues only through this
                    // case; a reply that fails the check sends nothing further.
                    if (checkReceiveMessage(replyMsg)) {
                        writeCameraData();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Expected reply: 0x77, package number in bytes 1-2, flag in byte 3, and in bytes 4-5 a CRC
     * over bytes 1-3 made the same way as getCRCData makes it for outgoing packages. Returns true
     * only for flag 0x01 on the package just sent. Flag 0x04 on the last package schedules
     * completion but still returns false, so no further package is read.
     */
    private boolean checkReceiveMessage(byte[] replyMsg) {
        if (replyMsg == null) {
            return false;
        }
        try {
            if (replyMsg[0] == 0x77) {
                // get CRC data
                byte[] CRC_raw_data = subBytes(replyMsg, 1, 3);
                byte[] CRC_calculated = getCRCData(CRC_raw_data);

                int package_num = IntegerConversion.convertTwoBytesToInt(replyMsg[1], replyMsg[2]);
                byte package_flag = replyMsg[3];
                byte[] CRC_received = subBytes(replyMsg, 4, 2);

                // Example: after package 5 is sent the counter is 6, so only a 0x01 reply numbered
                // 5 with a matching CRC sends package 6.
                if (package_flag == 0x01 &&
                        package_num == sendPackageCounter - 1 &&
                        Arrays.equals(CRC_calculated, CRC_received)) {
                    return true;
                } else if (package_flag == 0x04 &&
                        Arrays.equals(CRC_calculated, CRC_received) &&
                        totalCameraPackageSize == package_num) {
                    // After 888 ms, property 0xD813 is set to 0x10 to tell the camera the transfer
                    // is complete.
                    mFlyControl.isCanReceiveCameraUpdateData = false;
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyCameraTransCompleted();
                        }
                    }, 888);
                }
            }
        } catch (Exception e) {
            // A reply shorter than six bytes makes subBytes throw; the exception lands here and
            // the reply counts as invalid.
            e.printStackTrace();
        }

        return false;
    }

    private void notifyCameraTransCompleted() {
        CameraFunctionUtils.getInstance().setCustomProperties(0xD813, String.valueOf(0x10));
    }

    /**
     * A cancelable finish dialog with no buttons; it also replaces updateDialog.
     */
    private void showCameraUpdateFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_circlewarning).setTitle(R.string.update_camera).setMessage(R.string.update_camera_completed);
        builder.setCancelable(true);
        updateDialog = builder.create();
        updateDialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Drone firmware stream: opened by the handler on reply 1 or on a reset, read one chunk per
     * call by sendUpdateFileData, and closed after the final chunk.
     */
    private FileInputStream fis = null;
    private boolean isSendEnd = true;
    /**
     * Chunks are 65532 bytes (64 KiB minus 4). A full chunk with more data left goes out bare; any
     * other chunk is the final one, sent with a 0x28 and length prefix.
     */
    private void sendUpdateFileData() {
        try {
            byte[] b = new byte[1024 * 64 - 4];
            int length = fis.read(b);
            if (length != -1) {
                // A full read with available() at 0 counts as final, so a file that is an exact
                // multiple of 65532 ends with a full-length prefixed chunk.
                if (length == 1024 * 64 - 4 && fis.available() > 0) {
                    byteAll = concatAll(new byte[]{}, b, new byte[]{});
                    sendUpdateFlyDataInOtherThread(byteAll);
                } else {
                    // A length above 255 uses two big-endian bytes: 300 becomes 28 01 2C, and a
                    // final full chunk of 65532 becomes 28 FF FC. A length of 255 or less uses one
                    // byte: 200 becomes 28 C8.
                    byte[] lengthBytes = intToByteArray(length);
                    if (length > 255) {
                        byteAll = concatAll(new byte[]{(byte) 0x28, lengthBytes[2], lengthBytes[3]}, Arrays.copyOfRange(b, 0, length), new byte[]{});
                    } else {
                        byteAll = concatAll(new byte[]{(byte) 0x28, (byte) length}, Arrays.copyOfRange(b, 0, length), new byte[]{});
                    }
                    sendUpdateFlyDataInOtherThread(byteAll);
                    // Closing the stream and setting isUpdateFileDataDone in the same call means
                    // the next reply moves to the checksum step.
                    fis.close();
                    isUpdateFileDataDone = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Queues the send on the executor, so socket writes leave the handler's thread and go out in
     * queue order; mThreadExecutor must already exist.
     */
    private void sendUpdateFlyDataInOtherThread(byte[] bytes) {
        mThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mFlyControl.sendUpdateFlyData(bytes);
            }
        });
    }

    /**
     * Reads and checksums the file on a separate thread, independent of the executor; the result
     * is stored only in sum.
     */
    private void verifyFwFile() {
        new Thread() {
            public void run() {
                try {
                    String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "firmware_nuttx.bin";
                    getFwFileAndVerify(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sizes the buffer from available(), which for a local file is its remaining length, then
     * reads until end of stream; the loop has no body.
     */
    private void getFwFileAndVerify(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(new File(filename));
        byte[] b = new byte[fis.available()];
        while (fis.read(b) != -1) {
        }
        fis.close();
        verifyBytes(b);
    }

    /**
     * XOR of all bytes, each sign-extended to int: bytes 0x01, 0x02, 0x04 give 7, and bytes 0x80,
     * 0x01 give -127 (0x81 as a signed byte). An empty file leaves sum at 0.
     */
    private void verifyBytes(byte[] bytes) {
        sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (i == 0) {
                sum = bytes[i];
            } else {
                sum = sum ^ bytes[i];
            }
        }
    }

    /**
     * Called from the dialog button, so it runs on the UI thread. It resets every step flag and
     * FlyControl's update state, then stops the flight receiver and its socket. It then starts a
     * background thread that keeps pushing empty packets until the handler sees the first reply.
     */
    private void startToUpdate() {
        isDialogShow = false;
        isEnterBootLoader = false;  // 防止发送命令卡死，添加一个时间限制，不在此处，这里只是复位一个状态
        isUpdateFileDataDone = false;
        isRestartDataDone = false;
        isReceiveCRCCheckDataDone = false;
        FlyControl.isCanReceiveUpdateData = true;
        FlyControl.isCrcVerifyDataReceive = false;
        FlyControl.getInstance(getActivity()).receiveDataCount = 0;
        FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false; //关闭接收数据线程
        FlyDataReceive.getInstance(getActivity()).disConnectSocket();//关闭Socket
        // sleep for a while to make sure the receiver thread had done the update and closed.
        try {
            // This wait blocks the calling thread, which here is the UI thread.
            TimeUnit.MILLISECONDS.sleep(520 + 60);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MyProgressDialog.showProgressDialog(getActivity(), R.string.start_to_update);// 显示进度条
        if (isFirstConnectReceiverSocket) {
            mFlyControl = FlyControl.getInstance(getActivity());
            mFlyControl.connect8889Socket(myHandler);
            isFirstConnectReceiverSocket = false;
        }

        // 在新线程中发送进入升级模式的数据包，5秒内没有进入则提示升级失败
        new Thread() {
            // Sends ten empty packets 100 ms apart, pauses 300 ms, then sends one every 600 ms
            // until isEnterBootLoader becomes true.
            public void run() {
                SystemClock.sleep(500);
                for (int j = 0; j < 10; j++) {          // 初始数据包发送10次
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

                // The limit is checked after each 600 ms sleep, so on its own the loop times out
                // on the ninth pass, roughly 5.4 s after time1.
                long time1 = System.currentTimeMillis();
                while (!isEnterBootLoader) {
                    mFlyControl.sendUpdateFlyData(new byte[]{});
                    try {
                        TimeUnit.MILLISECONDS.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long time2 = System.currentTimeMillis();
                    // On timeout, setting the flag ends the loop, FlyControl stops accepting
                    // update data, and the error toast is posted to the UI thread.
                    if (time2 - time1 > 5000) {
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
     * 拼接数组
     * 使用:concatAll(first, rest);
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        // Sums all lengths, copies first into a result of that size, then appends each rest array
        // in order: {1,2}, {}, {3} give {1,2,3}. With empty first and last arrays, as
        // sendUpdateFileData passes, the result is a copy of the middle array.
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

    private byte[] intToByteArray(int a) {
        // number of bytes needed to hold the value, written big-endian into the end of the array
        int byteCount = (40 - Integer.numberOfLeadingZeros(a < 0 ? ~a : a)) / 8;
        // Leading bytes stay zero: 300 needs two bytes and gives 00 00 01 2C, while 65532 counts
        // three bytes by the formula, (40 - 16) / 8, and gives 00 00 FF FC.
        byte[] ret = new byte[4];
        for (int i = 0; i < byteCount; i++) {
            ret[3 - i] = (byte) (a >>> (8 * i));
        }
        return ret;
    }

    @Override
    public void onStop() {
        super.onStop();
        // With parsing off, batteryFlag keeps its last value until an update button is pressed
        // again.
        isNeedCheckData = false;
        EventBus.getDefault().unregister(this);// 取消注册EventBus
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed runnables (the 300 ms upload start, the 888 ms completion and the
        // 66 s finish dialog) and queued messages, so none of them runs against a destroyed
        // fragment.
        myHandler.removeCallbacksAndMessages(null);
    }

    /********** 校验和 ************/
    private byte checkSum(byte m1,byte m2,byte m3,byte m4,byte m5,byte m6,byte m7,byte m8,byte m9,
                          byte m10,byte m11,byte m12,byte m13,byte m14,byte m15){
        // Each byte is masked to 0-255 before the XOR, so the result equals the bitwise XOR of the
        // 15 bytes, cast back to byte for comparison with data[16].
        return (byte) ((m1&0xff)^(m2&0xff)^(m3&0xff)^(m4&0xff)^(m5&0xff)^(m6&0xff)^(m7&0xff)^(m8&0xff)^(m9&0xff)
                ^(m10&0xff)^(m11&0xff)^(m12&0xff)^(m13&0xff)^(m14&0xff)^(m15&0xff)
                &0xff);
    }
}
