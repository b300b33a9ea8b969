/*
 * Lets the user pick a photo delay of 0, 3, 5 or 10 from four check boxes that behave like a radio
 * group. The saved value is read from SharedPreferences under PHOTO_DELAY when the view is created
 * and ticks the matching box. Ticking any box runs selectDelay, which clears the other three and
 * saves the new value only when it differs from curItem. The views must be found before the
 * listeners are set and the stored value is loaded, which onViewCreated does in that order.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

public class CameraPhotoSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CameraPhotoSettings";
    private View mRootView;
    private LinearLayout ll_camera_setting;
    private TextView mTv_title;
    /**
     * Last saved delay in seconds; compared in selectDelay so an unchanged value is not written
     * again.
     */
    private  int curItem = 0;
    private CheckBox cb_delay_0;
    private CheckBox cb_delay_3;
    private CheckBox cb_delay_5;
    private CheckBox cb_delay_10;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = View.inflate(getActivity(), R.layout.camera_photo_setting_layout, null);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        // Defaults to 0 when nothing is stored; a stored value other than 0, 3, 5 or 10 matches no
        // case, so no box is ticked.
        curItem = (int) SharedPreferencesUtils.getParam(getActivity(), SharedPreferencesUtils.PHOTO_DELAY, 0);
        // Trace for a stored 5: the other boxes are cleared and box 5 is ticked, which fires its
        // listener and runs selectDelay(5, false); curItem already equals 5, so nothing is saved.
        selectDelay(curItem, true);
    }


    private void initView() {
        mTv_title = (TextView) mRootView.findViewById(R.id.tv_camera_settings_title);
        ll_camera_setting = (LinearLayout) mRootView.findViewById(R.id.ll_camera_setting);

        cb_delay_0 = mRootView.findViewById(R.id.cb_delay_0);
        cb_delay_3 = mRootView.findViewById(R.id.cb_delay_3);
        cb_delay_5 =  mRootView.findViewById(R.id.cb_delay_5);
        cb_delay_10 = mRootView.findViewById(R.id.cb_delay_10);
    }

    private void initListener() {
        cb_delay_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking is ignored, so if the user unticks the only ticked box, no box stays
                // ticked and the saved value is unchanged.
                if(isChecked){
                    selectDelay(0,false);
                }
            }
        });
        cb_delay_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    selectDelay(3,false);
                }
            }
        });

        cb_delay_5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    selectDelay(5,false);
                }
            }
        });

        cb_delay_10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    selectDelay(10,false);
                }
            }
        });
    }

    /**
     * isInit also ticks the box for item, because on a user tap that box is already ticked.
     */
    private void selectDelay(int item, boolean isInit) {
        switch (item){
            case 0:
                cb_delay_3.setChecked(false);
                cb_delay_5.setChecked(false);
                cb_delay_10.setChecked(false);
                if(isInit) cb_delay_0.setChecked(true);
                break;
            case 3:
                cb_delay_0.setChecked(false);
                cb_delay_5.setChecked(false);
                cb_delay_10.setChecked(false);
                if(isInit) cb_delay_3.setChecked(true);
                break;
            case 5:
                cb_delay_3.setChecked(false);
                cb_delay_0.setChecked(false);
                cb_delay_10.setChecked(false);
                if(isInit) cb_delay_5.setChecked(true);
                break;
            case 10:
                cb_delay_3.setChecked(false);
                cb_delay_5.setChecked(false);
                cb_delay_0.setChecked(false);
                if(isInit) cb_delay_10.setChecked(true);
                break;
            default:break;
        }
        // E.g. going from 5 to 3 saves 3, while the init call with the value just read never
        // writes.
        if(curItem != item) {
            SharedPreferencesUtils.setParam(getActivity(), SharedPreferencesUtils.PHOTO_DELAY, item);
            curItem = item;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel id does anything here; it resets the title to the general label.
        if(v.getId() == R.id.tv_format_cancel){
            mTv_title.setText(R.string.general);
        }
    }

    /**
     * Sends both views' clicks to onClick above.
     */
    private void setFormatListener(TextView tvCancel, TextView tvOk) {
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The four boxes get their own anonymous listeners in initListener, not this one.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
