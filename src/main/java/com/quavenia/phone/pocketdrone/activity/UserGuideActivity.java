package com.quavenia.phone.pocketdrone.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.norveto.quavenia.pocketoa.R;

/**
 * Plays the guide video once created. It pauses with the activity, plays on when it resumes and
 * releases playback on destroy.
 */
public class UserGuideActivity extends BaseActivity {

    private Uri videoUri;
    private VideoView videoView;
    private boolean playingAtPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide_actvity);
        initView();
        initData();
    }

    private void initData() {
        videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.user_guide);
        playGuideVideo();
    }

    private void initView() {
        videoView = findViewById(R.id.video_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plays on only if the video was playing when the activity paused.
        if (playingAtPause) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        playingAtPause = videoView.isPlaying();
        videoView.pause();
    }

    private void playGuideVideo() {
        videoView.setVideoURI(videoUri);
        videoView.start();
        videoView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player so it does not outlive the activity.
        videoView.stopPlayback();
    }
}
