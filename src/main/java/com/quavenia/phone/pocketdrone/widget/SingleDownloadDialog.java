/*
 * Wraps a titleless dialog that the caller drives step by step: show it, feed it DownloadInfo
 * updates, then dismiss it. The megabytes formatter is also used by the batch download dialog.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalor.reliant.customer.type.ICatchFile;
import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.bean.DownloadInfo;

import java.util.Locale;

/**
 * Progress of one camera file download: its name, a bar and the megabytes written. The dialog
 * cannot be cancelled by itself; its cancel button calls the listener given to
 * setBackBtnOnClickListener, which stops the download.
 */
public class SingleDownloadDialog {
    private final Dialog dialog;
    private final ProgressBar mPb_download;
    private final TextView mTv_progress;
    private final TextView mTv_cancel;

    public SingleDownloadDialog(Activity activity, ICatchFile file) {
        View view = View.inflate(activity, R.layout.camera_download_dialog, null);
        ((TextView) view.findViewById(R.id.tv_download_name)).setText(file.getFileName());
        mPb_download = (ProgressBar) view.findViewById(R.id.pb_download);
        mTv_progress = (TextView) view.findViewById(R.id.tv_download_progress);
        mTv_cancel = (TextView) view.findViewById(R.id.tv_download_cancel);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // With the back key and outside touches ignored, only dismissDownloadDialog or the
        // caller's cancel handling closes the dialog.
        dialog.setCancelable(false);
    }

    public void setBackBtnOnClickListener(View.OnClickListener listener) {
        // Until a listener is set, the cancel text does nothing.
        mTv_cancel.setOnClickListener(listener);
    }

    public void showDownloadDialog() {
        dialog.show();
    }

    public void dismissDownloadDialog() {
        dialog.dismiss();
    }

    public void updateDownloadStatus(DownloadInfo downloadInfo) {
        mPb_download.setProgress(downloadInfo.progress);
        // The bar and the text both take the progress value as given, with no rescaling here.
        mTv_progress.setText(megabytes(downloadInfo.progress, downloadInfo.curFileLength, downloadInfo.fileSize));
    }

    /** For example 52% of 3 MB gives "52%  1.6 / 3.0 MB". */
    static String megabytes(int progress, long done, long total) {
        // 1048576 is the number of bytes in a megabyte. Locale.US keeps the decimal point a dot
        // whatever language the app uses; for example, 50, 524288 and 1048576 give "50%  0.5 / 1.0
        // MB".
        return String.format(Locale.US, "%d%%  %.1f / %.1f MB", progress, done / 1048576.0, total / 1048576.0);
    }
}
