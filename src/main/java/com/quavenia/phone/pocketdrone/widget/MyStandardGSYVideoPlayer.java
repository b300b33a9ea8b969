/*
 * Extends the GSYVideoPlayer standard player so that, after its own UI switches to the complete or
 * preparing state, a registered changeUi callback is told 1 or 0 respectively.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class MyStandardGSYVideoPlayer extends StandardGSYVideoPlayer {

    /**
     * Used without a null check, so setchangeUi must run before playback reaches either state, or
     * those overrides throw NullPointerException.
     */
    changeUi mchangeUi;

    public MyStandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public MyStandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public MyStandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    //重写  变换UI
    @Override
    protected void changeUiToCompleteShow() {
        // The base UI update runs first, so the callback sees the complete-state UI already in
        // place.
        super.changeUiToCompleteShow();
        Log.i("MyStand", "changeUiToCompleteShow");
        mchangeUi.changeUiToShow(1);
    }

    @Override
    protected void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        Log.i("MyStand", "changeUiToPreparingShow");
        mchangeUi.changeUiToShow(0);
    }

    public interface changeUi {
        public void changeUiToShow(int cont);
    }

    public void setchangeUi(changeUi changeui) {
        mchangeUi = changeui;
    }
}
