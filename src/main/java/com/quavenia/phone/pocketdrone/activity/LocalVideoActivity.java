/*
 * Plays one local video, picked by position from the shared video list in GlobalInfo, on a
 * SurfaceView through a single MediaPlayer. Surface callbacks record whether the surface exists.
 * onResume waits 1500 ms and, if it does, playVideo resets and prepares the player. onPrepared
 * then seeks to the saved position, starts a once-a-second timer that moves the seek bar and
 * clock, and starts playback unless the pause button or the end of the video has set isPaused.
 * currentProgress carries the position across pauses, surface loss and re-preparing; deleting
 * removes the file and the entries at the same index in both shared lists, then closes the screen.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Tools.ConvertTools;
import com.quavenia.phone.pocketdrone.bean.LocalGridItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocalVideoActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnVideoSizeChangedListener {
    private LinearLayout titleView;
    private ImageView back;
    private TextView fileName;
    private ImageView fileDelete;
    private SurfaceView surfaceView;
    private RelativeLayout bottomView;
    private ImageView startOrPause;
    private SeekBar seekBar;
    private TextView totalTime;
    private TextView currentTime;
    private int currentProgress = 0;
    private String videoPath;
    private List<File> localVideoInfoList;
    private List<LocalGridItem> localVideoItems;
    private boolean isSurfaceCreated = false;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private Timer timer;
    private VideoTask task;
    private int videoWidth;
    private int videoHeight;
    private boolean isPaused = false;
    private int curVideoIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_local_video);
        // initView must run first because initData writes the title and takes the surface holder
        // from the view.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(this);
        fileDelete.setOnClickListener(this);
        startOrPause.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        surfaceView.setOnClickListener(this);
    }

    private void initData() {
        // Load the selected local video.
        Bundle localVideoInfo = getIntent().getExtras();
        // The same index is read from both shared lists, so the file list and the item list must
        // stay in the same order.
        curVideoIndex = localVideoInfo.getInt("localFilePosition");
        localVideoInfoList = GlobalInfo.getInstance().localVideoInfoList;
        localVideoItems = GlobalInfo.getInstance().localVideoItems;
        videoPath = localVideoInfoList.get(curVideoIndex).getAbsolutePath();
        // The title shows the grid item's time text, not the file name.
        fileName.setText(localVideoItems.get(curVideoIndex).getTime());
        // Initialize the video play component.
        initMediaPlayer();
        initSurface();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // Volume keys on this screen then change the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @SuppressLint("NewApi")
    private void initSurface() {
        surfaceHolder = surfaceView.getHolder();
        // Push buffers are set only below API 11, where video surfaces needed them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        surfaceHolder.setKeepScreenOn(true);
        // Registers this activity for the callbacks that set isSurfaceCreated and attach the
        // display.
        surfaceHolder.addCallback(this);
    }


    private void initView() {
        titleView = (LinearLayout) findViewById(R.id.ll_play_title);
        back = (ImageView) findViewById(R.id.iv_back);
        fileName = (TextView) findViewById(R.id.tv_file_name);
        fileDelete = (ImageView) findViewById(R.id.iv_file_delete);
        surfaceView = (SurfaceView) findViewById(R.id.play_surface);
        bottomView = (RelativeLayout) findViewById(R.id.rl_play_bottom);
        startOrPause = (ImageView) findViewById(R.id.iv_start);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        totalTime = (TextView) findViewById(R.id.tv_total_time);
        currentTime = (TextView) findViewById(R.id.tv_current_time);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        isSurfaceCreated = true;
        mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
        // After stop the player must be prepared again, which the next playVideo does after its
        // reset; the position saved here is where that run resumes.
        if (mediaPlayer.isPlaying()) {
            currentProgress = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Handler is created on the main thread, so playVideo runs there too; if the surface
        // still does not exist after 1500 ms, this resume starts nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start playing after a delay, once the surface exists.
                if (isSurfaceCreated) {
                    playVideo();
                }
            }
        }, 1500);
    }

    private void playVideo() {
        try {
            // reset returns the player to idle so the data source can be set again on every
            // resume, even after a stop or a finished run.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
            // prepareAsync reports through the looper of the thread that created the player, here
            // the main thread, so listeners set right after it are in place before onPrepared can
            // run.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position through pausePlay, so the next resume re-prepares and seeks back to
        // it.
        pausePlay();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!isSurfaceCreated) {
            initSurface();
        }
    }


    @Override
    public void onPrepared(MediaPlayer player) {
        // Duration and progress are both in milliseconds, so the seek bar counts milliseconds; a
        // 95000 ms video gives a max of 95000 and hands 95 seconds to the time formatter.
        int total = mediaPlayer.getDuration();
        seekBar.setMax(total);
        seekBar.setProgress(currentProgress);
        mediaPlayer.seekTo(currentProgress);
        String totalTimes = ConvertTools.secondsToMinuteOrHours(total / 1000);
        totalTime.setText(totalTimes);
        // The timer and task are made once; later prepares reuse the running task, which first
        // fires at once and then every 1000 ms.
        if (timer == null)
            timer = new Timer();
        if (task == null) {
            task = new VideoTask(seekBar);
            timer.schedule(task, 0, 1000);
        }
        // After the pause button or the end of the video, the player is prepared and positioned
        // but left paused.
        if (!isPaused) {
            mediaPlayer.start();
            startOrPause.setImageResource(R.drawable.ic_pause_white_36dp);
        }
    }

    private void hideView() {
        titleView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
    }

    private void showView() {
        titleView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Letting go of the bar seeks to the chosen progress and resumes playback at once.
        int progress = seekBar.getProgress();
        // The player is null only after onDestroy; then the chosen progress is kept in
        // currentProgress.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
            mediaPlayer.start();
            startOrPause.setImageResource(R.drawable.ic_pause_white_36dp);
        } else {
            currentProgress = progress;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height is ignored, so the stored size never divides by zero in
        // changeSurfaceSize.
        if (width == 0 || height == 0) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
    }

    private void changeSurfaceSize() {
        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();

        float max;
        // The smaller ratio scales the video to fit inside the surface. Example: a 1920x1080 video
        // in a 1080x1920 surface gives 0.5625 and about 1.78, so 0.5625 wins and the stored size
        // becomes 1080x607, the compound assignment truncating 607.5 to an int.
        float widthRatio = (float) surfaceWidth / (float) videoWidth;
        float heightRatio = (float) surfaceHeight / (float) videoHeight;
        if (widthRatio < heightRatio) {
            max = widthRatio;
            videoWidth *= max;
            videoHeight *= max;
            surfaceHolder.setFixedSize(videoHeight, videoWidth);
        } else {
            max = heightRatio;
            videoWidth *= max;
            videoHeight *= max;
            surfaceHolder.setFixedSize(videoHeight, videoWidth);
        }
        surfaceView.invalidate();
    }

    private class VideoTask extends TimerTask {
        private SeekBar seekBar;

        VideoTask(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void run() {
            try {
                if (mediaPlayer != null) {
                    final int currentPosition = mediaPlayer.getCurrentPosition();
                    final String currentTimes = ConvertTools.secondsToMinuteOrHours(currentPosition / 1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress(currentPosition);
                            currentTime.setText(currentTimes);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // isPaused keeps the next prepare from starting playback, and the zeroed position makes it
        // begin from the start.
        isPaused = true;
        seekBar.setProgress(0);
        currentProgress = 0;
        startOrPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_file_delete:
                // Pausing first keeps the video still behind the confirm dialog; cancelling leaves
                // it paused.
                pausePlay();
                showDeleteEnsureDialog();
                break;
            case R.id.iv_start:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // isPaused is set only by this button. The pause from onPause leaves it false,
                    // so the video plays again after the delayed resume.
                    isPaused = true;
                    pausePlay();
                } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    restorePlay();
                }
                break;
            default:
                break;
        }
    }


    private void showDeleteEnsureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.image_delete_pic);
        // The negative slot carries the confirm label and deletes; the positive slot carries the
        // cancel label and only dismisses.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFile();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void deleteFile() {
        File videoFile = localVideoInfoList.get(curVideoIndex);
        // A failed delete leaves the file, both lists and the screen unchanged.
        if (videoFile.delete()) {
            GlobalInfo.getInstance().localVideoInfoList.remove(curVideoIndex);
            GlobalInfo.getInstance().localVideoItems.remove(curVideoIndex);
            finish();
        }
    }


    private void rePlay() {
    }

    private void restorePlay() {
        isPaused = false;
        startOrPause.setImageResource(R.drawable.ic_pause_white_36dp);
        // Resumes from the paused position; after onCompletion the player starts again from the
        // beginning.
        mediaPlayer.start();
    }

    private void pausePlay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // The position is saved before pausing so a later re-prepare can seek back to it;
            // nothing happens if the player is not playing.
            currentProgress = mediaPlayer.getCurrentPosition();
            startOrPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing and nulling the player makes the timer task and onStopTrackingTouch skip it
        // from then on.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }

    }
}
