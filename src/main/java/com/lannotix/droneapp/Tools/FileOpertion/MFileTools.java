package com.lannotix.droneapp.Tools.FileOpertion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files of one folder (not its subfolders), newest first by last modification.
 * A missing folder gives an empty list; the lists are mutable.
 */
public class MFileTools {
	private static final String[] PHOTO_TYPES = {".jpg", ".jpeg", ".png"};
	private static final String[] VIDEO_TYPES = {".mp4", ".mov"};

	public static List<File> getPhotosOrderByDate(String dirPath) {
		return listOrderByDate(dirPath, PHOTO_TYPES);
	}

	public static List<File> getVideosOrderByDate(String dirPath) {
		return listOrderByDate(dirPath, VIDEO_TYPES);
	}

	/** Every file in the folder, whatever its type. */
	public static List<File> getFilesOrderByDate(String dirPath) {
		return listOrderByDate(dirPath, null);
	}

	/** Files whose name ends with one of types (any case), or all files when types is null. */
	private static List<File> listOrderByDate(String dirPath, String[] types) {
		List<File> list = new ArrayList<>();
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return list;
		}
		for (File file : files) {
			if (file.isFile() && (types == null || hasType(file.getName(), types))) {
				list.add(file);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return list;
	}

	private static boolean hasType(String name, String[] types) {
		String lower = name.toLowerCase(Locale.US);
		for (String type : types) {
			if (lower.endsWith(type)) {
				return true;
			}
		}
		return false;
	}
}
