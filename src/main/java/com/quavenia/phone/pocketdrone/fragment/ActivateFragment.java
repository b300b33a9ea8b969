/*
 * Shows the activation screen and creates an analytics UserCounter when the view is ready. Its
 * success and error callbacks only write log lines, and the click handler on the sign-in text view
 * has no body.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.kamran.selflyanalytics.UserCounter;
import com.quavenia.phone.pocketdrone.widget.CustomFontTextView;

public class ActivateFragment extends BaseFragment {
	private View mRootView;
	private CustomFontTextView mCustomFontTextView;
	private String TAG = "ActivateFragment";
	UserCounter uc;



	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the root layout's own layout parameters are not applied
		// against the container.
		mRootView = View.inflate(getActivity(), R.layout.activate_layout, null);
		mCustomFontTextView = (CustomFontTextView)mRootView.findViewById(R.id.tv_sign_in);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so the text view lookup it depends on has already been done.
		initData();
	}

	private void initData() {

		// Kept in a field so the counter outlives this method.
		uc = new UserCounter(getActivity()) {
			@Override
			public void success() {
				Log.d(TAG,"analytics are sent successfully");
			}

			@Override
			public void error(String error) {
				Log.d(TAG,"analytics are sent error:"+error);
			}
		};

		mCustomFontTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
