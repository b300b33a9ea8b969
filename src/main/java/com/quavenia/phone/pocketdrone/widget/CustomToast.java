/*
 * Builds a toast from a caller-supplied layout whose TextView has id toast_msg, shown centred for
 * the short duration. Callers chain setMsgText then show, and both return the same instance.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norveto.quavenia.pocketoa.R;

/**
 * 自定义居中Toast
 */
public class CustomToast {

    private TextView mTextView;
    private Toast mToast;

    /**
     * @param context 上下文
     * @param resId   资源ID
     */
    public CustomToast(Context context, int resId) {

        // The given layout must contain a toast_msg TextView, because setMsgText writes to it
        // without a null check.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
        mTextView = view.findViewById(R.id.toast_msg);

        if (mToast == null) {
            mToast = new Toast(context);
        }
        //屏幕中间打印
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(view);
    }

    /**
     * 设置提示文字
     */
    public CustomToast setMsgText(int msgId) {
        if (mToast != null) {
            // Takes a string resource id, not literal text.
            mTextView.setText(msgId);
        }
        return this;
    }

    /**
     * 显示Toast
     */
    public CustomToast show() {
        mToast.show();
        return this;
    }

}
