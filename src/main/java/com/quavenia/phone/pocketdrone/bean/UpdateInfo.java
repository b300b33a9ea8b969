/*
 * Mutable holder with a setter for every field; only version, name and url have getters, so time,
 * size and log come back out only through toString.
 */
package com.quavenia.phone.pocketdrone.bean;

/**
 * One firmware entry of the update server's XML: time, version, name, size, log and url.
 */
public class UpdateInfo {
	private String time;
	private String version;
	private String name;
	private int size;
	private String log;
	private String url;

	public void setTime(String time) {
		this.time = time;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Joins every field with string concatenation, so a field that was never set prints as
		// null, or as 0 for size.
		return "UpdateInfo{time=" + time + ", version=" + version + ", name=" + name + ", size=" + size
				+ ", log=" + log + ", url=" + url + "}";
	}
}
