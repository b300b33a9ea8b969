package com.lannotix.droneapp.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Decodes images scaled down to about the size they are shown at.
 */
public class BitmapTools {
	/** Decodes an image file, subsampled so that it is not much larger than reqW x reqH. */
	public static Bitmap getImageByPath(String path, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Thumbnail of a local video file cropped to w x h, or null when the file can't be read. */
	public static Bitmap getVideoThumbnail(String path, int w, int h) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** Like getImageByPath, for encoded image bytes. */
	public static Bitmap decodeByteArray(byte[] data, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The largest power of two that keeps both sides at least the requested size. */
	private static int sampleSize(BitmapFactory.Options options, int reqW, int reqH) {
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		return sample;
	}
}
