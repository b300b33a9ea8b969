package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the sign-in label. The code names no font file, so it keeps the default typeface.
 */
public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
