/*
 * A settings row that, when built from XML, reads a maximum, a middle label, left and right labels
 * and an icon from the DroneSettingItemLayout attributes. It inflates item_drone_setting_layout
 * into itself and pushes those values into an icon, three text views and a SeekBar. The children
 * are found once inside initView, and the class keeps no reference to them afterwards. Only the
 * two-argument constructor reads attributes and inflates; the other two leave the layout without
 * children.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;

/**
 * 飞控设置
 */
public class DroneSettingItemLayout extends LinearLayout {

    private View mRootView;
    private int mResourceId;
    private String mMid_content;
    private String mLeft_flagContent;
    private String mRight_flagContent;
    /**
     * SeekBar maximum, 1 when dsi_max is absent, which leaves the bar only the positions 0 and 1.
     */
    private int mMaxValue;
    private Context context;


    public DroneSettingItemLayout(Context context) {
        super(context);
    }

    public DroneSettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DroneSettingItemLayout);
        mMaxValue = a.getInteger(R.styleable.DroneSettingItemLayout_dsi_max, 1);
        mMid_content = a.getString(R.styleable.DroneSettingItemLayout_dsi_textMid);
        mLeft_flagContent = a.getString(R.styleable.DroneSettingItemLayout_dsi_textLeft);
        mRight_flagContent = a.getString(R.styleable.DroneSettingItemLayout_dsi_textRight);
        // 0 when dsi_icon is absent, and passing 0 to setBackgroundResource leaves the icon with
        // no background.
        mResourceId = a.getResourceId(R.styleable.DroneSettingItemLayout_dsi_icon, 0);
        a.recycle();
        initView();
    }

    public DroneSettingItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView() {
        // Inflating with this as root attaches the children to this layout, so mRootView is this
        // layout itself.
        mRootView = View.inflate(context, R.layout.item_drone_setting_layout, this);
        ImageView mIcon = mRootView.findViewById(R.id.iv_icon);
        TextView mContent = mRootView.findViewById(R.id.tv_item_content);
        TextView mLeftFlag = mRootView.findViewById(R.id.tv_left_flag);
        TextView mRightFlag = mRootView.findViewById(R.id.tv_right_flag);
        SeekBar mDroneSetting = mRootView.findViewById(R.id.sb_drone_setting);
        mIcon.setBackgroundResource(mResourceId);
        // Text attributes that are unset come back from getString as null, and a null text shows
        // as empty.
        mContent.setText(mMid_content);
        mLeftFlag.setText(mLeft_flagContent);
        mRightFlag.setText(mRight_flagContent);
        mDroneSetting.setMax(mMaxValue);
    }
}
