package com.lannotix.droneapp.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the app needs: location (Wi-Fi name and scan), storage
 * (media folders) and the microphone (video sound).
 */
public class PermissionTools {
	/** Request code; LoginActivity.onRequestPermissionsResult handles it. */
	private static final int REQUEST_CODE = 111;
	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO};

	/** Requests those not granted yet; does nothing when all are granted. */
	public static void RequestPermissions(Activity activity) {
		List<String> missing = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
		}
	}
}
