package com.quavenia.phone.pocketdrone.activity;

import NordeTo.AlogInterface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norveto.quavenia.pocketoa.R;
import com.lannotix.droneapp.Common.AppInfo.AppInfo;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.lannotix.droneapp.Common.GlobalInfo;
import com.lannotix.droneapp.Common.Listener.WifiListener;
import com.lannotix.droneapp.Tools.PermissionTools;
import com.lannotix.droneapp.Tools.WifiCheck;
import com.kamran.selflyanalytics.UserCounter;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.bean.ExitMsgOne;
import com.quavenia.phone.pocketdrone.flycontrol.FlyControlService;
import com.quavenia.phone.pocketdrone.fragment.FragmentFactory;
import com.quavenia.phone.pocketdrone.utils.AppManager;
import com.quavenia.phone.pocketdrone.utils.BackHandlerHelper;
import com.quavenia.phone.pocketdrone.utils.ButtonUtils;
import com.quavenia.phone.pocketdrone.utils.MWifiManager;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;
import com.quavenia.phone.pocketdrone.utils.ToastUtil;
import com.quavenia.phone.pocketdrone.utils.WifiAPUtil;
import com.quavenia.phone.pocketdrone.widget.BottomSelectLayout;
import com.quavenia.phone.pocketdrone.widget.MyProgressDialog;
import com.quavenia.phone.pocketdrone.widget.NoScrollViewPager;
import com.service.updateService;
import com.tecshield.quavenia1.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    private static final String QUAVENIA_IP_ADDRESS = "192.168.1.1";
    private String[] requiredPermission = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
    };
    private BottomSelectLayout mBsl_update;
    private BottomSelectLayout mBsl_gallery;
    private BottomSelectLayout mBsl_settings;
    private BottomSelectLayout mBsl_learn;
    private BottomSelectLayout mBsl_rigester;
    private FrameLayout mFrameLayout;
    private Button mIv_start;
    private NoScrollViewPager mViewPager;
    /**
     * Empty page at pager index 5, created lazily by MyFragmentAdapter and then reused for every
     * later request of that index.
     */
    private Fragment mBlankFragment;
    private MyFragmentAdapter mFragmentAdapter;
    private TextView mTv_app_version;
    private static final int REQUEST_ID = 111;
    private static final int OPEN_WIFI = 222;
    private static final int CONNECT_WIFI = 555;
    private static final int AUTO_CONNECT = 333;
    /**
     * Records which action asked for the pending connection: 0 for the start button or the
     * automatic camera connect, 1 for gallery, 2 for settings or calibration, and -1 before any of
     * these. connectHandler reads it on messages 4 and 3.
     */
    private int connectStatus = -1;
    private Timer connectTimer;
    private WifiCheck wifiCheck;
    private WifiListener mWifiListener;
    private ImageView iv_tag;
    private AlertDialog simulatedDialog;
    /**
     * Set only when the start button begins a flight connection. It is cleared on the first
     * success message, so a later success does not open the screen again.
     */
    private boolean connectStart = false;  // open the fly control screen once the pending connection succeeds
    private Intent flyService;
    /**
     * Used in getCurrentWifiList as a prefix test against the phone's own IP, not as an exact
     * match.
     */
    private static final String CAMERA_WIFI = "192.168.1.1";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Paired with the unregister in onDestroy; getExitValue, disconnect and getEventBus
        // receive events only while this registration holds.
        EventBus.getDefault().register(this);  //register eventbus
        initView();
        initData();
        initListener();
        initPermission();

        // Runs straight after the permission request is issued, without waiting for its answer;
        // the delayed handler message is what later reaches getCurrentWifiList.
        scanCameraWifi();

    }

    private void initPermission() {
        PermissionTools.RequestPermissions(this);
    }

    /**
     * Checks the Wi-Fi state and schedules the connection attempt
     */
    private void scanCameraWifi() {
        // The dialog stays up until message 4 or 3, the 4300 ms timer in connectCamera, or a
        // failure branch in getCurrentWifiList or connectSpecifiedWifi closes it.
        MyProgressDialog.showProgressDialog(this, R.string.scan_device);
        wifiCheck = new WifiCheck(this);
        int wifiState = wifiCheck.checkState();
        // Disabled Wi-Fi is switched on and given 3800 ms before OPEN_WIFI; enabled Wi-Fi waits
        // 1288 ms for CONNECT_WIFI. Both messages go through getTheSpecifiedPermission to
        // getCurrentWifiList. For any other state, such as enabling, no message is posted here.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                openWifi();
                connectHandler.sendEmptyMessageDelayed(OPEN_WIFI, 3800);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                connectHandler.sendEmptyMessageDelayed(CONNECT_WIFI, 1288);
                break;
        }

    }

    /**
     * get Current Wifi List
     */
    private void getCurrentWifiList() {
        String connectIpAddress = wifiCheck.getConnectIpAddress();
        if (!TextUtils.isEmpty(connectIpAddress) && connectIpAddress.startsWith(CAMERA_WIFI)) {
            Log.e(TAG, "onResume getCurrentWifiList--->connectCamera() ");
            connectCamera();
            return;
        }
        List<String> cameraWifiList = new ArrayList<>();
        if (cameraWifiList.size() > 0) {
            connectSpecifiedWifi(cameraWifiList);
        } else {
            MyProgressDialog.closeProgressDialog();
        }

    }

    /**
     * Commit the user's information.
     */

    private void commitUserMessage() {
        // Runs the pocketdrone user counter; both callbacks have empty bodies, so neither success
        // nor error changes anything here.
        com.quavenia.phone.pocketdrone.user.UserCounter uc = new com.quavenia.phone.pocketdrone.user.UserCounter(this) {
            @Override
            public void success() {
            }

            @Override
            public void error(String message) {
            }
        };
        uc.execute();
    }


    /**
     * Connect the specified wifi
     */
    private void connectSpecifiedWifi(List<String> cameraWifiList) {
        // Tries SSIDs in list order and stops at the first one WifiCheck accepts, posting
        // AUTO_CONNECT 3900 ms later. Only when every SSID fails, or the list is empty, does the
        // failure toast show and the dialog close.
        for (String ssid : cameraWifiList) {
            if (connectSpecifiedWifi(ssid)) {
                connectHandler.sendEmptyMessageDelayed(AUTO_CONNECT, 3900);
                return;
            }
        }
        ToastUtil.showInfo(R.string.connect_failed, true);
        MyProgressDialog.closeProgressDialog();
    }

    private boolean connectSpecifiedWifi(String cameraWifi) {
        // Delegates to WifiCheck with fixed arguments and returns its success flag unchanged.
        return wifiCheck.connectWifi(cameraWifi, "00000000", 8);
    }

    /**
     * Goes straight to onPermissionGranted without checking any permission state; both Wi-Fi
     * messages and an empty permission result pass through here.
     */
    private void getTheSpecifiedPermission() {
        onPermissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only REQUEST_ID results are handled. A single denied entry shows the toast and returns
        // before super is called and before any Wi-Fi work. An empty result array, as when the
        // request is interrupted, still shows the toast but then continues to getCurrentWifiList.
        if (requestCode == REQUEST_ID) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ToastUtil.showInfo(R.string.all_permission_denied, true);
                        return;
                    }
                }
                onPermissionGranted();
            } else {
                ToastUtil.showInfo(R.string.all_permission_denied, true);
                getTheSpecifiedPermission();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached from the permission result and from both Wi-Fi handler messages, so
     * getCurrentWifiList can run more than once in one launch.
     */
    private void onPermissionGranted() {
        getCurrentWifiList();
    }

    /**
     * After asking WifiCheck to enable Wi-Fi, this blocks the calling thread for 200 ms; that is
     * the main thread when scanCameraWifi calls it. scanCameraWifi ignores the returned flag.
     */
    private boolean openWifi() {
        boolean isOpen = wifiCheck.openWifi();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isOpen;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers the receiver that posts WifiListener.WIFI_CHANGED to connectHandler, with the
        // matching unregister in onDestroy; the calibration check then runs on every start.
        mWifiListener.registerReceiver();
        isCalibrationDialog();
    }


    private void initView() {
        //获取控件
        mBsl_update = (BottomSelectLayout) findViewById(R.id.bsl_update);
        mBsl_gallery = (BottomSelectLayout) findViewById(R.id.bsl_gallery);
        mBsl_settings = (BottomSelectLayout) findViewById(R.id.bsl_settings);
        mBsl_learn = (BottomSelectLayout) findViewById(R.id.bsl_learn);
        mBsl_rigester = (BottomSelectLayout) findViewById(R.id.bsl_rigester);
        mFrameLayout = (FrameLayout) findViewById(R.id.fl_layout);
        mViewPager = (NoScrollViewPager) findViewById(R.id.vp);
        mIv_start = (Button) findViewById(R.id.iv_start);
        iv_tag = findViewById(R.id.iv_tag);
        // Raises the tag image in Z so it draws above sibling views that have lower elevation.
        iv_tag.setTranslationZ(5);

        mTv_app_version = (TextView) findViewById(R.id.tv_app_version);
        // connectHandler is set by a field initializer, which runs at construction, so it already
        // exists here even though it is declared further down.
        mWifiListener = new WifiListener(this, connectHandler);
    }

    private void initData() {


        addSDCardEventListener();

        // Uses the support FragmentManager, so the pager's fragments are managed together with
        // this activity's fragments.
        mFragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mFragmentAdapter);
        String appVersion = getAppVersion();
        // getAppVersion returns "Error" when the package lookup fails, which would display as
        // "VError"; only a null or empty versionName leaves the label unset.
        if (!TextUtils.isEmpty(appVersion)) {
            mTv_app_version.setText("V" + appVersion);
        }

        String path = Environment.getExternalStorageDirectory().getPath() + File.separator;   //获取外部存储sd卡路径
        // Builds the thumbnail folder path under external storage and creates it, with any missing
        // parents, when absent.
        File file = new File(path + AppInfo.DOWNLOAD_PATH_VIDEO_THUM_OS09);
        if (!file.exists()) {
            file.mkdirs();   //创建文件夹
        }
    }

    private void addSDCardEventListener() {
    }

    private String getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Error";
    }

    /**
     * Starts FlyControlService rather than binding to it, and keeps the Intent in flyService so
     * onDestroy can stop the same service. A repeated call delivers a new start to the running
     * service.
     */
    private void bindFlyService() {
        if (flyService == null)
            flyService = new Intent(this, FlyControlService.class);
        startService(flyService);
    }

    private void initListener() {
        mBsl_update.setOnClickListener(this);
        mBsl_gallery.setOnClickListener(this);
        mBsl_settings.setOnClickListener(this);
        mBsl_learn.setOnClickListener(this);
        mBsl_rigester.setOnClickListener(this);
        mIv_start.setOnClickListener(this);
    }

    /**
     * A value of 0 hides the overlay, moves the pager to the blank page 5 and clears every tab;
     * other values do nothing. Priority 100 places this subscriber ahead of lower-priority ones
     * for the same event type.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void getExitValue(ExitMsgOne exitMsg) {
        if (exitMsg.value == 0) {
            mFrameLayout.setVisibility(View.GONE);
            mViewPager.setCurrentItem(5, false);
            setBottomSelected(false, false, false, false, false);
        }
    }

    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void disconnect(String disconnect) {
        if (disconnect.equals("Disconnect")) {
            if (flyService != null) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the flight link is down, the start button is grayed, and updateService is started
        // on each resume when a network is usable.
        if (!QuaveniaApplication.getInstance().OA09isConnect) {
            mIv_start.setBackgroundResource(R.drawable.bg_set_one_gray);

            if (WifiAPUtil.isNetSystemUsable(this)) {
                Log.d(TAG, "isNetSystemUsable 有网络");
                startService(new Intent(this, updateService.class));
            } else {
                Log.d(TAG, "isNetSystemUsable 无网络");
            }

        } else {
            mIv_start.setBackgroundResource(R.drawable.bg_set_one);
        }


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Closes any progress dialog still showing when the user returns to this screen.
        if (MyProgressDialog.isDialogShowing())
            MyProgressDialog.closeProgressDialog();
    }

    /**
     * Sets the pressed state of all five tabs at once; every caller here passes exactly one true,
     * or all false to clear the selection.
     */
    private void setBottomSelected(boolean update, boolean gallery, boolean settings, boolean learn, boolean register) {
        mBsl_update.setBePressed(update);
        mBsl_gallery.setBePressed(gallery);
        mBsl_settings.setBePressed(settings);
        mBsl_learn.setBePressed(learn);
        mBsl_rigester.setBePressed(register);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.iv_start:
                // A fast repeated click only records connectStatus 0 and returns, so a second tap
                // cannot start a second screen or connection.
                if (ButtonUtils.isFastDoubleClick()) {
                    connectStatus = 0;
                    return;
                }
                connectStatus = 0;
                // The order decides the result: a current camera wins and opens the preview.
                // Otherwise, when the flight link is down, a connect is requested and connectStart
                // is set so that message 4 opens FlyControlActivityOS9. When already connected,
                // that screen opens at once.
                if (GlobalInfo.getInstance().getCurrentCamera() != null) { // the camera drone
                    startActivity(new Intent(this, PriviewActivity.class));
                } else if (!QuaveniaApplication.getInstance().OA09isConnect) {
                    AlogInterface.getInstance().connectFly(connectHandler, this);
                    connectStart = true;
                } else {
                    Intent intent = new Intent(this, FlyControlActivityOS9.class);
                    startActivity(intent);
                }

                break;
            case R.id.bsl_update:
                mFrameLayout.setVisibility(View.GONE);
                setBottomSelected(true, false, false, false, false);
                mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_UPDATE, false);
                break;
            case R.id.bsl_gallery:
                // Gallery needs no connection and opens LocalGalleryActivity at once;
                // connectStatus 1 is only recorded.
                connectStatus = 1;
                setBottomSelected(false, true, false, false, false);
                startActivity(new Intent(this, LocalGalleryActivity.class));
                break;
            case R.id.bsl_settings:
                // With the link down, the settings page opens only once connectHandler receives
                // message 4 or 3, since both show settings for connectStatus 2. fromSetting is
                // reset to 0 in either branch.
                connectStatus = 2;
                QuaveniaApplication.getInstance().fromSetting = 0;

                if (!QuaveniaApplication.getInstance().OA09isConnect) {
                    AlogInterface.getInstance().connectFly(connectHandler, this);
                } else {
                    mFrameLayout.setVisibility(View.VISIBLE);
                    setBottomSelected(false, false, true, false, false);
                    mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SETTINGS, false);
                }
                break;
            case R.id.bsl_learn:
                mFrameLayout.setVisibility(View.VISIBLE);
                setBottomSelected(false, false, false, true, false);
                mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_LEARN, false);
                break;
            case R.id.bsl_rigester:
                mFrameLayout.setVisibility(View.VISIBLE);
                setBottomSelected(false, false, false, false, true);
                mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_ACTIVATE, false);
                break;
        }


    }

    private void showConnectDialog() {
        MyProgressDialog.showProgressDialog(this, "");
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the activity, the main thread; every Wi-Fi and connection result is handled there in arrival
     * order.
     */
    @SuppressLint("HandlerLeak")
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "onResume() connectHandler" + msg.what);
            switch (msg.what) {
                case OPEN_WIFI:
                    getTheSpecifiedPermission();
                    break;
                case CONNECT_WIFI:
                    getTheSpecifiedPermission();
                    break;
                case 4: // camera connect success
                    Log.d(TAG, "onResume() MESSAGE_CAMERA_CONNECT_SUCCESS");


                    MyProgressDialog.closeProgressDialog();
                    // The fly service starts only when a camera is present; connectStatus then
                    // picks the next step. For example, a settings click while offline sets
                    // connectStatus 2, so this success opens the settings page.
                    if (GlobalInfo.getInstance().getCurrentCamera() != null) bindFlyService();
                    if (connectStatus == 0) {
                        mIv_start.setBackgroundResource(R.drawable.bg_set_one);
                        ToastUtil.showInfoland(R.string.connect_quavenia_su, true);
                        if (connectStart) { // Jump to the corresponding page when connecting is enabled
                            connectStart = false;
                            Intent intent = new Intent(LoginActivity.this, FlyControlActivityOS9.class);
                            startActivity(intent);
                        }
                    } else if (connectStatus == 2) {
                        mFrameLayout.setVisibility(View.VISIBLE);
                        setBottomSelected(false, false, true, false, false);
                        mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SETTINGS, false);
                    }

                    break;
                case 3: // camera connect fail
                    // Failure clears the shared connected flag and grays the start button. Only a
                    // settings request (connectStatus 2) still opens the settings page, so
                    // settings stay reachable without a link.
                    GlobalInfo.getInstance().isConnected = false;

                    mIv_start.setBackgroundResource(R.drawable.bg_set_one_gray);
                    ToastUtil.showInfo(R.string.connect_quavenia_failed, true);
                    MyProgressDialog.closeProgressDialog();

                    Log.d(TAG, "onResume() MESSAGE_CAMERA_CONNECT_FAIL");
                    if (connectStatus == 2) {
                        mFrameLayout.setVisibility(View.VISIBLE);
                        setBottomSelected(false, false, true, false, false);
                        mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SETTINGS, false);
                    }
                    break;
                case AUTO_CONNECT:
                    break;
                case WifiListener.WIFI_CHANGED:
                    WifiInfo info = (WifiInfo) msg.obj;
                    break;
            }


        }
    };

    private void connectCamera() {
        // An empty or missing IP means no network, so the dialog closes and failure is reported
        // without any connection attempt.
        String connectIpAddress = wifiCheck.getConnectIpAddress();
        if (!TextUtils.isEmpty(connectIpAddress)) {
            MWifiManager.getIp(this);
            // Messages 4 and 3 report the result as for the start button.
            connectStatus = 0;
            CameraFunctionUtils.getInstance().connectCamera(System.getProperty("pocketoa.camera.host", "192.168.1.1"), connectHandler);

            // Timeout guard: after 4300 ms, on the Timer's own thread, a dialog that is still
            // showing is taken to mean no result arrived, so connect_error is shown and the dialog
            // closed. If the dialog has already closed, the task does nothing. The timer is
            // cancelled only in that branch or in onDestroy.
            connectTimer = new Timer();
            connectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (MyProgressDialog.isDialogShowing()) {
                        ToastUtil.showInfo(R.string.connect_error, true);
                        MyProgressDialog.closeProgressDialog();
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                    }
                }
            }, 4300);

        } else {
            MyProgressDialog.closeProgressDialog();
            ToastUtil.showInfo(R.string.connect_quavenia_failed, true);
        }
    }

    /**
     * Maps connectStatus to a destination: 0 opens the fly control screen, 1 the gallery selection
     * page and 2 the settings page; -1 does nothing.
     */
    private void startSpecifiedMode() {
        if (connectStatus == 0) {
            Intent intent = new Intent(this, FlyControlActivityOS9.class);
            startActivity(intent);
        } else if (connectStatus == 1) {
            mFrameLayout.setVisibility(View.VISIBLE);
            setBottomSelected(false, true, false, false, false);
            mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SELECT_GALLERY, false);

        } else if (connectStatus == 2) {
            mFrameLayout.setVisibility(View.VISIBLE);
            setBottomSelected(false, false, true, false, false);
            mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SETTINGS, false);
        }
    }


    @Override
    public void onBackPressed() {
        // While the overlay is visible, fragments get the first chance to consume back. If none
        // does, the overlay hides and the tabs clear; with no overlay, back finishes the activity.
        if (mFrameLayout.isShown()) {
            if (!BackHandlerHelper.handleBackPress(this)) {
                mFrameLayout.setVisibility(View.GONE);
                setBottomSelected(false, false, false, false, false);
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Releases what this screen started, in this order: the receiver, the dialog, the fly
        // service, the timeout timer and the EventBus registration. AppManager.exitApp is called
        // last.
        super.onDestroy();
        Log.e(TAG, "onDestroy-----> ");
        mWifiListener.unregisterReceiver();
        MyProgressDialog.closeProgressDialog();
        if (flyService != null) {
            stopService(flyService);
            flyService = null;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        EventBus.getDefault().unregister(this);
        AppManager.getAppManager().exitApp(this);
    }

    /**
     * Reads the int low byte first. For example, 0x0101A8C0 gives C0=192, A8=168, 01=1 and 01=1,
     * which is 192.168.1.1. Each byte is masked because >> keeps the sign bit.
     */
    public String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * A prompt that cannot be cancelled: OK opens UnityPlayerActivity and Cancel only closes it.
     * Both buttons dismiss through simulatedDialog, which is assigned before show;
     * hintUpdateDialog reuses the same field.
     */
    private void SimulatedFlightDialog() {
        AlertDialog.Builder simulatedBuilder = new AlertDialog.Builder(this);
        simulatedBuilder.setMessage(getString(R.string.simulateflymsg));
        simulatedBuilder.setCancelable(false);
        simulatedBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                simulatedDialog.dismiss();
                startActivity(new Intent(LoginActivity.this, UnityPlayerActivity.class));
            }
        });
        simulatedBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                simulatedDialog.dismiss();
            }
        });
        simulatedDialog = simulatedBuilder.create();
        simulatedDialog.show();
    }

    private void isShowSimulatedDialog() {
        // The first-run flag is written false before the dialog is shown, so the prompt appears
        // only once unless app data is cleared, even if the app closes while it is open.
        boolean first = (boolean) SharedPreferencesUtils.getParam(this, SharedPreferencesUtils.FIRST_RUN, true);
        if (first) {
            SharedPreferencesUtils.setParam(this, SharedPreferencesUtils.FIRST_RUN, false);
            SimulatedFlightDialog();
        }
    }

    /**
     * OK repeats the settings-tab path, connecting first when the link is down, and also sets
     * newVersion; Cancel does nothing.
     */
    private void calibrationDialog() {
        AlertDialog.Builder calibrationBuilder = new AlertDialog.Builder(this);
        calibrationBuilder.setMessage(getString(R.string.iscalibration));
        calibrationBuilder.setCancelable(false);
        calibrationBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                connectStatus = 2;
                QuaveniaApplication.getInstance().fromSetting = 0;

                if (!QuaveniaApplication.getInstance().OA09isConnect) {
                    AlogInterface.getInstance().connectFly(connectHandler, LoginActivity.this);
                } else {
                    mFrameLayout.setVisibility(View.VISIBLE);
                    setBottomSelected(false, false, true, false, false);
                    mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SETTINGS, false);
                }
                QuaveniaApplication.getInstance().newVersion = true;
            }
        });
        calibrationBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        calibrationBuilder.create().show();
    }

    private void isCalibrationDialog() {
        // UPDATE defaults to false and is cleared before the dialog shows, so the calibration
        // prompt appears on only one onStart after the flag is set true.
        boolean update = (boolean) SharedPreferencesUtils.getParam(this, SharedPreferencesUtils.UPDATE, false);
        Log.e(TAG, "update:" + update);
        if (update) {
            Log.e(TAG, "update:" + update);
            SharedPreferencesUtils.setParam(this, SharedPreferencesUtils.UPDATE, false);
            calibrationDialog();
        } else {
            Log.e(TAG, "update:" + update);
        }
    }

    UserCounter uc;

    /**
     * Sends analytics through the selflyanalytics UserCounter and only logs success or the error
     * message.
     */
    private void sentUserInfo() {
        uc = new UserCounter(this) {
            @Override
            public void success() {

                Log.d(TAG, "analytics are sent successfully");
            }

            @Override
            public void error(String message) {
                Log.d(TAG, "analytics are sent error:" + message);

            }
        };
        uc.execute();
    }


    /**
     * Six pages: index 5 is the blank fragment made once, and every other position comes from
     * FragmentFactory; getExitValue moves to index 5 to show nothing.
     */
    private class MyFragmentAdapter extends FragmentPagerAdapter {

        MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 5) {
                if (mBlankFragment == null) {
                    mBlankFragment = new Fragment();
                }
                return mBlankFragment;
            }

            return FragmentFactory.getFragment(position);
        }

        @Override
        public int getCount() {
            return 6;
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventBus(Integer value) {
        // 666 puts the camera setting name and 667 the drone name into the $1$ placeholder of
        // update_hint; any other integer is ignored.
        if (value == 666) {
            hintUpdateDialog(getString(R.string.update_hint).replace("$1$", getString(R.string.camera_setting)));
        } else if (value == 667) {
            hintUpdateDialog(getString(R.string.update_hint).replace("$1$", getString(R.string.drone)));
        }
    }

    /**
     * OK sets newVersion and opens the settings page with the overlay shown, while Cancel only
     * closes. The dialog is stored in simulatedDialog, the same field SimulatedFlightDialog uses,
     * so the field holds whichever dialog was created last.
     */
    private void hintUpdateDialog(String update) {

        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
        updateBuilder.setMessage(update);
        updateBuilder.setCancelable(false);
        updateBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                QuaveniaApplication.getInstance().newVersion = true;
                simulatedDialog.dismiss();

                mFrameLayout.setVisibility(View.VISIBLE);
                setBottomSelected(false, false, true, false, false);
                mViewPager.setCurrentItem(FragmentFactory.FRAGMENT_SETTINGS, false);
            }
        });
        updateBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                simulatedDialog.dismiss();
            }
        });
        simulatedDialog = updateBuilder.create();
        simulatedDialog.show();
    }
}
