package com.lannotix.droneapp.Tools.FileOpertion;

import java.io.File;
import java.io.IOException;

/**
 * Creates folders and empty files.
 */
public class FileOper {
	/** Creates the folder and any missing parents; true when it exists afterwards. */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Creates dir (if needed) and an empty file name in it; true when the file exists afterwards. */
	public static boolean createFile(String dir, String name) {
		createDirectory(dir);
		File file = new File(dir, name);
		try {
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
