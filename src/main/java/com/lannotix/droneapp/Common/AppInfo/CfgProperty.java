package com.lannotix.droneapp.Common.AppInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads one key of a properties file; the file is read on each call.
 */
public class CfgProperty {
	private final String filePath;

	public CfgProperty(String filePath) {
		this.filePath = filePath;
	}

	/** null when the key is absent; FileNotFoundException when the file is. */
	public String getProperty(String key) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(filePath)) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}
}
