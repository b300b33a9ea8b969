/*
 * Screen that keeps a circle view level with the thumb of a vertical seek bar. The circle's bottom
 * margin is set to progress divided by max, times the bar height minus the circle height. That
 * position is applied for a fixed progress of 50 in initData and again on the first global layout
 * pass, once the bar has been measured. After that it follows each progress change.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.widget.VerticalSeekBar;

public class AeeTestActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener {


	private VerticalSeekBar seekBar;
	private ImageView leftCircle;
	private ImageView rightCircle;
	private RelativeLayout circle;

	//当前进度，用于比较用户是大步滑动还是小步滑动
	private int currentProgress = 0;

	//是否是第一次测试
	private  boolean isFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		initView();
		initData();

		// Set after initData so that the layout listener applies the position of 50 once more,
		// using real measured sizes.
		isFirst  = true;
		// The listener stays registered; after its first run, isFirst stops later layout passes
		// from moving the circle.
		seekBar.getViewTreeObserver().addOnGlobalLayoutListener(this);

	}

	private void initData() {
		// Measuring with UNSPECIFIED gives the circle its natural size, whatever the constraints
		// of its parent.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		circle.measure(w, h);
		int circleHeight =circle.getMeasuredHeight();

		// During onCreate the bar has not been laid out, so its measured height can be 0. That
		// leaves the margin at minus the circle term, which onGlobalLayout later corrects.
		int seekHeight = seekBar.getMeasuredHeight();

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circle.getLayoutParams();
		// For example, with max 100, a bar 400 high and a circle 40 high, the margin is 0.5*400 -
		// 0.5*40 = 180. If the bar height is still 0, the margin comes out as -20.
		int bottomMargin = (int) ((50/(double)seekBar.getMax()*seekHeight) - 50/(double)seekBar.getMax()*circleHeight);

		layoutParams.bottomMargin = bottomMargin;
		circle.setLayoutParams(layoutParams);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				circle.measure(w, h);
				int circleHeight =circle.getMeasuredHeight();

				int seekHeight = seekBar.getMeasuredHeight();

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circle.getLayoutParams();
				// Same formula with the live progress: progress 0 puts the circle at the bottom,
				// and progress equal to max puts its top at the top of the bar.
				int bottomMargin = (int) ((progress/(double)seekBar.getMax()*seekHeight) - progress/(double)seekBar.getMax()*circleHeight);

				layoutParams.bottomMargin = bottomMargin;
				circle.setLayoutParams(layoutParams);

				//比较用户是大步滑动还是小步滑动
				int difference = progress - currentProgress;
				currentProgress = progress;

			}

		});

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		seekBar = (VerticalSeekBar) findViewById(R.id.seekbar);
		leftCircle = (ImageView) findViewById(R.id.iv_left_circle);
		rightCircle = (ImageView) findViewById(R.id.iv_right_circle);
		circle = (RelativeLayout) findViewById(R.id.rl_circle);

	}

	@Override
	public void onGlobalLayout() {

		// Without this guard, every layout pass would reset the circle to 50, including passes
		// triggered by setLayoutParams below.
		if(isFirst){

			//必须放在onGlobalLayout 方法里面,否则变量未初始化
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			circle.measure(w, h);
			int circleHeight =circle.getMeasuredHeight();

			int seekHeight = seekBar.getMeasuredHeight();

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circle.getLayoutParams();
			int bottomMargin = (int) ((50/(double)seekBar.getMax()*seekHeight) - 50/(double)seekBar.getMax()*circleHeight);

			layoutParams.bottomMargin = bottomMargin;
			circle.setLayoutParams(layoutParams);
			// Cleared so that later layout passes leave the position chosen by the user alone.
			isFirst = false;
		}

	}



}
