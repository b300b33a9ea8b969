package NordeTo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveto.quavenia.pocketoa.R;
import com.example.hellojni.Native;
import com.peltarix.CVGoPlusDrone.wifi.ReceiveData;
import com.peltarix.CVGoPlusDrone.wifi.SendData;
import com.quavenia.phone.pocketdrone.QuaveniaApplication;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class AlogInterface {

    private static final String TAG = "AlogInterface";

    /**
     * Command ids passed to cmd_packet and send_cmd; cmd_packet turns each one into flag bits in
     * byte 6 and, for the drone commands, an opcode in byte 8.
     */
    public final static int GPFINGER_RECT_GetPosition 		= 0;
    public static final int GPFINGER_RECT_CONFIRM 			= 1;

    public final static int GPFINGER_RECT_CANCEL 			= 2;
    public final static int GPFINGER_RECT_UPDATE 			= 3;
    public final static int GPFINGER_DRONE_TAKE_OFF			= 4;
    public final static int GPFINGER_DRONE_LANDING			= 5;
    public final static int GPFINGER_RECT_GetPosition_AUTO 	= 6;
    public final static int GPFINGER_DRONE_CAL 				= 7;
    public final static int GPFINGER_DRONE_STOP 			= 8;
    public final static int GPFINGER_DRONE_JPC_ACK			= 9;
    public final static int GPFINGER_DRONE_JPC_TAKE			= 10;
    public final static int GPFINGER_DRONE_CALIBILITY 		= 15;

    /**
     * Values compared with GP_UI_STATUS; MyThread acts only on CMD_FROM_UI_TAKE_PICTURE, which
     * makes it send one GPFINGER_DRONE_JPC_TAKE and then set the status back to
     * GPFINGER_RECT_GetPosition (0).
     */
    public final static int CMD_FROM_UI_LANDING 			= 10;
    public final static int CMD_FROM_UI_TAKE_OFF 			= 11;
    public final static int CMD_FROM_UI_STOP 				= 13;
    public final static int CMD_FROM_UI_CAL 				= 14;
    public final static int CMD_FROM_UI_TAKE_PICTURE 		= 16;

    private SendData sendData 						= SendData.getInstance();
    private ReceiveData receiveData	= ReceiveData.getInstance();

    public static AlogInterface instance;
    public boolean takeoffEnable = true;
    public boolean flipEnable = true;

    /**
     * Creates the shared instance on the first call and returns it afterwards. The null check has
     * no synchronization. The field Handlers are built with the no-argument constructor, so the
     * instance must be created on a thread that has a Looper, and their messages are handled on
     * that thread.
     */
    public static AlogInterface getInstance(){
        if(instance==null){
            instance=new AlogInterface();
        }
        return instance;
    }

    /**
     * Does nothing until start_control has created mThread. It then sets the loop flag and pauses
     * the port-25000 receiver when isRun is false. UDPSERVER_RECT is not paused.
     */
    public void setRun(boolean isRun) {
        if (mThread != null){
            mThread.isRun = isRun;
            if(UDPSERVER!=null){
                UDPSERVER.isPause =!isRun;
            }

        }


    }


    public Context mContext = null;
    public SurfaceView mLSurfaceView;
    public ImageView ivWifiSignal;

    public ImageButton bnFacetrack1, bnCapture, bnRecord;
    public ProgressBar pb_calibration;
    public TextView tv_message, tv_test_message, tv_height, tv_speed, tv_battery;
    public ImageView iv_battery;
    public control G_control;
    public float S_ratio;
    /**
     * Scale factor for the stick deviation in ctrl_packet; ctrl_packet resets it to 1 before each
     * use.
     */
    float RA = 0.8F;
    public int width, height, Swidth;
    public int Uppower = 0, Downpower = 0, Leftpower = 0, Rightpower = 0;
    /**
     * One-permit semaphore created by startrun. send_cmd and send_JPG_UPDATE hold it while they
     * build a frame and start its send thread, so it is null until startrun has run.
     */
    public Semaphore semaphore;

    public String Server_IP;

    // 录像
    public boolean mSaveVideo = false;
    boolean OLD_KDM = true;
    public Integer lock_image;
    public Integer lockface_image;
    public Integer lockface2_image;

    public Integer lock_image_disable;
    public Integer lockface_image_disable;
    public Integer lockface2_image_disable;

    /**
     * Receiver bound to port 25000 that feeds Update_UDP; MyThread and Relink replace it when its
     * connect flag is false.
     */
    private UDP_RX UDPSERVER = null;
    /**
     * Receiver bound to port 26000 that feeds Update_RECT_UDP with tracking rectangles and
     * telemetry.
     */
    private UDP_RX UDPSERVER_RECT = null;

    public int GP_UI_STATUS = 0;

    public Button mbcancel = null;
    public Button mbOK = null;

    public String strSaveDirectory;

    public MyThread mThread = null;

    public RelativeLayout m_rlControlLayout = null;

    private AlogInterface Alog;

    Handler mhandle;

    Boolean RX_ACK = false;
    private float px = 0.0F;
    private float py = 0.0F;
    private float px_end = 0.0F;
    private float py_end = 0.0F;
    public boolean CLEAR_RECT = false;
    public boolean L_send = false;
    public boolean R_send = false;
    public boolean B_send = false;
    /**
     * False while a fresh tracking rectangle should be drawn. Update_RECT_UDP sets it false, and
     * sets it true again when the rectangle's left+right is zero; MyThread also sets it true once
     * L_send or R_send is raised.
     */
    boolean ROI_flag = true;
    Rect ret = new Rect();
    Rect ret_temp = new Rect();
    /**
     * Rectangles in 1280x720 coordinates taken from UDPSERVER_RECT. Index 0 is the tracked target,
     * P1 and P2 are the two palm boxes and F is the fist box; draw_ROI receives them in that
     * order.
     */
    Rect rect_udp = new Rect(0, 0, 0, 0);
    Rect rect_P1_udp = new Rect(0, 0, 0, 0);
    Rect rect_P2_udp = new Rect(0, 0, 0, 0);
    Rect rect_F_udp = new Rect(0, 0, 0, 0);

    /**
     * Drawing and sending loop. It keeps running until isRun is cleared by setRun, start_control
     * or CloseSocket.
     */
    class MyThread extends Thread {
        public boolean isRun = false;
        private SurfaceHolder holder;

        public MyThread(SurfaceHolder surfaceHolder, boolean create) {
            holder = surfaceHolder;

            this.isRun = true;

            Log.i(TAG, "MyThread set surface holder");
        }

        /**
         * The canvas argument is not used: the method always locks the holder's own canvas, clears
         * it to transparent and draws up to four rectangles. Inside the lock, returning on a null
         * canvas still reaches the finally block, which skips the unlock because c1 is null.
         */
        void draw_ROI(Canvas canvas, boolean L_send, Rect[] roi,boolean facetrack) {
            Canvas c1 = canvas;
            try {
                synchronized (holder) {
                    c1 = holder.lockCanvas();
                    if (c1 == null) {
                        return;
                    }

                    Rect r = new Rect();
                    c1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Paint[] paint = new Paint[4];
                    // The sum of all four coordinates is zero only for the empty rectangle 0,0,0,0
                    // (or for coordinates that cancel out), and that sum is the "no region" test.
                    // With L_send set, the default box is written into roi[0] itself, so the
                    // caller's Rect keeps it.
                    if (L_send && roi[0].right + roi[0].left + roi[0].bottom + roi[0].top == 0) {
                        // no region yet: draw a default centre box
                        paint[0] = new Paint();

                        paint[0].setColor(Color.GREEN);
                        paint[0].setStyle(Paint.Style.STROKE);
                        paint[0].setStrokeWidth(8);
                        roi[0].left=320;
                        roi[0].top=120;
                        roi[0].right=960;
                        roi[0].bottom=600;
                    } else if (roi[0].right + roi[0].left + roi[0].bottom + roi[0].top == 0) {
                        paint[0] = new Paint();
                        paint[0].setColor(Color.TRANSPARENT);
                        paint[0].setStyle(Paint.Style.STROKE);
                        paint[0].setStrokeWidth(8);

                    } else {

                        paint[0] = new Paint();
                        paint[0].setColor(Color.GREEN);
                        paint[0].setStyle(Paint.Style.STROKE);
                        paint[0].setStrokeWidth(8);
                    }
                    // Factors from the 1280x720 coordinate space to the view size. For example, a
                    // 1920x1080 view gives 1.5 for both, so a left of 320 is drawn at 480.
                    float Z_x = (float) width / 1280;
                    float Z_y = (float) height / 720;

                    // Paints 1 and 2 (red) are for the two palm boxes and paint 3 (orange) is for
                    // the fist box, matching the order of the roi array.
                    paint[1] = new Paint();
                    paint[1].setColor(Color.rgb(227, 23, 13));
                    paint[1].setStyle(Paint.Style.STROKE);
                    paint[1].setStrokeWidth(8);
                    paint[2] = new Paint();
                    paint[2].setColor(Color.rgb(227, 23, 13));
                    paint[2].setStyle(Paint.Style.STROKE);
                    paint[2].setStrokeWidth(8);


                    paint[3] = new Paint();
                    paint[3].setColor(Color.rgb(255, 125, 0));
                    paint[3].setStyle(Paint.Style.STROKE);
                    paint[3].setStrokeWidth(8);


                    // MyThread always passes false, so rectangles are scaled. The face-track
                    // branch draws only roi[0], unscaled, and skips it when it is empty.
                    if (facetrack!=true){
                        // scale the 1280x720 coordinates to the view size
                        for (int i=0;i<4;i++) {
                            r.left = (int) (roi[i].left * Z_x);
                            r.bottom = (int) (roi[i].bottom * Z_y);
                            r.right = (int) (roi[i].right * Z_x);
                            r.top = (int) (roi[i].top * Z_y);
                            c1.drawRect(r, paint[i]);}

                    }
                    else {
                        r.left = roi[0].left * 1;
                        r.bottom = roi[0].bottom * 1;
                        r.right = roi[0].right * 1;
                        r.top = roi[0].top * 1;
                        if (roi[0].right + roi[0].left + roi[0].bottom + roi[0].top != 0){
                            c1.drawRect(r, paint[0]);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c1 != null) {
                    holder.unlockCanvasAndPost(c1);
                }
            }


        }





        @Override
        public void run() {
            control drone_control = new control();
            Log.i(TAG, "MyThread isRun：" + isRun);
            while (isRun) {
                // Each pass checks both receivers and calls Relink when either reports it is not
                // connected. Relink replaces only the receiver whose flag is false. UDPSERVER and
                // UDPSERVER_RECT must already exist (startrun creates them), or this line throws.
                if ((!UDPSERVER.connect)) {
                    Relink();
                    Log.i("UDP RX", "Reset");
                }
                if ((!UDPSERVER_RECT.connect)) {
                    Relink();
                    Log.i("UDP RX", "Reset");
                }
                // A take-picture request is handled once: the command is sent, the status is reset
                // so the next pass goes on as normal, and after 30 ms this pass skips the drawing
                // and the control send.
                if (GP_UI_STATUS == CMD_FROM_UI_TAKE_PICTURE) {
                    try {
                        Log.i(TAG, "RX_ACK MyThread send_cmd MyThread：");
                        send_cmd(GPFINGER_DRONE_JPC_TAKE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    GP_UI_STATUS = GPFINGER_RECT_GetPosition;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if ((L_send == true || R_send == true) && ROI_flag == false)
                    ROI_flag = true;
                // Update_RECT_UDP sets these counters to 0 whenever a palm or fist box arrives.
                // Each pass adds 1, and a pass lasts at least 100 ms, so a box that has not been
                // refreshed for 30 passes (3 s or more) is cleared.
                if (Palm_counter >= 30) {
                    rect_P1_udp.setEmpty();
                    rect_P2_udp.setEmpty();

                }
                if (Fist_counter >= 30) {
                    rect_F_udp.setEmpty();

                }
                Fist_counter++;
                Palm_counter++;

                // Draws only in face-track mode and only after a new rectangle has cleared
                // ROI_flag.
                if (!ROI_flag && isFacetrack)
                    draw_ROI(null, false,  new Rect[]{rect_udp, rect_P1_udp,rect_P2_udp,rect_F_udp} ,false );

                // Both branches send the current control frame and wait 100 ms, so a frame goes
                // out on every pass. The send flags only mark that a change was requested, and
                // they are cleared once that frame has been sent.
                if (L_send == true || R_send == true || B_send == true) {

                    send_control(G_control);
                    if (L_send == true)
                        L_send = false;
                    if (R_send == true)
                        R_send = false;
                    if(B_send==true)
                        B_send = false;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    send_control(G_control);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    public Native mNative = null;
    public int port = 8081;// 端口8081
    private Socket clientSocket = null;
    private OutputStream os;
    private InputStream is;
    private Thread thread;

    public boolean isFacetrack = false;
    public  boolean isCounterRunning=false;
    ToneGenerator toneGenerator = null;
    MediaPlayer mp = null,mp_lock=null,mp_lost=null,mp_landing=null,mp_right=null,mp_left=null;
    /**
     * Copy of the last command frame sent over TCP by send_cmd or send_JPG_UPDATE.
     */
    byte old_a[] = new byte[27];
    boolean rx_flag = false;
    boolean trace_draw = false;
    DataOutputStream out;
    /**
     * Most recent frame built for sending. Connection() captures its value when the Runnable is
     * made.
     */
    byte RX_data[] = null;
    byte senddata_a[] = null;
    /**
     * Ten bytes sampled from the last picture saved. UDP_EVENT_JPG_DONE compares the next picture
     * against them to detect a repeat.
     */
    byte jpg_check_data[] = new byte[10];
    /**
     * Fixed offsets in UDPSERVER.JPG_Data that are sampled into jpg_check_data. JPG_Data must be
     * longer than every one of them.
     */
    int jpg_check_data_index[] = {1000, 3000, 60000, 70000, 80000, 23456, 89123, 80164, 8050, 10889+8001};
    int JPG_AKC_index[] = new int[10];
    /**
     * Set to 1 by cmd_packet for GPFINGER_DRONE_JPC_TAKE and reset for any other command. While it
     * is 1, UDP_EVENT_JPG_DONE is ignored; UDP_EVENT_ACK plays the shutter sound and clears it.
     */
    int Take_sund_flag = 0;



    /**
     * A zero-length timer, so start() leads straight to onFinish, which plays the shutter sound at
     * maximum alarm volume and then restores the earlier volume.
     */
    public CountDownTimer Sound_To_Take = new CountDownTimer(0, 0) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            int old_v=mger.getStreamVolume(AudioManager.STREAM_ALARM);
            mger.setStreamVolume(AudioManager.STREAM_ALARM, mger.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            mp.start();
            mger.setStreamVolume(AudioManager.STREAM_ALARM, old_v, 0);
            isCounterRunning = false;
        }

    };


    public Handler Get_JPG = new Handler() {

        @Override
        public void handleMessage(Message m) {

        }
    };
    AudioManager mger;







    /**
     * Rect_count counts rectangle updates and Rect_count_delay indexes the one that is shown.
     * Palm_counter and Fist_counter count MyThread passes since the last palm or fist box arrived.
     */
    int Rect_count = 0,Rect_count_delay = 0,Palm_counter  = 0,Fist_counter  = 0;
    /**
     * Handles events from the port-26000 receiver, selected by the "trun" int in the message data.
     * Every event first clears L_send and R_send.
     */
    public Handler Update_RECT_UDP = new Handler() {
        Rect[] rect_arr = new Rect[3];
        @Override
        public void handleMessage(Message m) {
            int trun = m.getData().getInt("trun");
            L_send = false;
            R_send = false;
            if (trun==UDP_RX.UDP_EVENT_UPDATE_RECT) {
                ROI_flag = false;
                // The three-slot ring is replaced only after turn_on_off_conftrollayout(true) has
                // zeroed both counters.
                if((Rect_count==0)&&(Rect_count_delay==0))rect_arr = new Rect[3];
                // show the rectangle one frame late
                rect_arr[Rect_count%3] = new Rect(UDPSERVER_RECT.rect);
                // The shown rectangle lags the newest one by one update. The first update goes
                // into slot 0 and nothing is shown. The second goes into slot 1 and slot 0 is
                // shown. The third goes into slot 2 and slot 1 is shown, and so on round the ring.
                if (Rect_count>=1){
                    rect_udp = rect_arr[Rect_count_delay%3];
                    Rect_count_delay +=1;

                }
                Rect_count+=1;

                // With false this call changes nothing; only true resets the counters and
                // rectangles.
                turn_on_off_conftrollayout(false);

                if ((rect_udp.left+rect_udp.right)==0)
                    ROI_flag = true;
                // An incoming box counts as present when bottom+right is non-zero. A present box
                // is copied and restarts the timeout counter that MyThread uses to clear it.
                if((UDPSERVER_RECT.rect_PR.bottom + UDPSERVER_RECT.rect_PR.right)!=0){
                    rect_P1_udp = new Rect(UDPSERVER_RECT.rect_PR);
                    Palm_counter = 0;
                }
                if((UDPSERVER_RECT.rect_PL.bottom + UDPSERVER_RECT.rect_PL.right)!=0){
                    rect_P2_udp = new Rect(UDPSERVER_RECT.rect_PL);
                    Palm_counter = 0;
                }
                if((UDPSERVER_RECT.rect_F.bottom + UDPSERVER_RECT.rect_F.right)!=0){
                    rect_F_udp = new Rect(UDPSERVER_RECT.rect_F);
                    Fist_counter = 0;
                }
            }else if(trun==UDP_RX.UDP_EVENT_RX_DATA){

                // Bit 0x40 of the function byte acts as the photo key. Any change from the stored
                // state, whether a press or a release, clicks the capture button once, and the new
                // state is then stored.
                if ((receiveData.getFun()&0x40)!=receiveData.getLastKeyTakePhoto()) {
                    bnCapture.performClick();
                    receiveData.setLastKeyTakePhoto(receiveData.getFun()&0x40);
                }

                // Bit 0x80 reflects the record key. The record button is clicked only when the bit
                // and mSaveVideo disagree: bit clear while recording stops the recording, and bit
                // set while not recording starts it.
                if ((receiveData.getFun()&0x80)!=receiveData.getLastKeyRecordVideo()) {
                    receiveData.setLastKeyRecordVideo(receiveData.getFun()&0x80);


                    if(receiveData.getLastKeyRecordVideo()==0x00 && mSaveVideo){
                        bnRecord.performClick();
                    }
                    else if(receiveData.getLastKeyRecordVideo()==0x80 && !mSaveVideo){
                        bnRecord.performClick();
                    }
                }


                // Flow states 4 and 3 show a message. Any other state hides the message and the
                // calibration bar, although the function-bit checks below may show the message
                // again.
                if(receiveData.getFlowState()==4){
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(mContext.getResources().getString(R.string.flow_off));
                }else if(receiveData.getFlowState()==3){
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(mContext.getResources().getString(R.string.texture_weak));
                }else{
                    tv_message.setVisibility(View.GONE);
                    if(pb_calibration!=null){
                        pb_calibration.setVisibility(View.GONE);
                    }
                }
                // Checked in priority order: low battery (0x04), then calibrating (0x01), then
                // angle too large (0x02). Any of them disables takeoff and flip, and both are
                // enabled again only when none of these bits is set.
                if((receiveData.getFun()&0x04)!=0 ){
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(mContext.getResources().getString(R.string.low_battery));
                    takeoffEnable = false;
                    flipEnable = false;
                }else if((receiveData.getFun()&0x01)!=0){
                    tv_message.setVisibility(View.VISIBLE);
                    if(pb_calibration!=null){
                        pb_calibration.setVisibility(View.VISIBLE);
                    }
                    tv_message.setText(mContext.getResources().getString(R.string.calibration_now));
                    takeoffEnable = false;
                    flipEnable = false;
                }else if((receiveData.getFun()&0x02)!=0){
                    tv_message.setVisibility(View.VISIBLE);
                    tv_message.setText(mContext.getResources().getString(R.string.angle_large));
                    takeoffEnable = false;
                    flipEnable = false;
                }else{
                    takeoffEnable = true;
                    flipEnable = true;
                }
                Log.i(TAG, "receiveData.getFun() & 0x02:" + ((receiveData.getFun() &0x02)));

                // Face-detect states 1 and 3 both set facetrack1 to 32 and the selected icon, but
                // only when it is not already 32. B_send then marks the change for MyThread.
                switch (receiveData.getFaceDetect()){
                    case 1:
                        if (sendData.getFacetrack1()!=32) {

                            sendData.setFacetrack1((byte) 32);
                            bnFacetrack1.setImageResource(R.drawable.nav_face_icon_select);
                            B_send = true;
                        }
                        break;
                    case 3:
                        if (sendData.getFacetrack1()!=32) {

                            sendData.setFacetrack1((byte) 32);
                            bnFacetrack1.setImageResource(R.drawable.nav_face_icon_select);

                            B_send = true;
                        }
                        break;
                }

                receiveData.getJoystickState();

                // Height and speed arrive in tenths: a raw height of 123 is shown as 12.3m.
                tv_height.setText(mContext.getText(R.string.flyheigh)+new DecimalFormat("0.0").format(receiveData.getHeight()*0.1)+"m");
                tv_speed.setText(mContext.getText(R.string.flyspeed)+new DecimalFormat("0.0").format(receiveData.getSpeed()*0.1)+"m/s");
                tv_battery.setText(receiveData.getBattery()+"%");
                // Battery icon bands: above 80 is level 4, 61 to 80 is level 3, 41 to 60 is level
                // 2, and 40 or below is level 1.
                if(receiveData.getBattery()>80){
                    iv_battery.setImageResource(R.mipmap.battery4);
                }else if(receiveData.getBattery()>60){
                    iv_battery.setImageResource(R.mipmap.battery3);
                }else if(receiveData.getBattery()>40){
                    iv_battery.setImageResource(R.mipmap.battery2);
                }else{
                    iv_battery.setImageResource(R.mipmap.battery1);
                }

                // Runs only when the version differs from the cached string. The last digit is the
                // revision and the next one is the minor number, and higher digits are dropped:
                // 123 is stored as "V2.3" along with the raw 123.
                if(!SharedPreferencesUtils.cur_fli_version.equals(receiveData.getFirmwareVersion()+"")) {
                    SharedPreferencesUtils.cur_fli_version = receiveData.getFirmwareVersion() + "";
                    int  PROGRAM_VERSION=receiveData.getFirmwareVersion();
                    int revision = PROGRAM_VERSION % 10;
                    PROGRAM_VERSION/=10;
                    int minor = PROGRAM_VERSION % 10;
                    String versionString="V"+minor+"."+revision+"";
                    SharedPreferencesUtils.setParam(mContext,SharedPreferencesUtils.FLI_VERSION,versionString);
                    SharedPreferencesUtils.setParam(mContext,SharedPreferencesUtils.FLI_VERSION_INT,receiveData.getFirmwareVersion());
                    Log.d(TAG,"cur_fli_version:"+receiveData.getFirmwareVersion());
                }

            } else if(trun==UDP_RX.UDP_CAERMA_VERSION){
                int  cameraVersion = m.getData().getInt("version");
                Log.d(TAG,"UDP_CAERMA_VERSION11:"+cameraVersion);
                // Same rule as the firmware version: 245 becomes revision 5 and minor 4, giving
                // "V4.5".
                if(!SharedPreferencesUtils.cur_cam_version.equals(cameraVersion+"")) {
                    SharedPreferencesUtils.cur_cam_version = cameraVersion + "";
                    int revision = cameraVersion % 10;
                    int minor = cameraVersion / 10 % 10;
                    String versionString="V"+minor+"."+revision+"";
                    SharedPreferencesUtils.setParam(mContext,SharedPreferencesUtils.CAMERA_VERSION,versionString);
                    SharedPreferencesUtils.setParam(mContext,SharedPreferencesUtils.CAMERA_VERSION_INT,cameraVersion);
                    Log.d(TAG,"UDP_CAERMA_VERSION:"+SharedPreferencesUtils.cur_cam_version);
                }
            }else if(trun==UDP_RX.WIFISIGNAL){
                int wifisignal = m.getData().getInt("wifisignal");
                // Signal icon bands: above 80, 61 to 80, 1 to 60, and 0 or below.
                if(wifisignal>80){
                    ivWifiSignal.setImageResource(R.mipmap.wifi4);
                }else if(wifisignal>60){
                    ivWifiSignal.setImageResource(R.mipmap.wifi3);
                }else if(wifisignal>0){
                    ivWifiSignal.setImageResource(R.mipmap.wifi2);
                }else{
                    ivWifiSignal.setImageResource(R.mipmap.wifi1);
                }
            }

        }   // handleMessage
    };


    /**
     * Handles events from the port-25000 receiver on the handler's thread. The sound events play
     * on separate threads so that handleMessage returns at once.
     */
    public Handler Update_UDP = new Handler() {
        @Override
        public void handleMessage(Message m) {
            int trun = m.getData().getInt("trun");

            if (trun == UDP_RX.UDP_EVENT_CV_UNLOCK) {

                rect_udp = new Rect(0, 0, 0, 0);
            } else if (trun == UDP_RX.UDP_EVENT_TURN_LEFT) {
                // left prompt sound
                new Thread(new Runnable() {
                    public void run() {
                        int old_v=mger.getStreamVolume(AudioManager.STREAM_ALARM);
                        mger.setStreamVolume(AudioManager.STREAM_ALARM, mger.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                        mp_left.start();
                        mger.setStreamVolume(AudioManager.STREAM_ALARM, old_v, 0);
                    }
                }).start();

            } else if (trun == UDP_RX.UDP_EVENT_TURN_RIGHT) {
                // right prompt sound
                new Thread(new Runnable() {
                    public void run() {

                        int old_v=mger.getStreamVolume(AudioManager.STREAM_ALARM);
                        mger.setStreamVolume(AudioManager.STREAM_ALARM, mger.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                        mp_right.start();
                        mger.setStreamVolume(AudioManager.STREAM_ALARM, old_v, 0);
                    }
                }).start();

            } else if (trun == UDP_RX.UDP_EVENT_TAKEPICTURE) {
                // Alog is set to this by startrun, so the countdown is started only when one is
                // not already running.
                if (!Alog.isCounterRunning) {
                    isCounterRunning = true;
                    Sound_To_Take.start();
                }
            } else if (trun == UDP_RX.UDP_EVENT_ACK) {
                // The ACK for a take command plays the shutter sound and ends the wait that blocks
                // UDP_EVENT_JPG_DONE. The capture button stays dimmed until a new picture is
                // saved.
                if(Take_sund_flag==1){
                    Sound_To_Take.start();
                    Take_sund_flag = 0;
                }
                bnCapture.setAlpha(0.3f);
                isCounterRunning = false;
                RX_ACK = true;
            } else if (trun == UDP_RX.UDP_EVENT_LANDING) {
                // landing prompt sound
                new Thread(new Runnable() {
                    public void run() {

                        int old_v=mger.getStreamVolume(AudioManager.STREAM_ALARM);
                        mger.setStreamVolume(AudioManager.STREAM_ALARM, mger.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                        mp_landing.start();
                        mger.setStreamVolume(AudioManager.STREAM_ALARM, old_v, 0);
                    }
                }).start();

            } else if (trun == UDP_RX.UDP_EVENT_JPG_DONE) {
                // a picture arrived: save it unless it is the same as the last one
                String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));

                byte[] temp = new byte[10];
                // While a take command is still waiting for its UDP_EVENT_ACK reply
                // (Take_sund_flag is 1), incoming pictures are ignored.
                if(Take_sund_flag==1)
                    return;
                // A picture is a repeat only when all ten sampled bytes match the previous
                // picture's samples. Two different pictures that match on all ten would also be
                // skipped.
                boolean same = true;
                try {

                    for (int i = 0; i < 10; i++) {
                        JPG_AKC_index[i] = UDPSERVER.ACK_index[i];
                        temp[i] = UDPSERVER.JPG_Data[jpg_check_data_index[i]];

                    }
                    for (int i = 0; i < 10; i++) {


                        if (temp[i] != jpg_check_data[i]) {
                            same = false;
                            break;
                        }
                    }
                    // The file is named by local time to the second, in strSaveDirectory, which
                    // has to end with a path separator for the name to join correctly.
                    if (same == false) {

                        OutputStream outputImage = new FileOutputStream(strSaveDirectory + date + ".jpg");
                        outputImage.write(UDPSERVER.JPG_Data);
                        outputImage.flush();
                        outputImage.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only a new picture is acknowledged and has its samples kept. same becomes false
                // before the write, so the ACK is also sent when the file cannot be opened or
                // written.
                if (same == false){
                    try {
                        send_cmd(GPFINGER_DRONE_JPC_ACK);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bnCapture.setAlpha(1f);
                    for (int i = 0; i < 10; i++) {
                        jpg_check_data[i] = temp[i];
                    }
                }
            } else if (trun == UDP_RX.UDP_EVENT_JPG_UPDATE) {
                // Copies the receiver's ten acknowledgement indexes, which send_JPG_UPDATE packs
                // into its frame.
                for (int i = 0; i < 10; i++) {
                    JPG_AKC_index[i] = UDPSERVER.ACK_index[i];
                }
                try {
                    send_JPG_UPDATE();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }   // handleMessage
    };

    /**
     * Built on the constructing thread's Looper, so the reconnect message that Connection posts
     * runs on that thread rather than on the send thread.
     */
    Handler mhandle1 = new Handler();

    /**
     * Counts consecutive failed writes across all send threads. A successful write resets it, and
     * it is changed only while the instance lock is held.
     */
    private int sentFailedTimes=0;

    /**
     * Made for every send. It connects when needed, then writes the frame senddata_a held when it
     * was made, so a frame set meanwhile by another send does not replace it. One send at a time
     * uses the socket: the others wait for its connect instead of connecting it again.
     */
    private Runnable Connection() {
        final byte[] senddata_a = this.senddata_a;
        return new Runnable() {
        public void run() {
            synchronized (AlogInterface.this) {
            // The socket is created lazily and made again after CloseSocket or connectFly has set
            // it to null. A closed but non-null socket is reused as it is.
            if (clientSocket == null) {
                clientSocket = new Socket();
            }
            // 设置超时时间为2秒
            if (!clientSocket.isConnected()) {
                try {
                    clientSocket.connect(new InetSocketAddress(InetAddress.getByName(Server_IP), port),
                            2000);
                    mhandle.obtainMessage(4).sendToTarget();
                    QuaveniaApplication.getInstance().OA09isConnect =true;
                    out = new DataOutputStream(clientSocket.getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mhandle != null)
                        mhandle.obtainMessage(3).sendToTarget();
                    Log.e(TAG,"Socket連線=" + e.toString());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // A null frame only connects; this is what happens when startrun or connectFly start a
            // thread before any frame has been built. If the connect failed, getOutputStream
            // throws here, and that counts as a failed send.
            if (senddata_a != null) {
                try {
                    if(out==null)
                        out = new DataOutputStream(clientSocket.getOutputStream());
                    out.write(senddata_a);
                    out.flush();
                    System.out.println("senddata_a:"+ Arrays.toString(senddata_a));
                    sentFailedTimes=0;
                    QuaveniaApplication.getInstance().OA09isConnect =true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"Socket連線 发送失败=" + e.toString());
                    sentFailedTimes++;
                    // The sixth consecutive failure (count greater than 5) marks the link down,
                    // resets the count, and shows the reconnect message 500 ms later if tv_message
                    // exists.
                    if(sentFailedTimes>5){
                        Log.e(TAG,"Socket連線 发送失败 连接断开");
                        sentFailedTimes = 0;
                        QuaveniaApplication.getInstance().OA09isConnect =false;
                        mhandle1.postDelayed(new Runnable() {
                            public void run() {
                                if(tv_message!=null){
                                    tv_message.setVisibility(View.VISIBLE);
                                    tv_message.setText(mContext.getResources().getString(R.string.connect_quavenia_reconnect));
                                }
                            }
                        },500);
                    }
                }
            }
            }
        }
    };
    }

    /**
     * Keeps the reference it is given; the array is not copied.
     */
    public void RxData(byte[] data) {
        RX_data = data;

    }


    /**
     * Stops MyThread, drops mhandle so later connect results are not reported, and closes the TCP
     * socket. The UDP receivers are left running.
     */
    public void CloseSocket() throws InterruptedException {

        if(mThread!=null)
            mThread.isRun = false;
        if(mhandle!=null) {
            mhandle.removeMessages(0);
            mhandle = null;
        }
        if(clientSocket!=null){
            try {
                clientSocket.close();
                clientSocket=null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mNative!=null && mNative.TCP_C) {
            try {
                if (clientSocket.isConnected()) {
                    clientSocket.close(); // 关闭Socket
                    clientSocket = null;
                }

            } catch (Exception e) {

                e.printStackTrace();
                Log.e("text", "onDestroy()=" + e.toString());
            }

        }


    }

    /**
     * Replaces only the receiver whose connect flag is false. The thread-pool executor is used so
     * that both receivers run at once; AsyncTask's default serial executor would run them one
     * after the other.
     */
    public void Relink() {
        if (UDPSERVER.connect == false) {
            UDPSERVER = new UDP_RX(Update_UDP, 25000);
            UDPSERVER.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (UDPSERVER_RECT.connect == false) {
            UDPSERVER_RECT = new UDP_RX(Update_RECT_UDP, 26000);
            UDPSERVER_RECT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    /**
     * Builds a 27-byte frame: the 8-byte "GPSOCKET" tag, six header bytes and, at offset 14, 13
     * payload bytes from sendData. The control argument is not read. When TCP_C is set the frame
     * goes over TCP through a new Connection thread; otherwise it goes to the native UDP client on
     * port 25000. Nothing is sent while mNative is null.
     */
    public void send_control(control c) {

        byte[] a = new byte[27];
        System.arraycopy(sendData.getTxData(), 0, a, 14, 13);

        a[0] = 'G'; // 0x47;
        a[1] = 'P'; //0x50;
        a[2] = 'S'; //0x53;
        a[3] = 'O'; //0x4f;
        a[4] = 'C'; //0x43;
        a[5] = 'K'; //0x4b;
        a[6] = 'E'; //0x45;
        a[7] = 'T'; //0x54;
        a[8] = 1; //active_test;
        a[9] = 0; //active_source;
        a[10] = (byte)-1; //cmd_source;
        a[11] = 0; //channel;
        a[12] = 0; //head;
        a[13] = 0; //start_node_id;
        if (mNative!=null) {
            if (mNative.TCP_C == true) {
                senddata_a = a;
                thread = new Thread(Connection());
                thread.start();
            }
            else {
                try {
                    mNative.nativeStartUdpClient(Server_IP, 25000, a);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Same frame as send_control, but always sent over TCP, whatever TCP_C holds and whether or
     * not mNative exists.
     */
    public void send_control_set(control c) {

        Log.i(TAG, "MyThread send_control_set：");
        byte[] a = new byte[27];
        System.arraycopy(sendData.getTxData(), 0, a, 14, 13);

        a[0] = 'G'; // 0x47;
        a[1] = 'P'; //0x50;
        a[2] = 'S'; //0x53;
        a[3] = 'O'; //0x4f;
        a[4] = 'C'; //0x43;
        a[5] = 'K'; //0x4b;
        a[6] = 'E'; //0x45;
        a[7] = 'T'; //0x54;
        a[8] = 1; //active_test;
        a[9] = 0; //active_source;
        a[10] = (byte)-1; //cmd_source;
        a[11] = 0; //channel;
        a[12] = 0; //head;
        a[13] = 0; //start_node_id;
        senddata_a = a;
        thread = new Thread(Connection());
        thread.start();
    }


    /**
     * Maps each 0..1000 stick value to 0..255 and caps it at 0xff: 1000 gives 255 and 500 gives
     * 127.
     */
    byte[] ctrl_packet(control c) {
        control out = new control();

        out.lift = (int) ((float) c.lift * 255.0 / 1000.0);
        out.lift = Math.min(out.lift, 0xff);
        out.yaw = (int) ((float) c.yaw * 255.0 / 1000.0);
        out.yaw = Math.min(out.yaw, 0xff);
        if (c.up_down!=500)
            RA =1;
        else RA =1;
        // The result keeps its side of the 0x7f centre, scaled by RA. With RA at 1 both branches
        // return the value unchanged, e.g. 200 gives (200-127)*1+127 = 200.
        out.up_down = (int) ((float) c.up_down * 255.0 / 1000.0);
        out.up_down = Math.min(out.up_down, 0xff);
        if (out.up_down >= 0x7f)
            out.up_down = (int) ((out.up_down - 0x7f) * RA) + 0x7f;
        else
            out.up_down = 0x7f - (int) ((0x7f - out.up_down) * RA);

        if (c.left_right!=500)
            RA =1;
        else RA =1;
        out.left_right = (int) ((float) c.left_right * 255.0 / 1000.0);
        out.left_right = Math.min(out.left_right, 0xff);
        if (out.up_down >= 0x7f)
            out.left_right = (int) ((out.left_right - 0x7f) * RA) + 0x7f;
        else
            out.left_right = 0x7f - (int) ((0x7f - out.left_right) * RA);
        byte[] cmd = new byte[13];


        // Bytes 0, 1, 3 and 4 hold the low bytes of lift, yaw, up_down and left_right. Byte 2
        // takes the high nibbles of lift and yaw, and byte 5 those of up_down and left_right.
        // After the 0xff cap these nibbles are zero for inputs from 0 to 1000.
        cmd[0] = (byte)(out.lift & 0xFF);
        cmd[2] = (byte)((out.lift & 0xF00)/0x10);
        cmd[1] = (byte) (out.yaw & 0xFF);
        cmd[2] |= (byte)((out.yaw & 0xF00)/0x100);
        cmd[3] = (byte) (out.up_down & 0xFF);
        cmd[4] = (byte) (out.left_right & 0xFF);
        cmd[5] =  (byte)((out.up_down & 0xF00)/0x10);
        cmd[5] |=  (byte)((out.left_right & 0xF00)/0x100);
        cmd[6] = (byte) 0x01;
        cmd[7] = (byte) 0;
        cmd[8] = (byte) 0;
        cmd[9] = (byte) 0;
        cmd[10] = (byte) 0;
        cmd[11] =(byte) 0;

        // The checksum XORs 0x5a with bytes 0 to 11 and keeps the low 8 bits in byte 12.
        int check_sum = cmd[0]^0x5a^cmd[1]^cmd[2]^cmd[3]^cmd[4]^cmd[5]
                ^cmd[6]^cmd[7]^cmd[8]^cmd[9]^cmd[10]^cmd[11];
        cmd[12] = (byte) check_sum;
        return cmd;
    }

    /**
     * Builds the 13-byte command payload that send_cmd copies into its frame. Byte 13 is allocated
     * but not copied.
     */
    byte[] cmd_packet(int cmd_id) {
        byte[] cmd = new byte[14];
        Rect d_rect = new Rect();
        byte[] buf;
        cmd[0] = (byte)0xf4;
        cmd[2] = (byte)0xf4;
        cmd[1] = (byte)0x11;
        cmd[3] = (byte)0xf4;
        cmd[4] = (byte)0xf4;
        cmd[5] = (byte)0x11;
        cmd[6] = (byte)0x01; // Flag
        cmd[7] = (byte)0; // cmd_set
        cmd[8] = (byte)0; // cmd_id
        cmd[9] = (byte)0; // Data
        cmd[10] = (byte)0; // Data
        cmd[11] = (byte)0; // Data

        float Z_x = (float) width / 1280;
        float Z_y = (float) height / 720;

        // Converts ret_temp from view pixels back to the 1280x720 space: in a 1920-wide view, a
        // left of 480 becomes 320. A zero width or height makes the factor zero, and the float
        // division then gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or
        // 0.
        d_rect.left = (int) (ret_temp.left / Z_x);
        d_rect.bottom = (int) (ret_temp.bottom / Z_y);
        d_rect.right = (int) (ret_temp.right / Z_x);
        d_rect.top = (int) (ret_temp.top / Z_y);

        // low two bytes of each value, little endian
        buf = ByteBuffer.allocate(4).putInt(d_rect.left).array();
        // ByteBuffer is big-endian, so buf[3] is the lowest byte and buf[2] the next one: a left
        // of 300 (0x012C) gives cmd[8]=0x2C and cmd[9]=0x01. Width and height, taken as right-left
        // and top-bottom, overwrite the header bytes 0 to 3.
        cmd[8] =  buf[3];
        cmd[9] =  buf[2];
        buf = ByteBuffer.allocate(4).putInt(d_rect.bottom).array();
        cmd[10] =  buf[3];
        cmd[11] =  buf[2];

        buf = ByteBuffer.allocate(4).putInt(d_rect.right-d_rect.left).array();
        cmd[0] =  buf[3];
        cmd[1] =  buf[2];
        buf = ByteBuffer.allocate(4).putInt(d_rect.top-d_rect.bottom).array();
        cmd[2] =  buf[3];
        cmd[3] =  buf[2];

        // Cleared for every command, so only a take-picture command leaves the picture wait
        // active.
        Take_sund_flag = 0;
        // Rectangle commands OR a flag bit into byte 6 and keep the coordinates. Drone commands
        // set bit 0x80 and replace byte 8, the low byte of left, with their opcode.
        switch (cmd_id) {
            case GPFINGER_RECT_CONFIRM:
                cmd[6] |= (byte)0x08;

                break;
            case GPFINGER_RECT_CANCEL:
                cmd[6] |= (byte)0x04;
                CLEAR_RECT = true;
                break;
            case GPFINGER_DRONE_TAKE_OFF:
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x11;
                break;
            case GPFINGER_DRONE_LANDING:
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x10;
                break;
            case GPFINGER_DRONE_STOP:
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x13;
                break;
            case GPFINGER_DRONE_CALIBILITY:
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x17;
                break;
            case GPFINGER_DRONE_CAL:
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x14;
                break;
            case GPFINGER_DRONE_JPC_ACK:
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x15;
                break;
            case GPFINGER_DRONE_JPC_TAKE:
                Take_sund_flag = 1;
                cmd[6] |= (byte)0x80;
                cmd[8] = (byte)0x16;
                break;
            default:
                break;
        }
        int check_sum = cmd[0]^0x5a^cmd[1]^cmd[2]^cmd[3]^cmd[4]^cmd[5]
                ^cmd[6]^cmd[7]^cmd[8]^cmd[9]^cmd[10]
                ^cmd[11];
        cmd[12] = (byte) check_sum;
        return cmd;
    }

    /**
     * Sends a 54-byte frame with head byte 1, carrying the ten acknowledgement indexes as 40 bytes
     * from offset 14. The send happens only when TCP_C is set. If mNative is still null, a native
     * client and a fresh socket are made first. semaphore must already exist, so startrun has to
     * run before this.
     */
    public void send_JPG_UPDATE() throws InterruptedException {
        Log.i(TAG, "MyThread send_JPG_UPDATE：");
        try {
            semaphore.acquire();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }



        byte[] a = new byte[54];

        a[0] = 'G'; // 0x47;
        a[1] = 'P'; //0x50;
        a[2] = 'S'; //0x53;
        a[3] = 'O'; //0x4f;
        a[4] = 'C'; //0x43;
        a[5] = 'K'; //0x4b;
        a[6] = 'E'; //0x45;
        a[7] = 'T'; //0x54;
        a[8] = 1; //active_test;
        a[9] = 0; //active_source;
        a[10] = (byte)-1; //cmd_source;
        a[11] = 0; //channel;
        a[12] = 1; //head;
        a[13] = 0; //start_node_id;
        // Packs the ten ints into 40 bytes; the byte order is whatever Utils.int2byte uses.
        System.arraycopy(Utils.int2byte(JPG_AKC_index), 0, a, 14, 10 * 4);
        if ((mNative == null)) {
            mNative = new Native(Alog);
            mNative.nativesocketThreadsinit();
            clientSocket = new Socket();
        }
        if (mNative.TCP_C == true) {
            senddata_a = a;
            thread = new Thread(Connection());
            thread.start();
            old_a = Arrays.copyOf(a, 54);
        }
        semaphore.release();

    }

    /**
     * Wraps cmd_packet(cmd_id) in the 27-byte GPSOCKET packet and sends it over TCP only.
     * startrun must have run first, or semaphore is null.
     */
    public void send_cmd(int cmd_id) throws InterruptedException {
        Log.i(TAG, "MyThread send_cmd："+GP_UI_STATUS);
        try {
            semaphore.acquire();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }

        // Frame layout as in send_control, with the 13-byte payload from cmd_packet in place of
        // sendData's bytes.
        byte[] a = new byte[27];

        byte[] b = cmd_packet(cmd_id);
        System.arraycopy(b, 0, a, 14, 13);

        a[0] = 'G'; // 0x47;
        a[1] = 'P'; //0x50;
        a[2] = 'S'; //0x53;
        a[3] = 'O'; //0x4f;
        a[4] = 'C'; //0x43;
        a[5] = 'K'; //0x4b;
        a[6] = 'E'; //0x45;
        a[7] = 'T'; //0x54;
        a[8] = 1; //active_test;
        a[9] = 0; //active_source;
        a[10] = (byte)-1; //cmd_source;
        a[11] = 0; //channel;
        a[12] = 0; //head;
        a[13] = 0; //start_node_id;
        if ((mNative == null)) {
            mNative = new Native(Alog);
            mNative.nativesocketThreadsinit();
            clientSocket = new Socket();
        }
        if (mNative.TCP_C == true) {
            senddata_a = a;
            thread = new Thread(Connection());
            thread.start();
            old_a = Arrays.copyOf(a, 27);
        }

        semaphore.release();


    }

    void clean_rect() {
        px = 0;
        py = 0;
        py_end = 0;
        px_end = 0;
    }

    public void show_bt() {
        mbOK.setVisibility(View.VISIBLE);
        mbcancel.setVisibility(View.VISIBLE);
    }

    public void hide_bt() {
        mbOK.setVisibility(View.INVISIBLE);
        mbcancel.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up shared state in order: the semaphore, a translucent surface drawn on top of the
     * video, the sound players and audio manager, and Alog = this, which the handlers and Native
     * use. After that it creates the native client, makes a connect-only TCP attempt when TCP_C is
     * set, and starts each UDP receiver unless one already exists.
     */
    public void startrun() {
        mLSurfaceView.setWillNotDraw(false);
        semaphore = new Semaphore(1);

        Log.e("AlogInterface", "width:" + width + "height:" + height);

        mLSurfaceView.getHolder().setFixedSize(width,height);
        mLSurfaceView.setZOrderOnTop(true);
        mLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        mp = MediaPlayer.create(mContext, R.raw.take);
        mp_lock= MediaPlayer.create(mContext, R.raw.lock);
        mp_lost= MediaPlayer.create(mContext, R.raw.lost);
        mp_right= MediaPlayer.create(mContext, R.raw.right);
        mp_left= MediaPlayer.create(mContext, R.raw.left);
        mp_landing= MediaPlayer.create(mContext, R.raw.landing);
        mger =(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        Alog = this;
        if (mNative == null)
        {
            mNative = new Native(Alog);
            mNative.nativesocketThreadsinit();
        }

        toneGenerator=new ToneGenerator(AudioManager.STREAM_MUSIC,
                100);
        if (mNative!=null && mNative.TCP_C) {
            thread = new Thread(Connection());
            thread.start();
        }
        if (UDPSERVER==null) {
            UDPSERVER = new UDP_RX(Update_UDP, 25000);
            UDPSERVER.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        if (UDPSERVER_RECT==null) {
            UDPSERVER_RECT = new UDP_RX(Update_RECT_UDP, 26000);
            UDPSERVER_RECT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Replaces the drawing loop: clears the old thread's flag, waits 50 ms so it can leave its
     * loop, then starts a new MyThread. Alog is set only by startrun, so startrun must have run
     * first.
     */
    public void start_control() {
        Uppower = 0;
        Downpower = 0;
        Leftpower = 0;
        Rightpower = 0;
        SurfaceHolder holder = mLSurfaceView.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        if (this.mThread != null) {
            this.mThread.isRun = false;
        }

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mThread = null;
        this.mThread = new MyThread(holder, true);
        this.mThread.isRun = true;
        Alog.setRun(true);
        L_send = false;
        R_send = false;
        mThread.start();

    }

    /**
     * Only true has an effect: it restarts the one-update delay ring and empties the target, palm
     * and fist rectangles.
     */
    public void turn_on_off_conftrollayout(boolean mode) {
        if (mode) {
            Rect_count = 0;
            Rect_count_delay = 0;
            rect_udp = new Rect(0,0,0,0);
            rect_P1_udp.setEmpty();
            rect_P2_udp.setEmpty();
            rect_F_udp.setEmpty();
        }
    }

    /**
     * Drops any existing socket, takes the server address from the Wi-Fi DHCP info, stores h to
     * receive connect results (4 for connected, 3 for failed), and starts a connect-only send when
     * no frame has been built yet.
     */
    public void connectFly(Handler h, Context con){
        if(clientSocket!=null) {
            try {
                clientSocket.close();
                clientSocket = null;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        WifiManager wifiService = (WifiManager)con.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiService.getDhcpInfo();
        Server_IP=intToIp(dhcpInfo.serverAddress);
        mhandle = h;
        thread = new Thread(Connection());
        thread.start();
    }

    /**
     * The lowest byte of i becomes the first field, matching the byte order of DhcpInfo's int
     * addresses: 0x04030201 gives the fields 1, 2, 3, 4 in that order.
     */
    public String intToIp(int i) {

        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

}
