/*
 * Shows the learning and help menu: each topic item opens LearnActivity with a "LearnType" extra
 * naming that topic, while other entries open the video, instruction or user guide screens, or
 * show a toast saying that simulated flight is closed. The back button does not close the screen
 * itself; it posts an exit event on the default EventBus for a subscriber to handle. The event
 * type depends on the optional "fromWhere" argument that onCreate reads, so a host that sets it
 * must do so before the fragment is created.
 */
package com.quavenia.phone.pocketdrone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.activity.LearnActivity;
import com.quavenia.phone.pocketdrone.activity.UserGuideActivity;
import com.quavenia.phone.pocketdrone.activity.UserInstructionActivity;
import com.quavenia.phone.pocketdrone.activity.UserVideoActivity;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.bean.ExitMsgTwo;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.widget.SettingItemLayout;

import org.greenrobot.eventbus.EventBus;

public class LearnFragment extends BaseFragment implements View.OnClickListener{
    private View mRootView;
    private ImageView mIv_back;
    private ImageView videoStart;
    private SettingItemLayout general, power, connect, cameraSetting, flyMode, flyTips;
    /**
     * Null when there are no arguments or the key is absent; null and empty are treated the same
     * on back.
     */
    private String mFromWhere;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, mFromWhere stays null, which picks ExitMsgOne on back.
        if(arguments!=null){
            mFromWhere = arguments.getString("fromWhere");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = View.inflate(getActivity(), R.layout.learn_layout, null);
        initView();
        initListener();
        return mRootView;
    }

    private void initView() {
        mIv_back = (ImageView) mRootView.findViewById(R.id.iv_learn_back);
        general = (SettingItemLayout) mRootView.findViewById(R.id.sil_general);
        power= (SettingItemLayout) mRootView.findViewById(R.id.sil_power);
        connect = (SettingItemLayout) mRootView.findViewById(R.id.sil_connect);
        cameraSetting = (SettingItemLayout) mRootView.findViewById(R.id.sil_camera_setting);
        flyMode = (SettingItemLayout) mRootView.findViewById(R.id.sil_fly_mode);
        flyTips = (SettingItemLayout) mRootView.findViewById(R.id.sil_fly_tips);
        videoStart = (ImageView) mRootView.findViewById(R.id.iv_start);
        // The video, instruction and simulated flight entries have their own inline listeners
        // instead of going through the shared onClick.
        mRootView
            .findViewById(R.id.play_video)
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), UserVideoActivity.class));
                    }
                });
        mRootView
            .findViewById(R.id.instruction)
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), UserInstructionActivity.class));
                    }
                });
        mRootView
            .findViewById(R.id.simulate_fly)
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Simulated flight only shows an information toast and opens no screen.
                        ToastUtil.showInfo(R.string.simulate_close, true);
                    }
                });
    }

    /**
     * All of these views are handled by the one onClick below, which tells them apart by view id.
     */
    private void initListener() {
        mIv_back.setOnClickListener(this);
        general.setOnClickListener(this);
        power.setOnClickListener(this);
        connect.setOnClickListener(this);
        cameraSetting.setOnClickListener(this);
        flyMode.setOnClickListener(this);
        flyTips.setOnClickListener(this);
        videoStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_learn_back:
                // 根据 fromWhere 参数发送不同的退出消息
                if (TextUtils.isEmpty(mFromWhere)){
                    EventBus.getDefault().post(new ExitMsgOne(0));
                }else{
                    EventBus.getDefault().post(new ExitMsgTwo(0));
                }
                break;
            case R.id.sil_general:
                // The topic keys are passed to LearnActivity as written; note that sil_fly_tips
                // sends "FlightTips", not a name taken from its id.
                startSpecifiedActivity("General", LearnActivity.class);
                break;
            case R.id.sil_power:
                startSpecifiedActivity("Power", LearnActivity.class);
                break;
            case R.id.sil_connect:
                startSpecifiedActivity("Connect", LearnActivity.class);
                break;
            case R.id.sil_camera_setting:
                startSpecifiedActivity("CameraSetting", LearnActivity.class);
                break;
            case R.id.sil_fly_mode:
                startSpecifiedActivity("FlyMode", LearnActivity.class);
                break;
            case R.id.sil_fly_tips:
                startSpecifiedActivity("FlightTips", LearnActivity.class);
                break;
            case R.id.iv_start:
                // The guide opens with a plain intent that carries no extras.
                startActivity(new Intent(getActivity(), UserGuideActivity.class));
                break;
        }
    }

    /**
     * Builds an explicit intent that carries the topic under the "LearnType" key; every caller
     * here passes LearnActivity as the target class.
     */
    private void startSpecifiedActivity(String learnType, Class<?> cls){
        Intent intent = new Intent();
        intent.putExtra("LearnType", learnType);
        intent.setClass(getActivity(), cls);
        startActivity(intent);
    }
}
