/*
 * View side of the camera video player: setters for the bars, elapsed and total time, seek bar
 * progress, buffer, max and enabled state, play button image, loading circle and name.
 */
package com.quavenia.phone.pocketdrone.presenter.Interface;

/**
 * The camera video player as VideoPresenter drives it.
 */
public interface VideoInterface {
	void setTopBarVisibility(int visibility);

	void setBottomBarVisibility(int visibility);

	void setTimeLapsedValue(String text);

	void setTimeDurationValue(String text);

	void setSeekBarProgress(int progress);

	void setSeekBarMaxValue(int max);

	/**
	 * The only value the presenter reads back from this view.
	 */
	int getSeekBarProgress();

	void setSeekBarSecondProgress(int secondProgress);

	void setPlayBtnSrc(int resId);

	void showLoadingCircle(boolean isShow);

	void setLoadPercent(int percent);

	void setProgress(float progress);

	void setVideoNameTxv(String name);

	void setSeekbarEnabled(boolean isEnabled);
}
