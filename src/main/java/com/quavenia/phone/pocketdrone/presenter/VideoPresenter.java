/*
 * Drives the playback screen for one camera video chosen from the shared GlobalInfo video list: it
 * opens, pauses, resumes, seeks and stops a panorama video stream, and downloads or deletes that
 * file on the camera. UI actions call the public methods, which update the VideoInterface view and
 * a three-state mode (idle, play, pause) kept in videoPbMode. SDK events arrive as messages on
 * VideoHandler, which moves the seek bar, loading circle and buffer bar and resets the screen when
 * playback ends. Download and delete run on single-thread executors and report back by posting to
 * that handler, while a Timer polls the growing local file for progress. setView must be called
 * before play or any other method that touches the view.
 */
package com.quavenia.phone.pocketdrone.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Common.Mode.VideoPbMode;
import com.lannotix.droneapp.DroneCamera.PanoramaSession;
import com.lannotix.droneapp.Model.Implement.SDKEvent;
import com.lannotix.droneapp.SdkApi.CameraAction;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.lannotix.droneapp.SdkApi.PanoramaVideoPlayback;
import com.lannotix.droneapp.Tools.ConvertTools;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;
import com.lannotix.droneapp.Tools.MediaRefresh;
import com.evsalor.pancam.customer.exception.IchGLFormatNotSupportedException;
import com.evsalor.pancam.customer.exception.IchGLSurfaceNotSetException;
import com.evsalor.pancam.customer.surface.ICatchSurfaceContext;
import com.evsalor.pancam.customer.type.ICatchGLEventID;
import com.evsalor.reliant.customer.type.ICatchFile;
import com.quavenia.phone.pocketdrone.bean.DownloadInfo;
import com.quavenia.phone.pocketdrone.presenter.Interface.VideoInterface;
import com.quavenia.phone.pocketdrone.utils.SystemInfos;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.quavenia.phone.pocketdrone.widget.SingleDownloadDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VideoPresenter {
    private PanoramaVideoPlayback panoramaVideoPlayback;
    private CameraAction cameraAction;
    private FileOperation fileOperation;
    private ExecutorService executor;
    private Timer downloadProgressTimer;
    private VideoInterface videoInterface;
    /**
     * Built during field initialisation, so it is bound to the looper of the thread that
     * constructs the presenter; every posted Runnable and SDK message runs there.
     */
    private VideoHandler handler = new VideoHandler();
    private ICatchSurfaceContext iCatchSurfaceContext;
    /**
     * Mode machine read by play, download, delete and the handler: IDLE means no open stream, PLAY
     * and PAUSE mean a stream is open.
     */
    private VideoPbMode videoPbMode = VideoPbMode.MODE_VIDEO_IDLE;
    private int lastSeekBarPosition;
    private SDKEvent sdkEvent;
    /**
     * Cleared while the user drags or after a seek, and set again only when a cache state 2
     * message arrives, so SDK time updates cannot move the bar under the user's finger.
     */
    private boolean needUpdateSeekBar = true;
    private int videoDuration = 0;
    private SingleDownloadDialog singleDownloadDialog;
    private String downloadingFilename = "";
    /**
     * Gates caching messages 1537 and 1538: set when play opens a stream and cleared when playback
     * completes.
     */
    private boolean cacheFlag = false;
    /**
     * True while the stream is buffering; only then does the caching-progress message update the
     * load percentage.
     */
    private Boolean waitForCaching = false;

    private final List<ICatchFile> videoInfoList;
    
    private Activity activity;
    private int curVideoPosition;
    private ICatchFile curVideoFile;
    private double currentTime = -1;

    /**
     * Reads the "curfilePosition" extra and uses it as an index into the shared video list, so the
     * extra must be present and in range or the constructor throws.
     */
    public VideoPresenter(Activity activity) {
        this.activity = activity;
        curVideoPosition = activity.getIntent().getExtras().getInt("curfilePosition");
        // Holds the same list object as GlobalInfo, so DeleteThread's removal through GlobalInfo
        // is visible here too.
        this.videoInfoList = GlobalInfo.getInstance().videoInfoList;
        curVideoFile = videoInfoList.get(curVideoPosition);
        initClient();
    }

    /**
     * Joins baseDir and fileName with no separator, then accepts the result only if its canonical
     * form lies strictly inside baseDir's canonical form. baseDir must therefore end with a
     * separator: "/X/" + "a.mp4" gives "/X/a.mp4", which is accepted, while "/X" + "a.mp4" gives
     * "/Xa.mp4", which is rejected. A name such as "../b.mp4" resolves outside the directory and
     * also returns null, as do a null name and an IOException.
     */
    private static String resolveDownloadPath(String baseDir, String fileName) {
        if (fileName == null) {
            return null;
        }
        String path = baseDir + fileName;
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling directory like "/Xother" from matching the
            // prefix "/X".
            if (target.startsWith(base + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the four panorama event IDs with one lazily created SDKEvent that forwards them to
     * handler; removeEventListener undoes exactly this set.
     */
    private void addEventListener() {
        if (panoramaVideoPlayback == null) {
            return;
        }
        if (sdkEvent == null) {
            sdkEvent = new SDKEvent(handler);
        }
        // panorama video playback events
        sdkEvent.addPanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_STATUS);
        sdkEvent.addPanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_ENDED);
        sdkEvent.addPanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED);
        sdkEvent.addPanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_PROGRESS);
    }

    private void initClient() {
        panoramaVideoPlayback = PanoramaSession.getInstance().getPanoramaVideoPlayback();
        cameraAction = CameraAction.getInstance();
        fileOperation = FileOperation.getInstance();
    }

    public void setView(VideoInterface videoInterface) {
        this.videoInterface = videoInterface;
        initView();
    }

    /**
     * Acts as a toggle. From IDLE it registers listeners, opens curVideoFile, starts playback and
     * switches to PLAY; from PAUSE it resumes and from PLAY it pauses. If opening throws or either
     * call returns false, the method returns with the mode still IDLE, and the listeners
     * registered earlier are left in place.
     */
    public void play() {
        if (videoPbMode == VideoPbMode.MODE_VIDEO_IDLE) {
            addEventListener();
            boolean result = false;
            try {
                result = panoramaVideoPlayback.openVideoStream(curVideoFile, false,true);
            } catch (IchGLFormatNotSupportedException e) {
                e.printStackTrace();
                return;
            }
            if (!result) {
                return;
            }
            result = panoramaVideoPlayback.resumePlayback();
            if (!result) {
                return;
            }
            videoInterface.showLoadingCircle(true);
            // Turns on caching message handling and starts in the buffering state, so the loading
            // circle stays up until the handler sees cache state 2.
            cacheFlag = true;
            waitForCaching = true;
            // The seek bar works in hundredths: a length of 12345 gives a maximum of 12345, and
            // 12345 / 100 = 123 is what ConvertTools formats for the duration label.
            int duration = panoramaVideoPlayback.getLength();
            videoInterface.setPlayBtnSrc(R.drawable.ic_pause_white_36dp);
            videoInterface.setTimeLapsedValue("00:00");
            String videoDurationString = ConvertTools.secondsToMinuteOrHours(duration / 100);
            videoInterface.setTimeDurationValue(videoDurationString);
            videoInterface.setSeekBarMaxValue(duration);
            videoDuration = duration;
            videoPbMode = VideoPbMode.MODE_VIDEO_PLAY;
        } else if (videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
            resumeVideoPb();
        } else if (videoPbMode == VideoPbMode.MODE_VIDEO_PLAY) {
            pauseVideoPb();
        }
    }

    /**
     * Switches to PAUSE only when the SDK reports success; on failure, mode and UI are left as
     * they were.
     */
    private void pauseVideoPb(){
        boolean result = panoramaVideoPlayback.pausePlayback();
        if (!result) {
            return;
        }
        videoInterface.setPlayBtnSrc(R.drawable.ic_play_arrow_white_36dp);
        videoPbMode = VideoPbMode.MODE_VIDEO_PAUSE;
        videoInterface.showLoadingCircle(false);
    }

    private void resumeVideoPb(){
        boolean result = panoramaVideoPlayback.resumePlayback();
        if (!result) {
            return;
        }
        videoInterface.setPlayBtnSrc(R.drawable.ic_pause_white_36dp);
        videoPbMode = VideoPbMode.MODE_VIDEO_PLAY;
    }

    private void initView() {
        String filenameWithPath = curVideoFile.getFileName();
        // Keeps only the part after the last slash, or the whole name when there is none, because
        // lastIndexOf returns -1 and substring(0) follows.
        String filename = filenameWithPath.substring(filenameWithPath.lastIndexOf("/")+1);
        videoInterface.setVideoNameTxv(filename);
    }

    /**
     * Pauses a running video so the confirmation dialog appears over a still frame; its Cancel
     * button resumes it.
     */
    public void download() {
        if (videoPbMode == VideoPbMode.MODE_VIDEO_PLAY) {
            pauseVideoPb();
        }
        showDownloadEnsureDialog();
    }

    private void showDownloadEnsureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_downloading);
        long sizeByte = videoInfoList.get(curVideoPosition).getFileSize();
        // Whole megabytes are split by 60 into the two numbers placed in the message, for example
        // 150 MB gives 2 for $2$ and 30 for $3$; $1$ is always "1".
        long sizeMb = sizeByte / 1024 / 1024;
        long minute = sizeMb / 60;
        long second = sizeMb % 60;
        String message = activity.getResources().getString(R.string.gallery_download_with_vid_msg);
        message = message.replace("$1$", "1");
        message = message.replace("$3$", String.valueOf(second));
        message = message.replace("$2$", String.valueOf(minute));
        builder.setMessage(message);
        // The negative button starts the download and the positive one cancels, which is the
        // reverse of the usual Android button roles.
        builder.setNegativeButton(R.string.download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A paused stream is closed before downloading, so after the download the screen
                // is back in IDLE and play() reopens the stream.
                if (videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
                    stopVideoStream();
                }
                // The free-space figure is compared directly with the file's byte size; when it is
                // lower, nothing is downloaded and only a toast is shown.
                if (SystemInfos.getSDFreeSize() < curVideoFile.getFileSize()) {
                    dialog.dismiss();
                    ToastUtil.showInfo(R.string.sd_card_shortage, true);
                } else {
                    singleDownloadDialog = new SingleDownloadDialog(activity,curVideoFile);
                    singleDownloadDialog.setBackBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Routes the back button through the handler as message 1541, which
                            // cancels the download and removes the partial file.
                            handler.obtainMessage(1541, 0, 0).sendToTarget();
                        }
                    });
                    singleDownloadDialog.showDownloadDialog();
                    executor = Executors.newSingleThreadExecutor();
                    executor.submit(new DownloadThread(), null);
                    // shutdown accepts no new tasks but lets the submitted download finish, so the
                    // worker thread ends once DownloadThread returns.
                    executor.shutdown();
                    downloadProgressTimer = new Timer();
                    // Polls the local file once a second, starting at once, until the timer is
                    // cancelled by the download's completion, failure or cancellation.
                    downloadProgressTimer.schedule(new DownloadProgressTask(), 0, 1000);
                }
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
                    resumeVideoPb();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showDeleteEnsureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.file_delete);
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // As in the download dialog, a paused stream is closed before the camera file is
                // deleted.
                if (videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
                    stopVideoStream();
                }
                MyProgressDialog.showProgressDialog(activity,R.string.dialog_deleting);
                executor = Executors.newSingleThreadExecutor();
                executor.submit(new DeleteThread(), null);
                executor.shutdown();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
                    resumeVideoPb();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void delete() {
        if (videoPbMode == VideoPbMode.MODE_VIDEO_PLAY) {
            pauseVideoPb();
        }
        showDeleteEnsureDialog();
    }

    /**
     * Converts SDK time to seek bar units by multiplying by 100 and truncating, for example 12.345
     * becomes 1234. Updates are ignored unless playing and not suppressed by a drag or seek.
     */
    public void updatePbSeekbar(double currentTime) {
        if (videoPbMode == VideoPbMode.MODE_VIDEO_PLAY && needUpdateSeekBar) {
            this.currentTime = currentTime;
            Double doubleTime = this.currentTime * 100;
            int progress = doubleTime.intValue();
            videoInterface.setSeekBarProgress(progress);
        }
    }

    /**
     * A true argument hides both bars, but only while playing; false always shows them.
     */
    public void showBar(boolean shouldShow) {
        if (shouldShow) {
            if (videoPbMode == VideoPbMode.MODE_VIDEO_PLAY) {
                videoInterface.setBottomBarVisibility(View.GONE);
                videoInterface.setTopBarVisibility(View.GONE);
            }
        } else {
            videoInterface.setBottomBarVisibility(View.VISIBLE);
            videoInterface.setTopBarVisibility(View.VISIBLE);
        }
    }

    /**
     * The null check also makes repeat calls harmless before the first play; after that, each call
     * removes the same four IDs again.
     */
    public void removeEventListener() {
        // Nothing was added before the first play() created sdkEvent.
        if (panoramaVideoPlayback == null || sdkEvent == null) {
            return;
        }
        sdkEvent.removePanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_STATUS);
        sdkEvent.removePanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_STREAM_PLAYING_ENDED);
        sdkEvent.removePanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED);
        sdkEvent.removePanoramaEventListener(ICatchGLEventID.ICH_GL_EVENT_VIDEO_PLAYBACK_CACHING_PROGRESS);
    }

    /**
     * Turns a seek bar position back into a label: 1234 / 100 = 12 is the value passed to
     * ConvertTools.
     */
    public void setTimeLapsedValue(int progress) {
        String currentTimeString = ConvertTools.secondsToMinuteOrHours(progress / 100);
        videoInterface.setTimeLapsedValue(currentTimeString);
    }

    public void seekBarOnStartTrackingTouch() {
        needUpdateSeekBar = false;
        lastSeekBarPosition = videoInterface.getSeekBarProgress();
    }

    public void seekBarOnStopTrackingTouch() {
        needUpdateSeekBar = false;
        lastSeekBarPosition = videoInterface.getSeekBarProgress();
        // Divides by 100.0 so the seek target keeps its fraction, for example 1234 becomes 12.34.
        boolean res = panoramaVideoPlayback.videoSeek(lastSeekBarPosition / 100.0);
        if (res) {
            try {
                // This 500 ms sleep runs on the caller's thread. Seek bar updates stay off until a
                // cache state 2 message arrives.
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            videoInterface.setSeekBarProgress(lastSeekBarPosition);
            ToastUtil.showInfo(R.string.text_operation_failed, true);
        }
    }

    /**
     * Does nothing without a playback object; setDrawingArea only takes effect after this has
     * created iCatchSurfaceContext.
     */
    public void initRender(Surface surface) {
        if (panoramaVideoPlayback == null){
            return;
        }
        iCatchSurfaceContext = new ICatchSurfaceContext(surface);
        panoramaVideoPlayback.initCommonRender(iCatchSurfaceContext);

    }

    public void setDrawingArea(int width,int height){
        if (iCatchSurfaceContext!=null){
            try {
                iCatchSurfaceContext.setViewPort(0,0,width,height);
            } catch (IchGLSurfaceNotSetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes listeners and stops the SDK playback without resetting the view or videoPbMode,
     * unlike stopVideoStream; code is not read.
     */
    public void destroyVideo(int code) {
        removeEventListener();
        if (panoramaVideoPlayback != null) {
            panoramaVideoPlayback.stop();
        }
    }

    /**
     * Full reset to IDLE: removes listeners, pauses and stops the SDK stream, and returns the play
     * button, both progress bars, the time label and the bars to their starting state.
     */
    public void stopVideoStream(){
        removeEventListener();
        videoInterface.showLoadingCircle(false);
        videoInterface.setTimeLapsedValue("00:00");
        if (panoramaVideoPlayback != null) {
            panoramaVideoPlayback.pausePlayback();
            panoramaVideoPlayback.stop();
        }
        videoInterface.setPlayBtnSrc(R.drawable.ic_play_arrow_white_36dp);
        videoInterface.setSeekBarProgress(0);
        videoInterface.setSeekBarSecondProgress(0);
        videoInterface.setTopBarVisibility(View.VISIBLE);
        videoInterface.setBottomBarVisibility(View.VISIBLE);
        videoInterface.showLoadingCircle(false);
        videoPbMode = VideoPbMode.MODE_VIDEO_IDLE;
    }

    private class VideoHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 23: // current playback time
                    Double time = (Double) msg.obj;
                    updatePbSeekbar(time);
                    break;
                case 24: // playback completed
                    removeEventListener();
                    // Resets only when a stream was open; stopVideoStream already sets IDLE, and
                    // the assignment after it repeats that.
                    if (videoPbMode == VideoPbMode.MODE_VIDEO_PLAY || videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
                        cacheFlag = false;
                        stopVideoStream();
                        videoPbMode = VideoPbMode.MODE_VIDEO_IDLE;
                        videoInterface.setProgress(0);
                    }
                    break;
                case 1537: // cache state
                    if (!cacheFlag) {
                        break;
                    }
                    int cacheState = msg.arg1;
                    // State 1 means buffering started and state 2 means it ended; any other value
                    // is ignored.
                    if (cacheState == 1) {
                        videoInterface.showLoadingCircle(true);
                        waitForCaching = true;
                    } else if (cacheState == 2) {
                        videoInterface.showLoadingCircle(false);
                        waitForCaching = false;
                        needUpdateSeekBar = true;
                    }
                    break;
                case 1538: // caching progress
                    if (!cacheFlag) {
                        break;
                    }
                    // Buffer progress is dropped while idle or paused, so the secondary bar only
                    // moves during playback.
                    if (videoPbMode == VideoPbMode.MODE_VIDEO_IDLE) {
                        break;
                    } else if (videoPbMode == VideoPbMode.MODE_VIDEO_PAUSE) {
                        break;
                    }
                    if (waitForCaching) {
                        // arg1 drives the loading percentage and arg2 is the buffered position in
                        // seek bar units.
                        videoInterface.setLoadPercent(msg.arg1);
                    }
                    videoInterface.setSeekBarSecondProgress(msg.arg2);
                    break;
                case 1541: // download dialog back button
                    if (singleDownloadDialog != null) {
                        singleDownloadDialog.dismissDownloadDialog();
                    }
                    if (downloadProgressTimer != null) {
                        downloadProgressTimer.cancel();
                    }
                    // When the SDK refuses to cancel, the dialog and timer are already gone but
                    // the file stays, and only a failure toast is shown.
                    if (!fileOperation.cancelDownload()) {
                        ToastUtil.showInfo(R.string.dialog_cancel_downloading_failed, true);
                    } else {
                        try {
                            // Waits 200 ms after a successful cancel before deleting the local
                            // file.
                            TimeUnit.MILLISECONDS.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Uses the same path check as the download, so a name that resolves
                        // outside the download directory deletes nothing.
                        String downloadPathWithName = resolveDownloadPath(Environment.getExternalStorageDirectory().toString()
                                + AppInfo.DOWNLOAD_PATH_VIDEO, curVideoFile.getFileName());
                        if (downloadPathWithName != null) {
                            File file = new File(downloadPathWithName);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        videoPbMode = VideoPbMode.MODE_VIDEO_IDLE;
                        ToastUtil.showInfo(R.string.dialog_cancel_downloading_succeeded, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the Timer thread, and hands each result to the handler thread because the dialog is
     * a view.
     */
    class DownloadProgressTask extends TimerTask {
        int downloadProgress = 0;
        long fileSize;
        long curFileLength;

        public void run() {
            String downloadPathWithName = resolveDownloadPath(Environment.getExternalStorageDirectory().toString()
                    + AppInfo.DOWNLOAD_PATH_VIDEO, curVideoFile.getFileName());
            // No valid target path means nothing was written, so this tick reports nothing.
            if (downloadPathWithName == null) {
                return;
            }
            File file = new File(downloadPathWithName);
            fileSize = curVideoFile.getFileSize();
            curFileLength = file.length();
            // An exact length match is reported as 100 directly; otherwise the percentage is
            // length times 100 divided by size, truncated, for example 50 MB of 200 MB gives 25.
            if (curFileLength == fileSize) {
                downloadProgress = 100;
            } else {
                downloadProgress = (int) (file.length() * 100 / fileSize);
            }
            // The captured DownloadInfo is built before posting, so the dialog shows the figures
            // from this tick even if the file grows before the Runnable runs.
            DownloadInfo downloadInfo = new DownloadInfo(curVideoFile, fileSize, curFileLength, downloadProgress, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (singleDownloadDialog != null) {
                        singleDownloadDialog.updateDownloadStatus(downloadInfo);
                    }
                }
            });
        }
    }

    /**
     * AppInfo.isDownloading is set for the whole transfer and cleared on every path, including
     * storage that is not mounted.
     */
    private class DownloadThread implements Runnable {
        long fileSize;
        String fileType;
        @Override
        public void run() {
            // Set before the storage check, which is why every branch below resets it before
            // returning.
            AppInfo.isDownloading = true;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppInfo.DOWNLOAD_PATH_VIDEO;
                String fileName = curVideoFile.getFileName();
                // The directory is created before the path check, because getCanonicalPath on a
                // path that does not exist yet can resolve differently.
                FileOper.createDirectory(localPath);
                String targetPath = resolveDownloadPath(localPath, fileName);
                fileSize = curVideoFile.getFileSize();
                boolean response = false;
                // A rejected path leaves response false, so it is reported as a download error
                // without contacting the camera.
                if (targetPath != null) {
                    downloadingFilename = targetPath;
                    response = fileOperation.downloadFile(curVideoFile, downloadingFilename);
                }
                if (response == false) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (singleDownloadDialog != null) {
                                singleDownloadDialog.dismissDownloadDialog();
                            }
                            if (downloadProgressTimer != null) {
                                downloadProgressTimer.cancel();
                            }
                            ToastUtil.showInfo(R.string.download_error, true);
                        }
                    });
                    AppInfo.isDownloading = false;
                    return;
                } else {// download success
                    // Only a .mov or .MOV ending gives video/mov; every other name is registered
                    // as video/mp4.
                    if (fileName.endsWith(".mov") || fileName.endsWith(".MOV")) {
                        fileType = "video/mov";
                    } else {
                        fileType = "video/mp4";
                    }
                    // Adds the finished file to the device media database so other apps can see
                    // it.
                    MediaRefresh.addMediaToDB(activity, downloadingFilename, fileType);
                }
                // reset flag
                AppInfo.isDownloading = false;
                // Closes the dialog and stops polling once the download has succeeded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleDownloadDialog != null) {
                            singleDownloadDialog.dismissDownloadDialog();
                        }
                        if (downloadProgressTimer != null) {
                            downloadProgressTimer.cancel();
                        }
                    }
                });
            } else {
                // Storage that is not mounted closes the dialog silently, without an error toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleDownloadDialog != null) {
                            singleDownloadDialog.dismissDownloadDialog();
                        }
                        if (downloadProgressTimer != null) {
                            downloadProgressTimer.cancel();
                        }
                    }
                });
                AppInfo.isDownloading = false;
                return;
            }
        }
    }

    /**
     * Runs the camera-side delete off the handler thread and posts the outcome back, closing the
     * progress dialog in both cases.
     */
    private class DeleteThread implements Runnable {
        @Override
        public void run() {
            Boolean result = false;
            result = fileOperation.deleteFile(curVideoFile);
            if (!result) {//fail
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                        ToastUtil.showInfo(R.string.dialog_deleting_error, true);
                    }
                });
            } else {//Success
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.closeProgressDialog();
                        // Removes the entry at the index read in the constructor from the shared
                        // list, then closes the screen so this presenter is not used with the
                        // shifted list.
                        GlobalInfo.getInstance().videoInfoList.remove(curVideoPosition);
                        activity.finish();
                    }
                });
            }
        }
    }
}
