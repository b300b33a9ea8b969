/*
 * Splits the string once at the first "?" and trims the codec part. It then splits the rest at
 * "&", and each piece once at "=".
 */
package com.lannotix.droneapp.Tools.DataConvert;

import com.lannotix.droneapp.Common.Beans.StreamInfo;

/**
 * Reads the camera's stream-info property, "codec?W=1280&H=720&BR=4000000&FPS=30&": the codec
 * before "?", then key=value pairs. A missing key leaves 0.
 */
public class StreamInfoConvert {
	public static StreamInfo convertToStreamInfoBean(String value) {
		StreamInfo info = new StreamInfo();
		String[] parts = value.split("\\?", 2);
		info.mediaCodecType = parts[0].trim();
		if (parts.length > 1) {
			for (String pair : parts[1].split("&")) {
				String[] kv = pair.split("=", 2);
				// Pieces without "=", such as an empty one between two "&", are skipped.
				if (kv.length < 2) {
					continue;
				}
				// Every value is parsed, even one under an unknown key, so a non-numeric value
				// throws NumberFormatException out of the method. Keys match exactly, with case
				// and no trimming.
				int v = Integer.parseInt(kv[1].trim());
				if (kv[0].equals("W")) {
					info.width = v;
				} else if (kv[0].equals("H")) {
					info.height = v;
				} else if (kv[0].equals("BR")) {
					info.bitrate = v;
				} else if (kv[0].equals("FPS")) {
					info.fps = v;
				}
			}
		}
		return info;
	}
}
