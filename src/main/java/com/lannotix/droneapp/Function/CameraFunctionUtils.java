/*
 * Keeps one process-wide camera controller that connects to a Wi-Fi camera on a background thread,
 * routes SDK events to a UI Handler, and drives preview streaming, recording, photo capture, zoom,
 * settings and camera-side file access. Callers must call init once before getInstance;
 * connectCamera publishes the session camera to GlobalInfo, and startAppPreview or initCameraData
 * then read it and the SDK singletons back into fields that most later calls use without checking.
 * The integer curMode is the shared state: record, capture, zoom, pause and mode-switch methods
 * check it before acting and change it afterwards, and background threads and delayed runnables
 * also write it. Many results reach callers as Handler message codes rather than return values.
 */
package com.lannotix.droneapp.Function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.AppInfo.ConfigureInfo;
import com.lannotix.droneapp.Common.BaseItems.Tristate;
import com.lannotix.droneapp.Common.Beans.StreamInfo;
import com.lannotix.droneapp.Common.ExitApp;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.DroneCamera.DroneCamera;
import com.lannotix.droneapp.DroneCamera.PanoramaSession;
import com.lannotix.droneapp.Function.ThumbnailGetting.ThumbnailOperation;
import com.lannotix.droneapp.Function.streaming.CameraStreaming;
import com.lannotix.droneapp.Function.streaming.H264DecoderThread;
import com.lannotix.droneapp.Model.Implement.SDKEvent;
import com.lannotix.droneapp.SdkApi.CameraAction;
import com.lannotix.droneapp.SdkApi.CameraFixedInfo;
import com.lannotix.droneapp.SdkApi.CameraProperties;
import com.lannotix.droneapp.SdkApi.CameraState;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.lannotix.droneapp.SdkApi.PanoramaPreviewPlayback;
import com.lannotix.droneapp.Tools.BitmapTools;
import com.lannotix.droneapp.Tools.DataConvert.StreamInfoConvert;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;
import com.evsalor.control.customer.type.ICatchCamEventID;
import com.evsalor.control.customer.type.ICatchCamProperty;
import com.evsalor.pancam.customer.ICatchPancamConfig;
import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.pancam.customer.type.ICatchGLEventID;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.evsalor.reliant.customer.type.ICatchFrameBuffer;
import com.evsalor.reliant.customer.type.ICatchH264StreamParam;
import com.evsalor.reliant.customer.type.ICatchJPEGStreamParam;
import com.evsalor.reliant.customer.type.ICatchStreamParam;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CameraFunctionUtils {
    /**
     * Assigned only in init, behind a null check, so a second init with another context keeps the
     * first instance.
     */
    private static CameraFunctionUtils mCameraOprate;
    /**
     * Set by connectCameraInOtherThread, reloaded from GlobalInfo by initData and initCameraData,
     * and set to null by disConnectCamera; the resolution, stream and destroy methods need it to
     * be non-null.
     */
    private DroneCamera mCurrentCamera;

	/* mode */
    public int curMode = 0;
	/*operation object*/
	private CameraProperties cameraProperties;
	private CameraAction cameraAction;
	private CameraState cameraState;
	private FileOperation fileOperation;
	private PanoramaPreviewPlayback panoramaPreviewPlayback;
	private CameraStreaming cameraStreaming;
    private ICatchSurfaceContext iCatchSurfaceContext;

	/* context */
	private Context mContext;
	private Activity activity;
    private Boolean supportStreaming = true;
	/**
	 * True from addEventListener until deleteEventListener, so repeated adds do nothing; initData
	 * and initCameraData also read it to decide whether to build a fresh SDKEvent.
	 */
	private boolean isAddListener;
    /**
     * These players are created by initOperateCameraSound; the record, capture and low-battery
     * methods call start on them without a null check, so that method must run first. Only
     * modeSwitchBeep is checked.
     */
    private MediaPlayer stillCaptureStartBeep;
    private MediaPlayer modeSwitchBeep;
    private MediaPlayer videoCaptureStartBeep;
    private MediaPlayer continuousCaptureBeep;
    private MediaPlayer lowBatteryBeep;
	/* Handler */
	private Handler mainHandler;
    private LoadingDialog loadingDialog;

    /* global info*/
    private GlobalInfo mGlobalInfo;
    /**
     * Holds the cache time last passed to the SDK by startStreamAndPreview.
     */
    private int curCacheTime = 0;
    /**
     * Set by initRender. Until it is set, startStreamAndPreview returns NORMAL without starting
     * any stream.
     */
    private boolean hasInitSurface = false;
    private boolean isFirst = true;
    /**
     * Created lazily. Because it has one thread, connect attempts run one at a time, in the order
     * they were submitted.
     */
    private ExecutorService mSingleThreadPool;
    private SDKEvent mSdkEvent;

    //成功，失败，等待
    private Tristate mRet;
    /**
     * The raw size values captured when video resolutions are read. setCurrentVideoResolution
     * indexes into this list, so it stays null until getVideoSupportResolutions or
     * getCurrentVideoResolution has run.
     */
    private List<String> mVideoSizeValueString;
    /**
     * Must run before the first getInstance, on a thread with a Looper, because the no-arg
     * myHandler field binds to the constructing thread's looper.
     */
    public static void init(Context context){
        if(mCameraOprate == null){
            mCameraOprate = new CameraFunctionUtils(context);
        }
    }

    public static CameraFunctionUtils getInstance(){
		if(mCameraOprate==null){
			throw new RuntimeException("Must be init CameraFunctionUtils in application first!");
		}
        return mCameraOprate;
    }
	
    private CameraFunctionUtils(){}

    /**
     * The stored context is later used to create the MediaPlayers and to run the media scan after
     * downloads.
     */
    private CameraFunctionUtils(Context context){
		mContext = context;
        mGlobalInfo = GlobalInfo.getInstance();
		isAddListener = false;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to filePath/fileName.jpg. Flush and close each have
     * their own try, so a flush failure is printed and close is still attempted.
     */
    private void saveThumbnailImages(Bitmap bmp,String fileName, String filePath) {
		// 将缩略图保存为jpg文件
		File savePictureName = new File(filePath, fileName + ".jpg");
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(savePictureName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
		try {
			fout.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns at once. The result reaches the handler later as message 3 (failure) or 4 (session
     * ready).
     */
    public void connectCamera(final String ipString, final Handler handler) {
        if (mSingleThreadPool == null) {
            mSingleThreadPool = Executors.newSingleThreadExecutor();
        }
        mSingleThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                connectCameraInOtherThread(ipString, handler);
            }
        });
    }
	/**
	 * 在其他线程中登录
	 * @param ipString
	 * @param handler
	 */
	private void connectCameraInOtherThread(String ipString, Handler handler){
		// The same DroneCamera object is reused across attempts until disConnectCamera clears the
		// field.
		if (mCurrentCamera == null) {
			mCurrentCamera = new DroneCamera();
		}
		try {
			// Each attempt waits 508 ms before touching the session; an interrupt is printed and
			// the attempt continues.
			TimeUnit.MILLISECONDS.sleep(508);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// A failure in either prepareSession or the Wi-Fi check posts message 3 and marks the
		// session not ready, so destroyCamera later returns false for this camera.
		if (!mCurrentCamera.getSDKsession().prepareSession(ipString)) {
			handler.obtainMessage(3).sendToTarget();
			mCurrentCamera.isSessionReady = false;
			return;
		}

		if (!mCurrentCamera.getSDKsession().checkWifiConnection()) {
			handler.obtainMessage(3).sendToTarget();
			mCurrentCamera.isSessionReady = false;
			return;
		}

		// Publishing the camera here is what lets initData and initCameraData read it back from
		// GlobalInfo.
		mGlobalInfo.setCurrentCamera(mCurrentCamera);
		mCurrentCamera.initCamera();

		/* set camera date */
		CameraProperties cameraProperties = CameraProperties.getInstance();
		// The camera date is only written when the camera reports the date-time capability.
		if(cameraProperties.hasFunction(ICatchCamProperty.ICH_CAM_CAP_DATE_TIME)){
			CameraProperties.getInstance().setCameraDate();
		}
		mCurrentCamera.setMyMode(1);
		// The ready flag is set before message 4, so a handler reacting to 4 sees a ready session.
		mCurrentCamera.isSessionReady = true;
		handler.obtainMessage(4).sendToTarget();
	}

    /**
     * Returns null when no connect has run or after disConnectCamera.
     */
    public DroneCamera getCurrentCamera() {
		if (mCurrentCamera != null) {
			return mCurrentCamera;
		} else {
			return null;
		}
	}

    /**
     * Resources are found by name at run time. Call this before startToRecord, startToCapture or
     * showLowBatteryBeep.
     */
    public void initOperateCameraSound(){
        videoCaptureStartBeep = MediaPlayer.create(mContext, mContext.getResources().getIdentifier("camera_timer", "raw", mContext.getPackageName()));
        stillCaptureStartBeep = MediaPlayer.create(mContext, mContext.getResources().getIdentifier("captureshutter", "raw", mContext.getPackageName()));
        continuousCaptureBeep = MediaPlayer.create(mContext, mContext.getResources().getIdentifier("captureburst", "raw", mContext.getPackageName()));
        modeSwitchBeep = MediaPlayer.create(mContext, mContext.getResources().getIdentifier("focusbeep", "raw", mContext.getPackageName()));
        lowBatteryBeep = MediaPlayer.create(mContext, mContext.getResources().getIdentifier("lowbattery_warning", "raw", mContext.getPackageName()));
    }

    /**
     * The order matters. activity and mainHandler must be stored before initData, which builds the
     * dialog and SDKEvent from them. initPreview needs cameraState and cameraAction from initData,
     * and addEventListener needs mSdkEvent. The SD card flag is only ever set to true here.
     */
    public void startAppPreview(Activity activity,Handler mainHandler) {
        this.activity = activity;
        this.mainHandler =mainHandler;
        initData();
        submitAppInfo(activity);
        initPreview(mainHandler);
        addEventListener();
        if (getSDCardStatus()) {
            QuaveniaApplication.getInstance().isSDCardExists = true;
        }
    }

    /**
     * 视频模块中初始化数据
     */
    private void initData(){
        // The dialog is built from this.activity, so it depends on startAppPreview having stored
        // the activity first.
        initLoadingDialog();
		PanoramaSession.getInstance();
		panoramaPreviewPlayback = PanoramaSession.getPanoramaPreviewPlayback();
		cameraProperties = CameraProperties.getInstance();
		cameraAction = CameraAction.getInstance();
		cameraState = CameraState.getInstance();
		fileOperation = FileOperation.getInstance();
		mCurrentCamera = GlobalInfo.getInstance().getCurrentCamera();
		// A new CameraStreaming is created on each call, wrapping whatever playback the session
		// holds now.
		cameraStreaming = new CameraStreaming(panoramaPreviewPlayback);
		// A new SDKEvent whenever no listeners are registered, so events reach this call's handler.
		if(mSdkEvent == null || !isAddListener){
            mSdkEvent = new SDKEvent(mainHandler);
        }
        /*设置拍照延迟*/
        if (cameraProperties.hasFunction(ICatchCamProperty.ICH_CAM_CAP_CAPTURE_DELAY_MODE)) {
            // Delay mode 1 is only set when the camera supports it; startPhotoCapture picks its
            // capture path from the same capability.
            cameraProperties.setCaptureDelayMode(1);
        }
        // A failure to add the global listener is printed and swallowed, so the rest of preview
        // setup still runs.
        try {
			addGlobalEventListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same field setup as initData, but with no Activity needed: no loading dialog, no capture
     * delay setting and no global SD-removed listener.
     */
    public void initCameraData(Handler mainHandler){
        this.mainHandler =mainHandler;
        PanoramaSession.getInstance();
        panoramaPreviewPlayback = PanoramaSession.getPanoramaPreviewPlayback();
        cameraProperties = CameraProperties.getInstance();
        cameraAction = CameraAction.getInstance();
        cameraState = CameraState.getInstance();
        fileOperation = FileOperation.getInstance();
        mCurrentCamera = GlobalInfo.getInstance().getCurrentCamera();
        cameraStreaming = new CameraStreaming(panoramaPreviewPlayback);

        if(mSdkEvent == null || !isAddListener){
            mSdkEvent = new SDKEvent(this.mainHandler);
        }
    }

    /**
     * Non-cancelable. This class builds the dialog but never shows it.
     */
    private void initLoadingDialog(){
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCancelable(false);
    }

	/**
	 * Registered through GlobalInfo, not mSdkEvent, so deleteEventListener leaves it in place;
	 * only removeGlobalEventListener, called from disConnectCamera, removes it.
	 */
	private void addGlobalEventListener(){
		GlobalInfo.getInstance().addEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_REMOVED, false);
	}

	public void removeGlobalEventListener(){
		GlobalInfo.getInstance().delEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_REMOVED, false);
	}

    /**
     * Records the activity as the current app screen and adds it to ExitApp's list.
     */
    private void submitAppInfo(Activity activity) {
		mGlobalInfo.setCurrentApp(activity);
		ExitApp.getInstance().addActivity(activity);
    }

    /**
     * Picks the preview mode from the recording state and curMode. If recording: curMode 4,
     * message 109 carrying the recording time, preview mode 3. Otherwise curMode 1 gives mode 1,
     * curMode 3 gives mode 2, and 0 or any other value is forced to curMode 3 with mode 2. For
     * example, a first launch with curMode 0 that is not recording ends with curMode 3 and
     * changePreviewMode(2).
     */
    private int initPreview(Handler handler) {
        /*如果正在录像则切换到录像模式*/
        boolean isRecording = cameraState.isMovieRecording();
        int ichVideoPreviewMode;
		if (isRecording) {
			curMode = 4;
			/* update UI*/
			Message msgTmp = handler.obtainMessage();
            msgTmp.what = 109;
            msgTmp.obj = cameraProperties.getVideoRecordingTime();
            handler.sendMessage(msgTmp);
			ichVideoPreviewMode = 3;
		} else {
			switch (curMode) {
			case 0:
				curMode = 3;
				ichVideoPreviewMode = 2;
				break;
			case 3:
				ichVideoPreviewMode = 2;
				break;
			case 1:
				ichVideoPreviewMode = 1;
				break;
			default:
				ichVideoPreviewMode = 2;
				curMode = 3;
			}
		}
		cameraAction.changePreviewMode(ichVideoPreviewMode);
        return curMode;
	}


    /**
     * Registers the camera events, two customize events and, when playback exists, the panorama
     * events, all on mSdkEvent. The flag is set at the end, so further calls are no-ops until
     * deleteEventListener. mSdkEvent must already have been built by initData or initCameraData.
     */
    public void addEventListener() {
		if(!isAddListener) {
            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_BATTERY_LEVEL_CHANGED);
			mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_CAPTURE_COMPLETE);
			mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_VIDEO_ON);
            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_VIDEO_OFF);
			mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_FILE_ADDED);
            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_CAPTURE_START);

            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_FULL);
            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_REMOVED);

            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_CONNECTION_DISCONNECTED);
			mSdkEvent.addCustomizeEvent(ICatchCamProperty.ICH_CAM_CAP_BATTERY_LEVEL);
            mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_FILE_DOWNLOAD);
            mSdkEvent.addCustomizeEvent(14081);

            addPanoramaEventListener();
            isAddListener = true;
        }
    }
    /**
     * No guard flag here, unlike addEventListener, so each call should be paired with
     * deleteCameraUpdateEventListener.
     */
    public void addCameraUpdateEventListener(){
        mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_CHECK);
        mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_COMPLETED);
        mSdkEvent.addEventListener(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_POWEROFF);
    }
    public void deleteCameraUpdateEventListener(){
        mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_CHECK);
        mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_COMPLETED);
        mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_FW_UPDATE_POWEROFF);
    }
    /** 全景事件 */
    private void addPanoramaEventListener() {
        // The same null check in removePanoramaEventListener keeps adding and removing symmetric.
        if (panoramaPreviewPlayback == null) {
            return;
        }
		mSdkEvent.addPanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_TRANSPORT_VIDEO_STREAM_STATUS);
		mSdkEvent.addPanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_FRAME_INTERVAL_INFO);
    }

	/**
	 * Removes the same set that addEventListener registers. Clearing the flag also makes the next
	 * initData or initCameraData build a new SDKEvent bound to its handler.
	 */
	public void deleteEventListener() {
		if (isAddListener) {
			Log.e("AeeDebug", "deleteEventListener: ---->");
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_BATTERY_LEVEL_CHANGED);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_CAPTURE_COMPLETE);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_CAPTURE_START);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_FILE_ADDED);

			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_VIDEO_ON);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_FULL);

			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_VIDEO_OFF);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_REMOVED);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_CONNECTION_DISCONNECTED);

			mSdkEvent.delCustomizeEventListener(ICatchCamProperty.ICH_CAM_CAP_BATTERY_LEVEL);
			mSdkEvent.delEventListener(ICatchCamEventID.ICH_CAM_EVENT_FILE_DOWNLOAD);
			mSdkEvent.delCustomizeEventListener(14081);

			removePanoramaEventListener();
			isAddListener = false;
		}
	}
	
	private void removePanoramaEventListener() {
        if (panoramaPreviewPlayback == null) {
            return;
        }
		mSdkEvent.removePanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_TRANSPORT_VIDEO_STREAM_STATUS);
		mSdkEvent.removePanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_FRAME_INTERVAL_INFO);
    }

	/*destroyCamera*/
	public boolean destroyCamera(){
		// Only a camera whose session became ready is destroyed; in every other case this returns
		// false.
		if(mCurrentCamera!=null&&mCurrentCamera.isSessionReady) {
			return mCurrentCamera.destroyCamera();
		}else{
			return false;
		}
	}

	/**
	 * 获得SD卡内存卡的存在状态
	 */
	public boolean getSDCardStatus() {
		// Uses the cached properties when initData has run, otherwise the singleton, so it works
		// before preview setup.
		if (cameraProperties != null) {
			return cameraProperties.isSDCardExist();
		}
		return CameraProperties.getInstance().isSDCardExist();
	}

	/**
	 * 开始录像 判断录像模式
	 * @param handler
	 */
	public void startToRecord(Handler handler) {
		// Recording starts only from curMode 3. Checks run in order: the low record mode flag or a
		// missing SD card sends 102, no remaining time sends 103. Otherwise the beep plays and the
		// start command runs; success sets curMode 4 and sends 104, failure keeps 3 and sends 105.
		if (curMode != 3) {
			return;
		}

		if(cameraProperties == null){
			return;
		}
        // This flag is checked before the SD card, so with it set, 102 is sent even when a card is
        // present.
        if(QuaveniaApplication.getInstance().isLowVideoRecordMode) {
			Log.e("AeeDebug", "startToRecord----->手机录像 " );
			handler.obtainMessage(102).sendToTarget();
			return;
		}
        if(cameraProperties.isSDCardExist()==false){
            handler.obtainMessage(102).sendToTarget();
            return;
        }else {
            // Zero counts as full, as do negative values.
            if(cameraProperties.getRecordingRemainTime()<=0){
                handler.obtainMessage(103).sendToTarget();
                return;
            }
        }
			Log.e("AeeDebug", "startToRecord----->本机录像 " );
			// The beep plays before the command's result is known, so it sounds on failure too.
			videoCaptureStartBeep.start();
			if (cameraAction.startMovieRecord()) {
				Log.e("AeeDebug", "startToRecord----->本机录像成功" );
				curMode = 4;
				handler.obtainMessage(104).sendToTarget();
			} else {
				Log.e("AeeDebug", "startToRecord----->本机录像失败" );
				curMode = 3;
				handler.obtainMessage(105).sendToTarget();
			}
	}

    /**
     * 停止录像 判断录像模式
     * @param handler
     */
    public void stopRecording(Handler handler) {
        // Only acts in curMode 4. Success returns to 3 with 106; failure keeps 4 with 107, so
        // stopping can be retried.
        if (curMode == 4) {
			videoCaptureStartBeep.start();
			if (cameraAction.stopVideoCapture()) {
			    Log.e("AeeDebug", "startToRecord----->本机停止录像成功" );
				curMode = 3;
				handler.obtainMessage(106).sendToTarget();
			} else {
			    Log.e("AeeDebug", "startToRecord----->本机停止录像失败" );
				curMode = 4;
				handler.obtainMessage(107).sendToTarget();
			}
        }
    }

    /**
     * Capture starts only from curMode 1, with the same guard order as recording but checking the
     * remaining image count. curMode 2 and message 113 are set before the capture begins, which
     * blocks zoom and mode switches during it.
     */
    public void startToCapture(Handler handler) {
        if (curMode == 1) {
			if(QuaveniaApplication.getInstance().isLowPhotoCaptureMode){
				handler.obtainMessage(102).sendToTarget();
				return;
			}
            if(cameraProperties.isSDCardExist()==false){
                handler.obtainMessage(102).sendToTarget();
                return;
            }else {
                if(cameraProperties.getRemainImageNum()<=0){
                    handler.obtainMessage(103).sendToTarget();
                    return;
                }
            }
            curMode = 2;
            handler.obtainMessage(113).sendToTarget();
            startPhotoCapture(handler);
        }
    }

	/**
	 * With capture-delay support, PhotoCapture drives the capture and calls onStop first, where
	 * the stream is stopped unless the camera keeps it. A new stop listener is added on every
	 * call. Without that support, the stream stops here and the capture runs from the delayed
	 * runnable below.
	 */
	private void startPhotoCapture(final Handler handler) {
		if (cameraProperties.hasFunction(ICatchCamProperty.ICH_CAM_CAP_CAPTURE_DELAY_MODE)) {
			PhotoCapture.getInstance().addOnStopPreviewListener(new PhotoCapture.OnStopPreviewListener() {
				@Override
				public void onStop() {
					// stop cameraStreaming before capture
					if (!cameraProperties.hasFunction(ICatchCamProperty.ICH_CAM_CAP_PREVIEW_KEEP_STREAM)) {
						if (!stopMediaStreamAndPreview()) {
						}
					}
				}
			});
			PhotoCapture.getInstance().startCapture();
		} else { 
			/* 拍照前停止视频流 */
			if (!cameraProperties.hasFunction(ICatchCamProperty.ICH_CAM_CAP_PREVIEW_KEEP_STREAM)) {
				stopMediaStreamAndPreview();
			}
		    // Without 55280 the capture command is sent 500 ms later; a failed capture restarts the
		    // preview (curMode back to 1) and reports message 128.
		    handler.postDelayed(new Runnable() {
		    @Override
		      public void run() {
		        boolean retval = CameraAction.getInstance().capturePhoto();
		          // The shutter beep plays after capturePhoto returns, whatever the result.
		          stillCaptureStartBeep.start();
		          if(retval==false){
		              // resumeCapturePreview only acts while curMode is still 2; then message 128
		              // is sent.
		              resumeCapturePreview();
		              handler.sendEmptyMessage(128);
		          }
				}
		      },500);
		}
	}

	/**
	 * 切换摄像头的模式
	 *
	 */
	public boolean changeTheCameraMode(final int modeTag,Handler handler) {
		// Debounce: a call within 1800 ms of the last accepted one returns false with no effect.
		// For example, if a switch was accepted at t=10000, a call at t=11000 is rejected and one
		// at t=11800 is accepted. Only accepted calls update lastClickTime.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime < 1800) {
			return false;
		}
		lastClickTime = System.currentTimeMillis();
		// The beep sounds before the state checks, so it also plays when the switch is refused.
		if(modeSwitchBeep != null){
			modeSwitchBeep.start();
		}
		// Switching with 4098 is allowed from curMode 1, 7 or 8 and targets curMode 3 with preview
		// mode 2. It is refused with a toast from 2, 5 or 6. Any other curMode, such as 3 or 4,
		// falls through to false with no toast.
		if (modeTag == 4098) { //视频模式
			//正在拍照或录像时不能切换
			if (curMode == 2 || curMode == 5
					|| curMode == 6) {
				if(curMode == 2 || curMode == 6){
					ToastUtil.showInfo(R.string.stream_error_capturing, true);
				}else if(curMode == 4||curMode== 5){
					ToastUtil.showInfo(R.string.stream_error_recording, true);
				}
				return false;
			} else if (curMode == 1 || curMode == 8
					|| curMode == 7) {
				//切换流，并且切换预览模式到视频，然后重新开启流和预览
				stopMediaStreamAndPreview();
				// true means the switch was started, not finished; completion shows up later
				// through isCameraChangeSuccess.
				changeCameraMode(3, 2);
				return true;
			}
		} else if (modeTag == 4097) { //拍照模式
			//正在录像或拍照时不能切换
			if (curMode == 4 || curMode == 6
					|| curMode == 5) {
				if(curMode == 2 || curMode == 6){
					ToastUtil.showInfo(R.string.stream_error_capturing, true);
				}else if(curMode == 4||curMode== 5){
					ToastUtil.showInfo(R.string.stream_error_recording, true);
				}
				return false;
			} else if (curMode == 3 || curMode == 8
					|| curMode == 7) {
				// 允许拍照
				stopMediaStreamAndPreview();
				// Switching with 4097 is allowed from curMode 3, 7 or 8 and targets curMode 1 with
				// preview mode 1. It is refused from 4, 5 or 6.
				changeCameraMode(1, 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the application's success flag at once. Then a new thread changes the preview mode
	 * and restarts the stream. Only when the restart returns NORMAL does curMode change and the
	 * flag become true, 108 ms later on myHandler. On failure curMode keeps its old value and the
	 * flag stays false.
	 */
	private void changeCameraMode(final int curMode_, final int ichVideoPreviewMode_){
		QuaveniaApplication.getInstance().isCameraChangeSuccess = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				cameraAction.changePreviewMode(ichVideoPreviewMode_);
				Tristate retval = startStreamAndPreview();
				if (retval == Tristate.NORMAL) {
					curMode = curMode_;
					myHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							QuaveniaApplication.getInstance().isCameraChangeSuccess = true;
						}
					},108);
				}
			}
		}).start();
	}

	/**
	 * 暂停流
	 *
	 */
	public boolean pauseAppPriview(Handler handler) {
		// The toasts only explain the refusal. The check below allows a pause from curMode 1, 3, 7
		// or 8 only, and listeners are removed only if stopping the stream succeeded.
		if (curMode == 4) {
			ToastUtil.showInfo(R.string.stream_error_recording, true);
		} else if (curMode == 2) {
			ToastUtil.showInfo(R.string.stream_error_capturing, true);
		}
		if (curMode != 1 && curMode != 3 && curMode != 7
				&& curMode != 8) {
			return false;
		}
		boolean ret = stopMediaStreamAndPreview();
		if (ret) {
			deleteEventListener();
			return true;
		}
		return false;
	}

    /**
     * 获取SD卡中存储的相片列表
     *
     * @return
     */
    public List<ICatchFile> getCameraPhotosListWithConnected() {
        // Initializes camera playback before listing type 1 files;
        // getCameraVideosListWithConnected skips this call. Any exception yields null, not an
        // empty list.
        try {
            FileOperation.getInstance().initICatchWificamPlayback();
            return FileOperation.getInstance().getFileList(1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	/**
	 * PhotosLists
	 *
	 */
	public void getCameraPhotosListsWithConnected() {
		// Only logs the list on a new thread; nothing is returned to the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<ICatchFile> fileList = FileOperation.getInstance()
						.getFileList(1);
				Log.e("PhotosLists", "fileList === " + fileList.toString());
			}
		}).start();
	}

	/**
	 * 获取SD卡中存储的视频列表
	 *
	 * @return
	 */
	public List<ICatchFile> getCameraVideosListWithConnected() {
		try {
			return FileOperation.getInstance().getFileList(2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the SDK gives no frame or an empty buffer. Otherwise BitmapFactory decodes
	 * the bytes and returns null if they can't be decoded.
	 */
	public Bitmap getCameraFileThumbnail(ICatchFile file) {
		ICatchFrameBuffer frame = FileOperation.getInstance().getThumbnail(file);
		if (frame == null) return null;
		int bufferSize = frame.getFrameSize();
		if (bufferSize > 0) {
			return BitmapFactory.decodeByteArray(frame.getBuffer(), 0, bufferSize);
		}
		return null;
	}

	public Bitmap getLocalVideoThumbnail(String path) {
		return ThumbnailOperation.getVideoThumbnail(path);
	}

	public Bitmap getLocalPhotoThumbnail(String path) {
		// The local photo is loaded with 180 by 180 as the size passed to BitmapTools.
		return BitmapTools.getImageByPath(path, 180, 180);
	}

	/**
	 * 下载文件到本地路径
	 *
	 * @param file
	 * @param localPath
	 * @return
	 */
	public boolean downloadCameraFile(ICatchFile file, String localPath) {
		// The camera's file name is appended straight to localPath, so localPath must end with a
		// separator.
		String fileName = file.getFileName();
		File localFile = new File(localPath + fileName);
		// A name such as ../a.jpg resolves above localPath and is refused with false before any
		// file work.
		if (!isWithinFolder(localPath, localFile)) {
			return false;
		}
		// An existing file of the same size counts as already downloaded; one of a different size
		// is deleted and fetched again.
		if (localFile.exists()) {
			if (localFile.length() == file.getFileSize()) {
				return true;
			} else {
				localFile.delete();
			}
		}
		boolean isSuccess = fileOperation.downloadFile(file,
				localPath + fileName);
		if (isSuccess) {
			// The media scan runs only on success, so gallery apps index the new file.
			MediaScannerConnection.scanFile(mContext, new String[]{localPath + fileName}, null, null);
		}
		return isSuccess;
	}

	/**
	 * Appending _ and taking the parent yields the folder itself when it ends with a separator:
	 * /sdcard/DCIM/ becomes /sdcard/DCIM/_ whose parent is /sdcard/DCIM. The canonical base then
	 * gets a trailing separator, so /sdcard/DCIM2/x does not pass as inside /sdcard/DCIM.
	 * Canonical paths resolve .. segments before the prefix test, and any IOException gives false.
	 */
	private static boolean isWithinFolder(String folder, File target) {
		File base = new File(folder + "_").getAbsoluteFile().getParentFile();
		if (base == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 取消当前下载文件
	 *
	 * @return
	 */
	public boolean cancelCurrentDownloadFile() {
		// Uses the field set by initData or initCameraData.
		return fileOperation.cancelDownload();
	}

	/**
	 * 删除摄像头的文件
	 *
	 * @param file
	 * @return true if success
	 */
	public boolean deleteCameraFile(ICatchFile file) {
		// The singleton: the gallery may open from the home screen before any preview set the field.
		return FileOperation.getInstance().deleteFile(file);
	}

	/**
	 * Turns each entry into height plus suffix: the text after the first x, split on a space. For
	 * example, an entry 1920x1080 30 becomes 1080P 30. Each entry needs an x and a space after the
	 * height. It also captures the raw list that setCurrentVideoResolution indexes into.
	 */
	public String[] getVideoSupportResolutions() {
		String[] resolution = mCurrentCamera.getVideoSize().getValueArrayString();
		mVideoSizeValueString = mCurrentCamera.getVideoSize().getValueList();
        for (int i = 0; i < resolution.length; i++) {        	
        	String temp = resolution[i].split("x")[1];
        	String[] parts = temp.split(" ");
        	resolution[i] = parts[0]+"P"+" "+parts[1];
		}
		return resolution;
	}

	public String[] getPhotoSupportResolutions() {		
		// Keeps the text before the first M plus M, so an entry 12M 4000x3000 becomes 12M.
		String[] resolution = mCurrentCamera.getImageSize().getValueArrayString();
		for (int i = 0; i < resolution.length; i++) {		
			String[] parts = resolution[i].split("M");
			resolution[i] = parts[0]+"M";
		}
		return resolution;
	}

	public String getCurrentVideoResolution()  {
		String value = "";	
		try {
			// Uses the same formatting as getVideoSupportResolutions, and also refreshes the raw
			// list. Any exception, or an empty current value, gives an empty string.
			String current = mCurrentCamera.getVideoSize().getCurrentUiStringInSetting();
			mVideoSizeValueString = mCurrentCamera.getVideoSize().getValueList();
			if(!TextUtils.isEmpty(current)) {
				String temp = current.split("x")[1];
				String[] parts = temp.split(" ");
				value = parts[0]+"P"+" "+parts[1];
			}
		} catch (Exception e) {
			e.printStackTrace();		
			return "";
		}
		return value;
	}

	public String getCurrentPhotoResolution() {
		String value = "";
		try {
			String current = mCurrentCamera.getImageSize().getCurrentUiStringInSetting();
			if(!TextUtils.isEmpty(current)) {								
				// An empty current value, or any exception, yields an empty string.
				String[] parts = current.split("M");			
				value = parts[0]+"M";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return value;
	}
   public int getCurrentNoiseReduction(){
		return CameraProperties.getInstance().getCurrentPropertyValue(ICatchCamProperty.ICH_CAM_CAP_NOISE_REDUCTION);
	}
	public List<String> getImageSize(){
		return mCurrentCamera.getImageSize().getValueList();
	}

	/**
	 * The index follows the order of the list last captured, and the camera is set by raw value
	 * rather than by position; photo resolution below is set by position.
	 */
	public boolean setCurrentVideoResolution(int index) {
		Log.e("AeeDebug", "setCurrentVideoResolution---》 " +mVideoSizeValueString.get(index));
		return mCurrentCamera.getVideoSize().setValue(mVideoSizeValueString.get(index));
	}

	public boolean setCurrentPhotoResolution(int index) {		
		return mCurrentCamera.getImageSize().setValueByPosition(index);
	}



	/**
	 * 检测是否存在SD卡
	 *
	 * @return
	 */
	public boolean checkSdcardExist() {
		return CameraProperties.getInstance().isSDCardExist();
	}

	/**
	 * 格式化sd卡
	 *
	 * @return
	 */
	public boolean formatSdcard(Handler handler) {
		// Without a card, message 102 is sent and nothing is formatted.
		if(!checkSdcardExist()){
			handler.sendEmptyMessage(102);
			return false;
		}
		return CameraAction.getInstance().formatStorage();
	}

	public boolean setCameraWifiSsid(String ssid) {
		return CameraProperties.getInstance().setCameraSsid(ssid);
	}

	public boolean setCameraWifiPassword(String password) {
		return CameraProperties.getInstance().setCameraPassword(password);
	}

	public String getFWVersion() {
		return CameraFixedInfo.getInstance().getCameraVersion();
	}

	public String getProductName() {
		return CameraFixedInfo.getInstance().getCameraName();
	}

	public int getMaxZoomRate() {
		return cameraProperties.getMaxZoomRatio();
	}

	public int getCurrentZoomRatio() {
		return cameraProperties.getCurrentZoomRatio();
	}

	/**
	 * Refused while curMode is 2 or 6, or once the current ratio reaches the maximum.
	 */
	public boolean zoomIn() {
		if (curMode != 2 && curMode != 6) {
			if (getCurrentZoomRatio() < getMaxZoomRate()) {
				return cameraAction.zoomIn();
			}
		}
		return false;
	}

	public boolean zoomOut() {
		if (curMode != 2 && curMode != 6) {
			// Zooming out stops at ratio 10, the value getMinZoomRate returns.
			if (getCurrentZoomRatio() > 10) {
				return cameraAction.zoomOut();
			}
		}
		return false;
	}

	/**
	 * Registered through GlobalInfo like the SD-removed listener, so deleteEventListener does not
	 * remove it.
	 */
	public void addSDCardEventListener() {
		GlobalInfo.getInstance().addEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_IN, false);
	}

	public void delSDCardEventListener() {
		GlobalInfo.getInstance().delEventListener(ICatchCamEventID.ICH_CAM_EVENT_SDCARD_IN, false);
	}

	/**
	 * 开启Wifi检测
	 *
	 * @param intent
	 */
	public void startWifiCheck(Intent intent) {
		GlobalInfo.getInstance().startConnectCheck(intent);
	}

	/**
	 * 关闭Wifi检测
	 */
	public void stopWifiCheck() {
		GlobalInfo.getInstance().stopConnectCheck();
	}

	/**
	 * Removes both listener groups, destroys the session if it was ready, resets the cached
	 * properties and drops the camera. Methods that use mCurrentCamera need a new connect and
	 * initData afterwards.
	 */
	public void disConnectCamera() {
		deleteEventListener();
		removeGlobalEventListener();
		destroyCamera();
		if (cameraProperties != null) {
			cameraProperties.resetCameraProperties();
		}
		if (mCurrentCamera != null) {
			mCurrentCamera = null;
		}
	}

	/**
	 * @brief 初始化渲染
	 * @param surfaceHolder
	 */
	public void initRender(SurfaceHolder surfaceHolder, SurfaceView svLive) {
		// Without playback this returns early, hasInitSurface stays false, and
		// startStreamAndPreview keeps returning NORMAL without streaming.
		if (panoramaPreviewPlayback == null) {
			return;
		}

        // AppInfo.enableRender picks the same path in startStreamAndPreview and
        // stopMediaStreamAndPreview, so it must not change while a stream is running.
        if (AppInfo.enableRender) {
			iCatchSurfaceContext = new ICatchSurfaceContext(surfaceHolder.getSurface());
			panoramaPreviewPlayback.enableCommonRender(iCatchSurfaceContext);
		}else{
			View preViewGroup = (View)svLive.getParent();
			int screenWidth = preViewGroup.getWidth();
			int screenHeight =  preViewGroup.getHeight();
			// Before the parent view has been laid out its size is 0, so a fixed 1080 by 1920 view
			// size is used instead.
			if(screenWidth<=0 || screenHeight<=0){
				screenWidth = 1080;
				screenHeight = 1920;
			}
			cameraStreaming.disableRender();
			cameraStreaming.setSurface(surfaceHolder);
			cameraStreaming.setViewParam(screenWidth,  screenHeight);
		}
		hasInitSurface = true;
	}

	public Tristate startStreamAndPreview() {
		// Before initRender this reports NORMAL, so callers such as changeCameraMode treat the
		// switch as successful though no stream started.
		if(hasInitSurface == false){
			return Tristate.NORMAL;
		}
        Tristate retVal = Tristate.FALSE;
        if (AppInfo.enableDumpVideo) {
            String path = Environment.getExternalStorageDirectory().toString() + "/droneappResoure/Raw/";
			FileOper.createDirectory(path);
            try {
                ICatchPancamConfig.getInstance().enableDumpTransportStream(true,path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * set require params before calling prepareMedia/start function
         */
		int cachingTime = cameraProperties.getPreviewCacheTime();
		// The cache and decoder settings must be in place before start, and they are read again on
		// every restart.
		ICatchPancamConfig.getInstance().setPreviewCacheParam(cachingTime, 200);
		ICatchPancamConfig.getInstance().setSoftwareDecoder(AppInfo.enableSoftwareDecoder);
		curCacheTime = cachingTime;

		ICatchStreamParam param = null;
		boolean enableAudio = !AppInfo.disableAudio;
		String streamInfoString = cameraProperties.getCurrentStreamInfo();
		// Missing stream info, or a codec type that is neither MJPG nor H264, falls back to H264
		// at 1280 by 720, 30 fps.
		if (streamInfoString == null) {
			param = new ICatchH264StreamParam(1280, 720, 30);
		} else {
			StreamInfo streamInfo = StreamInfoConvert.convertToStreamInfoBean(streamInfoString);
			GlobalInfo.curFps = streamInfo.fps;
			if (streamInfo.mediaCodecType.equals("MJPG")) {
				param = new ICatchJPEGStreamParam(streamInfo.width, streamInfo.height, streamInfo.fps, streamInfo.bitrate);
			} else if (streamInfo.mediaCodecType.equals("H264")) {
				param = new ICatchH264StreamParam(streamInfo.width, streamInfo.height, streamInfo.fps, streamInfo.bitrate);
			} else {
				param = new ICatchH264StreamParam(1280, 720, 30);
			}
		}
		if (AppInfo.enableRender) {
			retVal = panoramaPreviewPlayback.start(param, enableAudio);
		} else {
			retVal = cameraStreaming.start( param, enableAudio);
		}
		// isStreamReady mirrors the start result; stopMediaStreamAndPreview only stops a stream
		// while this flag is true.
		if(retVal == Tristate.NORMAL){
			mCurrentCamera.isStreamReady = true;
		}else{
			mCurrentCamera.isStreamReady = false;
		}
        return retVal;
    }
    /**
     * 开始进行无镜像录影
     */
    public void startNOSdcardRecord() {
        // Acts only on the non-render path's decoder thread. When there is no decoder thread,
        // nothing happens and nothing is reported.
        if(cameraStreaming != null){
            H264DecoderThread mH264DecoderThread = cameraStreaming.getH264DecodeThread();
            if(mH264DecoderThread != null){
                mH264DecoderThread.setMediaMuxer();
            }
        }
    }
    /**
     * 停止进行无镜像录影
     */
    public void stopNOSdcardRecord() {
        if(cameraStreaming != null){
            H264DecoderThread mH264DecoderThread = cameraStreaming.getH264DecodeThread();
            if(mH264DecoderThread != null){
                mH264DecoderThread.stopMediaMuxer();
            }
        }
    }

	public void setDrawingArea(int width, int height){
		// iCatchSurfaceContext is only created on the render path of initRender, so this does
		// nothing on the other path.
		if(panoramaPreviewPlayback!=null&&iCatchSurfaceContext!=null){
			try {
				iCatchSurfaceContext.setViewPort(0, 0, width, height);
			} catch (IchGLSurfaceNotSetException e) {
				e.printStackTrace();
			}
		}	
	}

	public boolean stopMediaStreamAndPreview() {
		// Returns true when nothing was running. The ready flag is cleared before stop, so even a
		// failed stop leaves the stream marked not ready. Exceptions on the render path are
		// printed and the result stays true.
		boolean retVal = true;
		try {
			if (AppInfo.enableDumpVideo){
				ICatchPancamConfig.getInstance().disableDumpTransportStream(true);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (AppInfo.enableRender) {
			try {
				if (panoramaPreviewPlayback != null && mCurrentCamera.isStreamReady == true) {
					mCurrentCamera.isStreamReady = false;
					retVal = panoramaPreviewPlayback.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(mCurrentCamera!=null && mCurrentCamera.isStreamReady == true){
				mCurrentCamera.isStreamReady = false;
				Log.e("AeeDebug", "stopMediaStreamAndPreview:---->cameraStreamingStop");
				retVal = cameraStreaming.stop();
			}
		}
		return retVal;
	}

	/**
	 * Listeners are removed even when stopping fails, unlike pauseAppPriview.
	 */
	public void stopAppPreviews(){
		stopMediaStreamAndPreview();
		deleteEventListener();
	}

	public void resumeCapturePreview() {
		Tristate retVal = Tristate.FALSE;
		// Acts only in curMode 2. Cameras that keep the stream skip the restart. A FALSE restart
		// leaves curMode at 2; any other result returns it to 1.
		if (curMode == 2) {
			if (!cameraProperties.hasFunction(ICatchCamProperty.ICH_CAM_CAP_PREVIEW_KEEP_STREAM)) {
				retVal = startStreamAndPreview();
				if (retVal == Tristate.FALSE) {
					return;
				}
			}
			curMode = 1;
		}
	}

	public void initCameraConfig(){
		//config info
		ConfigureInfo.getInstance().initCfgInfo(QuaveniaApplication.getInstance().getApplicationContext());
	}

	public void showLowBatteryBeep(){
		lowBatteryBeep.start();
	}

    /**
     * Message what 1 ends a capture by moving curMode from 2 to 1. changeCameraMode also posts its
     * delayed runnable here.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            case 1:
                if(curMode==2){
                    curMode = 1;
                }
                break;
			}
        }
    };
    /**
     * Time of the last accepted changeTheCameraMode call; 0 means the first call always passes the
     * debounce.
     */
    private long lastClickTime = 0;

	public boolean setCustomProperties(int customId, String propertykey){
		// Returns false before properties are loaded, with no property change.
		if (cameraProperties != null) {
			return cameraProperties.setStringPropertyValue(customId, propertykey);
		}
		return false;
	}
	public String getCustomProperties(int customId){
		if (cameraProperties != null) {
			return cameraProperties.getCurrentStringPropertyValue(customId);
		}
		// The string Error is returned when properties are not loaded, not null.
		return "Error";
	}
	public void setCustomProperties(int customId, int propertykey){
		// Does nothing when properties are not loaded, and reports no result.
		if (cameraProperties != null) {
			cameraProperties.setPropertyValue(customId,propertykey);
		}
	}

	/**
	 * The lower zoom bound, matching the limit zoomOut checks against.
	 */
	public int getMinZoomRate(){
		return 10;
	}
}
