/*
 * A bottom navigation tab that, when built from XML, reads its label, background colour, icon,
 * label top padding and position from the BottomSelectLayout attributes, inflates
 * bottom_select_layout into itself and applies them. setBePressed later restyles the same row. It
 * changes the row height, background, label colour and icon, and the position attribute chooses
 * which look to use. Only the two-argument constructor stores the context and inflates the
 * children, and setBePressed relies on both, so a tab must be built that way before setBePressed
 * is called.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.DensityUtil;

/**
 * 底部导航栏
 */
public class BottomSelectLayout extends LinearLayout {

    private View mRootView;
    private ImageView mIv;
    private TextView mTv;
    private String mContentText;
    /**
     * Background colour of the inner row, white when layoutBackground is absent; the first
     * setBePressed call replaces it with a per-position look.
     */
    private int mLl_bgColor;
    private int mResourceId;
    /**
     * Label top padding in pixels as returned by getDimension, falling back to 5 when unset;
     * initView truncates it to int.
     */
    private float mDimension;
    private LinearLayout mLinearLayout;
    private Context context;
    /**
     * Chooses one of five looks in setBePressed. Only 0 to 4 are handled. For any other value the
     * height still changes, and the unpressed text still turns white, but background and icon stay
     * as they were.
     */
    private int mPosition;

    public BottomSelectLayout(Context context) {
        super(context);
    }

    public BottomSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are copied into fields before initView because initView applies them to the
        // inflated children.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomSelectLayout);
        mContentText = a.getString(R.styleable.BottomSelectLayout_text);
        mLl_bgColor = a.getColor(R.styleable.BottomSelectLayout_layoutBackground, Color.WHITE);
        mResourceId = a.getResourceId(R.styleable.BottomSelectLayout_itemIcon, 0);
        mDimension = a.getDimension(R.styleable.BottomSelectLayout_textPaddingTop, 5);
        mPosition = a.getInteger(R.styleable.BottomSelectLayout_position, 0);
        a.recycle();
        initView();
    }

    public BottomSelectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView() {
        // Inflating with this as root attaches the layout to this view, so mRootView is this view
        // itself and the lookups below search its new children.
        mRootView = View.inflate(context, R.layout.bottom_select_layout, this);
        mLinearLayout = mRootView.findViewById(R.id.ll);
        mIv = mRootView.findViewById(R.id.iv);
        mTv = mRootView.findViewById(R.id.tv);
        mLinearLayout.setBackgroundColor(mLl_bgColor);
        // An icon id of 0, when itemIcon is absent, clears the image's background instead of
        // setting one.
        mIv.setBackgroundResource(mResourceId);
        mTv.setText(mContentText);
        mTv.setPadding(0, (int) mDimension, 0, 0);
    }

    public void setBePressed(boolean pressed) {
        if (pressed) {//选中效果
            // Mutates the current LayoutParams and sets them back so the new height triggers a
            // relayout. The pressed height of 75 is five more than the unpressed 70, so the
            // selected tab stands taller.
            ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
            layoutParams.height = DensityUtil.dp2px(context, 75);
            mLinearLayout.setLayoutParams(layoutParams);

            // Example: position 1 pressed gives gallery_selected_shape, text colour #FCC000 and
            // the gallery pressed icon; unpressed, the same #FCC000 becomes the solid background
            // behind white text.
            if (mPosition == 0) {
                mLinearLayout.setBackgroundResource(R.drawable.update_selected_shape);
                mTv.setTextColor(Color.parseColor("#77933C"));
                mIv.setBackgroundResource(R.mipmap.tab_home_select);
            } else if (mPosition == 1) {
                mLinearLayout.setBackgroundResource(R.drawable.gallery_selected_shape);
                mTv.setTextColor(Color.parseColor("#FCC000"));
                mIv.setBackgroundResource(R.mipmap.gallery_login_pressed);
            } else if (mPosition == 2) {
                mLinearLayout.setBackgroundResource(R.drawable.settings_selected_shape);
                mTv.setTextColor(Color.parseColor("#FA5050"));
                mIv.setBackgroundResource(R.mipmap.settings_login_pressed);
            } else if (mPosition == 3) {
                mLinearLayout.setBackgroundResource(R.drawable.learn_selected_shape);
                mTv.setTextColor(Color.parseColor("#7030A0"));
                mIv.setBackgroundResource(R.mipmap.learn_quavenia_pressed);
            } else if (mPosition == 4) {
                mLinearLayout.setBackgroundResource(R.drawable.register_selected_shape);
                mTv.setTextColor(Color.parseColor("#558ED5"));
                mIv.setBackgroundResource(R.mipmap.activate_register_selected);
            }
        } else {//默认效果
            ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
            layoutParams.height = DensityUtil.dp2px(context, 70);
            mLinearLayout.setLayoutParams(layoutParams);
            // White text is set before the position check, so it applies for every position,
            // including ones outside 0 to 4.
            mTv.setTextColor(Color.WHITE);

            if (mPosition == 0) {
                mLinearLayout.setBackgroundColor(Color.parseColor("#77933C"));
                mIv.setBackgroundResource(R.mipmap.tab_home_unselect);
            } else if (mPosition == 1) {
                mLinearLayout.setBackgroundColor(Color.parseColor("#FCC000"));
                mIv.setBackgroundResource(R.mipmap.gallery_login_normal);
            } else if (mPosition == 2) {
                mLinearLayout.setBackgroundColor(Color.parseColor("#FA5050"));
                mIv.setBackgroundResource(R.mipmap.settings_login_normal);
            } else if (mPosition == 3) {
                mLinearLayout.setBackgroundColor(Color.parseColor("#7030A0"));
                mIv.setBackgroundResource(R.mipmap.learn_quavenia_normal);
            } else if (mPosition == 4) {
                mLinearLayout.setBackgroundColor(Color.parseColor("#558ED5"));
                mIv.setBackgroundResource(R.mipmap.activate_register_normal);
            }
        }
    }
}
