/*
 * Application subclass that starts crash reporting and the camera utilities at launch, then
 * exposes itself through a static accessor. It also holds a set of public mutable flags as
 * process-wide state. changeLanguage picks Simplified Chinese or English from the current
 * configuration locale.
 */
package com.quavenia.phone.pocketdrone;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.lannotix.droneapp.Function.CameraFunctionUtils;
import com.quavenia.phone.pocketdrone.utils.LanguageUtil;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class QuaveniaApplication extends MultiDexApplication {

	private static QuaveniaApplication instance;

	public boolean isTakeOff = false;
	public int takeOffStatus = 0;
	public int landOffStatus = 0;
	public boolean isCustomerVersion = true;
	public boolean isCameraChangeSuccess = true;
	public boolean isNeedSaveBitmap = false;
	public boolean isLowPhotoCaptureMode = false;
	public boolean isLowVideoRecordMode = false;
	public boolean isSDCardExists = false;
	public boolean isSelfTimerMode = false;

	public int fromSetting = 0;
	public boolean OA09isConnect= false;
	public boolean newVersion= false;

	@Override
	public void onCreate() {
		// Fabric is set up before super.onCreate, so crash reporting is already active for the
		// rest of startup.
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		super.onCreate();
		// instance is assigned only here, so getInstance returns null if it is called before
		// onCreate has run.
		instance = this;
		CameraFunctionUtils.init(this);
	}

	/** 获取实例 */
	public static QuaveniaApplication getInstance() {
		// A null instance is only reported with a printed stack trace. The method still returns
		// null, so callers must handle that case.
		if (instance == null) {
			Exception ex = new Exception("Application is null!");
			try {
				throw ex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}


	/**
	 * 语言选择
	 */
	public void changeLanguage(){
		String lang = "";
		// Android N introduced the locale list; earlier versions expose only the single locale
		// field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lang = getResources().getConfiguration().getLocales().get(0).getLanguage() + "-" + getResources().getConfiguration().getLocales().get(0).getCountry();
		} else {
			lang = getResources().getConfiguration().locale.getLanguage() + "-" + getResources().getConfiguration().locale.getCountry();
		}
		System.out.println("lang:" + lang);
		// Any language-country string containing zh, for example zh-TW or zh-CN, selects
		// Simplified Chinese. Every other locale falls back to English.
		if(lang != null && lang.contains("zh")){
			LanguageUtil.changeAppLanguage(this, Locale.SIMPLIFIED_CHINESE,true);
			System.out.println("lang  zh:");
		}else{
			LanguageUtil.changeAppLanguage(this, Locale.ENGLISH,true);
			System.out.println("lang  en:");
		}
	}
}
