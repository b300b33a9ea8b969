package com.quavenia.phone.pocketdrone.flycontrol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyControl;
import com.quavenia.phone.pocketdrone.flycontrol.impl.FlyDataReceive;

/**
 * Runs the drone link while it lives: FlyDataReceive reads the status frames and FlyControl sends
 * the FlyControlData channels. Both stop when the service is destroyed.
 */
public class FlyControlService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FlyDataReceive.getInstance(getApplicationContext()).connectFlyDataReceviePort();
        FlyControl.getInstance(this).startSendFlyData();
    }

    @Override
    public void onDestroy() {
        FlyDataReceive flyDataReceive = FlyDataReceive.getInstance(getApplicationContext());
        flyDataReceive.isReceivedThreadRun = false;
        flyDataReceive.disConnectSocket();
        FlyControl.getInstance(this).stopSendFlyData();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
