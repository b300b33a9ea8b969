package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (CarGuo), with only what MyStandardGSYVideoPlayer
 * uses: its constructors and the two UI-state hooks, which hide the start button while a clip prepares
 * and show it again when the clip is complete.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    protected View mStartButton;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        this(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        this(context, (AttributeSet) null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView start = new ImageView(context);
        start.setImageResource(android.R.drawable.ic_media_play);
        mStartButton = start;
        addView(start, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    protected void changeUiToPreparingShow() {
        mStartButton.setVisibility(GONE);
    }

    protected void changeUiToCompleteShow() {
        mStartButton.setVisibility(VISIBLE);
    }
}
