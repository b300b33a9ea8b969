package com.lannotix.droneapp.Tools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Tells the media store about files saved on the phone, so other apps' galleries show them.
 */
public class MediaRefresh {
	/** Asks the media scanner, by broadcast, to scan one file. */
	public static void scanFileAsync(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/** Adds one file with the given MIME type (e.g. "video/mp4") to the media store. */
	public static void addMediaToDB(Context context, String path, String mimeType) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, new String[]{mimeType}, null);
	}
}
