/*
 * Video playback screen that serves as the view for VideoPresenter: it passes button taps, seek
 * bar events and surface lifecycle events to it, and exposes setters for the labels, seek bar,
 * play icon and loading spinner. Playback can only start once the surface exists. surfaceCreated
 * gives the presenter the surface and starts play, surfaceChanged gives it the drawing size, and
 * surfaceDestroyed tears the video down. Both exit paths, the back icon and system back, stop the
 * video and remove the presenter's event listener.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.presenter.Interface.VideoInterface;
import com.quavenia.phone.pocketdrone.presenter.VideoPresenter;
import com.quavenia.phone.pocketdrone.widget.ProgressWheel;

public class CameraVideoActivity extends BaseActivity implements VideoInterface{
    private SurfaceView mSurfaceView;
    private RelativeLayout playBottom;
    private LinearLayout playTitle;
    private ImageView startPlay;
    private SeekBar seekBar;
    private ImageView back;
    private TextView fileName;
    private ImageView fileDownload;
    private ImageView fileDelete;
    private ProgressWheel progressWheel;
    private TextView totalTime;
    private TextView currentTime;

    private VideoPresenter videoPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_video_play);
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the stream and unregisters the listener before finish, so the presenter
                // does no more work against a closing screen.
                videoPresenter.stopVideoStream();
                videoPresenter.removeEventListener();
                finish();
            }
        });

        fileDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPresenter.download();
            }
        });

        fileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPresenter.delete();
            }
        });

        startPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPresenter.play();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for every progress change, including those made through
                // setSeekBarProgress, because fromUser is not checked.
                videoPresenter.setTimeLapsedValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // These two calls mark the start and end of a user drag for the presenter.
                videoPresenter.seekBarOnStartTrackingTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoPresenter.seekBarOnStopTrackingTouch();
            }
        });

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is handed over before play so playback has a render target. This
                // runs each time the surface is created, including on return to the screen.
                videoPresenter.initRender(mSurfaceView.getHolder().getSurface());
                videoPresenter.play();
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Called after surfaceCreated with the surface size in pixels, and again whenever
                // that size changes.
                videoPresenter.setDrawingArea(width, height);
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Surfaces are also destroyed when the window is hidden, so the video is torn down
                // then as well as on exit.
                videoPresenter.destroyVideo(1);
            }
        });
    }

    private void initData() {
        videoPresenter = new VideoPresenter(this);
        videoPresenter.setView(this);
    }

    private void initView() {
        playTitle = (LinearLayout) findViewById(R.id.ll_play_title);
        back = (ImageView) findViewById(R.id.iv_back);
        fileName = (TextView) findViewById(R.id.tv_file_name);
        fileDownload = (ImageView) findViewById(R.id.iv_file_download);
        fileDelete = (ImageView) findViewById(R.id.iv_file_delete);
        mSurfaceView = (SurfaceView)findViewById(R.id.video_pb_view);
        playBottom = (RelativeLayout) findViewById(R.id.rl_play_bottom);
        startPlay = (ImageView) findViewById(R.id.iv_start);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        progressWheel = (ProgressWheel)findViewById(R.id.video_pb_spinner);
        totalTime = (TextView) findViewById(R.id.tv_total_time);
        currentTime = (TextView) findViewById(R.id.tv_current_time);
    }

    @Override
    public void setTopBarVisibility(int visibility) {
        playTitle.setVisibility(visibility);
    }

    @Override
    public void setBottomBarVisibility(int visibility) {
        playBottom.setVisibility(visibility);
    }

    @Override
    public void setTimeLapsedValue(String text) {
        currentTime.setText(text);
    }

    @Override
    public void setTimeDurationValue(String text) {
        totalTime.setText(text);
    }

    @Override
    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }

    @Override
    public void setSeekBarMaxValue(int max) {
        seekBar.setMax(max);
    }

    @Override
    public int getSeekBarProgress() {
        return seekBar.getProgress();
    }

    @Override
    public void setSeekBarSecondProgress(int secondProgress) {
        seekBar.setSecondaryProgress(secondProgress);
    }

    @Override
    public void setPlayBtnSrc(int resId) {
        startPlay.setImageResource(resId);
    }

    @Override
    public void showLoadingCircle(boolean isShow) {
        if (isShow) {
            // Each time the spinner is shown its text restarts at 0%, whatever the last load
            // reached.
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.setText("0%");
            progressWheel.startSpinning();
        } else {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLoadPercent(int percent) {
        // Values of zero or below leave the text as it is. For example, 37 shows "37%", while 0
        // keeps the "0%" set when the spinner appeared.
        if (percent > 0) {
            String text = percent + "%";
            progressWheel.setText(text);
        }
    }

    @Override
    public void setProgress(float progress) {
    }

    @Override
    public void setVideoNameTxv(String name) {
        fileName.setText(name);
    }

    @Override
    public void setSeekbarEnabled(boolean isEnabled) {
        seekBar.setEnabled(isEnabled);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and finishes the activity. The presenter teardown follows
        // within the same call.
        super.onBackPressed();

        videoPresenter.destroyVideo(1);
        videoPresenter.removeEventListener();
    }
}
