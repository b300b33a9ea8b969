/*
 * Listens for datagrams on one UDP port in the background and turns each into a Handler message
 * whose bundle key "trun" holds an event code. Packets that start with a known ASCII prefix are
 * control or status events, and some of them carry rectangle, data, signal or version values. A
 * "JPG" header packet starts an image transfer, and while it runs every other packet is a numbered
 * chunk copied into a buffer. Arrival is tracked in the ACK_index bitmask. A finished image is
 * copied to JPG_Data and announced with UDP_EVENT_JPG_DONE, while gaps or a failed final check
 * post UDP_EVENT_JPG_UPDATE.
 */
package NordeTo;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.peltarix.CVGoPlusDrone.wifi.ReceiveData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

public class UDP_RX extends AsyncTask<Void, Void, Void> {
    private ReceiveData recData = ReceiveData.getInstance();
    Handler handler;
    String dstAddress;
    int dstPort;
    String response = "";
    TextView textResponse;
    OutputStream os;
    byte[] sendBuffer,Temp_JPG_Data,JPG_Data,RX_Data;
    int jpg_size = 0;
    /**
     * Payload size of every chunk but the final one; each datagram buffer holds this plus 260
     * bytes.
     */
    public static final int JPG_PACKET_SIZE = 10240;
    int jpg_index = 0;
    int jpg_loop_count = 0;
    int resend_flag = 0;
    public static final int UDP_EVENT_CV_UNLOCK = 0;
    public static final int UDP_EVENT_CV_LOCK = 1;
    public static final int UDP_EVENT_TAKEPICTURE = 2;
    public static final int UDP_EVENT_ACK=3;
    public static final int UDP_EVENT_LANDING = 4;
    public static final int UDP_EVENT_JPG_DONE = 5;
    public static final int UDP_EVENT_DISABLE_FACE = 7;
    public static final int UDP_EVENT_TURN_RIGHT = 8;
    public static final int UDP_EVENT_TURN_LEFT = 9;
    public static final int UDP_EVENT_UPDATE_RECT =10;
    public static final int UDP_EVENT_RX_DATA =11;
    public static final int UDP_EVENT_JPG_UPDATE =12;
    public static final int UDP_CAERMA_VERSION =13;
    public static final int WIFISIGNAL =14;
    /**
     * Bitmask of received chunks, 32 per int, so at most 320 chunks per image; chunk 37 is bit 5
     * of word 1.
     */
    int[] ACK_index = new int[10];
    int[] LOST_index = new int[10];
    Rect rect = new Rect();
    Rect rect_PR = new Rect();
    Rect rect_PL = new Rect();
    Rect rect_F = new Rect();
    Socket socket = null;
    AlogInterface Alog = null;
    boolean connect = true;
    boolean send = false;
    boolean JPG_RX = false;
    boolean isPause = false;
    /**
     * Index of the previous chunk, -1 before the first; it is reset only when an image completes,
     * so chunk 0 of an image that follows an unfinished one also posts JPG_UPDATE.
     */
    int least_index = -1;
    public static  boolean g_SAVEFILE_SD = false;

    public UDP_RX(Handler handler,int port){
        dstPort = port;
        this.handler = handler;
    }

    public void Client_link_send(byte[] input){
        sendBuffer = input;
        send = true;
    }

