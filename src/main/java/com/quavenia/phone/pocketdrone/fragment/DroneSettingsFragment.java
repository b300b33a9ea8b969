/*
 * Lets the user tune three flight values with 0–255 seek bars and set a low-voltage threshold.
 * Each bar starts from the value saved in SharedPreferences, falling back to 64, 128 and 128.
 * Every later change is both saved back and pushed into the shared FlyControlData instance. The
 * voltage is parsed and passed on only when the confirm button is pressed.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.bean.FlyControlData;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.widget.DroneSettingItemLayout;

/**
 * 无人机设置布局
 */
public class DroneSettingsFragment extends BaseFragment {
    private View rootView;
    private DroneSettingItemLayout rlAltitude;
    private DroneSettingItemLayout rlRotationAngle;
    private DroneSettingItemLayout rlVerticalSpeed;
    private SeekBar altitudeSeekBar;
    private SeekBar rotationAngleSeekBar;
    private SeekBar verticalSpeedSeekBar;
    /**
     * These are fallback values for first use when nothing is saved yet. The fields are never
     * reassigned.
     */
    private int currentAltitude = 64;
    private int currentRotationAngle = 128;
    private int currentVerticalSpeed = 128;
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 255;
    private EditText etLowerVoltage;
    private Button btConfirm;
    private FlyControlData flyControlData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.drone_setting_layout, null);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();

        initData();

        // initListener runs after initData, so restoring the saved progress fires no listener. At
        // startup the values are therefore neither rewritten to preferences nor pushed to
        // FlyControlData.
        initListener();
    }

    private void initData() {
        // The max is set before the progress, so a saved value up to 255 is not clamped to the
        // SeekBar default maximum of 100.
        altitudeSeekBar.setMax(MAX_VALUE);
        rotationAngleSeekBar.setMax(MAX_VALUE);
        verticalSpeedSeekBar.setMax(MAX_VALUE);

        // The cast requires the stored value to be an Integer. The field default is the fallback,
        // so altitude starts at 64 on first launch.
        int savedAltitude = (Integer) SharedPreferencesUtils.getParam(getActivity(),"currentAltitude",currentAltitude);
        int savedRotation = (Integer) SharedPreferencesUtils.getParam(getActivity(),"currentRotationAngle",currentRotationAngle);
        int savedVerticalSpeed = (Integer) SharedPreferencesUtils.getParam(getActivity(),"currentVerticalSpeed",currentVerticalSpeed);

        altitudeSeekBar.setProgress(savedAltitude);
        rotationAngleSeekBar.setProgress(savedRotation);
        verticalSpeedSeekBar.setProgress(savedVerticalSpeed);

        // Assigned before any listener exists, so the listeners always find it non-null.
        flyControlData = FlyControlData.getInstance();

    }

    private void initListener() {
        altitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharedPreferencesUtils.setParam(getActivity(),"currentAltitude",progress);
                flyControlData.setFlyHeight(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        rotationAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharedPreferencesUtils.setParam(getActivity(),"currentRotationAngle",progress);
                flyControlData.setFlyAngle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        verticalSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharedPreferencesUtils.setParam(getActivity(),"currentVerticalSpeed",progress);
                flyControlData.setFlyVerticalSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Empty text skips parsing, so the previous threshold stays. Text such as
                    // "3.6" is passed on as 3.6.
                    String voltage = etLowerVoltage.getText().toString();
                    if (!TextUtils.isEmpty(voltage)){
                        try {
                            double lowerVoltage = Double.parseDouble(voltage);
                            flyControlData.setLowerVoltage(lowerVoltage);
                        } catch (NumberFormatException e) {
                            // Text that is no number, such as a lone ".", leaves it unchanged too.
                        }
                    }
            }
        });
    }


    private void initView() {
        rlAltitude = (DroneSettingItemLayout) rootView.findViewById(R.id.dsi_altitude);
        rlRotationAngle = (DroneSettingItemLayout) rootView.findViewById(R.id.dsi_rotation);
        rlVerticalSpeed = (DroneSettingItemLayout) rootView.findViewById(R.id.dsi_speed);
        // All three items contain a bar with the same id, so each bar is looked up inside its own
        // item rather than from the root view.
        altitudeSeekBar = (SeekBar) rlAltitude.findViewById(R.id.sb_drone_setting);
        rotationAngleSeekBar = (SeekBar) rlRotationAngle.findViewById(R.id.sb_drone_setting);
        verticalSpeedSeekBar = (SeekBar) rlVerticalSpeed.findViewById(R.id.sb_drone_setting);
        etLowerVoltage = (EditText)rootView. findViewById(R.id.et_lower_voltage);
        btConfirm = (Button)rootView. findViewById(R.id.bt_confirm);
    }


}
