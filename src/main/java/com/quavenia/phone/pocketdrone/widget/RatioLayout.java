/*
 * Frame layout that fixes its own size to a width-to-height ratio. One exact dimension from the
 * parent is taken as given, the other is derived from it, and the inner size minus padding is
 * passed to the children as an exact spec. The ratio and which side is the base come from XML
 * attributes or setPicRatio. Any other combination falls back to normal FrameLayout measuring.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norveto.quavenia.pocketoa.R;

public class RatioLayout extends FrameLayout {
    /**
     * Size relative to width
     */
    public static final int RELATIVE_WIDTH = 0;
    /**
     * Size relative to height
     */
    public static final int RELATIVE_HEIGHT = 1;
    /**
     * Width-to-height ratio
     */
    private float mPicRatio = 0;

    private int relative = RELATIVE_HEIGHT;
    public RatioLayout(Context context) {
        this(context, null);
    }

    public RatioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        // The defaults are ratio 1 and RELATIVE_WIDTH, which replaces the field's initial
        // RELATIVE_HEIGHT.
        mPicRatio = typedArray.getFloat(R.styleable.RatioLayout_picRatio,1);
        relative = typedArray.getInt(R.styleable.RatioLayout_relative,RELATIVE_WIDTH);
        typedArray.recycle();
    }

    /**
     * requestLayout makes the new ratio take effect on the next measure pass.
     */
    public void setPicRatio(float ratio) {
        this.mPicRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //if is exact model and picRatio is valid
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Width-based case: height = width ÷ ratio, rounded. Example: exact width 300 and ratio
        // 1.5 give height 200. A ratio of 0 or a non-exact width falls through to the next case.
        if((MeasureSpec.EXACTLY == wMode && mPicRatio != 0 && relative == RELATIVE_WIDTH)) {
            int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
            int selfHeight = (int) (selfWidth / mPicRatio + 0.5f);

            int cWidth = selfWidth - getPaddingLeft() - getPaddingRight();
            int cHeight = selfHeight - getPaddingBottom() - getPaddingTop();
            int cWidthMeasureSpec = MeasureSpec.makeMeasureSpec(cWidth,
                    MeasureSpec.EXACTLY);
            int cHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cHeight,
                    MeasureSpec.EXACTLY);
            // The exact inner-size specs go to measureChildren, which combines them with each
            // child's own layout params.
            measureChildren(cWidthMeasureSpec, cHeightMeasureSpec);
            setMeasuredDimension(selfWidth, selfHeight);
        }
        else if((MeasureSpec.EXACTLY == hMode && mPicRatio != 0 && relative == RELATIVE_HEIGHT)) {
            int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Height-based case: width = ratio × height, rounded; an exact height of 200 with
            // ratio 1.5 gives width 300.
            int selfWidth = (int) (mPicRatio * selfHeight + 0.5f);

            int cWidth = selfWidth - getPaddingLeft() - getPaddingRight();
            int cHeight = selfHeight - getPaddingBottom() - getPaddingTop();
            int cWidthMeasureSpec = MeasureSpec.makeMeasureSpec(cWidth,
                    MeasureSpec.EXACTLY);
            int cHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cHeight,
                    MeasureSpec.EXACTLY);
            measureChildren(cWidthMeasureSpec, cHeightMeasureSpec);
            setMeasuredDimension(selfWidth, selfHeight);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
