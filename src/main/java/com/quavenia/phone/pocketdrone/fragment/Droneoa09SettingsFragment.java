/*
 * Shows two seek bars, fills them from stored preferences and writes every change back to both the
 * preference store and the static limits in SharedPreferencesUtils that other code reads.
 * onViewCreated runs initView, initData and initListener in that order. The bars must be found
 * before they are set. The listeners are attached only after setProgress, so restoring the saved
 * values does not write them straight back.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.widget.DroneSettingItemLayout;

/**
 * OA09 drone settings: the height and speed limits that SendData puts into every control frame
 * (bytes 8 and 9). Each is a 0-255 SeekBar, stored in preferences and in SharedPreferencesUtils.
 */
public class Droneoa09SettingsFragment extends BaseFragment {
    /**
     * Preference keys for the two limits; renaming either one loses the value already stored under
     * the old key.
     */
    private static final String HEIGHT_LIMIT = "heightLimit";
    private static final String SPEED_LIMIT = "speedLimit";
    private View rootView;
    private SeekBar heightLimitSeekBar;
    private SeekBar speedLimitSeekBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.droneoa09_setting_layout, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        // Both items hold a child with the same id, sb_drone_setting, so each bar is looked up
        // inside its own item layout. A lookup from rootView would return the first match for
        // both.
        DroneSettingItemLayout heightLimit = (DroneSettingItemLayout) rootView.findViewById(R.id.dsi_height_limit);
        DroneSettingItemLayout speedLimit = (DroneSettingItemLayout) rootView.findViewById(R.id.dsi_speed_limit);
        heightLimitSeekBar = (SeekBar) heightLimit.findViewById(R.id.sb_drone_setting);
        speedLimitSeekBar = (SeekBar) speedLimit.findViewById(R.id.sb_drone_setting);
    }

    /**
     * The stored limits (the frame's current values when none are stored) become the live ones.
     */
    private void initData() {
        // The current static value is the default, so when nothing is stored yet the limit keeps
        // its value. The Integer cast needs the stored value to be an int.
        SharedPreferencesUtils.height_limit = (Integer) SharedPreferencesUtils.getParam(getActivity(), HEIGHT_LIMIT, SharedPreferencesUtils.height_limit);
        SharedPreferencesUtils.speed_limit = (Integer) SharedPreferencesUtils.getParam(getActivity(), SPEED_LIMIT, SharedPreferencesUtils.speed_limit);
        // SeekBar clamps a value outside its range to the nearest end, so an out-of-range stored
        // limit shows clamped while the static field keeps the stored number.
        heightLimitSeekBar.setProgress(SharedPreferencesUtils.height_limit);
        speedLimitSeekBar.setProgress(SharedPreferencesUtils.speed_limit);
    }

    private void initListener() {
        heightLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic changes are saved as well, and every step
                // of a drag is its own preference write.
                SharedPreferencesUtils.setParam(getActivity(), HEIGHT_LIMIT, progress);
                SharedPreferencesUtils.height_limit = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        speedLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as the height bar, under the speed key and field.
                SharedPreferencesUtils.setParam(getActivity(), SPEED_LIMIT, progress);
                SharedPreferencesUtils.speed_limit = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
