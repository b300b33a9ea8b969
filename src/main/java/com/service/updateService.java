/*
 * Checks a remote server for newer camera and drone firmware and announces them over EventBus.
 * Each handled intent queues two Volley GET requests for XML version descriptors. Each response is
 * decoded, pull-parsed into an UpdateInfo and passed to getUpdateData. getUpdateData compares the
 * server version with versions saved in SharedPreferences and posts 666 (camera) or 667 (drone)
 * when the server's is higher. Results arrive through Volley callbacks after onHandleIntent has
 * already returned.
 */
package com.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quavenia.phone.pocketdrone.bean.UpdateInfo;
import com.quavenia.phone.pocketdrone.utils.SharedPreferencesUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class updateService extends IntentService {

    /*
     * 从指定的服务器下载记录版本的xml文件，下载下来解析，
     * 与当前版本进行比较，如果大于当前版本，则提示更新
     * */
    private String TAG = updateService.class.getSimpleName();
    /**
     * Reassigned by every parseXML call, so the field keeps only the most recently created queue.
     */
    private RequestQueue requestQueue;
    public updateService() {
        super("updateService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Both requests are only queued here; their responses can arrive in either order,
        // depending on the network.
        getNewestCameraVersion();
        getNewestDroneVersion();
    }

    private void getNewestCameraVersion() {
        // The host comes from the JVM system property pocketoa.update.host, or the default host
        // when that property is unset.
        parseXML("http://" + System.getProperty("pocketoa.update.host", "www.update-server.example") + "/update/oa09_camera/camOA09.xml");
    }

    private void getNewestDroneVersion() {
        parseXML("http://" + System.getProperty("pocketoa.update.host", "www.update-server.example") + "/update/oa09_fly/flyOA09.xml");
    }


    /**
     * Creates a fresh request queue with this service as context and sends a GET for the given
     * URL; all later work happens in the listener.
     */
    private void parseXML(String url) {
        //创建请求队列
        requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                try {
                    //按照指定的格式接收数据
                    String infos = new String(s.getBytes("ISO-8859-1"), "utf-8");

                    if (!TextUtils.isEmpty(infos)) {
                        UpdateInfo updateInfo = parseXMLData(infos);
                        // Null means no <update> element was reached, so no comparison runs for
                        // this response.
                        if (updateInfo == null) {
                            return;
                        }
                        Log.e(TAG, "onResponse: --->updateInfo=="+updateInfo.toString() );
                        // getUpdateData chooses camera or drone handling by the descriptor's name
                        // field.
                        getUpdateData(updateInfo);
                    }

                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            // Request failures are dropped silently; no event is posted.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        requestQueue.add(stringRequest);
    }
    /**
     * Only start tags are examined, and a field is set only after an <update> tag has created the
     * object; a second <update> replaces it, discarding earlier values. Any exception, such as a
     * non-numeric <size>, ends the loop and returns whatever was built so far, so a "12a" size
     * leaves a later <url> unset.
     */
    private UpdateInfo parseXMLData(String data){
        UpdateInfo updateInfo = null;
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(data));
            int eventType = xmlPullParser.getEventType();
            String nodeName =null;
            while(eventType !=XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        nodeName = xmlPullParser.getName();
                        if ("update".equals(nodeName)) {
                            updateInfo = new UpdateInfo();
                        } else if ("time".equals(nodeName)) {
                            String time = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setTime(time);
                            }
                        } else if ("version".equals(nodeName)) {
                            String version = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setVersion(version);
                            }
                        } else if ("name".equals(nodeName)) {
                            String name = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setName(name);
                            }
                        } else if ("size".equals(nodeName)) {
                            String size = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setSize(Integer.parseInt(size));
                            }
                        } else if ("log".equals(nodeName)) {
                            String log = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setLog(log);
                            }
                        } else if ("url".equals(nodeName)) {
                            String url = xmlPullParser.nextText();
                            if (updateInfo != null) {
                                updateInfo.setUrl(url);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // nextText leaves the parser on the element's end tag, so next() moves past it.
                eventType = xmlPullParser.next();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return updateInfo;
    }

    /**
     * 比较服务器上的版本与已保存的在线版本或本地版本，有新版本时通过EventBus发送提示
     * （666：Camera，667：Drone）
     */
    private void getUpdateData(UpdateInfo updateInfo) {
        // A name containing "CAMOA09" selects the camera keys; any other name, including the drone
        // descriptor's, falls through to the drone keys.
        if (updateInfo.getName().contains("CAMOA09")) {
             /*Camera部分*/
            String cameraOnlineVersion = (String) SharedPreferencesUtils.getParam(this,
                    SharedPreferencesUtils.CAMERA_ONLINE_VERSION, "0");
            int cameraCurVersion = (int) SharedPreferencesUtils.getParam(this, SharedPreferencesUtils.CAMERA_VERSION_INT, 0);
            String camera_net_VERSION = updateInfo.getVersion();
            Log.e(TAG, "getUpdateData:-->CAMERA_ONLINE_VERSION === "+cameraOnlineVersion);
            Log.e(TAG, "getUpdateData:-->CAMERA_net_VERSION === "+camera_net_VERSION);
            Log.e(TAG, "getUpdateData:-->cameraCurVersion === "+cameraCurVersion);
            // With no saved online version (the default "0"), the server version is compared with
            // the saved current integer version; if that is also 0, nothing is posted. Example:
            // online "0", current 5, server "6" gives 6 > 5 and posts 666.
            if("0".equals(cameraOnlineVersion) && cameraCurVersion != 0){

                if(Integer.parseInt(camera_net_VERSION) > cameraCurVersion){
                    Log.d(TAG, "提示升级000.......");
                    EventBus.getDefault().post(666);
                }
            }else if(!"0".equals(cameraOnlineVersion)){
                if(Integer.parseInt(camera_net_VERSION) > Integer.parseInt(cameraOnlineVersion)){
                    Log.d(TAG, "提示升级111.......");
                    EventBus.getDefault().post(666);
                }

            }

        } else {
               /*Drone部分*/
            String droneOnlineVersion = (String) SharedPreferencesUtils.getParam(this,
                    SharedPreferencesUtils.FLI_ONLINE_VERSION, "0");
            // Same rule as the camera branch, using the drone preference keys and posting 667.
            int droneCurVersion = (int) SharedPreferencesUtils.getParam(this, SharedPreferencesUtils.FLI_VERSION_INT, 0);
            String drone_net_VERSION = updateInfo.getVersion();
            Log.e(TAG, "getUpdateData:-->droneVersion === "+droneOnlineVersion);
            Log.e(TAG, "getUpdateData:-->drone_net_VERSION === "+drone_net_VERSION);
            Log.e(TAG, "getUpdateData:-->droneCurVersion === "+droneCurVersion);

            // Example: online "0", current 3, server "2" gives 2 > 3, which is false, so no event.
            if("0".equals(droneOnlineVersion) && droneCurVersion != 0){
                if(Integer.parseInt(drone_net_VERSION) > droneCurVersion){
                    Log.d(TAG, "Drone提示升级000.......");
                    EventBus.getDefault().post(667);
                }
            }else if(!"0".equals(droneOnlineVersion)){
                if(Integer.parseInt(drone_net_VERSION) > Integer.parseInt(droneOnlineVersion)){
                    Log.d(TAG, "Drone提示升级111.......");
                    EventBus.getDefault().post(667);
                }
            }


        }

    }

    /**
     * The lifecycle overrides only log and delegate; the superclass starts the worker thread here.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    /**
     * The superclass queues the intent for onHandleIntent on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService stops itself once its queued intents are handled, which can happen before the
     * Volley responses arrive.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }


}
