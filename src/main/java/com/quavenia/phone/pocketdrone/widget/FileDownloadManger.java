/*
 * A worker thread runs the batch download while a main-thread task polls the file growing on disk
 * to update the dialog. The worker publishes the current camera file, its target and the done
 * count through volatile fields that the poller reads. The cancel button sets a flag and asks the
 * SDK to abort the transfer in progress. The worker posts its result to the main handler, which
 * closes the dialog and shows one toast.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalor.reliant.customer.type.ICatchFile;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.SdkApi.FileOperation;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;
import com.lannotix.droneapp.Tools.MediaRefresh;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;

import java.io.File;
import java.util.LinkedList;

/**
 * Downloads the files chosen in the camera gallery one after another: photos (file type 1) into
 * the phone's photo folder, named date_time_name as PhotoPresenter names them, other files into the
 * video folder under their camera name. The dialog shows the file in progress, its percentage and
 * how many are done; cancel stops the transfer, deletes the partial file and skips the rest.
 */
public class FileDownloadManger {
    private final Context context;
    private final LinkedList<ICatchFile> files;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final TextView mTv_name;
    private final TextView mTv_progress;
    private final ProgressBar mPb_download;
    /**
     * Set on the main thread by the cancel button and read by the worker before each file and
     * after each transfer.
     */
    private volatile boolean isCancelled;
    private volatile File curLocalFile;
    private volatile ICatchFile curFile;
    private volatile int doneCount;

    public FileDownloadManger(Context context, LinkedList<ICatchFile> files) {
        this.context = context;
        this.files = files;
        View view = View.inflate(context, R.layout.camera_download_dialog, null);
        mTv_name = (TextView) view.findViewById(R.id.tv_download_name);
        mTv_progress = (TextView) view.findViewById(R.id.tv_download_progress);
        mPb_download = (ProgressBar) view.findViewById(R.id.pb_download);
        view.findViewById(R.id.tv_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancelled = true;
                FileOperation.getInstance().cancelDownload();
            }
        });
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Back and outside touches can't close the dialog; only the worker's final post dismisses
        // it, and that also ends the polling loop.
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
        // The dialog is shown before the poller is posted because the poller quits on its first
        // run if the dialog isn't showing.
        new Thread(new DownloadThread()).start();
        handler.post(progressTask);
    }

    /** Where a camera file goes on the phone, or null for a name that would leave its folder. */
    static File localFile(File root, ICatchFile file) {
        String name = file.getFileName();
        // A slash could put the file in a subfolder or outside the target folder; the caller
        // treats null as an error that ends the batch.
        if (name.indexOf('/') >= 0) {
            return null;
        }
        if (file.getFileType() == 1) {
            // The photo name is prefixed with the part of the date before the first "T" and the
            // part after it, joined by underscores.
            String[] date = file.getFileDate().split("T");
            return new File(root + AppInfo.DOWNLOAD_PATH_PHOTO, date[0] + "_" + date[1] + "_" + name);
        }
        return new File(root + AppInfo.DOWNLOAD_PATH_VIDEO, name);
    }

    /** Twice a second: the share of the current file on disk. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (!dialog.isShowing()) {
                return;
            }
            ICatchFile file = curFile;
            File local = curLocalFile;
            if (file != null && local != null) {
                long size = file.getFileSize();
                // A size of 0 counts as complete, which avoids dividing by zero; for example,
                // 1,000,000 bytes of 4,000,000 gives 25.
                int progress = size == 0 ? 100 : (int) (local.length() * 100 / size);
                mTv_name.setText(file.getFileName() + "  (" + (doneCount + 1) + "/" + files.size() + ")");
                mPb_download.setProgress(progress);
                mTv_progress.setText(SingleDownloadDialog.megabytes(progress, local.length(), size));
            }
            // The task reposts only after the showing check, so the loop ends by itself once the
            // dialog is dismissed.
            handler.postDelayed(this, 500);
        }
    };

    private class DownloadThread implements Runnable {
        @Override
        public void run() {
            AppInfo.isDownloading = true;
            boolean allDone = true;
            for (ICatchFile file : files) {
                File local = localFile(Environment.getExternalStorageDirectory(), file);
                // A cancel, or a name rejected by localFile, stops the batch here and leaves the
                // remaining files untouched.
                if (isCancelled || local == null) {
                    allDone = false;
                    break;
                }
                FileOper.createDirectory(local.getParent());
                curLocalFile = local;
                curFile = file;
                // A transfer that reports success but coincides with a cancel is still treated as
                // cancelled, and its file is deleted.
                if (FileOperation.getInstance().downloadFile(file, local.getPath()) && !isCancelled) {
                    MediaRefresh.scanFileAsync(context, local.getPath());
                    // Only the worker writes this count; the poller's label shows it plus one as
                    // the file now in progress.
                    doneCount++;
                } else {
                    // A cancelled or failed transfer leaves no partial file behind.
                    local.delete();
                    allDone = false;
                    break;
                }
            }
            AppInfo.isDownloading = false;
            // Cancellation takes priority, so a batch cancelled after its last file still reports
            // a cancel; otherwise any early stop, including a rejected name, reports a download
            // error.
            final int messageId = isCancelled ? R.string.dialog_cancel_downloading_succeeded
                    : allDone ? R.string.text_operation_success : R.string.download_error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    ToastUtil.showInfo(messageId, true);
                }
            });
        }
    }
}
