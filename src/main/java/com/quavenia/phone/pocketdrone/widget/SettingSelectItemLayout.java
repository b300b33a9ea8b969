/*
 * Builds a selectable settings row. The two-argument constructor reads its label from ssi_text,
 * inflates item_select_layout into itself and keeps the label TextView and a checkbox ImageView.
 * The label can be replaced with a string or a resource id, and setSelected swaps the checkbox
 * drawable between selected and normal.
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

public class SettingSelectItemLayout extends LinearLayout {
    private Context context;
    private TextView mTv_content;
    private String mText;
    private ImageView mIv_selectFlag;

    public SettingSelectItemLayout(Context context) {
        super(context);
    }

    public SettingSelectItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SettingSelectItemLayout);
        // null if the attribute is absent.
        mText = typedArray.getString(R.styleable.SettingSelectItemLayout_ssi_text);
        typedArray.recycle();
        initView();
    }

    public SettingSelectItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView() {
        // Passing this as root adds the inflated children to this LinearLayout.
        View view = View.inflate(context, R.layout.item_select_layout, this);
        mTv_content = (TextView) view.findViewById(R.id.tv_select_item_content);
        mIv_selectFlag = (ImageView) view.findViewById(R.id.iv_checkbox);
        mTv_content.setText(mText);
    }

    public void setContentText(String text){
        mTv_content.setText(text);
    }

    /**
     * Resolves the id through the context stored by the two-argument constructor.
     */
    public void setContentText(int textId){
        mTv_content.setText(context.getString(textId));
    }

    /**
     * Does not call super, so the view's own selected state stays unchanged and only the checkbox
     * image shows the choice.
     */
    @Override
    public void setSelected(boolean selected) {
        if(selected){
            mIv_selectFlag.setBackgroundResource(R.mipmap.checkbox_selected);
        }else{
            mIv_selectFlag.setBackgroundResource(R.mipmap.checkbox_normal);
        }
    }
}
