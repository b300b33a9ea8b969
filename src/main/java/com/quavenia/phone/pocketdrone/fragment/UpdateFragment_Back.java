/*
 * Drives two firmware updates from a settings screen. The flight controller is updated from
 * firmware_nuttx.bin and the camera from SPHOST.BRN, both read from external storage. The drone
 * update is driven by replies: startToUpdate keeps knocking until the first reply arrives, then
 * each RECEIVE_UPDATE_DATA message in myHandler picks the next step from arg1 and the done-flags,
 * sending 65532-byte chunks, a checksum request and a restart packet through FlyControl. The
 * camera update is driven by acknowledgements: each reply accepted by checkReceiveMessage makes
 * writeCameraData send one more framed packet. All handler-side sends go through the single-thread
 * mThreadExecutor, so they leave in submission order, and the XOR sum from verifyBytes is shared
 * with the handler for the final comparison.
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

public class UpdateFragment_Back extends BaseFragment implements View.OnClickListener {
	private View mRootView;
	private ImageView mIv_back;
	private TextView mTv_update;
	private TextView mTv_camera_update;
	private TextView mTv_add_buy;
	private AlertDialog updateDialog;
	private FlyControl mFlyControl;

	/**
	 * Only the first drone update of this fragment instance connects the 8889 socket; later
	 * attempts reuse mFlyControl as it is.
	 */
	private boolean isFirstConnectReceiverSocket = true;
	/**
	 * Set by the handler on the first reply, or by the knock loop when it times out; either way it
	 * is what ends that loop.
	 */
	private boolean isEnterBootLoader = false;
	/**
	 * These three flags order the steps after the first reply: file data, then the checksum
	 * request, then restart. The handler tests them in that order.
	 */
	private boolean isSendUpdateFileDataDone = false;
	private boolean isSendRestartDataDone = false;
	private boolean isSendCRCCheckDataDone = false;
	private boolean isUpdatingDialogShown = false;

	private FileInputStream fis = null;

	private boolean isSendEndOrder = true;
	/**
	 * Last chunk sent to the flight controller, kept so that a reply with arg1 == -1 can resend
	 * exactly the same bytes.
	 */
	private byte[] byteAll;

	private ExecutorService mThreadExecutor;

	/**
	 * Index written into each camera packet; reset to 0 for every transfer and incremented after
	 * each read that returned data.
	 */
	private int packageCounter = 0;
	private FileInputStream camFis;
	private long cameraFWSize;

	private int totalCameraPackageSize;

	/**
	 * XOR of every firmware byte, written by the verifying thread and compared with arg2 of the
	 * checksum reply.
	 */
	private int sum;

	public static final byte[] CAMERA_HEADER = new byte[]{0x66};
	/**
	 * 30720 payload bytes per camera packet, so a full packet is 1 + 4 + 2 + 2 + 30720 + 2 = 30731
	 * bytes.
	 */
	public static final int CAMERA_UPDATE_SIZE = 30 * 1024;
	public static final int RECEIVE_UPDATE_DATA = 1;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_update_back:
				EventBus.getDefault().post(new ExitMsgOne(0));
				break;
			case R.id.tv_add_buy:
				redirectToBuy();
				break;
			case R.id.tv_camera_update:
				startToUpdateCamera();
				break;
			case R.id.tv_drone_update:
				startToUpdateDrone();
				break;
		}
	}

	private void startToUpdateDrone() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_circlewarning).setTitle(R.string.update_drone).setMessage(R.string.update_drone_message);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateDialog.dismiss();
				// The checksum thread and the bootloader handshake start together; sum is read
				// only when the checksum reply arrives, after the whole file has been sent.
				File updateFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "firmware_nuttx.bin");
				if (updateFile.exists()) {
					// Recreated if missing or shut down, because every handler-side send is
					// submitted to it.
					if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
						mThreadExecutor = Executors.newSingleThreadExecutor();
					}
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
				updateDialog.dismiss();
			}
		});

		updateDialog = builder.create();
		updateDialog.show();
	}

	private void startToUpdateCamera() {
		// myHandler is handed to CameraFunctionUtils before the dialog is shown, so camera events
		// can be posted to it.
		CameraFunctionUtils.getInstance().initCameraData(myHandler);
		getCameraVersionOnline();
	}

	private void getCameraVersionOnline() {
		showCameraUpdateDialog();
	}

	private void showCameraUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon_circlewarning).setTitle(R.string.update_camera).setMessage(R.string.update_camera_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateCameraFW();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateDialog.dismiss();
			}
		});
		updateDialog = builder.create();
		updateDialog.show();
	}

	private void updateCameraFW() {
		File sdFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SPHOST.BRN");
		if (sdFile.exists()) {
			// Checks run in order: the file exists, the camera SD card exists, then the file
			// length is written to property 0xd814 and the update goes on only if reading it back
			// gives "0". Each failure shows its own toast.
			if (CameraFunctionUtils.getInstance().checkSdcardExist()) {
				CameraFunctionUtils.getInstance().setCustomProperties(0xd814, String.valueOf(sdFile.length()));
				String sdSpaceReply = CameraFunctionUtils.getInstance().getCustomProperties(0xd814);
				if (sdSpaceReply.equals("0")) {
					MyProgressDialog.showProgressDialog(getActivity(), R.string.camera_update);
					// Once property 0xd813 is set to 1, after 300 ms the normal receive thread is
					// stopped and disconnected, and mFlyControl is bound to myHandler for camera
					// update data.
					if (CameraFunctionUtils.getInstance().setCustomProperties(0xd813, String.valueOf(1))) {
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mFlyControl = FlyControl.getInstance(getActivity());
								mFlyControl.receiveCameraUpdateData(myHandler);
								FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
								FlyDataReceive.getInstance(getActivity()).disConnectSocket();
								transferCameraFirmware();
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

	private void transferCameraFirmware() {
		CameraFunctionUtils.getInstance().stopWifiCheck();
		checkCameraFWSize();
	}

	private void checkCameraFWSize() {
		CameraFunctionUtils.getInstance().addCameraUpdateEventListener();
		if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
			mThreadExecutor = Executors.newSingleThreadExecutor();
		}
		File sdFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SPHOST.BRN");
		if (sdFile.exists()) {
			// Reopening the stream and zeroing packageCounter makes every transfer start from byte
			// 0 with packet 0.
			packageCounter = 0;
			try {
				if (camFis != null) {
					camFis.close();
				}
				camFis = new FileInputStream(sdFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			cameraFWSize = sdFile.length();
			// Counts full packets only. For example, a 100000-byte file gives 3: packets 0 to 2
			// carry 30720 bytes each and packet 3 carries the remaining 7840.
			totalCameraPackageSize = (int) (cameraFWSize / CAMERA_UPDATE_SIZE);
			// Only the first packet is sent here; each later one waits for a camera reply accepted
			// in case 131.
			writeCameraData();
		}
	}

	// Sends the next camera firmware packet: header, file size, packet index, payload length, payload, CRC.
	private void writeCameraData() {
		mThreadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[CAMERA_UPDATE_SIZE];
				try {
					int size = camFis.read(buffer);
					if (size != -1) {
						// A read shorter than CAMERA_UPDATE_SIZE is treated as the last packet,
						// and its length field carries the real size.
						if (size == CAMERA_UPDATE_SIZE) {
							byte[] fileSize = convertLong4BytesSmall(cameraFWSize);
							byte[] packageCount = convertInt2BytesSmall(packageCounter);
							byte[] realPackageSize = convertInt2BytesSmall(CAMERA_UPDATE_SIZE);
							byte[] originContent = concatAll(fileSize, packageCount, realPackageSize, buffer);
							// The CRC covers size, index, length and payload, but not the 0x66
							// header byte.
							byte[] crcData = getCRCData(originContent);
							byte[] result = concatAll(CAMERA_HEADER, fileSize, packageCount, realPackageSize, buffer, crcData);
							if (mFlyControl != null) {
								mFlyControl.sendUpdateFlyData(result);
							}
						} else {
							byte[] fileSize = convertLong4BytesSmall(cameraFWSize);
							byte[] packageCount = convertInt2BytesSmall(packageCounter);
							byte[] realPackageSize = convertInt2BytesSmall(size);
							byte[] lastPackageData = subBytes(buffer, 0, size);
							byte[] originContent = concatAll(fileSize, packageCount, realPackageSize, lastPackageData);
							byte[] crcData = getCRCData(originContent);
							byte[] result = concatAll(CAMERA_HEADER, fileSize, packageCount, realPackageSize, lastPackageData, crcData);
							// The final packet is sent three times, 218 ms apart, on the executor
							// thread. The stream is then closed, and after 888 ms property 0xd813
							// is set to 16 and the progress dialog is closed.
							for (int i = 0; i < 3; i++) {
								mFlyControl.sendUpdateFlyData(result);
								try {
									TimeUnit.MILLISECONDS.sleep(218);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							camFis.close();
							myHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									CameraFunctionUtils.getInstance().setCustomProperties(0xd813, String.valueOf(16));
									MyProgressDialog.closeProgressDialog();
								}
							}, 888);
						}
						packageCounter++;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * CRC with XMODEM parameters, kept as its low two bytes with the least significant byte first.
	 */
	private byte[] getCRCData(byte[] originContent) {
		CRC crc = new CRC(CRC.Parameters.XMODEM);
		long code = crc.calculateCRC(originContent);
		byte[] codeBytes = convertLong4BytesSmall(code);
		return subBytes(codeBytes, 0, 2);
	}

	/**
	 * Low four bytes in big-endian order; for example, 100000 (0x000186A0) gives 00 01 86 A0.
	 */
	private byte[] convertLong4Bytes(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putLong(0, value);
		byte[] bb = buffer.array();
		return subBytes(bb, 4, 4);
	}

	/**
	 * Low four bytes with the least significant byte first; 100000 gives A0 86 01 00, and anything
	 * above 32 bits is dropped.
	 */
	private byte[] convertLong4BytesSmall(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(0, value);
		byte[] bb = buffer.array();
		return subBytes(bb, 0, 4);
	}

	/**
	 * Low two bytes in big-endian order; 30720 (0x7800) gives 78 00.
	 */
	private byte[] convertInt2Bytes(int value) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(0, value);
		byte[] bb = buffer.array();
		return subBytes(bb, 2, 2);
	}

	/**
	 * Low two bytes in little-endian order; 30720 gives 00 78, so a value above 65535 keeps only
	 * its low 16 bits.
	 */
	private byte[] convertInt2BytesSmall(int value) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0, value);
		byte[] bb = buffer.array();
		return subBytes(bb, 0, 2);
	}

	/**
	 * Copies len bytes starting at offset; offset + len must fit inside source or arraycopy
	 * throws.
	 */
	private byte[] subBytes(byte[] source, int offset, int len) {
		byte[] result = new byte[len];
		System.arraycopy(source, offset, result, 0, len);
		return result;
	}

	private void verifyFwFile() {
		new Thread() {
			@Override
			public void run() {
				try {
					getFwFileAndVerify(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "firmware_nuttx.bin");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The buffer is sized from available(), then filled by repeated reads until it is full or the
	 * stream ends, because one read may return fewer bytes.
	 */
	private void getFwFileAndVerify(String pathStr) throws IOException {
		File file = new File(pathStr);
		FileInputStream fis = new FileInputStream(file);
		byte[] buf = new byte[fis.available()];
		int offset = 0;
		int read;
		while (offset < buf.length && (read = fis.read(buf, offset, buf.length - offset)) != -1) {
			offset += read;
		}
		fis.close();
		verifyBytes(buf);
	}

	// XOR checksum of the whole firmware file, compared with the value reported by the flight controller.
	private void verifyBytes(byte[] src) {
		// Seeding with the first byte and XORing the rest gives the same result as XOR from zero.
		// For example, bytes 01 02 03 give 1^2 = 3, then 3^3 = 0. An empty file leaves sum at 0.
		sum = 0;
		for (int i = 0; i < src.length; i++) {
			if (i == 0) {
				sum = src[i];
			} else {
				sum = sum ^ src[i];
			}
		}
	}

	private void startToUpdate() {
		// Every flag and FlyControl's receive state is reset so that a repeated update starts
		// again from the first-reply step.
		isUpdatingDialogShown = false;
		isEnterBootLoader = false;
		isSendUpdateFileDataDone = false;
		isSendRestartDataDone = false;
		isSendCRCCheckDataDone = false;
		FlyControl.isCanReceiveUpdateData = true;
		FlyControl.isCrcVerifyDataReceive = false;
		FlyControl.getInstance(getActivity()).receiveDataCount = 0;
		// The normal receive thread is stopped and its socket dropped, then the calling thread
		// waits 580 ms before the progress dialog appears.
		FlyDataReceive.getInstance(getActivity()).isReceivedThreadRun = false;
		FlyDataReceive.getInstance(getActivity()).disConnectSocket();
		try {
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
		// The knock thread sends ten empty packets 100 ms apart, pauses 300 ms, then sends one
		// every 600 ms until isEnterBootLoader is set.
		new Thread() {
			@Override
			public void run() {
				SystemClock.sleep(500);
				for (int i = 0; i < 10; i++) {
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

				long timeStart = System.currentTimeMillis();

				// Keep knocking until the bootloader answers, give up after 5 seconds.
				while (!isEnterBootLoader) {
					mFlyControl.sendUpdateFlyData(new byte[]{});
					try {
						TimeUnit.MILLISECONDS.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// On timeout the loop sets isEnterBootLoader itself to stop, turns off
					// FlyControl.isCanReceiveUpdateData and shows the error toast on the UI
					// thread.
					if (System.currentTimeMillis() - timeStart > 5000) {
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

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RECEIVE_UPDATE_DATA:
					// arg1 selects the step: -1 resends byteAll, 0 is the first reply, 1 starts
					// sending the file, and any other value moves on through the done-flags below.
					int receiveDataInfoInt = msg.arg1;
					if (receiveDataInfoInt == -1) {
						Log.e("CHEN", "");
						sendUpdateFlyDataInOtherThread(byteAll);
					} else if (receiveDataInfoInt == 0) {
						// Setting the flag here stops the knock loop; the progress text then
						// changes and an empty packet is sent.
						isEnterBootLoader = true;
						try {
							TimeUnit.MILLISECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.e("CHEN", "第一次收到返回的数据");
						MyProgressDialog.showProgressDialog(getActivity(), R.string.clear_data);
						sendUpdateFlyDataInOtherThread(new byte[]{});
					} else if (receiveDataInfoInt == 1) {
						Log.e("CHEN", "第二次收到返回的数据");
						File updateFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/firmware_nuttx.bin");
						if (updateFile.exists()) {
							try {
								// A freshly opened stream makes the first chunk start at byte 0 of
								// the file.
								fis = new FileInputStream(updateFile);
								sendUpdateFileData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						Log.e("CHEN", "" + receiveDataInfoInt + "次收到返回的数据");
						// Each reply sends one more chunk until sendUpdateFileData marks the last
						// one. The next reply then sends the checksum request with
						// isCrcVerifyDataReceive set.
						if (!isSendUpdateFileDataDone) {
							if (!isUpdatingDialogShown) {
								MyProgressDialog.showProgressDialog(getActivity(), R.string.write_update_data);
								isUpdatingDialogShown = true;
							}
							sendUpdateFileData();
						} else if (!isSendCRCCheckDataDone) {
							Log.e("CHEN", "发送CRC校验数据");
							FlyControl.isCrcVerifyDataReceive = true;
							sendUpdateFlyDataInOtherThread(new byte[]{});
							isSendCRCCheckDataDone = true;
						} else if (!isSendRestartDataDone) {
							Log.e("CHEN", "发送重启飞控数据");
							// arg2 carries the checksum the flight controller reported. On a
							// match, update reception is switched off, the restart packet is sent,
							// and after a one-second wait success is shown.
							int sumReceive = msg.arg2;
							if (sum == sumReceive) {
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
								// On a mismatch an empty packet is sent. Its reply falls to the
								// last branch, which clears the flags, sets receiveDataCount to 2
								// and resends the file from its start.
								isSendRestartDataDone = true;
								MyProgressDialog.showProgressDialog(getActivity(), R.string.write_update_data);
								sendUpdateFlyDataInOtherThread(new byte[]{});
							}
						} else {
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
				// Each accepted camera reply sends exactly one more packet; a rejected one sends
				// nothing.
				case 131:
					byte[] data = (byte[]) msg.obj;
					if (checkReceiveMessage(data)) {
						writeCameraData();
					}
					break;
				// 6767 closes the progress dialog before the error toast, while 130 only shows the
				// toast.
				case 6767:
					MyProgressDialog.closeProgressDialog();
					ToastUtil.showInfo(R.string.update_error, true);
					break;
				case 130:
					ToastUtil.showInfo(R.string.update_error, true);
					break;
				default:
					break;
			}
		}
	};

	// A camera reply starts with 0x77; byte 3 == 1 allows the next packet to be sent.
	private boolean checkReceiveMessage(byte[] data) {
		// Null data, or data that does not start with 0x77, is rejected; after that only the
		// fourth byte decides the result.
		if (data != null && data[0] == (byte) 0x77) {
			int packageNum = IntegerConversion.convertTwoBytesToInt(data[1], data[2]);
			int replyType = data[3];
			byte[] receivedCrc = subBytes(data, 4, 2);
			if (replyType == 1) {
				return true;
			}
		}
		return false;
	}

	private void sendUpdateFileData() {
		try {
			// Chunks are 65532 bytes, and a chunk goes out untagged only when it is full and more
			// data remains. For example, a 150000-byte file is sent as 65532, 65532, then 18936
			// bytes tagged 0x28 0x49 0xF8.
			byte[] buffer = new byte[65532];
			int len = fis.read(buffer);
			if (len != -1) {
				if (len == 65532 && fis.available() > 0) {
					byteAll = concatAll(new byte[]{}, buffer, new byte[]{});
					sendUpdateFlyDataInOtherThread(byteAll);
				} else {
					// The last, shorter chunk is prefixed with 0x28 and its length.
					byte[] lenBuffer = intToByteArray(len);
					byte[] headTag;
					// Lengths above 255 take two big-endian bytes from intToByteArray, smaller
					// ones a single byte. A file that is an exact multiple of 65532 ends with a
					// full chunk tagged 0x28 0xFF 0xFC.
					if (len > 0xff){
						headTag = new byte[]{0x28, lenBuffer[2], lenBuffer[3]};
					} else {
						headTag = new byte[]{0x28, (byte) len};
					}
					byteAll = concatAll(headTag, Arrays.copyOfRange(buffer, 0, len), new byte[]{});
					sendUpdateFlyDataInOtherThread(byteAll);
					fis.close();
					// Closing the stream and setting isSendUpdateFileDataDone makes the next reply
					// move on to the checksum request.
					isSendUpdateFileDataDone = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single-thread executor sends packets in submission order, off the handler thread;
	 * mFlyControl must already be set.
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
	 * Copies first, then each rest array in order. For example, {1} with {2,3} and {} gives
	 * {1,2,3}; empty arrays add nothing.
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

	// Big-endian bytes of the value; only the bytes actually used are filled.
	private byte[] intToByteArray(int value) {
		// For example, 300 has 23 leading zeros, so (40 - 23) / 8 = 2 bytes are filled, giving 00
		// 00 01 2C. Zero still fills one byte, and negative values count bytes from ~value.
		int absValue = value >= 0 ? value : ~value;
		int numberOfLeadingZeros = Integer.numberOfLeadingZeros(absValue);
		int usedAbsBytes = (40 - numberOfLeadingZeros) / 8;
		final byte[] result = new byte[4];
		int offset = 0;
		for (int i = 0; i < usedAbsBytes; i++, offset += 8) {
			result[result.length - (i + 1)] = (byte) (value >>> offset);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the camera update listener added in checkCameraFWSize.
		CameraFunctionUtils.getInstance().deleteCameraUpdateEventListener();
	}

	private void redirectToBuy() {
	}

}
