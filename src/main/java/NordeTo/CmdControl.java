/*
 * Builds fixed-length command frames and writes them over one shared TCP socket. send_cmd asks
 * cmd_packet for a body made from the command code and the selected rectangle, which is scaled
 * from the view size to 1280 by 720. It puts a 14-byte header in front and hands the frame to a
 * new thread made by Connection. The first send connects the socket to Server_IP and port, and
 * later sends reuse it. width, height, Server_IP and ret_temp must be set on the shared instance
 * before sending.
 */
package NordeTo;

import android.graphics.Rect;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class CmdControl {
    public static final int GPFINGER_RECT_GetPosition = 0;
    public static final int GPFINGER_RECT_CONFIRM = 1;
    public static final int GPFINGER_RECT_CANCEL = 2;
    public static final int GPFINGER_RECT_UPDATE = 3;
    public static final int GPFINGER_DRONE_TAKE_OFF = 4;
    public static final int GPFINGER_DRONE_LANDING= 5;
    public static final int GPFINGER_RECT_GetPosition_AUTO=6;
    public static final int GPFINGER_DRONE_CAL = 7;
    public static final int GPFINGER_DRONE_STOP=8;
    public static final int GPFINGER_DRONE_JPC_ACK=9;
    public static final int GPFINGER_DRONE_JPC_TAKE=10;
    public static final int GPFINGER_DRONE_CALIBILITY = 15;
    public static final int CMD_FROM_UI_TAKE_PICTURE=16;
    private final String TAG = "CmdControl";
    public Integer lock_image;
    public Integer lock_image_disable;
    public Integer lockface_image;
    public Integer lockface_image_disable;
    public Integer lockface2_image;
    public Integer lockface2_image_disable;

    /**
     * One permit, so frame building in send_cmd runs for one caller at a time; the socket write is
     * serialized separately by the monitor in Connection.
     */
    public Semaphore semaphore = new Semaphore(1);
    /**
     * View size in pixels that cmd_packet scales from; a zero here makes the scale 0 and the
     * division infinite, which the int cast turns into Integer.MAX_VALUE.
     */
    public int width;
    public int height;
    public String Server_IP ;
    public int port = 8081;
    public int Swidth;
    byte old_a[] = new byte[27];
    boolean rx_flag = false;
    boolean trace_draw = false;
    byte[] RX_data = null;
    byte[] senddata_a = null;
    byte[] jpg_check_data = new byte[10];
    int[] jpg_check_data_index = {1000, 3000, 60000, 70000, 80000, 23456, 89123, 80164, 8050, 18890};
    int[] JPG_AKC_index = new int[10];
    /**
     * Selected rectangle in view pixels, read by cmd_packet on every send; this class never writes
     * it.
     */
    Rect ret_temp = new Rect();
    /**
     * Set to 1 by cmd_packet for GPFINGER_DRONE_JPC_TAKE and back to 0 for every other command.
     */
    int Take_sund_flag = 0;
    public boolean CLEAR_RECT = false;


    private static CmdControl Instance = null;

    private Thread thread;
    private Socket clientSocket;






    /**
     * Creates the instance on the first call and returns the same one afterwards, so settings made
     * by one caller are seen by every sender.
     */
    public static CmdControl getInstance(){
        if (Instance == null) {
            Instance = new CmdControl();
        }
        return Instance;
    }


    /**
     * Stores the frame in senddata_a for Connection to capture and starts one new thread per call;
     * it returns before the bytes are written, so callers get no write result.
     */
    public void send_cmd(int data)throws InterruptedException
    {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Frame layout: bytes 0-7 a fixed tag, 8-13 further header bytes, and 14-26 the first 13
        // bytes of cmd_packet, so its checksum lands at index 26.
        byte[] a = new byte[27];
        a[0] = 0x47;  a[1] = 0x50;  a[2] = 0x53;  a[3] = 0x4f;  a[4] = 0x43;  a[5] = 0x4b;  a[6] = 0x45;  a[7] = 0x54;
        a[8] = 0x01;  a[9] = 0x00;  a[10] = (byte)0xff; a[11] = 0x00;
        a[12] = 0x00; a[13] = 0x00;
        System.arraycopy(cmd_packet(data), 0, a, 14, 13);

        if(clientSocket == null) {
            clientSocket = new Socket();
        }
        senddata_a = a;

        thread = new Thread(Connection());
        thread.start();
        old_a = Arrays.copyOf(a, 27);

        semaphore.release();
    }

    /**
     * Returns a 14-byte body: 0-1 rectangle width, 2-3 height, 4-5 fixed flag bytes, 6 type and
     * command flags, 7 zero, 8-9 left, 10-11 bottom, 12 checksum; the flag values first written to
     * 0-3 are overwritten by the size.
     */
    byte[] cmd_packet(int data)
    {
        byte cmd[] = new byte[14];
        Rect ret = new Rect();

        //flag
        cmd[0] = (byte)0xf4;  cmd[2] = (byte)0xf4;
        cmd[1] = 0x11;        cmd[3] = (byte)0xf4;
        cmd[4] = (byte)0xf4;  cmd[5] = 0x11;

        //type
        cmd[6] = 0x01;

        //data
        cmd[7] =  0;     cmd[8] =  0;  cmd[9] = 0;
        cmd[10] = 0;     cmd[11] = 0;

        // Maps view pixels onto 1280 by 720: with width 640 the scale is 0.5, so a left edge of
        // 100 becomes 200.
        float scale_width = (float)width/1280;
        float scale_height = (float)height/720;

        ret.left = (int)(ret_temp.left/scale_width);
        ret.bottom = (int)(ret_temp.bottom/scale_height);
        ret.right = (int)(ret_temp.right/scale_width);
        ret.top = (int)(ret_temp.top/scale_height);

        // ByteBuffer writes big-endian, so [3] is the low byte and [2] the next: left 300 (0x012C)
        // gives cmd[8] 0x2C and cmd[9] 0x01, and only the low 16 bits survive.
        byte[] left        = ByteBuffer.allocate( 4 ).putInt( ret.left ).array();
        cmd[9]  = left[2];
        cmd[8]  = left[3];

        byte[] bottom      = ByteBuffer.allocate( 4 ).putInt( ret.bottom ).array();
        cmd[11] = bottom[2];
        cmd[10] = bottom[3];

        byte[] RzWidth     = ByteBuffer.allocate( 4 ).putInt( ret.right - ret.left ).array();
        cmd[1] = RzWidth[2];
        cmd[0] = RzWidth[3];

        byte[] RzHeight    = ByteBuffer.allocate( 4 ).putInt( ret.top   - ret.bottom ).array();
        cmd[3] = RzHeight[2];
        cmd[2] = RzHeight[3];

        Take_sund_flag = 0;
        Log.d(TAG,"cmd:" +  data);

        // Codes without a case, such as GPFINGER_RECT_UPDATE, keep type byte 0x01 and send the
        // rectangle-only body, like the two position requests.
        switch (data) {

            // Drone commands set the 0x80 type bit and put their code in byte 8, replacing the low
            // byte of left.
            case GPFINGER_DRONE_CALIBILITY:
                cmd[6] |= 0x80;
                cmd[8] = 0x17; //cmd
                break;

            case GPFINGER_RECT_CONFIRM:
                cmd[6] |= 0x08;
                break;
            case GPFINGER_RECT_CANCEL:
                cmd[6] |= 0x04;
                CLEAR_RECT=true;
                break;
            case GPFINGER_DRONE_TAKE_OFF:
                cmd[6] |= 0x80;
                cmd[8] = 0x11; //cmd
                break;
            case GPFINGER_DRONE_LANDING:
                cmd[6] |= 0x80;
                cmd[8] = 0x10; //cmd
                break;
            case GPFINGER_DRONE_CAL:
                cmd[6] |= 0x80;
                cmd[8] = 0x14; //cmd
                break;
            case GPFINGER_DRONE_STOP:
                cmd[6] |= 0x80;
                cmd[8] = 0x13; //cmd
                break;
            case GPFINGER_DRONE_JPC_ACK:
                cmd[6] |= 0x80;
                cmd[8] = 0x15; //cmd
                break;
            case GPFINGER_DRONE_JPC_TAKE:
                cmd[6] |= 0x80;
                cmd[8] = 0x16; //cmd
                Take_sund_flag = 1;
                break;
            case GPFINGER_RECT_GetPosition:
                Log.d(TAG,"GPFINGER_RECT_GetPosition");
                break;
            case GPFINGER_RECT_GetPosition_AUTO:
                Log.d(TAG,"GPFINGER_RECT_GetPosition_AUTO");
                break;
        }

        // checksum over the first 12 bytes, seeded with 0x5a
        cmd[12] = (byte)(cmd[0] ^ 0x5a ^ cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5] ^ cmd[6] ^ cmd[7] ^ cmd[8] ^ cmd[9] ^ cmd[10] ^ cmd[11]);

        return cmd;
    }

    /**
     * Made for every send, with the frame senddata_a holds then. Connects on first use with a 2 s
     * timeout, then waits 100 ms before writing. One send at a time uses the socket. A failed
     * connect is only logged and drops the socket, so the next send connects a new one; the write
     * that follows then throws and is only logged too.
     */
    private Runnable Connection() {
        // Captured when the runnable is made, so a later send_cmd that replaces the field does not
        // change what this thread writes.
        final byte[] senddata_a = this.senddata_a;
        return new Runnable() {
        @Override
        public void run() {
            // Threads waiting on this monitor are not queued fairly, so frames sent close together
            // can leave in any order.
            synchronized (CmdControl.this) {
            if(clientSocket == null)
                clientSocket = new Socket();
            if(!(clientSocket.isConnected())){

                try {
                    clientSocket.connect(new InetSocketAddress(InetAddress.getByName(Server_IP),port),2000);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("text", "Socket連線=" + e.toString());
                    // a failed connect closes the socket
                    clientSocket = null;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(senddata_a != null)
            {
                try {
                    DataOutputStream out = new DataOutputStream(clientSocket.getOutputStream());

                    out.write(senddata_a);

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }
        }
    };
    }


}
