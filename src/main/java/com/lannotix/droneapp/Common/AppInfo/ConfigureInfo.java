/*
 * Keeps a key=value settings file named netconfig.properties in the app's external cache directory
 * and applies it at startup. It writes the built-in defaults when the file is missing, when its
 * AppVersion can't be read, or when that version differs from the built-in one. It then reads each
 * key back and copies it into static flags on AppInfo and into the AppLog and SdkLog switches. One
 * lazily created instance holds the defaults, initCfgInfo does all the work in a single pass, and
 * writeCfgInfo replaces the whole file.
 */
package com.lannotix.droneapp.Common.AppInfo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lannotix.droneapp.Common.Log.AppLog;
import com.lannotix.droneapp.Common.Log.SdkLog;
import com.lannotix.droneapp.Tools.FileOpertion.FileOper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigureInfo {
	private static final String TAG = "ConfigureInfo";
	private static ConfigureInfo configureInfo;
	/**
	 * Default entries, joined with newlines to form the file body; the AppVersion entry must match
	 * the literal compared in initCfgInfo, or the file is rewritten on every start.
	 */
	private final String [] cfgTopic = {"AppVersion=V1.0.2", "SupportAutoReconnection=false",
			"SaveStreamVideo=false", "SaveStreamAudio=false", "broadcast=false", "SupportSetting=false",
			"SaveAppLog=true", "SaveSDKLog=true", "disconnectRetry=3", "enableSoftwareDecoder=false",
			"disableAudio=false", "youtubeLive=true", "enableDebugMode=false", "enableSdkRender=true"};
	private ConfigureInfo(){}
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ConfigureInfo getInstance(){
		if(configureInfo == null){
			configureInfo = new ConfigureInfo();
		}
		return configureInfo;
	}
	public void initCfgInfo(Context context){
		AppLog.d(TAG, "readCfgInfo..........");
		// The path ends with a slash, so the file name is appended directly.
		String directoryPath = context.getExternalCacheDir() + "/droneappResoure/";
		AppLog.d(TAG, "readCfgInfo..........directoryPath=" + directoryPath);
		String cfgContent = "";
		// The body is "AppVersion=V1.0.2\nSupportAutoReconnection=false\n…enableSdkRender=true\n",
		// with a newline after every entry, the last one included.
		for(int i=0;i<this.cfgTopic.length;i++) {
			cfgContent += this.cfgTopic[i] + "\n";
		}
		File mCfgFile = new File(directoryPath+"netconfig.properties");
		// On first start the defaults are written here; write errors are only printed, and the
		// method still goes on to read the file below.
		if(!mCfgFile.exists()) {
			FileOper.createFile(directoryPath, "netconfig.properties");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(directoryPath+"netconfig.properties");
				fos.write(cfgContent.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(fos!=null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			String cfgVersion = null;
			// If the read throws, cfgVersion stays null, and the else branch below rewrites the
			// defaults.
			CfgProperty cfgProperty = new CfgProperty(directoryPath+"netconfig.properties");
			try {
				cfgVersion = cfgProperty.getProperty("AppVersion");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Rewrite the default config when the stored version is missing or outdated
			if(cfgVersion != null){
				AppLog.d(TAG, "cfgVersion..........="+cfgVersion);
				// Example: a stored "V1.0.1" replaces the entire file with the defaults, which
				// discards any values edited on disk.
				if(!cfgVersion.equals("V1.0.2")) {
					writeCfgInfo(directoryPath+"netconfig.properties",cfgContent);
				}
				AppLog.d(TAG, "cfgVersion="+cfgVersion+" appVersion=V1.0.2");
			}else {
				writeCfgInfo(directoryPath+"netconfig.properties",cfgContent);
				AppLog.d(TAG, "cfgVersion="+cfgVersion+" appVersion=V1.0.2");
			}
		}
		
		String enableAutoReconnection = null;
		String saveStreamVideo = null;
		String saveStreamAudio = null;
		String broadcast = null;
		String support_setting = null;
		String saveAppLog = null;
		String save_sdk_log = null;
		String disconnect_retry = null;
		String enable_software_decoder = null;
		String disable_audio = null;
		String youtubeLive = null;
		String enable_debug_mode = null;
		String enableSDKRender = null;
		// The file is read again after any rewrite, so the flags reflect what is now on disk.
		CfgProperty cfgProperty = new CfgProperty(directoryPath+"netconfig.properties");
		
		// All reads share one try; if one getProperty throws, every later key stays null and its
		// flag is left unchanged.
		try {
			enableAutoReconnection = cfgProperty.getProperty("SupportAutoReconnection");
			saveStreamVideo = cfgProperty.getProperty("SaveStreamVideo");
			saveStreamAudio = cfgProperty.getProperty("SaveStreamAudio");
			broadcast = cfgProperty.getProperty("broadcast");
			support_setting = cfgProperty.getProperty("SupportSetting");
			saveAppLog = cfgProperty.getProperty("SaveAppLog");
			save_sdk_log = cfgProperty.getProperty("SaveSDKLog");
			disconnect_retry = cfgProperty.getProperty("disconnectRetry");
			enable_software_decoder = cfgProperty.getProperty("enableSoftwareDecoder");
			disable_audio = cfgProperty.getProperty("disableAudio");
			youtubeLive = cfgProperty.getProperty("youtubeLive");
			enable_debug_mode = cfgProperty.getProperty("enableDebugMode");
			enableSDKRender = cfgProperty.getProperty("enableSdkRender");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The Raw directory sits under the shared external storage root, not under the cache
		// directory that holds the config.
		String fileSavePath = Environment.getExternalStorageDirectory().toString() + "/droneappResoure/" + "Raw/";
		FileOper.createDirectory(fileSavePath);

		// Here and for several keys below, exactly "true" sets the flag and any other present
		// value clears it; a missing key leaves the current value unchanged.
		if(enableSDKRender != null){
			if(enableSDKRender.equals("true"))
				AppInfo.enableRender = true;
			else
				AppInfo.enableRender = false;
			AppLog.i(TAG, "AppInfo.enableRender..........="+AppInfo.enableRender);
		}

		if(enable_debug_mode != null) {
			if(enable_debug_mode.equals("true"))
				AppInfo.enableDebugMode = true;
			else
				AppInfo.enableDebugMode = false;

			AppLog.i(TAG, "AppInfo.enableDebugMode..........=" + AppInfo.enableDebugMode);
		}
		
		// This key can only turn app logging on; "false" does not turn it off.
		if(saveAppLog != null){
			if(saveAppLog.equals("true"))
				AppLog.enableAppLog();
			AppLog.i(TAG, "GlobalInfo.saveAppLog..........="+saveAppLog);
		}
		
		// As with app logging, only "true" acts, setting AppInfo.saveSDKLog and enabling SdkLog.
		if(save_sdk_log != null) {
			if(save_sdk_log.equals("true")){
				AppInfo.saveSDKLog = true;
				SdkLog.getInstance().enableSDKLog();
			}
			AppLog.i(TAG, "GlobalInfo.saveSDKLog..........="+AppInfo.saveSDKLog);
		}
		
		if(enableAutoReconnection != null){
			if(enableAutoReconnection.equals("true"))
				AppInfo.isSupportAutoReconnection = true;
			else
				AppInfo.isSupportAutoReconnection = false;
			AppLog.i(TAG, " end isSupportAutoReconnection = "+AppInfo.isSupportAutoReconnection);
		}
		
		if(saveStreamVideo != null) {
			AppLog.d(TAG, "saveStreamVideo="+saveStreamVideo);
			if(saveStreamVideo.equals("true"))
				AppInfo.enableDumpVideo = true;
			else
				AppInfo.enableDumpVideo = false;
		}

		// This value is only logged; no flag is set from it.
		if(saveStreamAudio != null) {
			if(saveStreamAudio.equals("true")){
				AppLog.d(TAG, "enableDumpMediaStream..........=false");
			}
		}
		
		if(broadcast != null) {
			AppLog.d(TAG, "broadcast..........="+broadcast);
			// Only "true" changes the flag; "false" leaves isSupportBroadcast as it was.
			if(broadcast.equals("true"))
				AppInfo.isSupportBroadcast = true;
			AppLog.d(TAG, "GlobalInfo.isSupportBroadcast..........="+AppInfo.isSupportBroadcast);
		}
		
		if(support_setting != null) {
			AppLog.i(TAG, "supportSetting..........="+support_setting);
			// Like broadcast, this flag is only ever set to true here.
			if(support_setting.equals("true")) {
				AppLog.i(TAG, "supportSetting..........="+support_setting);
				AppInfo.isSupportSetting = true;
			}
			AppLog.i(TAG, "GlobalInfo.isSupportSetting..........="+AppInfo.isSupportSetting);
		}
		
		AppLog.d(TAG, "disconnectRetry="+disconnect_retry);
		if(disconnect_retry != null) {
			// The count is only logged, not stored. Non-numeric text throws NumberFormatException,
			// which is not caught here and stops the method before the decoder, audio and live
			// flags are applied.
			int retryCount = Integer.parseInt(disconnect_retry);
			AppLog.d(TAG, "retryCount="+retryCount);
		}
		
		if(enable_software_decoder != null) {
			if(enable_software_decoder.equals("true")) {
				Log.d("1111", "open SoftwareDecoder");
				AppInfo.enableSoftwareDecoder = true;
			}else {
				AppInfo.enableSoftwareDecoder = false;
			}
		}

		AppLog.i(TAG,"disableAudio=" +disable_audio);
		if(disable_audio != null){
			if(disable_audio.equals("true"))
				AppInfo.disableAudio = true;
			else
				AppInfo.disableAudio = false;

			AppLog.i(TAG, "AppInfo.disableAudio..........="+AppInfo.disableAudio);
		}

		AppLog.i(TAG,"youtubeLive=" +youtubeLive);
		if(youtubeLive != null){
			if(youtubeLive.equals("true"))
				AppInfo.youtubeLive = true;
			else
				AppInfo.youtubeLive = false;

			AppLog.i(TAG, "AppInfo.youtubeLive..........="+AppInfo.youtubeLive);
		}
		
	}
	private void writeCfgInfo(String path, String content){
		// FileOutputStream without append truncates the existing file. Try-with-resources closes
		// the stream, and a failed write is logged and swallowed.
		try (FileOutputStream fos = new FileOutputStream(path)) {
            byte[] bytesArray = content.getBytes();
            fos.write(bytesArray, 0, bytesArray.length);
		} catch (IOException e) {
			AppLog.i(TAG, "end writeCfgInfo :IOException ");
			e.printStackTrace();
		}
	}
}
