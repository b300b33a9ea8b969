/*
 * Builds a settings row from XML attributes. The two-argument constructor reads an arrow flag, an
 * icon resource and a label, then inflates item_setting_layout into itself and applies them.
 * setText later replaces the label through the TextView kept from inflation.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;

public class SettingItemLayout extends LinearLayout {

    private Context context;
    private int mResourceId;
    private String mContentText;
    private TextView tv_content;
    private boolean mNeedArrow;

    public SettingItemLayout(Context context) {
        super(context);
    }

    public SettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SettingItemLayout);
        // The arrow stays visible unless the attribute is set to false.
        mNeedArrow = typedArray.getBoolean(R.styleable.SettingItemLayout_sil_needArrow, true);
        // When sil_flag is absent this is 0, and setBackgroundResource(0) in initView then leaves
        // the icon with no background.
        mResourceId = typedArray.getResourceId(R.styleable.SettingItemLayout_sil_flag,
                0);
        mContentText = typedArray.getString(R.styleable.SettingItemLayout_sil_text);
        // Recycled before initView, so every attribute value is copied into a field first.
        typedArray.recycle();
        initView();
    }

    public SettingItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after the attributes are read, because it applies the fields they set. Passing this
     * as root attaches the inflated children directly to this layout.
     */
    private void initView() {
        View view = View.inflate(context, R.layout.item_setting_layout, this);
        ImageView iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
        ImageView iv_flag = (ImageView) view.findViewById(R.id.iv_flag);
        tv_content = (TextView) view.findViewById(R.id.tv_item_content);
        tv_content.setText(mContentText);
        iv_flag.setBackgroundResource(mResourceId);
        // GONE rather than INVISIBLE, so the hidden arrow takes no space in the row.
        if (!mNeedArrow)
            iv_arrow.setVisibility(View.GONE);
    }

    /**
     * Relies on tv_content, which only initView assigns.
     */
    public void setText(String str) {
        tv_content.setText(str);
    }
}
