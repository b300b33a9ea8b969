/*
 * Builds a settings row with a label, a value and a tappable "more" text. The two-argument
 * constructor reads the label from sio_text, inflates item_settingoa09_layout into itself and
 * registers the row as the click listener for the more text. onClick forwards that tap to a
 * touchMore callback set through setTouchMoreListener. Callers update the value, the more text and
 * its background through setters that act on views found during inflation.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;

public class SettingItemoa09Layout extends LinearLayout implements View.OnClickListener {
    private  String TAG = "SettingItemoa09Layout";
    private Context context;
    private String mContentText;
    private TextView tv_item_content;
    private TextView tv_item_value;
    private TextView tv_item_more;
    private touchMore mtouchMore;

    public SettingItemoa09Layout(Context context) {
        super(context);
    }

    public SettingItemoa09Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SettingItemoa09Layout);
        mContentText = typedArray.getString(R.styleable.SettingItemoa09Layout_sio_text);
        // Recycled only after the label has been copied out, since initView reads the field.
        typedArray.recycle();
        initView();
    }

    public SettingItemoa09Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView() {
        View view = View.inflate(context, R.layout.item_settingoa09_layout, this);
        tv_item_content = (TextView) view.findViewById(R.id.tv_item_content);
        tv_item_value = (TextView) view.findViewById(R.id.tv_item_value);
        tv_item_more = (TextView) view.findViewById(R.id.tv_item_more);
        // The row handles the click itself, so the tap reaches whichever callback is registered at
        // the moment of the tap.
        tv_item_more.setOnClickListener(this);
        // The label comes from sio_text and is null when the attribute is absent.
        setItemContent(mContentText);
    }

    public void setItemContent(String content) {
        tv_item_content.setText(content);
    }

    public void setItemValue(String content) {
        Log.d(TAG,"setItemValue:"+content);
        tv_item_value.setText(content);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setItemMore(int textId) {
        tv_item_more.setText(textId);
    }

    public void setTouchMoreListener(touchMore mtouchMore){
        this.mtouchMore = mtouchMore;
    }

    /**
     * res is a drawable resource id, resolved through this view's resources.
     */
    public void setTouchMoreBg(int res){
        tv_item_more.setBackground(getResources().getDrawable(res));
    }
    @Override
    public void onClick(View v) {
        // Only the more text has this listener, and the id check keeps any other view from firing
        // the callback.
        switch (v.getId()){
            case R.id.tv_item_more:
                // Taps made before any listener is set are ignored.
                if (mtouchMore != null) {
                    mtouchMore.touch();
                }
                break;
        }

    }

    /**
     * Callback for taps on the more text. Each setTouchMoreListener call replaces the previous
     * callback rather than adding another.
     */
    public interface touchMore{
        public void touch();
    }
}
