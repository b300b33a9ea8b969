package com.tecshield.quavenia1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the flight simulator (a Unity engine export, not rebuilt here): a plain screen that says so;
 * back closes it.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("Flight simulator (stand-in)");
		setContentView(text);
	}
}