    /**
     * Runs on a background thread until receive throws or connect is cleared; every event goes to
     * handler as a message.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        DatagramSocket mSocket = null;
        try {
            mSocket = new DatagramSocket(dstPort);
            while (connect) {
                // packet.getData() returns this whole array, so the String and every offset below
                // cover all 10500 bytes, not only the received length.
                byte[] in = new byte[JPG_PACKET_SIZE+260];
                DatagramPacket packet = new DatagramPacket(in, in.length);

                mSocket.receive(packet);
                // Decoded only to test ASCII prefixes with indexOf(...) == 0; a valid chunk index
                // is at most 319, so its second byte is 0 or 1 and a chunk cannot begin with any
                // of the letter prefixes tested here.
                String data = new String(packet.getData());

                if (isPause){
                    continue;
                }

                if (data.indexOf("SAVEFILEAREA")==0){
                    // contains searches the whole decoded buffer, so any "SAVEFILEAREAS" in it
                    // sets the shared static flag.
                    if(data.contains("SAVEFILEAREAS"))
                    {
                        g_SAVEFILE_SD = true;
                    } else {
                        g_SAVEFILE_SD = false;
                    }
                    continue;

                } else if(data.indexOf("CV_UNLOCK")==0){
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("trun",UDP_EVENT_CV_UNLOCK );
                    msg.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(msg);

                    Log.i("UDP","CV_UNLOCK");
                    continue;
                } else if(data.indexOf("CV_LOCK")==0){
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("trun", UDP_EVENT_CV_LOCK);
                    msg.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(msg);

                    Log.i("UDP","CV_LOCK");
                    continue;
                } else if(data.indexOf("DISABLE_FACE")==0){
                Message msg = new Message();
                Bundle bundle = new Bundle();

                bundle.putInt("trun", UDP_EVENT_DISABLE_FACE);

                msg.setData(bundle);//將Bundle 設定給Message
                handler.sendMessage(msg);

                Log.i("UDP","DISABLE_FACE");
                continue;
            }else if(data.indexOf("TAKEPICTURE")==0){
                    Message msg = new Message();
                    Bundle bundle = new Bundle();

                    bundle.putInt("trun", UDP_EVENT_TAKEPICTURE);

                    msg.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(msg);

                    Log.i("UDP","TAKEPICTURE");
                    continue;
                } else if(data.indexOf("LANDING")==0){
                    Message msg = new Message();
                    Bundle bundle = new Bundle();

                    bundle.putInt("trun", UDP_EVENT_LANDING);

                    msg.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(msg);

                    Log.i("UDP","LANDING");
                    continue;
                }else if(data.indexOf("JPG")==0){

                    // Set before the checksum test; a bad header while jpg_index is nonzero leaves
                    // it true and falls through to the chunk code, where the letter bytes give an
                    // index that is negative or above jpg_loop_count, so the packet is skipped.
                    JPG_RX = true;
                    // Header check: 0x5a XORed with bytes 0-7 must equal byte 8.
                    byte check_sum = 0x5a;
                    for (int i=0;i<8;i++){
                        byte b = (byte) (packet.getData()[i] & 255) ;
                        check_sum = (byte)(check_sum ^ b);

                    }

                    byte temp = packet.getData()[8];
                    if (temp == check_sum) {

                        // Size is little-endian in bytes 4-7: bytes 0x10 0x27 0 0 give 10000.
                        jpg_size = ((packet.getData()[4] & 255)) | ((packet.getData()[5] &255 )<< 8)
                                | ((packet.getData()[6]&255 ) << 16) | ((packet.getData()[7]&255 ) << 24);

                        // The limit, 10*32*10240 = 3276800 bytes, keeps every chunk index inside
                        // the 320 bits of ACK_index.
                        if (jpg_size <= 0 || jpg_size > ACK_index.length * 32 * JPG_PACKET_SIZE) {
                            JPG_RX = false;
                            Log.i("UDP_JPG","JPG_SIZE_INVALID");
                            continue;
                        }

                        // A new header discards any image in progress; jpg_index is reset here but
                        // least_index is not.
                        JPG_Data = new byte[jpg_size];
                        Temp_JPG_Data = new byte[jpg_size];
                        for (int i=0;i<10;i++){
                            ACK_index[i] = 0;
                        }
                        // jpg_loop_count is the index of the final chunk: size 25000 gives 2, with
                        // chunk 2 holding 4520 bytes; 20480 divides evenly, so the count drops to
                        // 1 and chunk 1 is a full final chunk.
                        jpg_loop_count = jpg_size/JPG_PACKET_SIZE;

                        if (jpg_size%JPG_PACKET_SIZE==0)
                            jpg_loop_count--;

                        jpg_index = 0;
                        Log.d("UDP_JPG","CHECK_OK");
                        continue;
                    }else if (jpg_index == 0){
                        JPG_RX = false;
                        Log.i("UDP_JPG","PG_RX=false");
                        continue;
                    }
                }else if(data.indexOf("RECT")==0){
                    Message rectangle = new Message();
                    Bundle bundle = new Bundle();
                    // Four rectangles of 8 bytes each from offset 4, in this order, each holding
                    // little-endian 16-bit left, top, width and height.
                    Rect[] r = {rect,rect_PR,rect_PL,rect_F};
                    int l;
                    int index = 0;
                    for (Rect ret : r) {
                        l = 4+index*8;
                        ret.left = (((packet.getData()[l] & 0xff)) | ((packet.getData()[l+1] & 0xff) << 0x08));
                        ret.top = ((packet.getData()[l+2] & 0xff) | ((packet.getData()[l+3] & 0xff) << 0x08));
                        // Right and bottom are derived: bytes 10,0,20,0,100,0,50,0 give left 10,
                        // top 20, right 110, bottom 70.
                        ret.right = ret.left + ((packet.getData()[l+4] & 0xff) | ((packet.getData()[l+5] & 0xff) << 0x08));
                        ret.bottom = ret.top + ((packet.getData()[l+6] & 0xff) | ((packet.getData()[l+7] & 0xff) << 0x08));
                        index = index + 1;
                    }


                    // The rectangles are changed in place before the message is posted, and the
                    // message carries only the event code.
                    bundle.putInt("trun", UDP_EVENT_UPDATE_RECT);

                    rectangle.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(rectangle);

                    Log.i("UDP","RECT");
                    continue;

                } else if(data.indexOf("CV_RIGHT")==0){
                Message TURN_RIGHT = new Message();
                Bundle bundle = new Bundle();

                bundle.putInt("trun", UDP_EVENT_TURN_RIGHT);

                TURN_RIGHT.setData(bundle);//將Bundle 設定給Message
                handler.sendMessage(TURN_RIGHT);

                Log.i("UDP","TURN_RIGHT");
                continue;
            }else if(data.indexOf("CV_LEFT")==0){
                Message TURN_LEFT = new Message();
                Bundle bundle = new Bundle();

                bundle.putInt("trun", UDP_EVENT_TURN_LEFT);

                TURN_LEFT.setData(bundle);//將Bundle 設定給Message
                handler.sendMessage(TURN_LEFT);

                Log.i("UDP","TURN_LEFT");
                continue;
            }



                else if(data.indexOf("DATA")==0){

                // The eleven bytes after the 4-letter prefix go to ReceiveData before the message
                // is posted.
                RX_Data = new byte[11];
                System.arraycopy(packet.getData(),4,RX_Data,0,11);
                recData.setRxData(RX_Data);
                Message data_out = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("trun",UDP_EVENT_RX_DATA );
                data_out.setData(bundle);//將Bundle 設定給Message
                handler.sendMessage(data_out);

                    continue;
                } else if(data.indexOf("ACK")==0){

                Message msg = new Message();
                Bundle bundle = new Bundle();

                bundle.putInt("trun",UDP_EVENT_ACK );

                msg.setData(bundle);//將Bundle 設定給Message

                handler.sendMessage(msg);
                    Log.i("UDP","ACK");
                    continue;
                }else if(data.indexOf("WIFISIGNAL")==0){

                    Message wifisignal = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("trun",WIFISIGNAL );
                    // Byte 10, right after the 10-letter prefix, is passed as a signed byte, -128
                    // to 127.
                    bundle.putInt("wifisignal",packet.getData()[10]);
                    wifisignal.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(wifisignal);
                    Log.i("UDP","WIFISIGNAL："+packet.getData()[10]);
                    continue;
                }else if(data.indexOf("VERSION")==0){

                    Message version = new Message();
                    Bundle bundle = new Bundle();
                    // Version is little-endian 16-bit in bytes 7 and 8, after the 7-letter prefix:
                    // 0x05 0x01 gives 261.
                    int version_int = (((packet.getData()[7] & 0xff)) | ((packet.getData()[8] & 0xff) << 0x08));
                    bundle.putInt("trun",UDP_CAERMA_VERSION );
                    bundle.putInt("version",version_int);
                    version.setData(bundle);//將Bundle 設定給Message
                    handler.sendMessage(version);
                    continue;
                }

            // anything else is a JPG chunk: 4-byte index followed by the payload
            if (JPG_RX) {

                // Chunk index is little-endian 32-bit in bytes 0-3, and the payload starts at byte
                // 4.
                jpg_index = (((packet.getData()[0] & 0xff)) | ((packet.getData()[1] & 0xff) << 0x08)
                        | ((packet.getData()[2] & 0xff) << 0x10) | ((packet.getData()[3] & 0xff) << 0x18));

                // Drops indexes outside 0..jpg_loop_count and chunks that arrive after an image
                // completed, when Temp_JPG_Data is null.
                if (jpg_index < 0 || jpg_index > jpg_loop_count || Temp_JPG_Data == null || JPG_Data == null) {
                    continue;
                }

                ACK_index[jpg_index/32] = ACK_index[jpg_index/32] | (1<<(jpg_index%32));

                // Posts JPG_UPDATE whenever a chunk is not the direct successor of the previous
                // one, for example 5 after 3, or 2 after 7.
                if ((jpg_index - least_index)!=1) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();

                    bundle.putInt("trun",UDP_EVENT_JPG_UPDATE );

                    msg.setData(bundle);//將Bundle 設定給Message

                    handler.sendMessage(msg);
                    Log.i("UDP","JPG_UPDATE");
                }
                least_index = jpg_index;
                if (jpg_index < jpg_loop_count) {
                    System.arraycopy(packet.getData(), 4, Temp_JPG_Data, jpg_index*JPG_PACKET_SIZE, JPG_PACKET_SIZE);

                    boolean full_jpg = true;
                    int full_jpg1 = 0;
                    // Checks every bit 0..jpg_loop_count and logs each missing index; full_jpg1
                    // only ensures full_jpg is cleared once.
                    for (int i = 0; i < (jpg_loop_count+1); i++) {
                        int index = i/32;
                        if ((ACK_index[index] & (1<<(i%32))) == 0){
                            if ((full_jpg1 == 0)){
                                full_jpg = false;
                                full_jpg1++;
                            }

                            Log.d("UDP_JPG","JPG_MISS_INDEX=" +  String.valueOf(i));
                        }
                    }



                    // The last byte lies in the final chunk, so this branch finishes an image only
                    // when the final chunk arrived before some full chunk.
                    if (Temp_JPG_Data[jpg_size-1] == (byte)0xd9 && (full_jpg)){

                        System.arraycopy(Temp_JPG_Data, 0, JPG_Data, 0, jpg_size);
                        Temp_JPG_Data = null;
                        Message done = new Message();
                        Bundle bundledone = new Bundle();
                        bundledone.putInt("trun",UDP_EVENT_JPG_DONE );
                        done.setData(bundledone);//將Bundle 設定給Message
                        handler.sendMessage(done);

                        Log.i("UDP_JPG","JPG_DONE");

                        for (int i=0;i<10;i++){
                            ACK_index[i] = 0;
                        }

                        JPG_RX = false;
                        jpg_loop_count = 0;
                        full_jpg = false;
                        least_index = -1;

                    }
                }else {

                    // last chunk: whatever remains after the full chunks
                    int last_offset = jpg_loop_count * JPG_PACKET_SIZE;
                    // For size 25000 with jpg_loop_count 2, last_offset is 20480 and 4520 bytes
                    // are copied.
                    System.arraycopy(packet.getData(), 4, Temp_JPG_Data, last_offset, jpg_size - last_offset);
                    System.arraycopy(Temp_JPG_Data, 0, JPG_Data, 0, jpg_size);
                    Log.d("UDP_JPG","Least");

                    boolean full_jpg = true;
                    int full_jpg1 = 0;
                    for (int i = 0; i < (jpg_loop_count+1); i++) {
                        int index = i/32;
                        if ((ACK_index[index] & (1<<(i%32))) == 0){
                            if (full_jpg1 == 0){
                                full_jpg = false;
                                full_jpg1++;
                            }

                            Log.d("UDP_JPG","JPG_MISS_INDEX=" +  String.valueOf(i));
                        }
                    }


                    // If the final byte or the bitmask check fails, JPG_RX and the buffer stay as
                    // they are, so later chunks can still complete the image through the branch
                    // above.
                    if (JPG_Data[jpg_size-1] == (byte)0xd9 && (full_jpg) ){

                        Message done = new Message();
                        Bundle bundledone = new Bundle();
                        bundledone.putInt("trun",UDP_EVENT_JPG_DONE );
                        done.setData(bundledone);//將Bundle 設定給Message
                        handler.sendMessage(done);

                        Log.i("UDP_JPG","JPG_DONE");
                        Temp_JPG_Data = null;
                        for (int i=0;i<10;i++){
                            ACK_index[i] = 0;
                        }

                        JPG_RX = false;
                        jpg_loop_count = 0;
                        full_jpg = false;
                        least_index = -1;

                    }else {
                        Log.d("UDP_JPG","FAILE");
                        Message msg = new Message();
                        Bundle bundle = new Bundle();

                        bundle.putInt("trun",UDP_EVENT_JPG_UPDATE );

                        msg.setData(bundle);//將Bundle 設定給Message

                        handler.sendMessage(msg);
                        Log.i("UDP","JPG_UPDATE");
                    }

                }



            }


        }
        }catch (SocketException e) {
            e.printStackTrace();
            connect = false;
        }catch (IOException e) {
            connect = false;
            e.printStackTrace();
        }finally {
            connect = false;
            // frees the port for the receiver Relink puts in this one's place
            if (mSocket != null) {
                mSocket.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

}
